package fi.valleza.user;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of a <tt>CompletionService</tt> supporting tasks with results of type <tt>V</tt>.
 * 
 * @param <T>		Type parameter of the wrapped <tt>VallezaExecutorService</tt>.
 * @param <V>		Type of result for task in a <tt>Callable</tt>.
 */
public class VallezaExecutorCompletionService<T,V> implements CompletionService<V> {
    private VallezaExecutorService<T> tes=null;
    private BlockingQueue<VallezaFutureTask<V>> queue=null;
    
	/**
	 * Constructor
	 * 
	 * @param tes			<tt>VallezaExecutoService</tt> instance.
	 */
	public VallezaExecutorCompletionService(VallezaExecutorService<T> tes) {
		this.tes=tes;
		queue=new LinkedBlockingQueue<VallezaFutureTask<V>>();
		tes.registerQueue(queue);
	}
	
	/** 
	 * Polls for completed task. <b>NOT IMPLEMENTED!</b>
	 * 
	 * @return 		always returns <tt>null</tt>.
	 */
	public Future<V> poll() {
		return null;
	}
	
	/** 
	 * Tries to poll for completed task in given amount of time. <b>NOT IMPLEMENTED!</b>
	 * 
	 * @param timeout 		Time to wait.
	 * @param unit			Unit of time value.
	 * @return 		always returns <tt>null</tt>.
	 */
	public Future<V> poll(long timeout, TimeUnit unit) {
		return null;
	}
	
	/**
	 * Submits a <tt>Callable</tt> object to be executed.
	 * 
	 * @param task			<tt>Callable</tt> object.
	 */
	public Future<V> submit(Callable<V> task) {
		return tes.submit(task);
	}

	/**
	 * Submits a <tt>Runnable</tt> object to be executed. <b>NOT SUPPORTED!</b>
	 * 
	 * @param task			<tt>Runnable</tt> object.
	 * @param result		not used.
	 */
	public Future<V> submit(Runnable task, V result) {
		return null;
	}
	
	/** 
	 * Gets a completed task or waits for a task to complete. If waiting fails,
	 * <code>null</code> is returned. This method blocks.
	 * 
	 * @return 			completed task.
	 */
	public VallezaFutureTask<V> take() {
		VallezaFutureTask<V> f=null;
		
		try {
			f=queue.take();
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt(); //keep the interrupt for the caller
			}
			System.err.println("E: "+e);
			e.printStackTrace();
		}
		
		return f;
	}


}
