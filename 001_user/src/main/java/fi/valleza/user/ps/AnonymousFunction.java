package fi.valleza.user.ps;

/**
 * An anonymous function given as code, with a workspace attached as its scope.
 * <p>
 * 
 * An anonymous function is created with the following call:
 * <blockquote><pre>
 * AnonymousFunction func = new AnonymousFunction("@(x) x * 2");
 * </pre></blockquote>
 * 
 * @see NestedFunction
 * @see SimpleFunction
 */
public class AnonymousFunction extends Function {

    /**
     * Constructor for not supplying a scope; an empty {@link GenericStruct} is used as the workspace.
     * <p>
     * Example (to define a function that multiplies the input by two and returns the result):
     * <pre>
     * <code>
     * AnonymousFunction func = new AnonymousFunction( "@(x) x * 2" );
     * </code>
     * </pre>
     * 
     * @param function The code to be executed
     */
    public AnonymousFunction( String function ) {
        // The empty GenericStruct means the code starts with no predefined variables in scope.
        this( function, new GenericStruct() );
    }
    
    /**
     * Constructor for supplying a custom scope.
     * 
     * @param function The code to be executed
     * @param workspace A workspace in Java object form that should be set (as-is) as the scope for the given code
     */
    public AnonymousFunction( String function, Struct workspace ) {
        super( function, workspace );
        // Set after super(), because Function's constructors leave the type null and each subclass
        // tags itself.
        this.type = Type.ANONYMOUS;
    }
}
