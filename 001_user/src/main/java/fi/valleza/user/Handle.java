package fi.valleza.user;

import fi.valleza.user.errors.Project;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Handle class is an identifier for a unique Valleza Project. 
 * Each Valleza Project uniquely identifies to the Valleza Server with a 
 * Project Id, available with {@link #getProjectId()}. Handle allows to check the status 
 * of a Project and will also expose the {@link VallezaManager} to the calling application. 
 */
public class Handle {
	/* static id sequence */
	private static Object lock_id_seq= new Object();
	private static int id_seq= 0;
	private static Random rand = null;

	/* instance vars */
	private int random;
	private int id;

	private String bundle;
	private String lastCreatedBundle= "";
	private int bundleId= -1;
	private int projectId= -1;
	private String directory= null;
	private String resultFile= null;
	private String errorFile= null;
	private String stdoutFile= null;
	private String stderrFile= null;
	private String unzipDirectory= null;
	private HashMap<String, Integer> files= null;
	private Vector<String> imfiles= null;
	private Vector<String> nsf= null; // unretrieved files
	private Vector<String> rol= null; // result order list
	private Object smutex= new Object();
	private Object imutex= new Object();
	private Vector<String> bundleFiles= null;
	private Vector<Hashtable<String, String>> cachedJobs= null;
	private Hashtable<String, String> projectParameters= null;
	private Project errorProject= null;
	private String lastErrorFetch= null;
	private String lastErrorMessage= null;

	private int status= -1;
	private int totaljobs= -1;
	private int jobcount= 0;
	private int ready= 0;
	private int waiting= 0;
	private int working= 0;
	private int cancelled= 0;
	private int post= 0;
	private int errors= 0;
	private long cputime= -1;
	private long time= -1;
	
	private Vector<HandleCallback> projectStatusChangeCallbacks= new Vector<HandleCallback>();
	private Vector<HandleCallback> intermediateResultReceivedCallbacks= new Vector<HandleCallback>();
	private Vector<HandleCallback> resultReceivedCallbacks= new Vector<HandleCallback>();
	
	public enum HandleCallbackType {
		ProjectStatus, // Triggers if project status changes
		IntermediateResult, // Triggers if intermediate result is received
		Result // Triggers if actual result is received and saved
	}

	/*
	 * dwstatus vars
	 */
	private long downloaded= 0L;
	private long downloadLength= 0L;
	private long uploaded= 0L;
	private long uploadLength= 0L;
	private int unzipFileCount= 0;
	
	private int filesReceived= 0;
	private int oldFilesReceived= 0;
	// flag to signal uploadCancelled
	private boolean uploadCancelled= false;
	// flag to signal download cancelled due to an error in handle
	private boolean downloadCancelled= false;

	private int statusCode= 0;      // status of the last HTTP POST/PUT

	private boolean polling= false; // polling with the getStatus?

	private Logger log= null;

	private boolean streamResults= false;
	private boolean useIntermediateResults= false;
	private boolean useProjectMessages= false;
	
	private boolean allowPartial= false;
	
	private Poller poller= null;
	private VallezaManager tm= null;
	private KerberosAuthenticator ka= null;

	private long lastUpdate= 0L;
	
	private boolean isDownloading;
	
	/**
	 * Handle constructor
	 * @param p poller for project status
	 * @param lh logger
	 * @param tm VallezaManager instance
	 */
	Handle(Poller p, Logger lh, VallezaManager tm) {
		// create unique id
		synchronized (lock_id_seq) {
			id= id_seq++;
		}
		if (rand == null) rand= new Random();
		random= rand.nextInt(65535);

		poller= p;
		log= lh;
		this.tm= tm;

		// create and start the Kerberos authenticator
		ka= new KerberosAuthenticator(log);
		ka.start();
	}

	/**
	 * Get the internal local Handle identifier.
	 * @return the unique identifier for this Handle
	 */
	public int getId() {
		return id;
	}

	/**
	 * Technical information: the full path of the saved zipped bundle
	 * @return path to the saved bundle
	 */
	public String getBundle() {
		return bundle;
	}

	/**
	 * Technical information: set the path to the saved bundle.
	 * @param bundle full path
	 */
	void setBundle(String bundle) {
		this.bundle = bundle;
	}

	/**
	 * Technical information: get path of the last generated bundle
	 * @return path
	 */
	public String getLastCreatedBundle() {
		return lastCreatedBundle;
	}

	/**
	 * Technical information: set the path of the last generated bundle
	 * @param bundle path
	 */
	void setLastCreatedBundle(String bundle) {
		lastCreatedBundle= bundle;
	}

	/**
	 * Return the id for the bundle associated with this instance
	 * @return bundleId
	 */
	public int getBundleId() {
		return bundleId;
	}

	/**
	 * Set the bundle ID for this instance.
	 * @param bundleId id for the bundle
	 */
	public void setBundleId(int bundleId) {
		this.bundleId= bundleId;
	}
	
	/**
	 * Return the ID of the Project that this handle is associated with.
	 * @return the Project ID
	 */
	public int getProjectId() {
		return projectId;
	}

	/**
	 * Technical information: Set the Project Id
	 * @param projectId the ID of the Project that this Handle refers to
	 */
	void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	/**
	 * Return the name of the directory where files for this handle are downloaded.
	 * @return path of the download directory
	 */
	public String getDownloadDir() {
		return directory;
	}

	/**
	 * Technical information: Set the directory for downloaded handle files
	 * @param directory to save to
	 */
	void setDownloadDir(String directory) {
		this.directory = directory;
	}

	/**
	 * Return the name of the result file. 
	 * This is the name of the compressed archive that will contain the 
	 * results returned by the Valleza Workers when the Project is run.
	 * 
	 * @return name of the result file
	 */
	public String getResultFile() {
		return resultFile;
	}

	/**
	 * Technical information: set the name of the result file
	 * @param resultFile name for the result file
	 */
	void setResultFile(String resultFile) {
		this.resultFile = resultFile;
	}

	/**
	 * Return the name of the error file.
	 * @return name of the error file
	 */
	public String getErrorFile() {
		return errorFile;
	}

	/**
	 * Technical information: set the name of the error file
	 * @param errorFile name for the error file
	 */
	void setErrorFile(String errorFile) {
		this.errorFile = errorFile;
	}

	/**
	 * Return the name file where stdout from Project jobs are written.
	 * @return name of the stdout file
	 */
	public String getStdoutFile() {
		return stdoutFile;
	}

	/**
	 * Technical information: set the name for stdout file
	 * @param stdoutFile name for stdout file
	 */
	void setStdoutFile(String stdoutFile) {
		this.stdoutFile = stdoutFile;
	}

	/**
	 * Return the name file where stderr from jobs are written.
	 * @return name of the stderr file
	 */
	public String getStderrFile() {
		return stderrFile;
	}

	/**
	 * Technical information: set the name of a stderr file
	 * @param stderrFile name of stderr file
	 */
	void setStderrFile(String stderrFile) {
		this.stderrFile = stderrFile;
	}

	/**
	 * Gets last error fetch filter parameter.
	 * 
	 * @return time of last error fetch
	 */
	String getLastErrorFetch() {
		return lastErrorFetch;
	}

	/**
	 * Sets last error fetch filter parameter.
	 * 
	 * @param lastErrorFetch string representing last error fetch time
	 */
	void setLastErrorFetch(String lastErrorFetch) {
		this.lastErrorFetch = lastErrorFetch;
	}
	
	/**
	 * Set the last error message
	 * @param msg error message to be set
	 */
	void setLastErrorMessage(String msg) {
		lastErrorMessage= msg;
	}
	
	/**
	 * Return the last error message. This can be used to catch a reason why the Project has failed.
	 * @return last error message
	 */
	public String getLastErrorMessage() {
		return lastErrorMessage;
	}
	
	/*
	 * get the name of the unzip target dir
	 */
	public String getUnzipDirectory() {
		return unzipDirectory;
	}

	/**
	 * Technical information: set the directory where files are created to
	 * @param unzipDirectory fullpath to directory (prepended to files)
	 */
	void setUnzipDirectory(String unzipDirectory) {
		this.unzipDirectory = unzipDirectory;
	}


	/**
	 * Technical information: add an unzipped file to the internal list of files
	 * @param file filename to add
	 */
	void addUnzipFile(String file) {
		if (files == null) files= new HashMap<String, Integer>();
		synchronized (files) {
			if (!files.containsKey(file)) {
				int pos= files.size();
				files.put(file, pos);
			}
		}
	}

	/**
	 * Technical information: add an intermediate result filename
	 * @param file filename to add
	 */
	void addIntermediateFile(String file) {
		synchronized (imutex) {
			if (imfiles == null) imfiles= new Vector<String>();
			if (!imfiles.contains(file)) imfiles.add(file);

			for (HandleCallback cb : intermediateResultReceivedCallbacks) {
				try {
					cb.event(this);
				} catch (Exception e) {
					log.severe("Error in running intermediate result received callback: " + e + " from " + e.getStackTrace());
				}
			}
		}
	}

	/**
	 * Technical information: add a downloaded result file
	 * @param file filename to add
	 */
	void addNewStreamedFile(String file) {
		synchronized (smutex) {
			if (nsf == null) nsf = new Vector<String>();
			nsf.add(file);

			for (HandleCallback cb : resultReceivedCallbacks) {
				try {
					cb.event(this);
				} catch (Exception e) {
					log.severe("Error in running result received callback: " + e + " from " + e.getStackTrace());
				}
			}
		}
	}

	/**
	 * Clear the list of unzip files
	 */
	void clearUnzipFiles() {
		if (files != null) {
			synchronized (files) {
				files.clear();
			}
		}
	}

	/**
	 * Get the list of full filenames of the fetched Project result files,
	 * in the order they were added.
	 * @return a Vector containing fullpaths to downloaded files or null
	 */
	public Vector<String> getUnzipFiles() {
		Vector<String> v;

		if (files == null || files.size() == 0) {
			return null;
		}
		v = new Vector<String>();
		Set<String> s = files.keySet();
		v.addAll(s);

		for (String sk : s) {
			v.set(files.get(sk).intValue(), sk);
		}

		return v;
	}

	/**
	 * This function returns a {@link Vector} containing full paths to the 
	 * new Project result files.
	 * A null is returned if no new files were received since last time and
	 * this function should be checked frequently in a loop 
	 * which traverses newly received files. Note that this is a "destructive" interface, and only
	 * new files are returned every time this function is called. The files returned are
	 * no longer available on next calls.
	 *  
	 * @return a Vector containing full path to files or null if no new files is available. 
	 */
	public Vector<String> getNewStreamedFiles() {
		Vector<String> ret = null;

		synchronized (smutex) {
			ret= nsf;
			nsf= null;
		}

		if (ret != null)
			log.finest("returning " + ret.size() + " new streamed result files");
		return ret;
	}
	
	/**
	 * This function returns a {@link Vector} containing full paths to the 
	 * intermediate result files that are currently available, or null if no 
	 * intermediate files have been added. Note that this is not a 
	 * "destructive" interface, as the files are not removed from the list of intermediate result
	 * files when the function is invoked.
	 *  
	 * @return a Vector containing full path to files or null
	 */
	public Vector<String> getIntermediateFiles() {
		return imfiles; //All files
	}

	/**
	 * This function returns a {@link Vector} containing full paths to the 
	 * new intermediate result files.
	 * Note that this is a "destructive" interface, and only
	 * new files are returned every time this function is called. The files returned are
	 * no longer available on next calls.
	 *  
	 * @return a Vector containing full path to new intermediate result files; null if no files have ever been added, otherwise possibly empty
	 */
	public Vector<String> getNewIntermediateFiles() {
		Vector<String> ret = null;

		synchronized (imutex) {
			ret= imfiles;
			imfiles= new Vector<String>();
		}

		return ret;
	}

	/**
	 * This function returns a {@link Vector} object containing full paths to the 
	 * streamed result files not yet retrieved, without removing them.
	 * @return a Vector containing full path to files or null if no new files is available. 
	 */
	public Vector<String> getStreamedFiles() {
		Vector<String> ret = null;

		synchronized (smutex) {
			ret= nsf;
		}

		return ret;
	}

	/**
	 * Technical information: return result order list
	 * @return result order list
	 */
	Vector<String> getResultOrderList() {
		if (rol == null) rol= new Vector<String>();
		return rol;
	}

	/**
	 * Technical information: add created bundle file
	 * @param file filename to add
	 */
	void addCreatedBundleFile(String file) {
		if (bundleFiles == null) bundleFiles= new Vector<String>();
		bundleFiles.add(file);
	}

	/**
	 * Technical information: add a job to the cache
	 * @param jparams job parameter hashtable
	 */
	void addCachedJob(Hashtable<String, String> jparams) {
		if (cachedJobs == null)
			cachedJobs = new Vector<Hashtable<String, String>>();
		cachedJobs.add(jparams);
	}

	/**
	 * Return the list of cached jobs
	 * @return a vector of jobs
	 */
	Vector<Hashtable<String, String>> getCachedJobs() {
		return cachedJobs;
	}

	/**
	 * Clear the list of cached jobs 
	 */
	void clearCachedJobs() {
		cachedJobs.clear();
	}

	/**
	 * Return the number of cached jobs
	 * @return job count
	 */
	int getJobCacheSize() {
		if (cachedJobs == null) {
			return 0;
		}
		return cachedJobs.size();
	}

	/**
	 * Technical information: saved failed Project request
	 * @param project error information for the Project
	 */
	void setErrorProject(Project project) {
		errorProject = project;
	}

	/**
	 * Returns last failed Project.
	 * 
	 * @return Project object
	 */
	public Project getErrorProject() {
		return errorProject;
	}

	/**
	 * Access bundle files
	 * @return bundle files
	 */
	public Vector<String> getCreatedBundleFiles() {
		return bundleFiles;
	}

	/**
	 * Access last bundle file
	 * @return bundle file
	 */
	public String getLastCreatedBundleFile() {
		if (bundleFiles == null) return null;
		return bundleFiles.lastElement();
	}

	/**
	 * Technical information: this function is used to set the Project properties. 
	 * @param params Properties as a hashtable
	 */
	public void setProjectParameters(Hashtable<String, String> params) {
		if (params == null) return;
		if (projectParameters == null) projectParameters= params;
		else projectParameters.putAll(params);
		
		// Set the use of project messages based on the Project params
		String jobMessages= projectParameters.get("valleza_enable_jobmessages");
		if (jobMessages != null && (jobMessages.equals("1") || jobMessages.equalsIgnoreCase("true"))) {
			setUseProjectMessages(true);
		}
	}
	
	/**
	 * Get the project properties. These are set by the {@link #setProjectParameters(Hashtable)} 
	 * method.
	 * @return Project properties
	 */
	public Hashtable<String, String> getProjectParameters() {
		return projectParameters;
	}
	
	/**
	 * Technical information: Lock mutex to protect downloading
	 */
	void lockDownload() {
		synchronized(this) {
			while (isDownloading) {
				try {
					this.wait(10000);
				} catch (InterruptedException ie) {

				}
			}
			isDownloading = true;
		}
	}

	/**
	 * Technical information: Free mutex used to protect downloading
	 */
	void freeDownload() {
		synchronized (this) {
			isDownloading = false;
			this.notify();
		}
	}

	/**
	 * Return the current Project status code, polling the server if the cached status is stale.
	 * @return Project status code
	 */
	public synchronized int getStatus() {
		checkPoll();
		return status;
	}

	/**
	 * Get the number of received results. This is the number of jobs that have successfully returned a result.
	 * The function {@link #getFilesReceived} tells how many result files have been saved locally.
	 * @return number of received results
	 */
	public synchronized int getReady() {
		checkPoll();
		return getReadyWOP();
	}
	
	/**
	 * Return the number of received results, without polling the server.
	 * @return number of received results
	 */
	public synchronized int getReadyWOP() {
		return ready;
	}

	/**
	 * Get the number of Valleza Project jobs that have been assigned to Workers,
	 * but the calculations for which are still running.
	 * @return number of working jobs
	 */
	public synchronized int getWorking() {
		checkPoll();
		return working;
	}

	/**
	 * Get the number of Valleza Jobs that have been assigned to Workers, but the calculations for which have not
	 * started.
	 * @return number of waiting jobs
	 */
	public synchronized int getWaiting() {
		checkPoll();
		return waiting;
	}

	/**
	 * Get the number of Valleza Jobs belonging to the Project that have been cancelled.
	 * @return number of cancelled Project jobs.
	 */
	public synchronized int getCancelled() {
		checkPoll();
		return cancelled;
	}

	/**
	 * Return the number of jobs created for the Project so far.
	 * @return number of jobs
	 */
	public synchronized int getJobCount() {
		checkPoll();
		return getJobCountWOP();
	}

	/**
	 * Return the number of jobs created for the Project so far, without polling the server.
	 * @return number of jobs
	 */
	public synchronized int getJobCountWOP() {
		return jobcount;
	}

	/**
	 * Get the number of Valleza Jobs that exist in the Valleza Project
	 * @return number of Valleza Jobs
	 */
	public synchronized int getTotalJobs() {
		checkPoll();
		return getTotalJobsWOP();
	}
	
	/**
	 * Return the total number of Jobs, without polling the server
	 * @return total number of jobs
	 */
	public synchronized int getTotalJobsWOP() {
		return totaljobs;
	}

	/**
	 * Currently not supported.
	 * @return 0
	 */
	public synchronized int getPost() {
		return 0;
	}

	/**
	 * Currently not supported.
	 * @param post ignored
	 */
	public synchronized void setPost(int post) {
	}

	/**
	 * Get the number of errors for the Project.
	 * Errors and error messages for the Project can be fetched using the {@link VallezaManager#checkErrors()} method.
	 * @return Number of errors associated with the Project.
	 */
	public synchronized int getErrors() {
		checkPoll();
		return getErrorsWOP();
	}
	
	/**
	 * Get number of errors without requesting a Status-POST from Valleza Server.
	 * @return number of errors
	 */
	synchronized int getErrorsWOP() {
		return errors;
	}

	/**
	 * Get the total execution time for the Project. This is the sum for the calculation time
	 * required for the Jobs in the Project.
	 * @return total Project cpu time
	 */
	public synchronized long getCpuTime() {
		checkPoll();
		return cputime;
	}

	/**
	 * Get the elapsed wall time for the Project.
	 * @return the elapsed wall time for the Project.
	 */
	public synchronized long getTime() {
		checkPoll();
		return time;
	}

	/**
	 * Fetches the HTTP return code for the last HTTP POST/PUT.
	 * @return HTTP POST return code
	 */
	public synchronized int getLastError() {
		return statusCode;
	}

	/**
	 * Technical information: bytes downloaded this Project
	 * @return bytes downloaded so far
	 */
	public synchronized long getDownloaded() {
		return downloaded;
	}

	/**
	 * Technical information: the total number of bytes to be downloaded
	 * @return total bytes to download
	 */
	public synchronized long getDownloadLength() {
		return downloadLength;
	}

	/**
	 * Technical information: the number of bytes uploaded for this Project
	 * @return bytes uploaded so far
	 */
	public synchronized long getUploaded() {
		return uploaded;
	}

	/**
	 * Technical information: returns the total number of bytes to be uploaded
	 * @return total bytes to upload
	 */
	public synchronized long getUploadLength() {
		return uploadLength;
	}

	/**
	 * Technical information: return the number of currently unzipped files
	 * @return number of unzipped files
	 */
	public synchronized int getUnzipFileCount() {
		return unzipFileCount;
	}

	/**
	 * Get a number of files currently in the result directory.
	 * This function will potentially return a different number than 
	 * {@link #getReady()}. This indicates, how many files has actually been saved
	 * to local disk.
	 * @return number of received result files.
	 */
	public synchronized int getFilesReceived() {
		return filesReceived;
	}


	/**
	 * Technical information: set whether partial results are accepted
	 */
	synchronized void setAllowPartial(boolean allowPartial) {
		this.allowPartial= allowPartial;
	}
	
	synchronized boolean getAllowPartial() {
		return allowPartial;
	}
	
	/**
	 * Technical information: set the number of files received so far
	 * @param filesReceived number of files received
	 */
	synchronized void setFilesReceived(int filesReceived) {
		this.filesReceived = filesReceived;
	}

	/**
	 * Technical information: Has the number of fetched files changed since last check?
	 * If the number of fetched files changes, this function will return true. Otherwise false.
	 * @return true or false
	 */
	synchronized boolean filesReceivedChanged() {
		boolean r = false;
		if (filesReceived != oldFilesReceived)
			r = true;
		oldFilesReceived = filesReceived;
		return r;
	}

	/**
	 * Technical information: if set true, a cancellation requests upload threads to exit
	 * @param can if true, signal cancellation Upload
	 */
	synchronized void setUploadCancelled(boolean can) {
		uploadCancelled = can;
	}

	/**
	 * Technical information: has the Upload been cancelled?
	 * @return true if the cancel flag has been set.
	 */
	synchronized boolean uploadCancelled() {
		return uploadCancelled;
	}

	/**
	 * Technical information: signal/clear download cancel event
	 * @param can true if download must be cancelled
	 */
	synchronized void setDownloadCancelled(boolean can) {
		downloadCancelled = can;
	}

	/**
	 * Technical information: has the download been cancelled?
	 * @return true if download has been cancelled
	 */
	synchronized boolean downloadCancelled() {
		return downloadCancelled;
	}

	/**
	 * Technical information: update Project status
	 * and notify all waiters for status change
	 * @param status Project status code
	 * @return true if the status code changed
	 */
	synchronized boolean updateStatus(int status) {
		boolean changed = false;
		if (this.status != status) changed= true;

		this.status = status;

		lastUpdate = System.currentTimeMillis();
		notifyAll();

		if (changed) {
			for (HandleCallback cb : projectStatusChangeCallbacks) {
				try {
					cb.event(this);
				} catch (Exception e) {
					log.severe("Error in running project status change callback: " + e + " from " + e.getStackTrace());
				}
			}
		}

		return changed;
	}
	
	/**
	 * Technical information: update various status flags.
	 * @return true if any of the counters or the status changed
	 */
	synchronized boolean update(int status, int totaljobs, int jobcount, int ready, int waiting, int working, int cancelled, int errors, long cputime, long time) {
		boolean changed= false;
		if (this.status != status || this.totaljobs != totaljobs
				|| this.jobcount != jobcount || this.ready != ready
				|| this.waiting != waiting || this.working != working
				|| this.cancelled != cancelled || this.errors != errors)
			changed = true;
		this.totaljobs = totaljobs;
		this.jobcount = jobcount;
		this.ready = ready;
		this.waiting = waiting;
		this.working = working;
		this.cancelled = cancelled;
		this.errors = errors;
		this.cputime = cputime;
		this.time = time;
		updateStatus(status); // runs the status change callbacks, which read the counters set above

		return changed;
	}

	/**
	 * This function will notify all waiting threads, that the status of the Project has been changed
	 */
	synchronized void doNotifyAll() {
		notifyAll();
	}

	/**
	 * Technical information: save the last set error
	 * @param statusCode error code
	 */
	synchronized void setLastError(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Queries, if the Project has completed or not.
	 * Returns false while the Project status is not yet known, otherwise
	 * the result of {@link #projectDone()}.
	 * 
	 * @return true or false
	 */
	synchronized boolean isDone() {
		boolean done= false;

		if (status == -1) { // initial status
			if (log != null) {
				log.finest("found project status=-1, returning false");
			}
			return done;
		}
		return projectDone();
	}

	/**
	 * Technical information: check for project done conditions. This is a helper to isDone. 
	 * This may be called only if the local cached status is known.
	 * @return true if the project is done
	 */
	synchronized boolean projectDone() {
		// we may be done if the status was not RUNNING (1), or all expected job results
		// have been received
		if (status != 1) {
			if (streamResults && ready > filesReceived && (allowPartial || ready == totaljobs)) {
				log.finest("returns false; project is stopped or failed but only " + filesReceived + " of " + ready + " result files downloaded");
				return false;
			}
			log.finest("returns true; project is stopped or failed");
			return true;
		}
		if (totaljobs == jobcount && (ready+cancelled) >= jobcount) {
			if (!streamResults) {
				log.finest("returns true in non-streaming mode");
				return true;
			} else if (filesReceived >= ready) {
				log.finest("returns true in streaming mode");
				return true;
			} else {
				log.finest("returns false; project is completed, but only " + filesReceived + " of " + ready + " result files downloaded");
			}
		}
		return false;
	}

	/**
	 * Check if a Project has failed. Will return true if the Project has explicitly failed, or 
	 * if any of the Valleza Jobs have been cancelled.
	 * @return true if the Project has failed, and false if it has not
	 */
	synchronized boolean isFailed() {
		if (status == -1)
			return false;
		// 2 is the failed status
		return ((status == 2) || (cancelled > 0));
	}

	/**
	 * Wait until isDone() returns true, rechecking at least every 30 seconds.
	 */
	synchronized void waitDone() {
		while (!isDone()) {
			try {
				this.wait(30000);
			} catch (InterruptedException ie) {

			}
		}
	}

	/**
	 * If set to true, the Handle will not poll the status of the Project
	 * when status information is queried.
	 * @param polling true will disable polling
	 */
	void setPolling(boolean polling) {
		this.polling = polling;
	}

	/**
	 * Returns the polling flag set with {@link #setPolling(boolean)}
	 * @return true or false
	 */
	boolean getPolling() {
		return polling;
	}

	/**
	 * Set whether results are streamed. If this is set to true, the poller
	 * transfers the files as soon as they become available in the result file list.
	 * @param streamResults results are streamed if this is true
	 */
	void setStreamResults(boolean streamResults) {
		this.streamResults = streamResults;
	}

	/**
	 * Returns true if results are being streamed.
	 * @return true of false
	 */
	boolean getStreamResults() {
		return streamResults;
	}

	/**
	 * If this is enabled when submitting the Project, then the Valleza Client Code may
	 * generate "intermediate" results when a Job is being performed.
	 * @param useIntermediateResults true if intermediate results should be used
	 */
	void setUseIntermediateResults(boolean useIntermediateResults) {
		this.useIntermediateResults = useIntermediateResults;
	}

	/**
	 * Returns true if the use of intermediate results is enabled.
	 * @return true or false
	 */
	boolean getUseIntermediateResults() {
		return useIntermediateResults;
	}
	
	/**
	 * Enable the use of project messages.
	 * If this is enabled when submitting the Project, then the Valleza Client Code 
	 * may send status messages for the jobs that are being run on the Workers.
	 * @param useProjectMessages true if project messages should be used
	 */
	public void setUseProjectMessages(boolean useProjectMessages) {
		this.useProjectMessages = useProjectMessages;
	}

	/**
	 * Returns true if the use of project messages is enabled.
	 * @return true or false
	 */
	public boolean getUseProjectMessages() {
		return useProjectMessages;
	}

	
	/*
	 * Technical functions
	 */

	/**
	 * Technical information: update number of downloaded bytes
	 * @param downloaded bytes downloaded
	 * @param downloadLength total number of bytes
	 * @return true if either parameter changed
	 */
	synchronized boolean updateDownload(long downloaded, long downloadLength) {
		boolean changed = false;
		if ((this.downloaded != downloaded) || (this.downloadLength != downloadLength)) {
			changed = true;
		}
		this.downloaded = downloaded;
		this.downloadLength = downloadLength;
		if (changed) getStatusWindow().updateDownload(this);
		
		return changed;
	}

	/**
	 * Technical information: update number of uploaded bytes
	 * @param uploaded bytes uploaded
	 * @param uploadLength total number of bytes
	 * @return true if either parameter changed
	 */
	synchronized boolean updateUpload(long uploaded, long uploadLength) {
		boolean changed = false;
		if ((this.uploaded != uploaded) || (this.uploadLength != uploadLength)) {
			changed = true;
		}
		this.uploaded = uploaded;
		this.uploadLength = uploadLength;
		if (changed) getStatusWindow().updateUpload(this);
		return changed;
	}

	/**
	 * Technical information: update number of unzipped files
	 * @param unzipFileCount unzipped files count
	 * @return true is the number of unzipped files changed
	 */
	synchronized boolean updateUnzip(int unzipFileCount) {
		boolean changed = false;
		if (this.unzipFileCount != unzipFileCount) {
			changed = true;
		}
		this.unzipFileCount = unzipFileCount;
		if (changed) getStatusWindow().updateUnzip(this);
		return changed;
	}

	/**
	 * Register a callback function for a specific type of event.
	 * @param type Type of event
	 * @param callback Callback function
	 */
	void registerCallback(HandleCallbackType type, HandleCallback callback) {
		switch (type) {
			case IntermediateResult:
				if (!intermediateResultReceivedCallbacks.contains(callback)) {
					intermediateResultReceivedCallbacks.add(callback);
				}
				break;
			case Result:
				if (!resultReceivedCallbacks.contains(callback)) {
					resultReceivedCallbacks.add(callback);
				}
				break;
			case ProjectStatus:
				if (!projectStatusChangeCallbacks.contains(callback)) {
					projectStatusChangeCallbacks.add(callback);
				}
				break;
		}
	}
	
	/**
	 * Unregister a callback function for a specific type of event.
	 * @param type Type of event
	 * @param callback Callback function
	 */
	void unregisterCallback(HandleCallbackType type, HandleCallback callback) {
		switch (type) {
		case IntermediateResult:
			intermediateResultReceivedCallbacks.remove(callback);
			break;
		case Result:
			resultReceivedCallbacks.remove(callback);
			break;
		case ProjectStatus:
			projectStatusChangeCallbacks.remove(callback);
			break;
		}
	}

	/**
	 * Get a Logger instance.
	 * @return the Logging object currently in use.
	 */
	public Logger getLogger() {
		return log;
	}

	/**
	 * Access the Valleza Manager instance.
	 * @return VallezaManager instance that started the Project represented by this Handle.
	 */
	public VallezaManager getVallezaManager() {
		return tm;
	}

	/**
     * Get the StatusWindow instance associated with the poller
     * @return an instance that implements the StatusWindow interface
     */
	StatusWindow getStatusWindow() {
		return poller.getStatusWindow();
	}

	String getName() {
		return "h" + random + "-" + id;
	}
	
	int getFilesSize() {
		if (files == null) {
			return 0;
		}
		return files.size();
	}

	/**
	 * Technical information: check if polling is enabled
	 * and poll status if it has been over pollTime
	 */
	private void checkPoll() {
		if (!polling && poller != null) {
			long now = System.currentTimeMillis();
			if (now > (lastUpdate + poller.getPollTime()))
				poller.poll(this);
		}
	}
	
	/*
	 * ***************** Kerberos ********************
	 */
	
	/**
	 * This function is used to stop the Kerberos forwarding loop within the Handle. 
	 */
	public void stopKerberos() {
		if (ka != null) ka.interrupt();
	}
	
	/**
	 * This function is used to receive a Kerberos request from a job and add the
	 * request to the list of requests to be answered.
	 * <p>
	 * @param jobid Job ID for the job that requested the Kerberos token
	 * @param token Kerberos request token received from the job
	 */
	public void addKerberosRequest(long jobid, String token) {
		if (ka != null) ka.addRequest(jobid, token, this);
		else log.severe("No Kerberos Authenticator available. Unable to answer to the request from job " + jobid);
	}
}
