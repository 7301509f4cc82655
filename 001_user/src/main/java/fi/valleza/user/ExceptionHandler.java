package fi.valleza.user;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Default handler for uncaught exceptions
 */
class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	Logger log;
	
	ExceptionHandler(Logger log) {
		this.log= log;
	}
	/**
	 * Handler for unhandled exceptions
	 * @param t thread
	 * @param e exception
	 */
	public void uncaughtException(Thread t, Throwable e) {
		log.warning("Uncaught Exception in " + t + " : " + e);
		log.fine(Arrays.toString(e.getStackTrace()));
	}
}
