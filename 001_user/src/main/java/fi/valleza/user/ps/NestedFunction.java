package fi.valleza.user.ps;

/**
 * A special type of {@link Function Function} that is defined wholly
 * by its parentage.
 * 
 */
public class NestedFunction extends Function {

    public NestedFunction( Cell parentage ) {
        // No code string and no workspace; the function is defined by parentage alone.
        super( null, null, parentage );
        this.type = Type.NESTED;
    }
}
