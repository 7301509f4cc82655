package fi.valleza.user;

/**
 * Callback interface to signal different stages to user of a <tt>VallezaExecutorService</tt> 
 * instance.
 * 
 * @param <T>   Generic parameter type to return from tasks.
 */
public interface VallezaExecutorServiceCallback<T> {
	
	/**
	 * Called whenever a task has been completed.
	 * 
	 * @param task    <tt>VallezaFutureTask</tt> that has completed in the <tt>VallezaExecutorService</tt>.
	 */
	public void taskCompleted(VallezaFutureTask<T> task);
	
	/**
	 * Called when all tasks have been completed.
	 * 
	 * @param tes   Honorable <tt>VallezaExecutorService</tt> instance.
	 */
	public void projectCompleted(VallezaExecutorService<T> tes);
	
	/**
	 * Called when the project has failed.
	 * 
	 * @param tes   Honorable <tt>VallezaExecutorService</tt> instance.
	 */
	public void projectFailed(VallezaExecutorService<T> tes);
	
	/**
	 * Called when intermediate data is received.
	 * 
	 * @param tes       Honorable <tt>VallezaExecutorService</tt> instance.
	 * @param jobid     Job ID received.
	 * @param data      Data received.
	 */
	public void intermediateDataReceived(VallezaExecutorService<T> tes,long jobid,Object data);
	
	/**
	 * If this method returns <code>true</code> then this callback is set to receive intermediate
	 * data when sent from workers.
	 * 
	 * @return <code>true</code> if intermediate data is desired.
	 */
	public boolean intermediateEnabled();

}
