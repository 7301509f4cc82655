package fi.valleza.user.ps;

/**
 * A string representing some code or an entry function to be executed,
 * with an optional workspace and parentage.
 */
public abstract class Function {

    /**
     * These fields are package-private so subclasses in this package assign type directly. type
     * stays null until a subclass constructor sets it.
     */
    String     function  = null;
    Struct     workspace = null;
    Cell     parentage = null;
    Type       type      = null;
    enum Type { SIMPLE, ANONYMOUS, SCOPED, NESTED };

    /** @param function Function (code) to execute; an empty workspace is attached. */
    public Function( String function ) {
        this( function, new GenericStruct() );
    }

    /**
     * @param function Function (code) to execute.
     * @param workspace Workspace memory to attach to execution.
     */
    public Function( String function, Struct workspace ) {
        // Parentage is null on this path; only NestedFunction supplies one.
        this( function, workspace, null );
    }

    /**
     * @param function Function (code) to execute.
     * @param workspace Workspace memory to attach to execution.
     * @param parentage Parentage to attach to execution.
     */
    public Function( String function, Struct workspace, Cell parentage ) {
        this.function = function;
        this.workspace = workspace;
        this.parentage = parentage;
    }

    /** Gets the function string associated with this object.
     * @return String representing the function to be executed
     */
    public String getFunction() {
        return function;
    }
    
    /** Gets the workspace data associated with this object.
     * @return a workspace behind the {@link Function Function} object.
     */
    public Struct getWorkspace() {
        return workspace;
    }
    

    /**
     * Set the function to be executed.
     * 
     * @param function String representing the function to be executed
     */
    protected void setFunction( String function ) {
        this.function = function;
    }

    protected void setWorkspace( Struct workspace ) {
        this.workspace = workspace;
    }

    public String toString() {
        // Class.toString() prefixes "class ", e.g. "class fi.valleza.user.ps.SimpleFunction:
        // myfunc".
        return getClass() + ": " + getFunction();
    }
}
