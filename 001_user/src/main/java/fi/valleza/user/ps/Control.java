package fi.valleza.user.ps;

import fi.valleza.user.Peach;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * An object used to define how to handle processing of function calls and the 
 * results returned. Holds the result type, detach and cleanup modes, an optional
 * Peach vector or project ID, and the errors and log entries collected per iteration.
 * 
 * @see Peach
 */
public class Control {
        
    /**
     * When to clean Peach vectors from storage.
     */
    public enum CleanMode {
        /** Never do any cleaning of Peach vectors. */
        Never,
        /** Clean Peach vectors on detached projects only. */
        Detach,
        /** Clean Peach vectors on non-detached projects only. */
        Finish,
        /** Clean Peach vectors on both detached and non-detached projects. */
        Always, 
    }

    Class resultType = null;
    boolean detach = false;
    /**
     * Differs from detach: detach is the requested mode, while detached means this control refers
     * to an existing project. Only the constructor and setPeach() set it.
     */
    boolean detached = false;
    boolean reverseMatrix = false;
    CleanMode clean = CleanMode.Finish;
    Peach peach = null;
    /**
     * -1 is the "no project" sentinel. The constructor, setPeach() and toString() all test against
     * it.
     */
    int projectid = -1;
    boolean logging = false;
    boolean catchErrors = false;
   
    /**
     * Sorted by iteration index, so firstKey() in getError() and getLog() yields the lowest index
     * rather than the first one recorded.
     */
    SortedMap<Integer,ErrorStruct> errors = new TreeMap<Integer,ErrorStruct>();
    SortedMap<Integer,String> logs = new TreeMap<Integer,String>();

    /** Creates a default <code>Control</code> instance with 
     * non-detach mode */
    public Control() { this( null, false, null, -1, CleanMode.Finish ); }

    /** Creates a <code>Control</code> instance with
     * the given Peach iteration output class type and non-detach mode */
    @SuppressWarnings("rawtypes")
	public Control( Class resultType ) { this( resultType, false, null, -1, CleanMode.Finish ); }

    /** Creates a <code>Control</code> instance with 
     * the specified detach mode */
    public Control( boolean detach ) { this( detach, CleanMode.Finish ); }

    /** Creates a <code>Control</code> instance with 
     * the specified detach and cleanup mode */
    public Control( boolean detach, CleanMode clean ) { this( null, detach, null, -1, clean ); }
    
    /** Creates a <code>Control</code> instance with 
     * the specified Peach vector
     * (non-detach mode) */
    public Control( Peach peach ) { this( null, false, peach, -1, CleanMode.Finish ); }

    /** Creates a <code>Control</code> instance with
     * the specified existing project ID
     * (non-detach mode) */
    public Control( int projectId ) { this( null, false, null, projectId, CleanMode.Finish ); }

    /** Creates a <code>Control</code> instance with
     * the given Peach iteration output class type and detach mode */
    @SuppressWarnings("rawtypes")
	public Control( Class resultType, boolean detach ) { this( resultType, detach, CleanMode.Finish ); }

    /** Creates a <code>Control</code> instance with
     * the given Peach iteration output class type, detach mode, and cleanup mode */
    @SuppressWarnings("rawtypes")
	public Control( Class resultType, boolean detach, CleanMode clean ) { this( resultType, detach, null, -1, clean ); }

    /** Creates a <code>Control</code> instance with
     * the given Peach iteration output class type and existing project id
     * (non-detach mode) */
    @SuppressWarnings("rawtypes")
	public Control( Class resultType, int projectId ) { this( resultType, false, null, projectId, CleanMode.Finish ); }

    /** Creates a <code>Control</code> instance with
     * the given Peach iteration output class type, Peach vector,
     * detach mode, and cleanup mode */
    @SuppressWarnings("rawtypes")
	public Control( Class resultType, Peach peach, boolean detach, CleanMode clean ) { this( resultType, detach, peach, -1, clean ); }

    /** Constructor used by others, with logging and error catching disabled. */
    @SuppressWarnings("rawtypes")
	protected Control( Class resultType, boolean detach, Peach peach, int projectId, CleanMode clean ) { this( resultType, detach, peach, projectId, clean, false ); }

    /** Constructor used by others, with error catching disabled. */
    @SuppressWarnings("rawtypes")
	protected Control( Class resultType, boolean detach, Peach peach, int projectId, CleanMode clean, boolean logging ) { this( resultType, detach, peach, projectId, clean, logging, false ); }

    /** Lowest level constructor used by others but can also be called
     * directly so long as all fields are known. */
    @SuppressWarnings("rawtypes")
	protected Control( Class resultType, boolean detach, Peach peach, int projectId, CleanMode clean, boolean logging, boolean catchErrors ) {
        // The fields are stored first and then detached and projectid are derived from them. An
        // explicit projectId is checked first, so it takes precedence over an ID carried by the
        // Peach vector. Example: projectId 7 with a vector holding 9 keeps 7.
        this.resultType = resultType;
        this.detach = detach;
        this.peach = peach;
        this.projectid = projectId;
        this.clean = clean;
        this.logging = logging;
        this.catchErrors = catchErrors;

        // User gave us a project ID explicitly ...
        if ( projectId != -1 )
            detached = true;

        // ... or the Peach vector contains a project ID we wish to reuse
        else if ( peach != null && peach.getProjectId() != -1 ) {
            detached = true;
            // Replaces the -1 that was passed in, so getProjectId() then returns the vector's ID.
            projectid = peach.getProjectId();
        }
    }

