package fi.valleza.user.ps;

import java.io.Serializable;

/**
 * One element of a cell array; it holds any value, a nested cell array being a Cell[].
 */
public class Cell implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object value;

    public Cell( Object value ) {
        this.value = value;
    }

    public Object get() {
        return value;
    }

    public String toString() {
        return String.valueOf( value );
    }
}
