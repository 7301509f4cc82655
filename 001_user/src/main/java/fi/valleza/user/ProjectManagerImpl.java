/*
 * Turns integer handles into calls on a remote project server. Nearly every method does the same
 * steps: check initialized(), look up the Handle in handleStore(), check that it holds a bundle or
 * project id, pack the arguments into a Vector, call conn().execute with a "project." method name,
 * and return 0 or a Support code (or the exception's own error code). Per-project state lives in
 * the Handle: project id, cached parameters, cached jobs, the downloaded error file and the parsed
 * error project. Calls therefore depend on order: createProject before jobs, start and waiting,
 * and getErrors before parseErrors before the error queries. Completion is tracked by the shared
 * poller that the waiting methods register with.
 */
package fi.valleza.user;

import fi.valleza.user.errors.ErrorParser;
import fi.valleza.user.errors.Job;
import fi.valleza.user.errors.Message;
import fi.valleza.user.errors.Project;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This is an internal implementation class that implements almost the complete
 * ProjectManager interface. User applications should never use this class
 * directly
 *
 */
class ProjectManagerImpl extends Base implements ProjectManager {

	ProjectManagerImpl(Common common, Logger log) {
		super(common, log);
	}

	// create new project and on error report it immediately
	public int createProject(int handle, int priority,
			String description, String[] params) {
		log.entering(cn, "createProject");

		Hashtable<String, String> ht = null;
		try {
			// paramSplitter turns the String array into a key/value table; any exception it throws
			// ends the call with Support.ERROR before the server is contacted.
			ht = paramSplitter(params);

		} catch (Exception e) {
			log.severe("Exception in parsing params: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return Support.ERROR;
		}

		// The Hashtable overload decides between the combined server call and the four-step
		// sequence.
		return createProject(handle, priority, description, ht);
	}

	// create new project and on error report it immediately
	public int createProject(int handle, int priority,
			String description, Hashtable<String, String> params) {
		log.entering(cn, "createProject");

		// Impersonation is on for any value except null, empty, "0" or "false" in any case, so
		// "1", "yes" or "TRUE" all turn it on. The puts below change the caller's own table, which
		// is then uploaded and stored as the handle's parameters.
		String impersonate = params.get("valleza_ad_impersonate");
		if (impersonate != null && !impersonate.isEmpty() &&
				!impersonate.equals("0") && !impersonate.equalsIgnoreCase("false")) {
			// add impersonation options if requested, using the USERDOMAIN
			// environment variable together with the user name
			String user = System.getProperty("user.name");
			// USERDOMAIN is a Windows environment variable; when it is absent no impersonation
			// user is added, but job messages are still enabled below.
			String domain = System.getenv("USERDOMAIN");
			if (domain != null) {
				params.put("valleza_ad_impersonate_user", domain +"\\"+ user);
			}

			params.put("valleza_enable_jobmessages", "true");
		}

		// if the server supports the combined createAndStartProject call, use it
		// to reduce the number of rpc calls needed to start the project
		String combinedCommand = (String)getGM().getServerData("createAndStartProject");

		// getServerData returns an Object, so only the exact string "true" selects the combined
		// call; a missing entry or any other value takes the step-by-step path.
		if (combinedCommand != null && combinedCommand.equals("true")) {

			log.entering(cn, "createAndStartProject");
			// everything starts with handle object
			if (!initialized()) {
				log.severe("not initialized.");
				return Support.NO_INIT;
			}

			Handle h = handleStore().get(handle);
			if (h == null)
				return Support.HANDLE_NOT_FOUND;

			// A project needs a bundle id of zero or more on the handle; a negative id means no
			// bundle has been set and nothing is sent.
			int bundleId = h.getBundleId();
			if (bundleId < 0)
				return Support.PROJECT_NO_BUNDLE;

			// Argument order for the combined call: bundle id, priority, description, then the
			// parameter table wrapped in a one-element Vector. Unlike the three-argument
			// createProject, the priority is sent here without clamping.
			Vector pparams = new Vector();
			pparams.add(bundleId);
			pparams.add(priority);
			pparams.add(description);
			Vector ppv = new Vector();
			ppv.add(params);
			pparams.add(ppv);

			try {
				log.fine("call createAndStartProject");
				log.finest("params: " + pparams);
				String projectId = (String) conn().execute("project.createAndStartProject", pparams);

				log.finer("projectId = " + projectId);
				// The server returns the id as a string; a non-numeric reply throws
				// NumberFormatException, which the catch turns into PROJECT_CREATE_FAILED.
				h.setProjectId(Integer.parseInt(projectId));

				// With the table stored on the handle, later getProjectParams calls answer from it
				// without a server call.
				h.setProjectParameters(params);

			} catch (Exception e) {
				log.severe("createAndStartProject failed: " + e);
				log.fine(Arrays.toString(e.getStackTrace()));
				// Of the methods here, only this one records the exception message on the handle.
				h.setLastErrorMessage(e.getMessage());
				if (e instanceof VallezaException)
					return ((VallezaException) e).getErrorCode();
				else
					return Support.PROJECT_CREATE_FAILED;
			}

			log.info("Project " + h.getProjectId() + " created.");

			return 0;

		} else {

			// first try with this simple form of createProject
			int r = createProject(handle, priority, description);
			// Fallback order: create, upload parameters and create jobs, add user clients, start.
			// The first nonzero code is returned as is, so a failure after the first step leaves
			// the project on the server with its id already stored in the handle.
			if (r != 0)
				return r;
			r = createProjectJobs(handle, params);
			if (r != 0)
				return r;
			r = addUserClientsToProject(handle);
			if (r != 0)
				return r;
			r = startProject(handle);
			return r;
		}
	}

	// create new project, only returns possible TCPIP/error level errors
	public int createProject(int handle, int priority,
			String description) {
		log.entering(cn, "createProject");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		int bundleId = h.getBundleId();
		if (bundleId < 0)
			return Support.PROJECT_NO_BUNDLE;

		// Out-of-range priorities are clamped to the nearer end: a value below PRIORITY_HIGHEST is
		// sent as PRIORITY_HIGHEST, one above PRIORITY_LOWEST as PRIORITY_LOWEST.
		if (priority < PRIORITY_HIGHEST)
			priority = PRIORITY_HIGHEST;
		if (priority > PRIORITY_LOWEST)
			priority = PRIORITY_LOWEST;

		Vector params = new Vector();
		params.add(bundleId);
		params.add(priority);
		params.add(description);

		try {
			log.fine("call createProject");
			log.finest("params: " + params);
			// Only the bare project is created here; parameters, jobs, user clients and start are
			// separate calls.
			String projectId = (String) conn().execute("project.createProject", params);
			log.finer("projectId = " + projectId);
			h.setProjectId(Integer.parseInt(projectId));

		} catch (Exception e) {
			log.severe("createProject failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			// Server-side errors arrive as an exception carrying its own error code, which is
			// passed through; any other exception, including a bad id string, maps to
			// PROJECT_CREATE_FAILED.
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.PROJECT_CREATE_FAILED;
		}

		log.info("Project " + h.getProjectId() + " created.");

		return 0;
	}

	// set project parameters on system and create the jobs based on input
	// parameters
	public int createProjectJobs(int handle, String[] params) {
		log.entering(cn, "createProjectJobs");

		Hashtable<String, String> ht = null;
		try {
			ht = paramSplitter(params);

		} catch (Exception e) {
			log.severe("Exception in parsing params: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return Support.ERROR;
		}

		// Parsing failures stop the call before the handle is looked up.
		return createProjectJobs(handle, ht);
	}

	// set project parameters on system and create the jobs based on input
	// parameters
	public int createProjectJobs(int handle, Hashtable<String, String> pparams) {
		log.entering(cn, "createProjectJobs");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		int bundleId = h.getBundleId();
		if (bundleId < 0)
			return Support.PROJECT_NO_BUNDLE;

		// Needs a project id stored by createProject or setProjectId first.
		int projectId = h.getProjectId();
		if (projectId < 0)
			return Support.PROJECT_NO_PROJECT;

		// Project id plus the table wrapped in a one-element Vector form the argument list for
		// project.createJobs below.
		Vector params = new Vector();
		params.add(h.getProjectId());
		Vector ppv = new Vector();
		ppv.add(pparams);
		params.add(ppv);

		// first upload params
		int retval = setProjectParams(handle, pparams);
		if (retval != 0)
			return retval;

		// then ask server to create the jobs
		try {
			log.fine("call createJobs");
			// The reply is ignored; only an exception counts as failure.
			conn().execute("project.createJobs", params);
		} catch (Exception e) {
			log.severe("createJobs failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.PROJECT_CREATE_JOBS_FAILED;
		}

		return 0;
	}

	// set project parameters on system and create the jobs based on input
	// parameters
	public int createProjectJobs(int handle,
			Hashtable<String, String> commonParams,
			Vector<Hashtable<String, String>> jobParams) {
		log.entering(cn, "createProjectJobs");

		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		// Unlike the two-argument form, this one checks only the project id, not the bundle id.
		int projectId = h.getProjectId();
		if (projectId < 0)
			return Support.PROJECT_NO_PROJECT;

		Vector params = new Vector();
		params.add(h.getProjectId());
		Vector ppv = new Vector();
		ppv.add(commonParams);
		params.add(ppv);

		// first upload common params
		int retval = setProjectParams(handle, commonParams);
		if (retval != 0)
			return retval;

		// make the call
		params = new Vector();
		params.add(projectId);
		params.add(commonParams);
		params.add(jobParams);
		try {
			log.fine("call createProjectJobs");
			String ret = (String) conn().execute("project.createJobs", params);
			log.fine("createProjectJobs returned " + ret);
		} catch (Exception e) {
			log.severe("createProjectJobs failed: " + e);
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.PROJECT_CREATE_JOBS_FAILED;
		}
		log.info("Jobs created");
		return 0;
	}

	// add user clients to the project so that they can participate
	// it is called automatically by createProject
	public int addUserClientsToProject(int handle) {
		log.entering(cn, "addUserClientsToProject");
		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		int projectId = h.getProjectId();
		if (projectId < 0)
			return Support.PROJECT_NO_PROJECT;

		Vector params = new Vector();
		// The project id is the only argument.
		params.add(projectId);

		try {
			log.fine("call addUserClientsToProject (" + projectId + ")");
			// The step-by-step path of createProject calls this between job creation and start;
			// the combined path does not call it.
			conn().execute("project.addUserClientsToProject", params);
		} catch (Exception e) {
			log.severe("addUserClientsToProject failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.PROJECT_ADD_USERS_FAILED;
		}

		return 0;
	}

	// start the project in Valleza
	public int startProject(int handle) {

		log.entering(cn, "startProject");
		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		// and check that project id is in handle
		if (h.getProjectId() < 0)
			return Support.PROJECT_NO_PROJECT;

		// Starting sends only the project id; no check that jobs exist is made here.
		Vector params = new Vector();
		params.add(h.getProjectId());

		try {
			log.fine("call startProject");
			conn().execute("project.startProject", params);
		} catch (Exception e) {
			log.severe("startProject failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.PROJECT_START_FAILED;
		}

		log.info("Project " + h.getProjectId() + " started.");

		return 0;
	}

	// stop the project in valleza grid
	public int stopProject(int handle) {
		log.entering(cn, "stopProject");
		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		// and check that project id is in handle
		if (h.getProjectId() < 0)
			return Support.PROJECT_NO_PROJECT;

		Vector params = new Vector();
		params.add(h.getProjectId());

		try {
			log.fine("call stopProject");
			conn().execute("project.stopProject", params);
		} catch (Exception e) {
			log.severe("stopProject failed: " + e);
			// Non-server failures map to the generic Support.ERROR rather than a stop-specific
			// code.
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.ERROR;
		}

		log.info("Project " + h.getProjectId() + " stopped");

		return 0;
	}

	// remove project
	public int removeProject(int handle) {
		log.entering(cn, "removeProject");
		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		// and check that project id is in handle
		if (h.getProjectId() < 0)
			return Support.PROJECT_NO_PROJECT;

		Vector params = new Vector();
		// The handle keeps its project id after removal, so later calls on this handle still send
		// that id.
		params.add(h.getProjectId());

		try {
			log.fine("call removeProject");
			conn().execute("project.removeProject", params);
		} catch (Exception e) {
			log.severe("removeProject failed: " + e);
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.ERROR;
		}

		log.info("Project " + h.getProjectId() + " removed");

		return 0;
	}


	// create single job to project
	public int createJob(int handle, String[] params) {
		log.entering(cn, "createJob");

		Hashtable<String, String> ht = null;
		try {
			ht = paramSplitter(params);

		} catch (Exception e) {
			log.severe("Exception in parsing params: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return Support.ERROR;
		}

		return createJob(handle, ht);
	}

	// create single job to project
	public int createJob(int handle, Hashtable<String, String> jparams) {
		log.entering(cn, "createJob");

		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		int projectId = h.getProjectId();
		if (projectId < 0)
			return Support.PROJECT_NO_PROJECT;

		// Arguments are the project id and the job's table sent unwrapped, unlike the one-element
		// Vector used for project parameters.
		Vector params = new Vector();
		params.add(Integer.valueOf(projectId));
		params.add(jparams);

		try {
			log.fine("call createJob");
			// One server round trip per job; createCachedJob batches jobs instead.
			String ret = (String) conn().execute("project.createJob", params);
			log.fine("createJob returned " + ret);
		} catch (Exception e) {
			log.severe("createJob failed: " + e);
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.PROJECT_CREATE_JOB_FAILED;
		}
		log.info("Job created");
		return 0;
	}

	// store a job to cache for later processing
	public int createCachedJob(int handle, String[] params) {
		log.entering(cn, "createCachedJob");

		Hashtable<String, String> ht = null;
		try {
			ht = paramSplitter(params);

		} catch (Exception e) {
			log.severe("Exception in parsing params: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return Support.ERROR;
		}

		return createCachedJob(handle, ht);
	}

	// store a job to cache for later processing
	public int createCachedJob(int handle, Hashtable<String, String> jparams) {
		log.entering(cn, "createCachedJob");

		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		int projectId = h.getProjectId();
		if (projectId < 0)
			return Support.PROJECT_NO_PROJECT;

		// The job is only stored in the handle; nothing reaches the server until the cache is
		// flushed.
		h.addCachedJob(jparams);

		int r = 0;
		// At 100 cached jobs the cache is flushed. Because it is cleared only on a successful
		// flush, a failed flush keeps every job and the next call, now with 101 or more, tries
		// again; the failure code goes to the caller whose job triggered the flush.
		if (h.getJobCacheSize() >= 100) {
			log.fine("Automatic job cache flush after 100 jobs.");
			r = flushCachedJobs(handle);
		}

		return r;
	}

	// flush cached jobs to server to create then in a batch
	public int flushCachedJobs(int handle) {
		log.entering(cn, "flushCachedJobs");

		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		int projectId = h.getProjectId();
		if (projectId < 0)
			return Support.PROJECT_NO_PROJECT;

		Vector<Hashtable<String, String>> jobParams = h.getCachedJobs();
		int r = 0;
		// An empty cache returns 0 with no server call.
		if (jobParams.size() > 0) {
			// The batch is sent with an empty common table, which createProjectJobs also passes to
			// setProjectParams before creating the jobs.
			Hashtable<String, String> commonParams =
				new Hashtable<String, String>();
			r = createProjectJobs(handle, commonParams, jobParams);
			// Clearing only after success keeps the jobs for a retry when the batch call fails.
			if (r == 0)
				h.clearCachedJobs();
		}

		return r;
	}

	// notification that all jobs of a project have been created and no new will come
	public int markAllJobsCreated(int handle) {
		log.entering(cn, "markAllJobsCreated");

		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		int projectId = h.getProjectId();
		if (projectId < 0)
			return Support.PROJECT_NO_PROJECT;

		Vector params = new Vector();
		// Tells the server that no more jobs will be added to this project; only an exception
		// counts as failure.
		params.add(Integer.valueOf(projectId));

		try {
			log.fine("call markAllJobsCreated");
			String ret = (String) conn().execute("project.markAllJobsCreated", params);
			log.fine("markAllJobsCreated returned " + ret);
		} catch (Exception e) {
			log.severe("markAllJobsCreated failed: " + e);
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.ERROR;
		}
		log.info("Marked all jobs created");
		return 0;
	}

	// manually set project id to handle
	public int setProjectId(int handle, int projectId) {
		log.entering(cn, "setProjectId");

		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		// No range check: any id lets a handle address an existing project without createProject,
		// and a negative one makes the project methods return PROJECT_NO_PROJECT.
		h.setProjectId(projectId);
		return 0;
	}

	// get project id
	public int getProjectId(int handle) {
		log.entering(cn, "getProjectId");

		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		// A stored negative id is reported as PROJECT_NO_PROJECT rather than returned.
		if (h.getProjectId() < 0)
			return Support.PROJECT_NO_PROJECT;

		return h.getProjectId();
	}

	// wait on current thread without using busy loop
	public int waitCompletion(int handle) {
		log.entering(cn, "waitCompletion");
		// Registering with the poller supplies the checks; a nonzero result returns before any
		// blocking.
		int r = waitCompletionBG(handle);
		if (r != 0)
			return r;

		Handle h = handleStore().get(handle);
		// Blocks in the handle until it reports done; the registration above is what puts the
		// handle under the poller's watch.
		h.waitDone();
		log.exiting(cn, "waitCompletion");
		return 0;
	}

	// add handle to background polling 
	public int waitCompletionBG(int handle) {
		log.entering(cn, "waitCompletionBG");

		// everything starts with handle object
		if (!initialized())
			return Support.NO_INIT;

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		// Waiting needs a project id; without one the code is WAIT_NO_PROJECT, not the
		// PROJECT_NO_PROJECT used elsewhere.
		if (h.getProjectId() < 0)
			return Support.WAIT_NO_PROJECT;

		// add project to polling
		poller().add(h);

		return 0;
	}

	// remove handle from background polling
	public int stopWaitingBG(int handle) {
		log.entering(cn, "stopWaitingBG");
		// everything starts with handle object
		if (!initialized())
			return Support.NO_INIT;

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		// No project id check here, so a handle can be taken out of polling even if it holds no
		// project id.
		poller().remove(h);
		return 0;
	}

	// wait for any handle to make progress or about to be completed
	public boolean actionWait(long timeout) {
		log.entering(cn, "actionWait");

		log.finest("actionWait " + timeout);
		// Any negative timeout becomes 10000; zero and positive values pass to the poller
		// unchanged.
		if (timeout < 0)
			timeout = 10000; // by default wait 10 seconds

		if (poller() != null) {
			return poller().actionWait(timeout);
		} else {
			log.severe("No Poller!");
			// With no poller the call still pauses one second before returning false, so a caller
			// looping on actionWait does not spin; an interrupt during the pause is swallowed.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {}
			return false;
		}
	}

	// query completion, never blocks
	public boolean isCompleted(int handle) {
		log.entering(cn, "isCompleted");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized when isCompleted called");
			// Defaults differ by query: when uninitialized or given an unknown handle, isCompleted
			// reports false while isFailed reports true.
			return false;
		}

		Handle h = handleStore().get(handle);
		if (h == null) {
			log.finest("unable to get handle object for handle #" + handle);
			return false;
		}

		// Only the handle's state is read, with no server call, which is why this never blocks.
		return h.isDone();
	}

	// query job completion
	public boolean isJobCompleted(int handle) {
		log.entering(cn, "isJobCompleted");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized when isJobCompleted called");
			return false;
		}

		Handle h = handleStore().get(handle);
		if (h == null) {
			return false;
		}

		log.severe("isJobCompleted not implemented");
		return true;
	}

	// query completion, never blocks
	public boolean isFailed(int handle) {
		log.entering(cn, "isFailed");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized when isFailed called");
			return true;
		}

		Handle h = handleStore().get(handle);
		if (h == null) {
			return true;
		}

		// Reads the failure state kept on the handle, without a server call.
		return h.isFailed();
	}

	// get current status of the project
	public int getProjectStatus(int handle) {
		log.entering(cn, "getProjectStatus");

		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		// The status comes from the handle's stored state; the error codes above share this int
		// return.
		return h.getStatus();
	}

	// get the description of the project
	public String getProjectDescription(int handle) {
		log.entering(cn, "getProjectDescription");

		if (!initialized()) {
			log.severe("not initialized when calling getProjectDescription");
			return "";
		}

		Handle h = handleStore().get(handle);
		if (h == null) {
			log.severe("handle not found in getProjectDescription");
			return "";
		}

		// Every failure, including a server error, yields an empty string, so callers cannot tell
		// an empty description from a failure.
		String desc = "";
		Vector params = new Vector();
		// The stored project id is sent even if negative; no project check is made here.
		params.add(h.getProjectId());
		try {
			log.fine("calling project.getProjectDescription");
			desc = (String) conn().execute("project.getProjectDescription", params);
			log.fine("getProjectDescription returned: " + desc);
		} catch (Exception e) {
			log.severe("getProjectDescription failed: " + e);
		}
		return desc;
	}

	// percentage of ready jobs, 0 while the job count is not known
	public int ready(int handle) {

		log.entering(cn, "ready");

		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		int jobcount = h.getJobCount();
		int ready = h.getReady();
		int p = 0;

		// Percent ready, truncated by integer division: 3 ready of 8 jobs gives 300 / 8 = 37. A
		// job count of zero or less yields 0 instead of dividing by zero.
		if (jobcount > 0) {
			p = (ready * 100) / jobcount;
		}

		return p;
	}

	/**
	 * Returns the CPU time stored on the handle; the int error codes above share this long return.
	 */
	public long getUsedCpuTime(int handle) {

		log.entering(cn, "getUsedCpuTime");

		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		return h.getCpuTime();

	}

	/**
	 * Same pattern as getUsedCpuTime, for the wall clock time stored on the handle.
	 */
	public long getUsedTime(int handle) {

		log.entering(cn, "getUsedTime");

		// everything starts with handle object
		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		return h.getTime();

	}

	/**
	 * Reads only the handle store, without the initialized() check the other methods make.
	 */
	public int getLastError(int handle) {
		log.entering(cn, "getLastError");

		Handle h = handleStore().get(handle);
		if (h == null) {
			return Support.HANDLE_NOT_FOUND;
		}

		return h.getLastError();
	}

	// download error messages for project
	public int getErrors(int handle) {
		// Sends no since value, so the full error list is requested.
		return getErrors(handle, false);
	}

	// download error messages for project
	public int getErrors(int handle, boolean incremental) {
		log.entering(cn, "getErrors");

		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		int projectId = h.getProjectId();
		if (projectId < 0)
			return Support.PROJECT_NO_PROJECT;

		// A download directory must have been set on the handle; it is created with its parents if
		// missing, and failure to create it also gives DOWNLOAD_NO_DIR.
		String directory = h.getDownloadDir();

		if (directory == null) {
			return Support.DOWNLOAD_NO_DIR;
		}

		log.finer("directory = " + directory);

		MemoryFile dir = new MemoryFile(directory);
		log.finest("exists = " + dir.exists());

		if (dir == null || (dir.exists() == false && dir.mkdirs() == false)) {
			log.severe("Errors download directory creation failed.");
			return Support.DOWNLOAD_NO_DIR;
		}

		// In incremental mode the latest error time stored by the last parseErrors is sent as
		// since, with the space between date and time replaced by 'T'; with no stored time
		// everything is requested.
		String since = h.getLastErrorFetch();
		String path = "/errors/?projectid=" + projectId;
		if (incremental && since != null) {
			since = since.replace(' ', 'T');
			path += "&since="+ since;
		}

		// The target is the directory, the separator and "errors" plus the id, so project 42
		// writes errors42; incremental fetches use the same name.
		String to = directory + MemoryFile.separator + "errors" + projectId;

		log.finer("downloading from server " + path + " to " + to);

		try {
			conn().get(path, to, null);
			// The path is stored only after a successful download; parseErrors reads it from
			// there.
			h.setErrorFile(to);

			log.info("Errors downloaded to " + to);
		} catch (Exception e) {
			log.severe("Exception getting file: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return Support.DOWNLOAD_FAILED;
		}
		return 0;
	}

	public String getErrorFile(int handle) {

		log.entering(cn, "getErrorFile");

		// everything starts with handle object
		if (!initialized()) {
			return null;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return null;

		// Null until getErrors has stored a path.
		String errorFile = h.getErrorFile();

		return errorFile;
	}

	public int parseErrors(int handle) {
		log.entering(cn, "parseErrors");

		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		String errorFile = h.getErrorFile();

		// parseErrors depends on getErrors having run for this handle.
		if (errorFile == null) {
			//no error file to parse by this handle
			return Support.PROJECT_NO_ERRORS_DOWNLOADED;
		}

		// A stored path whose file does not exist counts as no errors and returns 0, leaving any
		// earlier parse results on the handle.
		MemoryFile ef = new MemoryFile(errorFile);
		if (!ef.exists()) {
			// no errors for project
			log.fine("No errors for project");
			return 0;
		}

		// Error subclasses are caught as well as exceptions, so a parser failure of either kind
		// returns PROJECT_PARSE_ERROR instead of propagating.
		try {
			ErrorParser ep = new ErrorParser(errorFile);
			ep.parse();
			// The latest time the parser saw becomes the since value of the next incremental
			// getErrors; the parsed project replaces the one the job queries below read.
			h.setLastErrorFetch(ep.getLatest());
			h.setErrorProject(ep.getProject());

		} catch (Exception e) {
			log.severe("Exception while loading error file: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return Support.PROJECT_PARSE_ERROR;
		} catch (Error err) {
			log.severe("Error while loading error file: " + err);
			log.fine(Arrays.toString(err.getStackTrace()));
			return Support.PROJECT_PARSE_ERROR;
		}
		return 0;
	}

	public long[] getErrorJobIds(int handle) {
		log.entering(cn, "getErrorJobsIds");

		if (!initialized()) {
			return null;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return null;

		// Needs parseErrors to have run; before that the handle has no error project and null is
		// returned.
		Project p = h.getErrorProject();
		if (p == null) {
			return null;
		}

		Hashtable<Long, Job> jobs = p.getJobs();
		if (jobs == null) {
			return null;
		}
		// Sized to the table and filled from its key enumeration, so ids follow the Hashtable's
		// order and are not sorted; each entry is the job's own id rather than the key.
		long[] array = new long[jobs.size()];

		int i = 0;
		Enumeration<Long> en = jobs.keys();
		while (en.hasMoreElements()) {
			Long key = en.nextElement();
			Job job = jobs.get(key);
			array[i] = job.getJobId();
			i = i + 1;
		} // end while

		return array;
	}

	public int getJobErrorCount (int handle, long jobid) {
		log.entering(cn, "getJobErrorCount");

		if (!initialized()) {
			return Support.NO_INIT;
		}

		Handle h = handleStore().get(handle);
		// Mixed returns: NO_INIT when uninitialized, but 0 for an unknown handle, no parsed
		// errors, an unknown job or no message list.
		if (h == null)
			return 0;

		Project p = h.getErrorProject();
		if (p == null) {
			return 0;
		}

		Job job = p.getJob(jobid);
		if (job == null) {
			return 0;
		}

		Vector<Message> msgs = job.getMessages();
		if (msgs == null) {
			return 0;
		}

		return msgs.size();
	}

	public String getJobErrorMessage (int handle, long jobid, int msgIndex) {
		log.entering(cn, "getJobErrorMessage");
		String msg = null;

		// Null whenever the lookup finds nothing, otherwise the message text.
		Message m = getJobErrorMessageObject(handle, jobid, msgIndex);
		if (m != null) {
			msg = m.getMsg();
		}
		return msg;
	}

	public Message getJobErrorMessageObject(int handle, long jobid, int msgIndex) {
		if (!initialized()) {
			return null;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return null;

		Project p = h.getErrorProject();
		if (p == null) {
			return null;
		}


		Job job = p.getJob(jobid);
		if (job == null) {
			return null;
		}

		Message m = null;
		
		try {
			// Any exception from getMessage is swallowed and gives null.
			m = job.getMessage(msgIndex);
		} catch (Exception e) {}

		return m;
	}

	// set project parameters on system. This is useful, if project parameters
	// need to be changed for existing project.
	public int setProjectParams(int handle,
			String[] pparams) {
		log.entering(cn, "setProjectParams");

		Hashtable<String, String> ht = null;
		try {
			// A parse failure returns Support.ERROR and nothing is uploaded.
			ht = paramSplitter(pparams);

		} catch (Exception e) {
			log.severe("Exception in parsing params: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return Support.ERROR;
		}

		return setProjectParams(handle, ht);
	}

	// set project parameters on system. This is useful, if project parameters
	// need to be changed for existing project.
	public int setProjectParams(int handle,
			Hashtable<String, String> pparams) {
		log.entering(cn, "setProjectParams");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return Support.NO_INIT;
		}


		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		// The table is wrapped in a one-element Vector after the project id, the same shape
		// createProjectJobs uses; no project id check is made.
		Vector params = new Vector();
		params.add(h.getProjectId());
		Vector ppv = new Vector();
		ppv.add(pparams);
		params.add(ppv);

		try {
			log.fine("call setProjectParams");
			log.finest("params: " + params);
			// The handle's cached copy is replaced only after the server accepted the call, so a
			// failed upload leaves the previous cache in place.
			conn().execute("project.setProjectParams", params);
			// update parameters cache in handle object
			h.setProjectParameters(pparams);
		} catch (Exception e) {
			log.severe("setProjectParams failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.PROJECT_SET_PARAMS_FAILED;
		}
		return 0;
	}

	// get project parameters from system.
	public Hashtable<String, String> getProjectParams(int handle) {
		log.entering(cn, "getProjectParams");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return null;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return null;

		// if we have cached the parameters, use cache
		Hashtable<String, String> pparams = h.getProjectParameters();
		// A cached table is returned with no server call, so once cached, server-side changes made
		// by other means are not seen here.
		if (pparams != null)
			return pparams;

		Vector params = new Vector();
		params.add(h.getProjectId());

		try {
			log.fine("call getProjectParams");
			log.finest("params: " + params);
			Object o = conn().execute("project.getProjectParams", params);
			// Only a non-empty Hashtable reply is cached; an empty one becomes null without
			// caching, so the next call asks the server again. A reply of another type also gives
			// null.
			if (o != null && o instanceof Hashtable) {
				pparams = (Hashtable<String, String>) o;
				// if there was some parameters, set them to cache
				if (pparams.size() > 0) {
					h.setProjectParameters(pparams);
				} else {
					pparams = null;
				}
			}
		} catch (Exception e) {
			log.severe("getProjectParams failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return null;
		}
		return pparams;
	}

	// get project statistic
	public String getProjectStatistic(int handle, String key) {
		Hashtable<String, String> ht = getProjectStatistics(handle);
		if (ht == null)
			return "";
		// Missing statistics, whether the whole table or just this key, read as an empty string.
		String value = ht.get(key);
		if (value == null)
			return "";
		return value;
	}

	// get project statistics
	public Hashtable<String, String> getProjectStatistics(int handle) {
		log.entering(cn, "getProjectStatistics");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return null;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return null;

		int pid = h.getProjectId();
		// Only -1 is treated as no project here; statistics are fetched from the server on every
		// call, with no caching.
		if (pid == -1)
			return null;

		Hashtable<String, String> pparams = null;

		Vector params = new Vector();
		params.add(Integer.valueOf(pid));

		try {
			log.fine("call getProjectStatistics");
			log.finest("params: " + params);
			Object o = conn().execute("project.getProjectStatistics", params);
			if (o != null && o instanceof Hashtable) {
				pparams = (Hashtable<String, String>) o;
			}
		} catch (Exception e) {
			log.severe("getProjectStatistics failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return null;
		}
		return pparams;
	}

	// get project statistics as one printable text
	public void printStatistics(int handle) {
		printStatistics(handle, System.out);
	}

	// pretty print of statistics info
	public void printStatistics(int handle, PrintStream out) {
		// The time lines below print only for values of zero or more.
		long cputime = getUsedCpuTime(handle); //in seconds
		long realtime = getUsedTime(handle); // in seconds
		try {
		Hashtable<String,String> stats = getProjectStatistics(handle);
		// Nothing is printed when the statistics cannot be fetched.
		if (stats == null)
			return;
		// clientcount must be present and numeric; otherwise parseInt throws NumberFormatException
		// before any line is printed.
		int clientcount = Integer.parseInt(stats.get("clientcount"));

		out.print("\n");
		out.print("################ Project Statistics ################\n");

		int pid = getProjectId(handle);
		out.format("  Project ID:            %d\n", pid);
		out.format("  Workers participated:  %d\n", clientcount);

		if (cputime >= 0) {
			// Seconds split into days, hours, minutes and seconds: 93784 s gives 93784/86400 = 1
			// d, 26 - 24 = 2 h, 1563 - 1560 = 3 m and 93784 - 93780 = 4 s.
			out.format("  Total CPU time used:   %d d %d h %d m %d s\n",
					cputime/3600/24, (cputime/3600) - (cputime/3600/24*24),
					(cputime/60) - (cputime/3600*60),
					(cputime) - (cputime/60*60));
		}
		if (realtime >= 0) {
			out.format("  Wall clock time used:  %d d %d h %d m %d s\n",
					realtime/3600/24, (realtime/3600) - (realtime/3600/24*24),
					(realtime/60) - (realtime/3600*60),
					(realtime) - (realtime/60*60));
		}
		// CPU time over wall time: 7200 s of CPU in 3600 s of wall time prints 2.00x; the > 0 test
		// keeps zero out of the divisor.
		if (realtime > 0) {
			out.format("  Acceleration factor:   %1.2fx\n",
					(double) cputime / (double) realtime);
		}
		out.print("\n");

		String avgeffstr = stats.get("avgefficiency");
		// The job section appears only when avgefficiency holds a value other than empty or "-".
		if (avgeffstr != null && !avgeffstr.equals("") && !avgeffstr.equals("-")) {
			out.print("################   Job Statistics   ################\n");
			double avgeff = (Double.parseDouble(avgeffstr));
			double mincputime = (Double.parseDouble(stats.get("mincputime")));
			double avgcputime = (Double.parseDouble(stats.get("avgcputime")));
			double maxcputime = (Double.parseDouble(stats.get("maxcputime")));
			double maxpeakmem = (Double.parseDouble(stats.get("maxpeakmem")));
			double avgpeakmem = (Double.parseDouble(stats.get("avgpeakmem")));
			double maxioread = (Double.parseDouble(stats.get("maxioread")));
			double avgioread = (Double.parseDouble(stats.get("avgioread")));
			double maxiowrite = (Double.parseDouble(stats.get("maxiowrite")));
			double avgiowrite = (Double.parseDouble(stats.get("avgiowrite")));

			// Average total I/O in MB: reads of 2097152 bytes plus writes of 1048576 bytes give
			// 3.000 MB.
			double avgiototal = (avgioread+avgiowrite)/1024/1024;

			// avgefficiency is a fraction shown as a percentage, so 0.85 prints 85.00%. CPU times
			// arrive in milliseconds and print as seconds; memory and I/O arrive in bytes and
			// print as MB.
			out.format("  Avg CPU core usage:    %2.2f%% (CPU time / wall clock time)\n", avgeff*100);
			out.format("  CPU Time:              %.3f s (min) %.3f s (avg) %.3f s (max)\n",
					mincputime/1000, avgcputime/1000, maxcputime/1000);
			out.format("  Memory used:           %.3f MB (avg) %.3f MB (max)\n",
					avgpeakmem/1024/1024, maxpeakmem/1024/1024);
			out.format("  I/O read:              %.3f MB (avg) %.3f MB (max)\n",
					avgioread/1024/1024, maxioread/1024/1024);
			out.format("  I/O write:             %.3f MB (avg) %.3f MB (max)\n",
					avgiowrite/1024/1024, maxiowrite/1024/1024);
			out.format("  Average total I/O:     %.3f MB", avgiototal);
			// Rate per second of average CPU time: 3 MB over 1500 ms prints 2.000 MB/s; skipped
			// when the average CPU time is zero.
			if (avgcputime > 0) {
				out.format(" (%1.3f MB/s)", avgiototal/(avgcputime/1000));
			}
			out.print("\n");
		}

		out.print("\n");
		} catch (NumberFormatException nfe) {
			// A malformed number ends the printout where it stood, so the output may be partial.
			log.severe("Exception parsing numbers: "+ nfe);
		}
	}

	// get statistics printout string
	public String getStatisticsString(int handle) {
		// Captures the same printout in memory instead of standard output; both the stream and
		// toString use the platform default charset, so the text comes back unchanged.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		PrintStream out = new PrintStream(baos);
		printStatistics(handle, out);
		return baos.toString();
	}

	// get a single project parameter (that is in hashtable format)
	public String getProjectParamValue(int handle, String key) {
		// Served from the handle's cache when present, through getProjectParams.
		Hashtable<String, String> ht = getProjectParams(handle);
		if (ht == null)
			return "";
		String value = ht.get(key);
		if (value == null)
			return "";
		return value;
	}

	// get number of project parameters
	public int getProjectParamCount(int handle) {
		Hashtable<String, String> ht = getProjectParams(handle);
		if (ht == null)
			return 0;
		// An unavailable table counts as zero parameters.
		return ht.size();
	}

	// get name of a single project parameter
	public String getProjectParamName(int handle, int index) {
		Hashtable<String, String> ht = getProjectParams(handle);
		if (ht == null)
			return "";
		// Indexes follow the Hashtable's own key order, neither insertion nor sorted order; an
		// index past the end gives an empty string.
		Vector keys = new Vector(ht.keySet());
		if (keys.size() <= index)
			return "";
		return (String) keys.get(index);
	}

	// modify permissions for a project for a user
	public int modifyPerm(int projectid, String username, String perms) {
		log.entering(cn, "modifyPerm");
		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return Support.NO_INIT;
		}

		// Takes a project id directly, so no handle lookup is done; the permissions string is
		// passed through unchanged.
		Vector params = new Vector();
		params.add(projectid);
		params.add(username);
		params.add(perms);

		try {
			log.fine("call modifyPerm");
			log.finest("params: " + params);
			String res = (String) conn().execute("project.modifyPerm", params);
			log.finer("res = " + res);
		} catch (Exception e) {
			log.severe("modifyPerm failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			return Support.ERROR;
		}
		return 0;
	}

	// get job information
	public Hashtable getJobInfo(int handle, long jobid) {
		log.entering(cn, "getJobInfo");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return null;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return null;

		Hashtable<String, String> pparams = null;

		Vector params = new Vector();
		// Ids up to Integer.MAX_VALUE are taken as project-local and get the project id in the
		// upper 32 bits: project 5, job 7 gives 21474836480 + 7 = 21474836487. Larger ids are sent
		// as given.
		if (jobid <= Integer.MAX_VALUE) {
			long realjobid = (long) h.getProjectId() << 32;
			realjobid += jobid;
			jobid = realjobid;
		}
		// The id travels as a decimal string, so the full 64-bit value survives the call.
		params.add(Long.toString(jobid));

		try {
			log.fine("call getJobInfo");
			log.finest("params: " + params);
			Object o = conn().execute("project.getJobInfo", params);
			if (o != null && o instanceof Hashtable) {
				pparams = (Hashtable<String, String>) o;
				// An empty reply is reported as null, the same as a failure.
				if (pparams.size() == 0)
					pparams = null;
			}
		} catch (Exception e) {
			log.severe("getJobInfo failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return null;
		}
		return pparams;
	}

	// get list of jobids by their status
	public Vector<Long> getProjectJobsByStatus(int handle, int status) {
		log.entering(cn, "getProjectJobsByStatus");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return null;
		}

		Handle h = handleStore().get(handle);
		if (h == null)
			return null;

		Vector<String> jobidStrs = null;
		Vector<Long> jobids = null;

		Vector params = new Vector();
		params.add(h.getProjectId());
		// Arguments are the project id and the numeric status; the server replies with job ids as
		// strings, converted to Long below.
		params.add(Integer.valueOf(status));

		try {
			log.fine("call getProjectJobsByStatus");
			log.finest("params: " + params);
			Object o = conn().execute("project.getProjectJobsByStatus", params);
			if (o != null && o instanceof Vector) {
				jobidStrs = (Vector)o;
			}
			// An empty reply gives an empty Vector, while a failure gives null, so callers can
			// tell no jobs from an error.
			if (jobidStrs.size() == 0)
				return new Vector<Long>();

			jobids = new Vector<Long>(jobidStrs.size());
			for (int i = 0; i < jobidStrs.size(); i++) {
				jobids.add( Long.parseLong(jobidStrs.get(i)));
			}
		} catch (Exception e) {
			log.severe("getProjectJobsByStatus failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return null;
		}
		return jobids;
	}

	// send a command to a job
	// without a handle the jobid is not translated, so the full id is needed
	public int sendJobCommand(long jobid, String command) {
		// Handle -1 means no handle, so the job id is sent without translation.
		return sendJobCommand(-1, jobid, command);
	}

	// send a command to a job
	public int sendJobCommand(int handle, long jobid, String command) {
		log.entering(cn, "sendJobCommand");

		// NOTE: handle number is only needed to translate project specific
		// jobid into real jobid. No need to pass handle if full id is in use.

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return Support.NO_INIT;
		}


		Handle h = null;
		if (handle != -1) {
			h = handleStore().get(handle);
			if (h == null)
				return Support.HANDLE_NOT_FOUND;
			// Same translation as getJobInfo: ids up to Integer.MAX_VALUE get the handle's project
			// id in the upper 32 bits.
			if (jobid <= Integer.MAX_VALUE) {
				long realjobid = (long) h.getProjectId() << 32;
				realjobid += jobid;
				jobid = realjobid;
			}
		}

		Vector params = new Vector();
		params.add(Long.toString(jobid));
		params.add(command);

		try {
			log.fine("call sendJobCommand");
			log.finest("params: " + params);
			conn().execute("project.sendJobCommand", params);
		} catch (Exception e) {
			log.severe("sendJobCommand failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			// Non-server failures map to PROJECT_SET_PARAMS_FAILED, the same code setProjectParams
			// uses.
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.PROJECT_SET_PARAMS_FAILED;
		}
		return 0;
	}

	// send post command(s) to a job
	public int sendJobPostParameter(long jobid, String command) {
		return sendJobPostParameter(-1, jobid, command);
	}

	// send post command(s) to a job
	public int sendJobPostParameter(int handle, long jobid, String command) {
		log.entering(cn, "sendJobPostParameter");

		// NOTE: handle number is only needed to translate project specific
		// jobid into real jobid. No need to pass handle if full id is in use.

		if (!initialized()) {
			log.severe("not initialized.");
			return Support.NO_INIT;
		}


		Handle h = null;
		if (handle != -1) {
			h = handleStore().get(handle);
			if (h == null)
				return Support.HANDLE_NOT_FOUND;
			// Translated as in sendJobCommand only when a handle is given.
			if (jobid <= Integer.MAX_VALUE) {
				long realjobid = (long) h.getProjectId() << 32;
				realjobid += jobid;
				jobid = realjobid;
			}
		}

		Vector params = new Vector();
		params.add(Long.toString(jobid));
		params.add(command);

		try {
			log.fine("call sendJobPostParameter");
			log.finest("params: " + params);
			conn().execute("project.sendJobPostParameter", params);
		} catch (Exception e) {
			log.severe("sendJobCommand failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.PROJECT_SET_PARAMS_FAILED;
		}
		return 0;
	}

	// send post command(s) to a job
	public int sendJobPostParameter(String[] jobids, String command) {
		return sendJobPostParameter(-1, jobids, command);
	}

	// send post command(s) to a job
	public int sendJobPostParameter(int handle, String[] jobids, String command) {
		log.entering(cn, "sendJobPostParameter");

		if (!initialized()) {
			log.severe("not initialized.");
			return Support.NO_INIT;
		}

		Handle h = null;
		if (handle != -1) {
			h = handleStore().get(handle);
			if (h == null)
				return Support.HANDLE_NOT_FOUND;
		}

		Vector<String> jobidstrs = new Vector<String>();
		// Each id string is parsed before the try, so a non-numeric entry throws
		// NumberFormatException out of this method before any server call. With a handle, small
		// ids are translated as in the single-id form.
		for (int i = 0; i < jobids.length; i++) {
			long jobid = Long.parseLong(jobids[i]);
			if (h != null && jobid <= Integer.MAX_VALUE) {
				long realjobid = (long) h.getProjectId() << 32;
				realjobid += jobid;
				jobid = realjobid;
			}
			jobidstrs.add(Long.toString(jobid));
		}

		Vector params = new Vector();
		// All ids go in one call, as a Vector of decimal strings followed by the command.
		params.add(jobidstrs);
		params.add(command);

		try {
			log.fine("call sendJobPostParameter");
			log.finest("params: " + params);
			conn().execute("project.sendJobPostParameter", params);
		} catch (Exception e) {
			log.severe("sendJobCommand failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			if (e instanceof VallezaException)
				return ((VallezaException) e).getErrorCode();
			else
				return Support.PROJECT_SET_PARAMS_FAILED;
		}
		return 0;
	}

	// get a list of active projects
	public Vector getActiveProjects() {
		log.entering(cn, "getActiveProjects");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return null;
		}


		Vector params = new Vector();
		Vector result = null;

		try {
			// Any failure, including a reply that is not a Vector, is logged and gives null; no
			// handle is involved.
			Object o = conn().execute("project.getActiveProjects", params);
			result = (Vector)o;
		} catch (Exception e) {
			log.severe("getActiveProjects failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
		}
		return result;
	}

	// get a list of waiting projects
	public Vector getWaitingProjects() {
		log.entering(cn, "getWaitingProjects");

		// everything starts with handle object
		if (!initialized()) {
			log.severe("not initialized.");
			return null;
		}


		Vector params = new Vector();
		Vector result = null;

		try {
			// Same shape as getActiveProjects, using the waiting-projects server method.
			Object o = conn().execute("project.getWaitingProjects", params);
			result = (Vector)o;
		} catch (Exception e) {
			log.severe("getWaitingProjects failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
		}
		return result;
	}

	// register handle callback, the type is given as the name of a
	// Handle.HandleCallbackType constant
	public int registerHandleCallback(int handle, String type, HandleCallback callback) {
			// HandleCallbackType.valueOf throws IllegalArgumentException for a name that matches
			// no constant; it is not caught here.
			return registerHandleCallback(handle, Handle.HandleCallbackType.valueOf(type), callback);
	}

	// unregister handle callback, the type is given as the name of a
	// Handle.HandleCallbackType constant
	public int unregisterHandleCallback(int handle, String type, HandleCallback callback) {
			return unregisterHandleCallback(handle, Handle.HandleCallbackType.valueOf(type), callback);
	}

	// register handle callback.
	public int registerHandleCallback(int handle, Handle.HandleCallbackType type, HandleCallback callback) {
		// Works without the initialized() check, touching only the handle store.
		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		h.registerCallback(type, callback);
		
		return 0;
	}

	// unregister handle callback.
	public int unregisterHandleCallback(int handle, Handle.HandleCallbackType type, HandleCallback callback) {
		Handle h = handleStore().get(handle);
		if (h == null)
			return Support.HANDLE_NOT_FOUND;

		h.unregisterCallback(type, callback);
		
		return 0;
	}

	/**
	 * Returns 0, or -1 when the call fails.
	 */
	public int setProjectPriority(int projectid, int priority) {
		// Works on a project id rather than a handle, makes no initialized() check, and sends the
		// priority without the clamping createProject applies.
		Vector params = new Vector();
		params.add(Integer.valueOf(projectid));
		params.add(Integer.valueOf(priority));

		try {
			log.fine("call setProjectPriority");
			log.finest("params: " + params);
			conn().execute("project.setProjectPriority", params);
		} catch (Exception e) {
			log.severe("setProjectPriority failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return Support.ERROR;
		}
		return 0;
	}

	public int getProjectPriority(int projectid) {
		Vector params = new Vector();
		params.add(Integer.valueOf(projectid));

		try {
			log.fine("call getProjectPriority");
			log.finest("params: " + params);
			Object o = conn().execute("project.getProjectPriority", params);
			// -1 stands for no value: a null reply or any failure, including a reply that is not
			// an Integer, returns -1.
			if (o == null)
				return -1;
			return (Integer) o;
		} catch (Exception e) {
			log.severe("getProjectPriority failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return -1;
		}
	}

	public int postProcessed(int handle, int count) {
		return 0;
	}
}
