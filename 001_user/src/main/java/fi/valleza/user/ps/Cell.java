package fi.valleza.user.ps;

/**
 * One element of a cell array; it holds any value, a nested cell array being a Cell[].
 */
public class Cell {
    private final Object value;

    public Cell( Object value ) {
        this.value = value;
    }

    public Object get() {
        return value;
    }
}
