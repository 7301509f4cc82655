/*
 * Routes the management API to a single VallezaManager fetched from VallezaManagerFactory when the
 * object is built, returning that manager's status codes and values as they come. Calls reach the
 * manager either directly or through its bundle, project, result and support sub-managers, chosen
 * by topic. Handles are plain ints that pass through untouched, so the code that issues them
 * decides what they mean. Nothing here enforces an order between init, open and the handle-based
 * calls; any such rule is set by gm. unzipFile is the one method with real logic here: it extracts
 * a zip archive into a directory, returning 0 on success and Support.UNZIP_ERROR on any failure.
 */
package fi.valleza.user;

import fi.valleza.user.errors.Message;
import fi.valleza.user.oo.OOFactory;
import fi.valleza.user.ps.Control;
import fi.valleza.user.ps.VallezaProxy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Thin facade: every method forwards to the VallezaManager held in gm or to one of its
 * sub-managers, and returns the delegate's status code or value unchanged. The one exception is
 * unzipFile, which does the extraction here. The sub-manager accessors ask gm on every call, so
 * this class keeps no sub-manager reference of its own.
 */
public class ManagementImpl implements ManagementInterface {

	/**
	 * Assigned only in the constructor, and every method reads it. A null from the factory would
	 * therefore make each forwarding call throw NullPointerException.
	 */
	private VallezaManager gm;

	public ManagementImpl() {
		// No manager is constructed here. Whether separate instances of this class share one
		// manager is decided by the factory.
		gm = VallezaManagerFactory.getVallezaManager();
	}

	@Override
	public BundleManager bundleManager() {
		return gm.bundleManager();
	}

	@Override
	public ProjectManager projectManager() {
		return gm.projectManager();
	}

	@Override
	public ResultManager resultManager() {
		return gm.resultManager();
	}

	@Override
	public Support support() {
		return gm.support();
	}

	@Override
	public DBTest dbtest() {
		return gm.dbtest();
	}

	@Override
	public UserManager userManager() {
		return gm.userManager();
	}

	@Override
	public WorkerManager workerManager() {
		return gm.workerManager();
	}

	@Override
	public ServerManager serverManager() {
		return gm.serverManager();
	}

	@Override
	public ReportManager reportManager() {
		return gm.reportManager();
	}

	@Override
	public SemaphoreManager semaphoreManager() {
		return gm.semaphoreManager();
	}


