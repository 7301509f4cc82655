/*
 * Declares the SDK's whole call surface as one flat interface. It starts with accessors for the
 * per-area managers and session setup and teardown. Then come calls for bundles, projects, jobs,
 * results, errors, logging, plugins and processing-service proxies. Many calls name their target
 * by an int handle and answer with an int, and only newPeach, registerPlugin and registerProxy
 * declare checked exceptions. Many calls come in overloads that differ only in how a list is
 * passed (String array, Vector or Hashtable) or how a log level is given (Level or its name).
 */
package fi.valleza.user;

import fi.valleza.user.errors.Message;
import fi.valleza.user.oo.OOFactory;
import fi.valleza.user.ps.Control;
import fi.valleza.user.ps.VallezaProxy;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * The flat facade of the SDK: every call of {@link ManagementImpl}.
 */
public interface ManagementInterface {

	BundleManager bundleManager();

	ProjectManager projectManager();

	ResultManager resultManager();

	Support support();

	DBTest dbtest();

	UserManager userManager();

	WorkerManager workerManager();

	ServerManager serverManager();

	ReportManager reportManager();

	SemaphoreManager semaphoreManager();

	/**
	 * This is the shortest init form, where the keystore, alias and password select the signing
	 * key and the hostname and port give the server. The log arguments set the log file's size and
	 * count and the separate file and console levels, given by name.
	 */
	int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize, int logFileCount, String fileLogLevel, String consoleLogLevel);

	/**
	 * Adds where error and standard output go (a stderr flag plus a file and directory for each),
	 * poll and download-retry times, extra settings as a Hashtable, stream mode, and whether the
	 * password is stored.
	 */
	int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize, int logFileCount, String fileLogLevel, String consoleLogLevel, boolean stderr, String errorFile, String errorDir, String stdoutFile, String stdoutDir, int pollTime, int dlRetryTime, Hashtable<String, String> swconf, boolean streamMode, boolean storePassword);

	/**
	 * Same as the String form, but the levels are java.util.logging Level objects rather than
	 * names.
	 */
	int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize, int logFileCount, Level fileLogLevel, Level consoleLogLevel);

	int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize, int logFileCount, Level fileLogLevel, Level consoleLogLevel, boolean stderr, String errorFile, String errorDir, String stdoutFile, String stdoutDir, int pollTime, int dlRetryTime, Hashtable<String, String> swconf, boolean streamMode, boolean storePassword);

	/**
	 * Takes every setting in one Configuration object, the same type that loadSession takes and
	 * getConfiguration returns.
	 */
	int init(Configuration conf);

	int initFile();

	int initFile(String filename);

	int initFile(String filename, String password);

	int unload(boolean removeTempDir);

	int unload(boolean removeTempDir, boolean recursive);

	int unload3(boolean removeTempDir, boolean skipEndConnection);

	int stopPoller();

	int testSession();

	Date getKeyNotAfter();

	int storeSession(OutputStream output);

	int loadSession(InputStream input, Configuration conf);

	String getUserLogin();

	/**
	 * The Level and String overloads set the same level; console output has its own setter, and
	 * only the console level has a getter here.
	 */
	int setLogLevel(Level level);

	int setLogLevel(String level);

	int setConsoleLogLevel(Level level);

	int setConsoleLogLevel(String level);

	Level getConsoleLogLevel();

	int open();

	int close(int handle);

	int cleanup(int handle, int mode);

	int cleanup(int handle);

	Handle getHandle(int handle);

	String getTempDir();

	boolean isInitialized();

	/**
	 * Unlike most calls here, failure is thrown as a VallezaException, whose getErrorCode gives
	 * the status code.
	 */
	Peach newPeach(String name) throws VallezaException;

	Peach newPeach(String stateDir, String name) throws VallezaException;

	int peach(String... args);

	String peachNextFile(int peachhandle);

	void peachDone(int peachhandle);

	PeachWrapper getPeachWrapper();

	/**
	 * The three createBundle forms differ only in how the extra lines and files are passed: as
	 * arrays, as a Vector with a Hashtable, or as two Hashtables.
	 */
	int createBundle(int handle, String bundlePrefix, String bundleName, String description, String bundleVersion, String imports, String exports, String categoryName, String resources, String executor, String[] extraLines, String[] files);

	int createBundle(int handle, String bundlePrefix, String bundleName, String description, String bundleVersion, String imports, String exports, String categoryName, String resources, String executor, Vector<String> extraLines, Hashtable<String, String> files);

	int createBundle(int handle, String bundlePrefix, String bundleName, String description, String bundleVersion, String imports, String exports, String categoryName, String resources, String executor, Hashtable<String, String> extraLines, Hashtable<String, String> files);

	/**
	 * Compared with createBundle, this takes natives and activator arguments and no bundle prefix;
	 * the forms ending in bundleFile take one more file name.
	 */
	int createSignedBundle(int handle, String bundleName, String description, String bundleVersion, String imports, String exports, String natives, String categoryName, String resources, String activator, String executor, String[] extras, String[] files);

	int createSignedBundle(int handle, String bundleName, String description, String bundleVersion, String imports, String exports, String natives, String categoryName, String resources, String activator, String executor, String[] extras, String[] files, String bundleFile);

	int createSignedBundle(int handle, String bundleName, String description, String bundleVersion, String imports, String exports, String natives, String categoryName, String resources, String activator, String executor, Hashtable<String, String> extras, Hashtable<String, String> files);

	int createSignedBundle(int handle, String bundleName, String description, String bundleVersion, String imports, String exports, String natives, String categoryName, String resources, String activator, String executor, Hashtable<String, String> extras, Hashtable<String, String> files, String bundleFile);

	/**
	 * Takes the same arguments as JarSigner.signJar, but it declares no checked exception, so a
	 * failure can reach the caller only through the int or an unchecked exception.
	 */
	int signJar(String infile, String outfile);

	int uploadBundle(int handle);

	int uploadBundle(int handle, String bundleFile);

	int approveUploadedBundles(int handle);

	int useBundle(int handle, String bundleName);

	int useBundle(int handle, String bundlePrefix, String bundleName);

	boolean bundleExists(String bundleName);

	boolean bundleVersionExists(String bundleName, String bundleVersion);

	boolean bundleExists(String bundlePrefix, String bundleName);

	int getBundleId(int handle);

	int setBundleId(int handle, int bundleId);

	/**
	 * Creates the same project with its parameters given as a String array, as a Hashtable or not
	 * at all.
	 */
	int createProject(int handle, int priority, String description, String[] params);

	int createProject(int handle, int priority, String description, Hashtable<String, String> params);

	int createProject(int handle, int priority, String description);

	int createProjectJobs(int handle, String[] params);

	int createProjectJobs(int handle, Hashtable<String, String> pparams);

	/**
	 * Takes parameters shared by all jobs plus one Hashtable per job in the Vector.
	 */
	int createProjectJobs(int handle, Hashtable<String, String> commonParams, Vector<Hashtable<String, String>> jobParams);

	int addUserClientsToProject(int handle);

	int startProject(int handle);

	int stopProject(int handle);

	int removeProject(int handle);

	int createJob(int handle, Hashtable<String, String> jparams);

	int createCachedJob(int handle, Hashtable<String, String> jparams);

	int flushCachedJobs(int handle);

	int markAllJobsCreated(int handle);

	int setProjectId(int handle, int projectId);

	int getProjectId(int handle);

	int waitCompletion(int handle);

	int waitCompletionBG(int handle);

	int stopWaitingBG(int handle);

	boolean actionWait(long timeout);

	boolean isCompleted(int handle);

	boolean isJobCompleted(int handle);

	boolean isFailed(int handle);

	int getProjectStatus(int handle);

	String getProjectDescription(int handle);

	int ready(int handle);

	long getUsedCpuTime(int handle);

	long getUsedTime(int handle);

	int getErrors(int handle);

	int getErrors(int handle, boolean incremental);

	String getErrorFile(int handle);

	int parseErrors(int handle);

	long[] getErrorJobIds(int handle);

	int getJobErrorCount(int handle, long jobid);

	String getJobErrorMessage(int handle, long jobid, int msgIndex);

	Message getJobErrorMessageObject(int handle, long jobid, int msgIndex);

	/**
	 * Takes a project id rather than a handle, as setProjectPriority and getProjectPriority also
	 * do.
	 */
	int modifyPerm(int projectid, String username, String perms);

	int postProcessed(int handle, int count);

	int setStreamResults(int handle, boolean streamResults);

	int setUseIntermediateResults(int handle, boolean useIntermediateResults);

	int downloadResult(int handle);

	int downloadResult(int handle, boolean allowPartial);

	int downloadResult(int handle, boolean allowPartial, boolean stream);

	String getResultFile(int handle);

	int unzip(int handle);

	int unzipFile(String file, String destdir, String options);

	String getResultDirectory(int handle);

	String[] getResultFiles(int handle);

	String[] getNewStreamedResultFiles(int handle);

	String getResultFileName(int handle, int index);

	int getResultFileCount(int handle);

	int setDownloadDir(int handle, String directory);

	int setUnzipDir(int handle, String directory);

	int setResultFile(int handle, String file);

	int getFilesReceived(int handle);

	int setFilesReceived(int handle, int count);

	int setAllowPartial(int handle, boolean allowPartial);

	int getLastError(int handle);

	String getLastErrorMessage();

	String describeStatusCode(int statuscode);

	/**
	 * Accepts any java.util.logging Handler, for example a CustomLogHandler that keeps the text of
	 * the latest record its level lets through.
	 */
	void addHandler(Handler handler);

	void removeHandler(Handler handler);

	void log(String msg);

	void log(String level, String msg);

	void log(Level level, String msg);

	String getLastCreatedBundleName(int handle);

	void initLog(String filename, int fileSize, int fileCount, Level fileLevel, Level consoleLevel);

	int setProjectParams(int handle, Hashtable<String, String> pparams);

	int setProjectParams(int handle, String[] params);

	int getStreamedResultFilesCount(int handle);

	String getStreamedResultFileName(int handle, int index);

	String[] getStreamedResultFiles(int handle);

	int getProjectParamCount(int handle);

	String getProjectParamName(int handle, int index);

	String getProjectParamValue(int handle, String key);

	String getProjectStatistic(int handle, String key);

	Hashtable<String, String> getProjectStatistics(int handle);

	void printStatistics(int handle);

	void printStatistics(int handle, PrintStream out);

	String getStatisticsString(int handle);

	Hashtable<String, String> getProjectParams(int handle);

	int createCachedJob(int handle, String[] params);

	int createJob(int handle, String[] params);

	/**
	 * Adds a stderr file and directory to the String-level form and renames the stderr flag to
	 * errorsToStderr. Here logFileCount comes before logFileSize, the reverse of every other init
	 * form, so positional callers must follow this order.
	 */
	int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileCount, int logFileSize, String fileLogLevel, String consoleLogLevel, boolean errorsToStderr, String errorFile, String errorDir, String stdoutFile, String stdoutDir, String stderrFile, String stderrDir, int pollTime, int dlRetryTime, Hashtable<String, String> swconf, boolean streamMode, boolean storePassword);

	/**
	 * This Level form keeps logFileSize before logFileCount, unlike the String form above it.
	 */
	int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize, int logFileCount, Level fileLogLevel, Level consoleLogLevel, boolean errorsToStderr, String errorFile, String errorDir, String stdoutFile, String stdoutDir, String stderrFile, String stderrDir, int pollTime, int dlRetryTime, Hashtable<String, String> swconf, boolean streamMode, boolean storePassword);

	Object getServerData(String key);

	String getSDKVersion();

	String getImplVersion();

	OOFactory getOOFactory();

	Hashtable getJobInfo(int handle, long jobid);

	Vector getProjectJobsByStatus(int handle, int status);

	int sendJobCommand(int handle, long jobid, String command);

	/**
	 * KerberosAuthenticator sends text of the form kerberostoken;value="<Base64>" through the
	 * ProjectManager call that has this same handle, job id and string shape.
	 */
	int sendJobPostParameter(int handle, long jobid, String command);

	VallezaManagerPlugin getPlugin(String className);

	String[] getNewIntermediateResultFiles(int handle);

	/**
	 * The String[] forms address several job ids in one call; the forms further down with no
	 * handle take only job ids.
	 */
	int sendJobPostParameter(int handle, String[] jobids, String command);

	String[] getNewIntermediateResultFilenames(int handle);

	Hashtable<String, String> getConf(String language);

	Hashtable<String, String> getPluginConf(String plugin);

	String registerPlugin(String className) throws VallezaException;

	String registerPlugin(String className, String name) throws VallezaException;

	StatusWindow getStatusWindow();

	void setStatusWindow(StatusWindow sw);

	void registerStatusWindow(StatusWindow sw);

	void unregisterStatusWindow(StatusWindow sw);

	Vector getActiveProjects();

	Vector getWaitingProjects();

	String getPluginClassName(String plugin);

	String[] getPluginNames();

	/**
	 * The callback type can be given as a Handle.HandleCallbackType or as a String, and the String
	 * overloads below do the same job.
	 */
	int registerHandleCallback(int handle, Handle.HandleCallbackType type, HandleCallback callback);

	int unregisterHandleCallback(int handle, Handle.HandleCallbackType type, HandleCallback callback);

	int registerHandleCallback(int handle, String type, HandleCallback callback);

	int unregisterHandleCallback(int handle, String type, HandleCallback callback);

	int setProjectPriority(int projectid, int priority);

	int getProjectPriority(int projectid);

	Configuration getConfiguration();

	int sendJobCommand(long jobid, String command);

	int sendJobPostParameter(long jobid, String command);

	int sendJobPostParameter(String[] jobids, String command);

	/**
	 * The four registerProxy forms match those of VallezaProxy.register: a service name,
	 * optionally a Control, and, in the Class forms, an interface whose method calls become calls
	 * of the service's functions.
	 */
	VallezaProxy registerProxy(String service) throws Exception;

	VallezaProxy registerProxy(String service, Control execControl) throws Exception;

	Object registerProxy(String service, @SuppressWarnings("rawtypes") Class method) throws Exception;

	Object registerProxy(String service, @SuppressWarnings("rawtypes") Class method, Control execControl) throws Exception;
}