    /**
     * Sets whether to detach from the execution.
     * 
     * @param detach <code>true</code> to detach from the execution;
     *               <code>false</code> otherwise
     */
    public void setDetach( boolean detach ) { this.detach = detach; }
    
    /** 
     * An optional Peach vector to be used. If it carries a project ID,
     * that project ID is taken into use and the control is marked detached.
     */
    public void setPeach( Peach peach ) { 
        this.peach = peach; 

        // Reuse the project ID from the given Peach vector
        if ( peach != null && peach.getProjectId() != -1 ) {
            // With a null vector or one without an ID, detached and projectid keep their earlier
            // values; nothing is reset here.
            detached = true;
            projectid = peach.getProjectId();
        }
    }

    /**
     * Optional project ID to reuse, instead of creating a new one.
     */
    public void setProjectId( int projectid ) { this.projectid = projectid; }
    
    /** 
     * Sets whether and how to clean Peach vectors from storage.
     */
    public void setClean( CleanMode clean ) { this.clean = clean; }

    /**
     * Sets the Peach vector iteration output class type that defines
     * which results to return for each execution.
     * 
     * @param resultType A class to output results of each iteration into
     */
    @SuppressWarnings("rawtypes")
	public void setResultType( Class resultType ) { this.resultType = resultType; }
    
    /**
     * Gets whether this control refers to an existing project.
     */
    public boolean isDetached() { return detached; }
    
    /**
     * Gets the project ID, or -1 if none is set.
     */
    public int getProjectId() { return projectid; }

    /**
     * Gets the Peach vector, or <code>null</code> if none is set.
     */
    public Peach getPeach() { return peach; }
    
    /**
     * Set logging mode for this execution.
     * 
     * @param value <code>true</code> for enabling logging, <code>false</code> for disabling (default)
     */
    public void setLogging( boolean value ) { logging = value; }
    
    /**
     * Whether logging is enabled for this execution.
     * 
     * @return <code>true</code> if logging is enabled, <code>false</code> otherwise
     */
    public boolean isLogging() { return logging; }

    /**
     * Set error catching mode for this execution.
     * 
     * @param value <code>true</code> for enabling error catching, <code>false</code> for disabling (default)
     */
    public void setCatchErrors( boolean value ) { catchErrors = value; }
    
    /**
     * Whether error catching is enabled for this execution.
     * 
     * @return <code>true</code> if error catching is enabled, <code>false</code> otherwise
     */
    public boolean isCatchErrors() { return catchErrors; }
    
    /**
     * When vectorizing a matrix operation, sets whether the final matrix
     * is reversed to align results correctly in rows and columns.
     * 
     * @param value <code>true</code> for reverse, <code>false</code> for non-reverse
     *  (default)
     */
    public void setReverseMatrix( boolean value ) { reverseMatrix = value; }
    
    /**
     * Returns whether results shall be reversed when vectorizing a matrix.
     */
    public boolean getReverseMatrix() { return reverseMatrix; }
        
    /**
     * Gets the (first if several) job execution error.
     * 
     * @return Error with the lowest iteration index, or <code>null</code> if none
     */
    public ErrorStruct getError() {
        // firstKey() throws NoSuchElementException on an empty map. The catch turns that case into
        // null.
        try {
            return errors.get( errors.firstKey() ); 
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the job execution error defined by the iteration index.
     * 
     * @param id Iteration index of the error to retrieve
     * @return Error from the execution of the iteration index, or <code>null</code> if not found
     */
    public ErrorStruct getError( int id ) {
        // The int is autoboxed to an Integer key. Null is returned when that iteration recorded no
        // error.
        return errors.get( id ); 
    }

    /**
     * Gets whether any job execution returned an error.
     * 
     * @return <code>true</code> if errors found, <code>false</code> otherwise
     */
    public boolean isError() {
        // True as soon as any single iteration has an error entry.
        return errors.size() > 0;
    }

    /**
     * Gets the (first if several) job execution log entry.
     * 
     * @return Log entry with the lowest iteration index, or <code>null</code> if none
     */
    public String getLog() {
        // Same empty-map handling as getError(): no entries gives null.
        try {
            return logs.get( logs.firstKey() ); 
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the job execution log entry defined by the iteration index.
     * 
     * @param id Iteration index of the execution log entry to retrieve
     * @return Log entry from the execution of the iteration index, or <code>null</code> if not found
     */
    public String getLog( int id ) {
        return logs.get( id ); 
    }

    /**
     * Lists only projectid, resultType, peach and the three flags. The first three are omitted
     * while unset (-1 or null). clean, logging and catchErrors are never shown.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if ( projectid != -1 )
            sb.append( "ProjectId: " + projectid + "\n" );
        if ( resultType != null )
            sb.append( "ResultType: " + resultType + "\n" );
        if ( peach != null )
            sb.append( "Peach: " + peach + "\n" );
        sb.append( "Detach: " + detach + "\n" );
        sb.append( "Detached: " + detached + "\n" );
        sb.append( "ReverseMatrix: " + reverseMatrix + "\n" );
        return sb.toString();
    }

}
