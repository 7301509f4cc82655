package fi.valleza.user;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * This class contains objects and variables that are shared between different objects used within {@link VallezaManager} package.  
 */
public class Common {
	/**
	 * Attribute that keeps track if the initialize method of {@link VallezaManager} has been called.
	 */
	private boolean initialized = false;
	
	/**
	 * VallezaManager object.
	 */
	private VallezaManager gm = null;
	
	/**
	 * Connection object
	 */
	private ConnectionWrapper conn = null;
	
	/**
	 * Poller object
	 */
	private Poller poller = null;
	
	/**
	 * Stores Handle-objects
	 * @see Handle
	 */
	private Hashtable<Integer, Handle> handleStore = null;
	
	/**
	 * Directory that group uses for temporary files
	 */
	private String tempDir;
	
	/**
	 * Only the Configuration-based init sets this field. After the other overload alone,
	 * getConfiguration returns null.
	 */
	private Configuration conf;
	
	/**
	 * Constructor for Common object
	 */
	Common() {}
	
	/**
	 * The connection must be created before the poller, because the poller is given conn.
	 */
	void init(VallezaManager gm, Logger log, Configuration conf) {
		this.conn = new ConnectionWrapper(log, conf.getDlRetryTime(), conf.getExecMaxRetryCount(), conf.getExecRetryDelay(), conf.getMaxResultsInStream(), conf.getSecurity());
		this.gm = gm;
		// conf is stored by reference, so the password is cleared on the caller's object as well.
		// getConfiguration later returns it with an empty password.
		this.conf = conf;
		// the password is not kept in the stored configuration
		this.conf.setPassword("");
		this.poller = new Poller(conn, gm, log, conf.getStderr(), conf.getErrorFile(), conf.getErrorDir(), conf.getStdoutFile(), conf.getStdoutDir(), conf.getStderrFile(), conf.getStderrDir(), conf.getPollTime(), conf.getStatusWindow(), conf.getSwconf());
		// Each init replaces the handle store, so handles from an earlier init are dropped. The
		// previous connection and poller are not ended here.
		this.handleStore = new Hashtable<Integer, Handle>();
	}
	
	/**
	 * Initializes the Common object. 
	 * Creates {@link ConnectionWrapper} and {@link Poller} instances.
	 * @param gm VallezaManager instance
	 * @param log A Logger instance to be used in the different gm objects
	 * @param stderr If set to true, StdErr is enabled for reporting of errors. If set to false, StdErr is disabled.
	 * @param errorFile File to which error messages will be written.
	 * @param errorDir Directory to which error messages will be written.
	 * @param stdoutFile File to which standard output will be written.
	 * @param stdoutDir Directory to which standard output will be written. 
	 * @param stderrFile File to which standard error will be written. 
	 * @param stderrDir Directory to which standard error will be written.
	 */
	void init(VallezaManager gm, Logger log, boolean stderr, String errorFile, String errorDir, String stdoutFile, String stdoutDir, String stderrFile, String stderrDir, int pollTime, int dlRetryTime, int execMaxRetryCount, int execRetryDelay, String swProvider, int maxResultsInStream, Hashtable<String, String> swconf) {
		//Create connection layer 
		conn = new ConnectionWrapper(log, dlRetryTime, execMaxRetryCount, execRetryDelay, maxResultsInStream, true);
		
		// This overload always builds the connection with the last flag true. It leaves tempDir
		// and conf as they were.
		this.gm = gm;
		
		//create poller
		poller = new Poller(conn, gm, log, stderr, errorFile, errorDir, stdoutFile, stdoutDir, stderrFile, stderrDir, pollTime, swProvider, swconf);
		// Neither init sets initialized; that flag changes only through setInitialized.
		handleStore = new Hashtable<Integer, Handle>();
	}
	
	/**
	 * Test if initialize of {@link VallezaManager} has been called or not.
	 * @return true if initialize has been called, false otherwise.
	 */
	boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Set the state of the VallezaManager-object that initialize has been called.
	 * @param initialized True to set that initialize has been called, otherwise false
	 */
	void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	/**
	 * Returns the connection object.
	 * @return conn <code>ConnectionWrapper</code> object. 
	 */
	ConnectionWrapper getConn() {
		return conn;
	}

	/**
	 * Calling this again is a no-op once conn is null. If end() throws, conn stays set and a retry
	 * will end it again.
	 */
	void endConnection() throws Exception {
		if ( conn != null) {
			conn.end();
			conn = null;
		}
	}
	
	/**
	 * Get the VallezaManager
	 * @return The VallezaManager
	 */
	VallezaManager getGM() {
		return gm;
	}
	
	/**
	 * Get the VallezaManager
	 * @return The VallezaManager
	 */
	public VallezaManager getVallezaManager() {
		return gm;
	}
	
	/**
	 * Get the polling thread: {@link Poller}.
	 * @return The polling object
	 */
	Poller getPoller() {
		return poller;
	}
	
	/**
	 * After this call getPoller returns null, and a second call does nothing.
	 */
	void stopPoller() {
		if ( poller != null ) {
			poller.stopRunning();
			poller = null;
		}
	}
	
	/**
	 * Returns the handleStore.
	 * @return handleStore 
	 */
	Hashtable<Integer, Handle> getHandleStore() {
		return handleStore;
	}
	
	/**
	 * Returns the directory that group uses for temporary files.
	 * @return tempDir 
	 */
	String getTempDir() {
		return tempDir;
	}
	
	/**
	 * Sets the directory that group uses for temporary files.
	 * @param tempDir  
	 */
	void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}
	
	Configuration getConfiguration() {
		return conf;
	}
}