	/**
	 * Variant that takes log levels as strings. The names reach gm as text, so parsing them, and
	 * handling unknown names, happens there.
	 */
	@Override
	public int init(String keystore, String alias, String password,
			String hostname, int port, String tempDir, String logFilename,
			int logFileSize, int logFileCount, String fileLogLevel,
			String consoleLogLevel) {
		return gm.init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel);
	}

	/**
	 * Extends the basic string-level init with output redirection, poll and download-retry times,
	 * a software configuration table and two flags. All are passed to gm positionally, in the same
	 * order they arrive.
	 */
	@Override
	public int init(String keystore, String alias, String password,
			String hostname, int port, String tempDir, String logFilename,
			int logFileSize, int logFileCount, String fileLogLevel,
			String consoleLogLevel, boolean stderr, String errorFile,
			String errorDir, String stdoutFile, String stdoutDir, int pollTime,
			int dlRetryTime, Hashtable<String, String> swconf, boolean streamMode, boolean storePassword) {

		return gm.init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel, stderr, errorFile, errorDir, stdoutFile, stdoutDir, pollTime, dlRetryTime, swconf, streamMode, storePassword);

	}

	/**
	 * Same as the string variant, but with ready-made java.util.logging Level objects, so no
	 * level-name parsing is involved.
	 */
	@Override
	public int init(String keystore, String alias, String password,
			String hostname, int port, String tempDir, String logFilename,
			int logFileSize, int logFileCount, Level fileLogLevel,
			Level consoleLogLevel) {
		return gm.init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel);
	}

	@Override
	public int init(String keystore, String alias, String password,
			String hostname, int port, String tempDir, String logFilename,
			int logFileSize, int logFileCount, Level fileLogLevel,
			Level consoleLogLevel, boolean stderr, String errorFile,
			String errorDir, String stdoutFile, String stdoutDir, int pollTime,
			int dlRetryTime, Hashtable<String, String> swconf, boolean streamMode, boolean storePassword) {
		// Arguments keep exactly the order of this method's own parameter list.
		return gm.init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel, stderr, errorFile, errorDir, stdoutFile, stdoutDir, pollTime, dlRetryTime, swconf, streamMode, storePassword);
	}
	
	/**
	 * Configuration-object form of init. The whole object is handed over, and the status code
	 * comes back from gm.
	 */
	@Override
	public int init(Configuration conf) {
		return gm.init(conf);
	}

	/**
	 * The three initFile overloads differ only in how much they pass. Any defaults for a missing
	 * filename or password are chosen by gm.
	 */
	@Override
	public int initFile() {
		return gm.initFile();
	}

	@Override
	public int initFile(String filename) {
		return gm.initFile(filename);
	}

	@Override
	public int initFile(String filename, String password) {
		return gm.initFile(filename, password);
	}

	/**
	 * The unload variants add a recursive flag or a skipEndConnection flag. Their status codes
	 * come back from gm unchanged.
	 */
	@Override
	public int unload(boolean removeTempDir) {
		return gm.unload(removeTempDir);
	}

	@Override
	public int unload(boolean removeTempDir, boolean recursive) {
		return gm.unload(removeTempDir, recursive);
	}

	@Override
	public int unload3(boolean removeTempDir, boolean skipEndConnection) {
		return gm.unload3(removeTempDir, skipEndConnection);
	}

	@Override
	public int stopPoller() {
		return gm.stopPoller();
	}

	@Override
	public int testSession() {
		return gm.testSession();
	}

	@Override
	public Date getKeyNotAfter() {
		return gm.getKeyNotAfter();
	}

	/**
	 * The stream is only passed on. It is neither wrapped nor closed here, so the caller still
	 * owns it afterwards.
	 */
	@Override
	public int storeSession(OutputStream output) {
		return gm.storeSession(output);
	}

	@Override
	public int loadSession(InputStream input, Configuration conf) {
		// Both the input stream and the Configuration go to gm as given. Closing the stream is
		// left to the caller.
		return gm.loadSession(input, conf);
	}

	@Override
	public String getUserLogin() {
		return gm.getUserLogin();
	}

	@Override
	public int setLogLevel(Level level) {
		// Reaches support through gm.support() rather than this class's support() accessor. Both
		// end at the same gm call, so the result is identical.
		return gm.support().setLogLevel(level);
	}

	@Override
	public int setLogLevel(String level) {
		return gm.support().setLogLevel(level);
	}

	@Override
	public int setConsoleLogLevel(Level level) {
		return gm.support().setConsoleLogLevel(level);
	}

	@Override
	public int setConsoleLogLevel(String level) {
		return gm.support().setConsoleLogLevel(level);
	}

	@Override
	public Level getConsoleLogLevel() {
		return gm.support().getConsoleLogLevel();
	}

	@Override
	public int open() {
		// The int from gm.open() is returned as is. This class keeps no record of opened handles.
		return gm.open();
	}

	@Override
	public int close(int handle) {
		// Takes the handle back as given. No check is made here that it came from open().
		return gm.close(handle);
	}

	@Override
	public int cleanup(int handle, int mode) {
		return gm.cleanup(handle, mode);
	}

	/**
	 * Same as cleanup(handle, Support.CLEANUP_MODE_ALL). The mode value is passed through without interpretation.
	 */
	@Override
	public int cleanup(int handle) {
		return cleanup(handle, Support.CLEANUP_MODE_ALL);
	}

	@Override
	public Handle getHandle(int handle) {
		return gm.getHandle(handle);
	}

	@Override
	public String getTempDir() {
		return gm.getTempDir();
	}

	@Override
	public boolean isInitialized() {
		return gm.isInitialized();
	}

	@Override
	public Peach newPeach(String name) throws VallezaException {
		// A VallezaException thrown by gm propagates to the caller unchanged.
		return gm.newPeach(name);
	}

	@Override
	public Peach newPeach(String stateDir, String name) throws VallezaException {
		return gm.newPeach(stateDir, name);
	}

	@Override
	public int peach(String... args) {
		// The varargs arrive as one String array and are forwarded as that array.
		return gm.peach(args);
	}

	@Override
	public String peachNextFile(int peachhandle) {
		// The int argument is passed as is. What is returned once no file is left is decided by
		// gm.
		return gm.peachNextFile(peachhandle);
	}

	@Override
	public void peachDone(int peachhandle) {
		gm.peachDone(peachhandle);
	}

	@Override
	public PeachWrapper getPeachWrapper() {
		return gm.getPeachWrapper();
	}

	/**
	 * Array form of createBundle. extraLines and files are forwarded as String arrays, and their
	 * layout is interpreted by the bundle manager.
	 */
	@Override
	public int createBundle(int handle, String bundlePrefix, String bundleName,
			String description, String bundleVersion, String imports,
			String exports, String categoryName, String resources,
			String executor, String[] extraLines, String[] files) {
		return bundleManager().createBundle(handle, bundlePrefix, bundleName, description, bundleVersion, imports, exports, categoryName, resources, executor, extraLines, files);
	}

	/**
	 * Collection form: extraLines is a Vector and files a Hashtable. The same bundle manager call
	 * receives them.
	 */
	@Override
	public int createBundle(int handle, String bundlePrefix, String bundleName,
			String description, String bundleVersion, String imports,
			String exports, String categoryName, String resources,
			String executor, Vector<String> extraLines,
			Hashtable<String, String> files) {
		return bundleManager().createBundle(handle, bundlePrefix, bundleName, description, bundleVersion, imports, exports, categoryName, resources, executor, extraLines, files);
	}

	/**
	 * Here extraLines is a Hashtable too. Apart from that, the arguments match the Vector
	 * overload.
	 */
	@Override
	public int createBundle(int handle, String bundlePrefix, String bundleName,
			String description, String bundleVersion, String imports,
			String exports, String categoryName, String resources,
			String executor, Hashtable<String, String> extraLines,
			Hashtable<String, String> files) {
		return bundleManager().createBundle(handle, bundlePrefix, bundleName, description, bundleVersion, imports, exports, categoryName, resources, executor, extraLines, files);
	}

	/**
	 * Signed-bundle variant without a bundleFile argument. Any default output location comes from
	 * the bundle manager.
	 */
	@Override
	public int createSignedBundle(int handle, String bundleName,
			String description, String bundleVersion, String imports,
			String exports, String natives, String categoryName,
			String resources, String activator, String executor,
			String[] extras, String[] files) {
		return bundleManager().createSignedBundle(handle, bundleName, description, bundleVersion, imports, exports, natives, categoryName, resources, activator, executor, extras, files);
	}

	/**
	 * Same as the previous overload plus an explicit bundleFile, passed as the last argument.
	 */
	@Override
	public int createSignedBundle(int handle, String bundleName,
			String description, String bundleVersion, String imports,
			String exports, String natives, String categoryName,
			String resources, String activator, String executor,
			String[] extras, String[] files, String bundleFile) {
		return bundleManager().createSignedBundle(handle, bundleName, description, bundleVersion, imports, exports, natives, categoryName, resources, activator, executor, extras, files, bundleFile);
	}

	/**
	 * Hashtable forms of extras and files, with and without bundleFile, mirror the two array
	 * overloads above.
	 */
	@Override
	public int createSignedBundle(int handle, String bundleName,
			String description, String bundleVersion, String imports,
			String exports, String natives, String categoryName,
			String resources, String activator, String executor,
			Hashtable<String, String> extras, Hashtable<String, String> files) {
		return bundleManager().createSignedBundle(handle, bundleName, description, bundleVersion, imports, exports, natives, categoryName, resources, activator, executor, extras, files);
	}

	@Override
	public int createSignedBundle(int handle, String bundleName,
			String description, String bundleVersion, String imports,
			String exports, String natives, String categoryName,
			String resources, String activator, String executor,
			Hashtable<String, String> extras,
			Hashtable<String, String> files, String bundleFile) {
		return bundleManager().createSignedBundle(handle, bundleName, description, bundleVersion, imports, exports, natives, categoryName, resources, activator, executor, extras, files, bundleFile);
	}

	@Override
	public int signJar(String infile, String outfile) {
		// Signs infile into outfile through the bundle manager. Both paths are passed as text.
		return bundleManager().signJar(infile, outfile);
	}

	@Override
	public int uploadBundle(int handle) {
		return bundleManager().uploadBundle(handle);
	}

	/**
	 * The bundleFile overload names the file to upload directly. The one-argument form leaves that
	 * choice to the bundle manager.
	 */
	@Override
	public int uploadBundle(int handle, String bundleFile) {
		return bundleManager().uploadBundle(handle, bundleFile);
	}

	@Override
	public int approveUploadedBundles(int handle) {
		return bundleManager().approveUploadedBundles(handle);
	}

	@Override
	public int useBundle(int handle, String bundleName) {
		// useBundle is offered with or without a bundlePrefix. bundleExists below has the same
		// pair of shapes.
		return bundleManager().useBundle(handle, bundleName);
	}

	@Override
	public int useBundle(int handle, String bundlePrefix, String bundleName) {
		return bundleManager().useBundle(handle, bundlePrefix, bundleName);
	}

	@Override
	public boolean bundleExists(String bundleName) {
		return bundleManager().bundleExists(bundleName);
	}

	@Override
	public boolean bundleVersionExists(String bundleName, String bundleVersion) {
		// Checks a bundle name together with a specific version string. The answer comes from the
		// bundle manager as a boolean.
		return bundleManager().bundleVersionExists(bundleName, bundleVersion);
	}

	@Override
	public boolean bundleExists(String bundlePrefix, String bundleName) {
		return bundleManager().bundleExists(bundlePrefix, bundleName);
	}

	@Override
	public int getBundleId(int handle) {
		return bundleManager().getBundleId(handle);
	}

	@Override
	public int setBundleId(int handle, int bundleId) {
		// Stores an explicit bundle id on the handle. The returned status code comes from the
		// bundle manager.
		return bundleManager().setBundleId(handle, bundleId);
	}

	/**
	 * createProject overloads take params as an array, as a Hashtable, or not at all. Each is
	 * forwarded unchanged.
	 */
	@Override
	public int createProject(int handle, int priority, String description,
			String[] params) {
		return projectManager().createProject(handle, priority, description, params);
	}

	@Override
	public int createProject(int handle, int priority, String description,
			Hashtable<String, String> params) {
		return projectManager().createProject(handle, priority, description, params);
	}

	@Override
	public int createProject(int handle, int priority, String description) {
		return projectManager().createProject(handle, priority, description);
	}

	@Override
	public int createProjectJobs(int handle, String[] params) {
		return projectManager().createProjectJobs(handle, params);
	}

	@Override
	public int createProjectJobs(int handle, Hashtable<String, String> pparams) {
		return projectManager().createProjectJobs(handle, pparams);
	}

	/**
	 * Takes parameters shared by every job plus a Vector with one parameter table per job. Both
	 * are forwarded unchanged.
	 */
	@Override
	public int createProjectJobs(int handle,
			Hashtable<String, String> commonParams,
			Vector<Hashtable<String, String>> jobParams) {
		return projectManager().createProjectJobs(handle, commonParams, jobParams);
	}

	@Override
	public int addUserClientsToProject(int handle) {
		return projectManager().addUserClientsToProject(handle);
	}

	@Override
	public int startProject(int handle) {
		return projectManager().startProject(handle);
	}

	@Override
	public int stopProject(int handle) {
		return projectManager().stopProject(handle);
	}

	@Override
	public int removeProject(int handle) {
		return projectManager().removeProject(handle);
	}

	@Override
	public int createJob(int handle, Hashtable<String, String> jparams) {
		return projectManager().createJob(handle, jparams);
	}

	@Override
	public int createCachedJob(int handle, Hashtable<String, String> jparams) {
		// Cached jobs are collected by the project manager. flushCachedJobs below is the call that
		// sends them on.
		return projectManager().createCachedJob(handle, jparams);
	}

	@Override
	public int flushCachedJobs(int handle) {
		return projectManager().flushCachedJobs(handle);
	}

	@Override
	public int markAllJobsCreated(int handle) {
		return projectManager().markAllJobsCreated(handle);
	}

	@Override
	public int setProjectId(int handle, int projectId) {
		return projectManager().setProjectId(handle, projectId);
	}

	@Override
	public int getProjectId(int handle) {
		return projectManager().getProjectId(handle);
	}

	@Override
	public int waitCompletion(int handle) {
		// Two waiting styles are offered here. waitCompletion returns the project manager's result
		// directly, while waitCompletionBG is paired with stopWaitingBG to end a background wait.
		return projectManager().waitCompletion(handle);
	}

	@Override
	public int waitCompletionBG(int handle) {
		return projectManager().waitCompletionBG(handle);
	}

	@Override
	public int stopWaitingBG(int handle) {
		return projectManager().stopWaitingBG(handle);
	}

	@Override
	public boolean actionWait(long timeout) {
		// The timeout is a long passed straight through; its unit is defined by the project
		// manager.
		return projectManager().actionWait(timeout);
	}

	@Override
	public boolean isCompleted(int handle) {
		return projectManager().isCompleted(handle);
	}

	@Override
	public boolean isJobCompleted(int handle) {
		return projectManager().isJobCompleted(handle);
	}

	@Override
	public boolean isFailed(int handle) {
		return projectManager().isFailed(handle);
	}

	@Override
	public int getProjectStatus(int handle) {
		return projectManager().getProjectStatus(handle);
	}

	@Override
	public String getProjectDescription(int handle) {
		return projectManager().getProjectDescription(handle);
	}

	@Override
	public int ready(int handle) {
		return projectManager().ready(handle);
	}

	@Override
	public long getUsedCpuTime(int handle) {
		return projectManager().getUsedCpuTime(handle);
	}

	@Override
	public long getUsedTime(int handle) {
		return projectManager().getUsedTime(handle);
	}

	@Override
	public int getErrors(int handle) {
		// The single-argument getErrors delegates to the project manager's own overload rather
		// than choosing an incremental flag here.
		return projectManager().getErrors(handle);
	}
	
	@Override
	public int getErrors(int handle, boolean incremental) {
		return projectManager().getErrors(handle, incremental);
	}

	@Override
	public String getErrorFile(int handle) {
		return projectManager().getErrorFile(handle);
	}

	@Override
	public int parseErrors(int handle) {
		return projectManager().parseErrors(handle);
	}

	@Override
	public long[] getErrorJobIds(int handle) {
		return projectManager().getErrorJobIds(handle);
	}

	/**
	 * Error details are addressed by handle, job id and, for messages, a message index. Range
	 * checks on the index happen in the project manager.
	 */
	@Override
	public int getJobErrorCount(int handle, long jobid) {
		return projectManager().getJobErrorCount(handle, jobid);
	}

	@Override
	public String getJobErrorMessage(int handle, long jobid, int msgIndex) {
		return projectManager().getJobErrorMessage(handle, jobid, msgIndex);
	}

	@Override
	public Message getJobErrorMessageObject(int handle, long jobid, int msgIndex) {
		return projectManager().getJobErrorMessageObject(handle, jobid, msgIndex);
	}

	@Override
	public int modifyPerm(int projectid, String username, String perms) {
		// Keyed by a project id rather than a handle. The perms string is not parsed here.
		return projectManager().modifyPerm(projectid, username, perms);
	}

	@Override
	public int postProcessed(int handle, int count) {
		return projectManager().postProcessed(handle, count);
	}

	@Override
	public int setStreamResults(int handle, boolean streamResults) {
		// The two result flags set here are stored per handle by the result manager.
		return resultManager().setStreamResults(handle, streamResults);
	}
	
	@Override
	public int setUseIntermediateResults(int handle, boolean useIntermediateResults) {
		return resultManager().setUseIntermediateResults(handle, useIntermediateResults);
	}
	
	@Override
	public int downloadResult(int handle) {
		// The downloadResult overloads add allowPartial and then stream. Defaults for the shorter
		// forms are chosen by the result manager.
		return resultManager().downloadResult(handle);
	}

	@Override
	public int downloadResult(int handle, boolean allowPartial) {
		return resultManager().downloadResult(handle, allowPartial);
	}

	@Override
	public int downloadResult(int handle, boolean allowPartial, boolean stream) {
		return resultManager().downloadResult(handle, allowPartial, stream);
	}

	@Override
	public String getResultFile(int handle) {
		return resultManager().getResultFile(handle);
	}

	@Override
	public int unzip(int handle) {
		return resultManager().unzip(handle);
	}

	/**
	 * Extracts each archive entry from file into destdir. The options argument is not read by this
	 * method.
	 */
	@Override
	public int unzipFile(String file, String destdir, String options) {
		// A missing archive is rejected before any stream is opened or any directory is created.
		File f = new File(file);
		if (!f.exists()) {
			return Support.UNZIP_ERROR;
		}
		FileInputStream fis;
		try {
			// Opening can fail even when the file exists, for example because it is unreadable or
			// is a directory. Such failures give the same error code.
			fis = new FileInputStream(f);
		} catch (Exception e) {
			return Support.UNZIP_ERROR;
		}
		BufferedInputStream bis = new BufferedInputStream(fis);
		ZipInputStream zi;
		try {
			zi = new ZipInputStream(bis);
		} catch (Exception e) {
			// Closing the buffered stream also closes the file stream beneath it. That is why only
			// bis is closed on this path.
			try {
				bis.close();
			} catch (Exception ec) {
			}
			return Support.UNZIP_ERROR;
		}

		File dd = new File(destdir);
		// Missing parent directories are created as well. The result of mkdirs is not inspected,
		// so a directory that cannot be created only surfaces later, as a failure inside the
		// extraction loop.
		if (!dd.exists()) {
			dd.mkdirs();
		}
		try {
			ZipEntry ze = null;
			// 40 * 1024 = 40960 bytes are copied per read, and the buffer is reused for every
			// entry.
			byte[] buf = new byte[40 * 1024];
			// entries must stay inside the destination directory
			String destPrefix = dd.getCanonicalPath() + File.separator;
			// Entries are handled in archive order.
			while ((ze = zi.getNextEntry()) != null) {
				if (!ze.isDirectory()) {
					File of = new File(destdir, ze.getName());
					// The canonical form resolves .. segments and, where they exist, symbolic
					// links before comparing. Files already extracted are left in place when an
					// entry is rejected.
					if (!of.getCanonicalPath().startsWith(destPrefix)) {
						zi.close();
						return Support.UNZIP_ERROR;
					}
					// An existing file at this path is overwritten. Archives need not list the
					// directories of their files, so missing parents are created.
					of.getParentFile().mkdirs();
					// try-with-resources closes each output file, even when reading the entry
					// throws. That exception then reaches the outer catch.
					try (FileOutputStream fos = new FileOutputStream(of)) {
						int l;
						// read returns -1 at the end of the current entry, so the loop stops there
						// and the next getNextEntry moves on.
						while ((l = zi.read(buf, 0, buf.length)) > 0) {
							fos.write(buf, 0, l);
						}
					}
				} else {
					File d = new File(destdir, ze.getName());
					// mkdir creates only the final path element and returns false if it already
					// exists. A directory entry whose directory is already present, or whose
					// parent is missing, therefore ends extraction with UNZIP_ERROR.
					if (!d.getCanonicalPath().startsWith(destPrefix) || !d.mkdir()) {
						zi.close();
						return Support.UNZIP_ERROR;
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including an I/O error in the middle of an entry, ends extraction.
			// Files written up to that point are not removed.
			try {
				zi.close();
			} catch (Exception ec) {
			}
			return Support.UNZIP_ERROR;
		}
		try {
			// A failure while closing is ignored once every entry has been processed, so the
			// result is still 0.
			zi.close();
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public String getResultDirectory(int handle) {
		return resultManager().getResultDirectory(handle);
	}

	@Override
	public String[] getResultFiles(int handle) {
		return resultManager().getResultFiles(handle);
	}

	@Override
	public String[] getNewStreamedResultFiles(int handle) {
		return resultManager().getNewStreamedResultFiles(handle);
	}

	@Override
	public String getResultFileName(int handle, int index) {
		return resultManager().getResultFileName(handle, index);
	}

	@Override
	public int getResultFileCount(int handle) {
		return resultManager().getResultFileCount(handle);
	}

	@Override
	public int setDownloadDir(int handle, String directory) {
		return resultManager().setDownloadDir(handle, directory);
	}

	@Override
	public int setUnzipDir(int handle, String directory) {
		return resultManager().setUnzipDir(handle, directory);
	}

	@Override
	public int setResultFile(int handle, String file) {
		return resultManager().setResultFile(handle, file);
	}

	@Override
	public int getFilesReceived(int handle) {
		return resultManager().getFilesReceived(handle);
	}

	@Override
	public int setFilesReceived(int handle, int count) {
		return resultManager().setFilesReceived(handle, count);
	}

	@Override
	public int setAllowPartial(int handle, boolean allowPartial) {
		return resultManager().setAllowPartial(handle, allowPartial);
	}

	@Override
	public int getLastError(int handle) {
		// Per-handle errors come from the project manager. The handle-free message below comes
		// from support instead.
		return projectManager().getLastError(handle);
	}

	@Override
	public String getLastErrorMessage() {
		return gm.support().getLastErrorMessage();
	}

	@Override
	public String describeStatusCode(int statuscode) {
		// Turns a numeric status code returned by these methods into text, through support.
		return support().describeStatusCode(statuscode);
	}

	@Override
	public void addHandler(Handler handler) {
		// The handler is passed to support unchanged. Which loggers it is attached to is decided
		// there.
		support().addHandler(handler);
	}

	@Override
	public void removeHandler(Handler handler) {
		support().removeHandler(handler);
	}

	@Override
	public void log(String msg) {
		support().log(msg);
	}

	@Override
	public void log(String level, String msg) {
		// The level arrives as a name here and as a Level in the next overload. The plain log(msg)
		// leaves the level to support.
		support().log(level, msg);
	}

	@Override
	public void log(Level level, String msg) {
		support().log(level, msg);
	}

	@Override
	public String getLastCreatedBundleName(int handle) {
		return bundleManager().getLastCreatedBundleName(handle);
	}

	@Override
	public void initLog(String filename, int fileSize, int fileCount,
			Level fileLevel, Level consoleLevel) {
		// Log setup through support only. Unlike init, it opens no session and takes no keystore
		// or host settings.
		support().initLog(filename, fileSize, fileCount, fileLevel, consoleLevel);
	}

	@Override
	public int setProjectParams(int handle, Hashtable<String, String> pparams) {
		// Project parameters can be set from a Hashtable or from an array; both go to the project
		// manager unchanged.
		return projectManager().setProjectParams(handle, pparams);
	}

	@Override
	public int setProjectParams(int handle, String[] params) {
		return projectManager().setProjectParams(handle, params);
	}

	@Override
	public int getStreamedResultFilesCount(int handle) {
		// Count and index accessors let callers walk streamed result files one by one;
		// getStreamedResultFiles returns them together.
		return resultManager().getStreamedResultFilesCount(handle);
	}

	@Override
	public String getStreamedResultFileName(int handle, int index) {
		return resultManager().getStreamedResultFileName(handle, index);
	}

	@Override
	public String[] getStreamedResultFiles(int handle) {
		return resultManager().getStreamedResultFiles(handle);
	}

	@Override
	public int getProjectParamCount(int handle) {
		// Parameter names are read by index and values by key, so a caller can list every
		// parameter by looping from 0 to the count.
		return projectManager().getProjectParamCount(handle);
	}

	@Override
	public String getProjectParamName(int handle, int index) {
		return projectManager().getProjectParamName(handle, index);
	}

	@Override
	public String getProjectParamValue(int handle, String key) {
		return projectManager().getProjectParamValue(handle, key);
	}

	@Override
	public String getProjectStatistic(int handle, String key) {
		return projectManager().getProjectStatistic(handle, key);
	}

	@Override
	public Hashtable<String, String> getProjectStatistics(int handle) {
		return projectManager().getProjectStatistics(handle);
	}

	@Override
	public void printStatistics(int handle) {
		// The overload without a stream lets the project manager pick the output. The second
		// overload prints to the given PrintStream.
		projectManager().printStatistics(handle);
	}

	@Override
	public void printStatistics(int handle, PrintStream out) {
		projectManager().printStatistics(handle, out);
	}

	@Override
	public String getStatisticsString(int handle) {
		return projectManager().getStatisticsString(handle);
	}

	@Override
	public Hashtable<String, String> getProjectParams(int handle) {
		return projectManager().getProjectParams(handle);
	}

	@Override
	public int createCachedJob(int handle, String[] params) {
		// Array forms of createCachedJob and createJob, alongside the Hashtable forms above.
		return projectManager().createCachedJob(handle, params);
	}

	@Override
	public int createJob(int handle, String[] params) {
		return projectManager().createJob(handle, params);
	}

	/**
	 * In this overload logFileCount comes before logFileSize, unlike the neighbouring overloads,
	 * which take logFileSize first; gm.init gets them in its own order.
	 */
	@Override
	public int init(String keystore, String alias, String password,
			String hostname, int port, String tempDir, String logFilename,
			int logFileCount, int logFileSize, String fileLogLevel,
			String consoleLogLevel, boolean errorsToStderr, String errorFile,
			String errorDir, String stdoutFile, String stdoutDir,
			String stderrFile, String stderrDir, int pollTime, int dlRetryTime,
			Hashtable<String, String> swconf, boolean streamMode,
			boolean storePassword) {
		return gm.init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel, errorsToStderr, errorFile, errorDir, stdoutFile, stdoutDir, stderrFile, stderrDir, pollTime, dlRetryTime, swconf, streamMode, storePassword);
	}

	/**
	 * Level-object counterpart of the overload above, with logFileSize before logFileCount as in
	 * the other overloads. Every argument is forwarded in declared order.
	 */
	@Override
	public int init(String keystore, String alias, String password,
			String hostname, int port, String tempDir, String logFilename,
			int logFileSize, int logFileCount, Level fileLogLevel,
			Level consoleLogLevel, boolean errorsToStderr, String errorFile,
			String errorDir, String stdoutFile, String stdoutDir,
			String stderrFile, String stderrDir, int pollTime, int dlRetryTime,
			Hashtable<String, String> swconf, boolean streamMode,
			boolean storePassword) {
		return gm.init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel, errorsToStderr, errorFile, errorDir, stdoutFile, stdoutDir, stderrFile, stderrDir, pollTime, dlRetryTime, swconf, streamMode, storePassword);
	}
	
	@Override
	public Object getServerData(String key) {
		// The key is looked up by gm, and the value comes back as a plain Object that the caller
		// must cast.
		return gm.getServerData(key);
	}

	@Override
	public String getSDKVersion() {
		return gm.getSDKVersion();
	}

	/**
	 * Get Java Implementation version number.
	 * @return Implementation version number as a string.
	 */
	@Override
	public String getImplVersion() {
		return gm.getImplVersion();
	}
	
	/**
	 * Get an OOFactory for Object-Oriented version of Valleza API.
	 * @return OOFactory
	 */
	@Override
	public OOFactory getOOFactory() {
		return gm.getOOFactory();
	}


	@Override
	public Hashtable getJobInfo(int handle, long jobid) {
		// Job queries use a long job id next to the int handle; the raw Hashtable and Vector types
		// come from the delegate's signatures.
		return projectManager().getJobInfo(handle, jobid);
	}

	@Override
	public Vector getProjectJobsByStatus(int handle, int status) {
		return projectManager().getProjectJobsByStatus(handle, status);
	}

	@Override
	public int sendJobCommand(int handle, long jobid, String command) {
		return projectManager().sendJobCommand(handle, jobid, command);
	}

	@Override
	public int sendJobPostParameter(int handle, long jobid, String command) {
		// Despite its name, the String parameter is forwarded as the post parameter value.
		return projectManager().sendJobPostParameter(handle, jobid, command);
	}

	@Override
	public VallezaManagerPlugin getPlugin(String className) {
		return gm.getPlugin(className);
	}

	/**
	 * Returns the runtime class of the plugin instance that gm finds. If gm.getPlugin returns
	 * null, getClass throws NullPointerException.
	 */
	public Class getPluginClass(String className) {
		return gm.getPlugin(className).getClass();
	}

	@Override
	public String[] getNewIntermediateResultFiles(int handle) {
		return resultManager().getNewIntermediateResultFiles(handle);
	}

	@Override
	public int sendJobPostParameter(int handle, String[] jobids, String command) {
		return projectManager().sendJobPostParameter(handle, jobids, command);
	}

	@Override
	public String[] getNewIntermediateResultFilenames(int handle) {
		return resultManager().getNewIntermediateResultFilenames(handle);
	}

	@Override
	public Hashtable<String, String> getConf(String language) {
		return gm.getConf(language);
	}

	@Override
	public Hashtable<String, String> getPluginConf(String plugin) {
		return gm.getPluginConf(plugin);
	}

	/**
	 * Returns null both when the plugin has no configuration and when the key is missing. For
	 * example, a table {"url"="x"} with key "port" gives null. Hashtable.get throws
	 * NullPointerException for a null key.
	 */
	public String getPluginConf(String plugin, String key) {
		Hashtable<String, String> keys = getPluginConf(plugin);
		if(keys == null) return null;
		return keys.get(key);
	}

	@Override
	public String registerPlugin(String className) throws VallezaException {
		// The String from gm is returned as is, and a VallezaException from registration
		// propagates.
		return gm.registerPlugin(className);
	}

	@Override
	public String registerPlugin(String className, String name)
			throws VallezaException {
		return gm.registerPlugin(className, name);
	}

	@Override
	public StatusWindow getStatusWindow() {
		return gm.getStatusWindow();
	}

	@Override
	public void setStatusWindow(StatusWindow sw) {
		// setStatusWindow and the register and unregister pair below are separate gm calls. How
		// they interact is handled there.
		gm.setStatusWindow(sw);
	}

	@Override
	public void registerStatusWindow(StatusWindow sw) {
		gm.registerStatusWindow(sw);
	}

	@Override
	public void unregisterStatusWindow(StatusWindow sw) {
		gm.unregisterStatusWindow(sw);
	}

	@Override
	public Vector getActiveProjects() {
		// Raw Vector results are passed straight from the project manager.
		return projectManager().getActiveProjects();
	}

	@Override
	public Vector getWaitingProjects() {
		return projectManager().getWaitingProjects();
	}

	@Override
	public String getPluginClassName(String plugin) {
		return gm.getPluginClassName(plugin);
	}

	@Override
	public String[] getPluginNames() {
		return gm.getPluginNames();
	}

	@Override
	public int registerHandleCallback(int handle, Handle.HandleCallbackType type,
			HandleCallback callback) {
		// Callback types can be given as the Handle.HandleCallbackType enum or as a string. The
		// string form is interpreted by the project manager.
		return projectManager().registerHandleCallback(handle, type, callback);
	}

	@Override
	public int unregisterHandleCallback(int handle, Handle.HandleCallbackType type,
			HandleCallback callback) {
		return projectManager().unregisterHandleCallback(handle, type, callback);
	}

	@Override
	public int registerHandleCallback(int handle, String type,
			HandleCallback callback) {
		return projectManager().registerHandleCallback(handle, type, callback);
	}

	@Override
	public int unregisterHandleCallback(int handle, String type,
			HandleCallback callback) {
		return projectManager().unregisterHandleCallback(handle, type, callback);
	}

	@Override
	public int setProjectPriority(int projectid, int priority) {
		// Priority is read and written by project id, not by handle.
		return projectManager().setProjectPriority(projectid, priority);
	}

	@Override
	public int getProjectPriority(int projectid) {
		return projectManager().getProjectPriority(projectid);
	}

	@Override
	public Configuration getConfiguration() {
		return gm.getConfiguration();
	}

	@Override
	public int sendJobCommand(long jobid, String command) {
		// These job-command overloads need no handle and address jobs by id alone.
		return projectManager().sendJobCommand(jobid, command);
	}

	@Override
	public int sendJobPostParameter(long jobid, String command) {
		return projectManager().sendJobPostParameter(jobid, command);
	}

	@Override
	public int sendJobPostParameter(String[] jobids, String command) {
		return projectManager().sendJobPostParameter(jobids, command);
	}

	/**
	 * registerProxy variants optionally add a Class and a Control. Any Exception from gm
	 * propagates as thrown.
	 */
	@Override
	public VallezaProxy registerProxy(String service) throws Exception {
		return gm.registerProxy(service);
	}

	@Override
	public VallezaProxy registerProxy(String service, Control execControl)
			throws Exception {
		return gm.registerProxy(service, execControl);
	}

	@Override
	public Object registerProxy(String service, @SuppressWarnings("rawtypes") Class method)
			throws Exception {
		// The raw Class is forwarded unchanged, and the result is typed as Object, so the caller
		// must cast it.
		return gm.registerProxy(service, method);
	}

	@Override
	public Object registerProxy(String service, @SuppressWarnings("rawtypes") Class method,
			Control execControl) throws Exception {
		return gm.registerProxy(service, method, execControl);
	}

}
