package fi.valleza.user;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Class to be used with {@link VallezaExecutorService} for wrapping user code into an execution object.  
 * 
 * @param <T>   Generic parameter type to return from task.
 */
public class VallezaFutureTask<T> extends FutureTask<T> {
    private int index=-1;
    
    
    /**
     * Constructor for <tt>VallezaFutureTask</tt>.
     * 
     * @param task  User defined task to execute.
     */
    public VallezaFutureTask(Callable<T> task) {
    	super(task);
    }
    
    /**
     * Sets an index for a specific job given as a parameter.
     * 
     * @param index     Given job index.
     */
    public synchronized void setIndex(int index) {
    	this.index=index;
    }
    
    /**
     * Returns an index for a specific job assigned by Valleza.
     * 
     * @return          Job index assigned by Valleza.
     */
    public int getIndex() {
    	return this.index;
    }
    
    /**
     * Puts the result returned into the enclosed <tt>FutureTask</tt>.
     * 
     * @param result    Result in form of an <tt>Object</tt>.
     */
    public synchronized void setResult(T result) {
    	set(result);
    	done();
    }
    
    /**
     * Fails the corresponding job by setting the given exception.
     * 
     * @param t         <tt>Thrown</tt> exception.
     */
    public synchronized void fail(Throwable t) {
    	setException(t);
    	done();
    }
    
}
