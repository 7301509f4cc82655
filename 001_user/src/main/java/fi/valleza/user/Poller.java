package fi.valleza.user;

import fi.valleza.user.errors.ErrorParser;
import fi.valleza.user.errors.Job;
import fi.valleza.user.errors.Message;
import fi.valleza.user.errors.Project;

import java.io.BufferedInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/** 
 * The poller is a thread running in the background to monitor the project's
 * status.<br/>
 * <br/>
 * The Poller keeps running until stopRunning is called.
 * @see StatusWindow 
 */

class Poller extends Thread {

	/** Default poll wait time (in milliseconds). */
	public static final int DEFAULT_POLL_TIME = 1000;
	/** Minimum poll wait time (in milliseconds) */
	public static final int MIN_POLL_TIME = 50;

	/** Poll wait time (in milliseconds). The wait ends early, if the
	 * poller is notified. */
	private int pollTime = DEFAULT_POLL_TIME;

	/** Connection wrapper */
	private ConnectionWrapper conn;
	/** Reference to the logger object */
	private Logger log;
	/** Poller's handles. The key is project id */
	private Hashtable<Integer, Handle> handles;
	/** Object to use as a notifier. The poller will call notifyAll
	 * on this object, when activity inside the project is seen on the
	 * server. The waiting thread will then continue. */
	private Object actionLock;

	/** Used date format for parsing job execution times */
	SimpleDateFormat df = null;

	/** Flag if the poller thread is running */
	private boolean running = false;
	/** Flag to indicate, if the poller has seen a change in status */
	private boolean activity = false;

	/** StatusWindow, which will output project status information. */
	private StatusWindowWrapper statusWindow = null;
	/** Flag to indicate if project error messages are printed to the
	 * standard output */
	private boolean stderr = false;
	/** Filename of the file that the error messages are written to */
	private String errorFile = null;
	/** Directory, where project error messages are written to files, one
	 * file per project */
	private String errorDir = null;
	/** Filename of the file that the stdout messages are written to */
	private String stdoutFile = null;
	/** Filename of the file that the stderr messages are written to */
	private String stderrFile = null;
	/** Directory, where project stdout messages are written to files, one
	 * file per project */
	private String stdoutDir = null;
	/** Directory, where project stderr messages are written to files, one
	 * file per project */
	private String stderrDir = null;

	/** Reference to the VallezaManager */
	private VallezaManager gm = null;
	/** Status window command, which will output project status information. */
	private String swProvider = null;
	/** Status window configuration, which will output project status
	 * information. */
	private Hashtable<String, String> swconf = null;

	/** Flag to indicate, whether project messages will be polled or not */
	private boolean pollProjectMessages = true;

	/**
	 * Time of the last worker count check (in milliseconds)
	 */
	private long lastWorkerCountCheck = -1;

	/**
	 * Number of active worker cores
	 */
	private int workerCoreCount = 0;

	/**
	 * If true, worker count will be checked
	 */
	private boolean checkWorkerCount = true;

	/**
	 * Constructs a new poller thread.
	 * 
	 * @param conn
	 *            Connection wrapper used to contact the server,
	 * @param gm
	 *            Valleza manager.
	 * @param log
	 *            Logger to use.
	 * @param stderr
	 *            if true, all project errors will be written to the standard
	 *            output
	 * @param errorFile
	 *            all project errors will be written in to this file, if not
	 *            null
	 * @param errorDir
	 *            all project errors will be written to the files in this
	 *            directory, if not null missing directories in the path will
	 *            automatically be created
	 * @param stdoutFile
	 *            all stdout messages will be written in to this file, if not
	 *            null
	 * @param stdoutDir
	 *            all stdout messages will be written to the files in this
	 *            directory, if not null missing directories in the path will
	 *            automatically be created
	 * @param stderrFile
	 *            all stderr messages will be written in to this file, if not
	 *            null
	 * @param stderrDir
	 *            all stderr messages will be written to the files in this
	 *            directory, if not null missing directories in the path will
	 *            automatically be created
	 * @param pollTime
	 *            Poll wait value (in milliseconds).
	 * @param swProvider
	 *            Status window command, which will output project status
	 *            information
	 * @param swconf
	 *            Status window command configuration, which will output project
	 *            status information
	 */

	public Poller(ConnectionWrapper conn, VallezaManager gm, Logger log,
			boolean stderr, String errorFile, String errorDir,
			String stdoutFile, String stdoutDir, String stderrFile,
			String stderrDir, int pollTime, String swProvider,
			Hashtable<String, String> swconf) {
		super("Poller");
		this.conn = conn;
		this.log = log;
		this.stderr = stderr;
		this.errorFile = errorFile;
		this.errorDir = errorDir;
		this.stdoutFile = stdoutFile;
		this.stdoutDir = stdoutDir;
		this.stderrFile = stderrFile;
		this.stderrDir = stderrDir;

		// A value of 0 or less keeps the 1000 ms default. Positive values are raised to at least
		// MIN_POLL_TIME, so 10 becomes 50.
		if(pollTime > 0) {
			this.pollTime = pollTime;
			if(this.pollTime < MIN_POLL_TIME) this.pollTime = MIN_POLL_TIME;
		}

		handles = new Hashtable<Integer, Handle>();
		actionLock = new Object();

		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		this.gm = gm;
		this.swProvider = swProvider;
		this.swconf = swconf;
		// Created here so that run() and the status methods have a window from the start.
		createStatusWindow();
	}

	/**
	 * Poller's main loop. Polls projects periodically. Wait timeout of the
	 * polling is set with pollTime variable.
	 */
	@Override
	public void run() {
		// begin and end bracket the thread's whole lifetime, so the window sees exactly one of
		// each per run.
		statusWindow.begin();
		log.fine("Poller thread started...");
		while(running) {
			log.finest("poller running...");
			// The whole round, polling and waiting, holds the handles monitor. handles.wait
			// releases it, so add, remove and stopRunning can get in while the poller sleeps, and
			// their notifyAll ends the wait early.
			synchronized(handles) {
				poll();
				boolean noWait = false;
				for(Handle h : handles.values()) {
					// A streaming project with results ready on the server but not yet received
					// skips the wait, so downloads continue back to back. For example, ready 10
					// and received 7 polls again at once.
					if(h.getStreamResults() && h.getTotalJobsWOP() > 0) {
						if(h.getReadyWOP() - h.getFilesReceived() > 0) {
							log.finest("Setting noWait to true");
							noWait = true;
							break;
						}
					}
				}
				if(!noWait) {
					try {
						log.finest("poller waiting " + pollTime + " ms");
						handles.wait(pollTime);
					} catch(InterruptedException e) {
						// asking the poller to check the projects
					}
				}
			}
		}
		log.fine("Poller thread ended.");
		statusWindow.end();
	}

	/**
	 * Add a new project to the poller. The project will be monitored by the
	 * poller. Starts the poller thread, if it is not alive.
	 * 
	 * @param handle
	 *            Handle of the project
	 */

	public void add(Handle handle) {
		if(handle.getProjectId() < 0) {
			log.severe("No project in handle");
			return;
		}
		synchronized(handles) {
			handles.put(handle.getProjectId(), handle);
			handles.notifyAll();
		}
		handle.setPolling(true);
		// Notify the status window of the new project
		statusWindow.projectAdded(handle);
		// Locking on the thread object keeps two concurrent add calls from both seeing a dead
		// thread and both calling start(). running is set before start() so the loop condition
		// holds on entry.
		synchronized(this) {
			if(!isAlive()) {
				running = true;
				start();
			}
		}
	}

	/**
	 * Remove a project from the poller. The project is no longer polled,
	 * and its Kerberos handling is stopped.
	 */

	public void remove(Handle handle) {
		int projectid = handle.getProjectId();
		// Kerberos handling is stopped even for a handle that was never added or was already
		// removed.
		if(handles.containsKey(projectid) == true) {
			log.finest("Removing poller of " + projectid);
			synchronized(handles) {
				handles.remove(projectid);
			}
			log.finest("Poller of " + projectid + " removed");
			handle.setPolling(false);
			statusWindow.projectRemoved(handle);
		}
		handle.stopKerberos();
	}

	/** Stops all the polling, and stops the poller thread */
	public void stopRunning() {
		// Cleared before the handles are removed, so the loop ends once the notifyAll below wakes
		// it from its wait.
		running = false;
		synchronized(handles) {
			Enumeration<Integer> en = handles.keys();
			// Remove all projects that are currently being polled
			while(en.hasMoreElements()) {
				int hid = en.nextElement();
				Handle handle = handles.get(hid);
				// remove() takes the handles monitor again; this works because Java monitors are
				// reentrant for the thread already holding them.
				remove(handle);
			}
			handles.notifyAll();
		}
	}

	/**
	 * Causes the calling thread to wait a maximum of timeout milliseconds for:
	 * <br/>
	 * - activity (project state change) to occur on the server, or the
	 * <br/>
	 * - timeout to expire
	 * 
	 * @param timeout
	 *            the maximum time to wait (in milliseconds). A timeout value of
	 *            zero means to wait forever.
	 * @return true, if any activity was seen.
	 */
	public boolean actionWait(long timeout) {
		// A timeout of 0 waits until the next notify from poll. When the poller is not running,
		// the one-second sleep keeps callers that loop on this method from spinning.
		if(running == true) {
			synchronized(actionLock) {
				try {
					actionLock.wait(timeout);
				} catch(InterruptedException e) {
					// we are asking to come back and monitor again
				}
			}
		} else {
			log.severe("Poller not running!");
			// Sleep so that callers do not start busy looping while the
			// poller is not running
			try {
				Thread.sleep(1000);
			} catch(Exception e) {
			}
		}
		return activity;
	}


	/**
	 * Polls a single project.
	 * 
	 * @param handle
	 *            handle of the project
	 */
	public void poll(Handle handle) {
		// The done list from this poll is discarded, so a finished project is not removed here.
		int projectId = handle.getProjectId();

		if(projectId == -1) {
			return;
		}

		Hashtable<Integer, Handle> ht = new Hashtable<Integer, Handle>();
		ht.put(projectId, handle);

		poll(ht);
	}

	/** Return the poll wait value (in milliseconds) */
	public int getPollTime() {
		return pollTime;
	}

	/** Returns the status window used. */
	public StatusWindow getStatusWindow() {
		if(statusWindow == null) {
			createStatusWindow();
		}
		return statusWindow;
	}

	/** Sets the status window used. */
	public void setStatusWindow(StatusWindow sw) {
		if(statusWindow != null) statusWindow.setStatusWindow(sw);
	}

	/** Returns the implementation status window */
	public StatusWindow getStatusWindowImplementation() {
		if(statusWindow == null) return null;
		return statusWindow.getStatusWindow();
	}

	/** Register a status window */
	public void registerStatusWindow(StatusWindow sw) {
		if(statusWindow != null) {
			statusWindow.registerStatusWindow(sw);
		}
	}

	/** Unregister a status window */
	public void unregisterStatusWindow(StatusWindow sw) {
		if(statusWindow != null) {
			statusWindow.unregisterStatusWindow(sw);
		}
	}

	public void update(Handle h) {
		if(statusWindow != null) {
			statusWindow.update(h);
		}
	}

	/**
	 * Poll for all currently running projects.
	 */
	private void poll() {
		// Reset each round, so actionWait reports only whether the latest round saw activity.
		activity = false;
		if(handles.size() == 0) return;
		// Done projects are removed only after the poll finishes, not while the response is being
		// walked.
		Vector<Integer> doneList = poll(handles);
		for(int rpid : doneList)
			remove(handles.get(rpid));
	}

	/**
	 * The actual poller method. Checks status of a project, and if streaming
	 * is enabled, gets all the new results from the server.
	 * 
	 * @param pollHandles
	 *            Hashtable with projectId as the key and Handle as the value.
	 * @return A vector filled with ProjectIds of the projects that are done
	 */
	private Vector<Integer> poll(Hashtable<Integer, Handle> pollHandles) {
		Vector<Integer> doneList = new Vector<Integer>();
		// A fixed copy of the requested ids, also used to flag the projects if the request fails.
		Vector<Integer> pollList = new Vector<Integer>(pollHandles.keySet());

		int statusCode = 0;
		String statusMsg = "Connection OK";

		try {
			// Get project status from the server
			Vector params = new Vector();
			params.add(pollList);
			log.finer("call getProjectInfos with " + params);
			long start = System.currentTimeMillis();
			Hashtable infos = (Hashtable) conn.execute("project.getProjectInfos", params);
			long end = System.currentTimeMillis();
			log.finest("infos = " + infos + " (" + (end-start) + " ms)");

			int changeCounter = 0;

			// Handle info for each project Id
			Enumeration pids = infos.keys();
			while(pids.hasMoreElements()) {
				boolean changed = false;
				String pid = (String) pids.nextElement();
				// The server reply is keyed by project id as a string. Ids that were not requested
				// are ignored.
				Handle handle = pollHandles.get(new Integer(pid));
				if(handle == null) {
					continue;
				}

				Hashtable ht = (Hashtable) infos.get(pid);
				// A reply without a status is handled as status 2.
				if(ht == null || ht.get("status") == null) {
					if(ht != null && ht.get("errormsg") != null) {
						log.severe("Error in poll: " + ht.get("errormsg"));
					}
					changed = handle.updateStatus(2);
				} else {
					// status arrives as an Integer, while the counters arrive as numeric strings.
					// A missing or non-numeric counter throws, which fails the whole round.
					int status = ((Integer) ht.get("status")).intValue();
					int working = Integer.parseInt((String) ht.get("working"));
					int waiting = Integer.parseInt((String) ht.get("waiting"));
					int ready = Integer.parseInt((String) ht.get("ready"));
					int cancelled = Integer.parseInt((String) ht
							.get("cancelled"));
					int jobcount = Integer.parseInt((String) ht.get("jobcount"));

					String totalJobsStr = (String) ht.get("totaljobs");
					int totaljobs;
					// An empty or "-" total falls back to the current job count.
					if(totalJobsStr == null || totalJobsStr.equals("") ||
							totalJobsStr.equals("-")) {
						totaljobs = jobcount;
					} else {
						totaljobs = Integer.parseInt(totalJobsStr);
					}
					int errors = Integer.parseInt((String) ht.get("errors"));
					// -1 means the CPU time is unknown.
					long cputime = -1;
					String cputimeStr = (String) ht.get("cputime");
					if(cputimeStr == null || cputimeStr.equals("") ||
							cputimeStr.equals("-")) {
						cputime = -1;
					} else {
						cputime = Long.parseLong(cputimeStr);
					}
					long time = -1;
					String firstGiven = (String) ht.get("given");
					String lastReceived = (String) ht.get("ended");
					if((firstGiven == null || firstGiven.equals("") ||
							firstGiven.equals("-")) || (lastReceived == null || lastReceived
							.equals("") || lastReceived.equals("-"))) {
						time = -1;
					} else {
						try {
							Date first = df.parse(firstGiven);
							Date last = df.parse(lastReceived);
							// Elapsed wall time in whole seconds between the first job given and
							// the last job ended. For example, timestamps 90 s apart give 90. A
							// parse failure leaves it at -1.
							time = (last.getTime() - first.getTime()) / 1000;
						} catch(Exception e) {
							log.severe("Exception in dateformat parse: " + e);
							log.fine(Arrays.toString(e.getStackTrace()));
							log.finest("first = \"" + firstGiven
									+ "\", last = \"" + lastReceived + "\"");
						}
					}

					// The worker count is shared by all projects and refreshed at most once every
					// 5000 ms. Any failure while fetching it turns the check off for the life of
					// the poller. A worker with status "1" adds its usablecpus, and a worker whose
					// entry cannot be read counts as one core. A changed total marks the current
					// project as changed.
					if(checkWorkerCount &&
							(lastWorkerCountCheck < (System.currentTimeMillis() - 5000))) {
						try {
							Vector<Hashtable<String, String>> workers = gm.workerManager().getWorkers(true);
							int oldWorkerCoreCount = workerCoreCount;
							int newWorkerCoreCount = 0;
							for(Hashtable<String, String> worker : workers) {
								try {
									String wstatus = worker.get("status");
									if(wstatus.equals("1")) {
										newWorkerCoreCount += Integer.parseInt(worker.get("usablecpus"));
									}
								} catch(Exception e) {
									newWorkerCoreCount++;
								}
							}
							if(newWorkerCoreCount != oldWorkerCoreCount) {
								workerCoreCount = newWorkerCoreCount;
								changed = true;
							}
							lastWorkerCountCheck = System.currentTimeMillis();
						} catch(Exception e) {
							checkWorkerCount = false;
						}
					}

					// Output and results are fetched only for handles still marked as polling.
					// Errors are fetched only when the server count exceeds what the handle
					// already has.
					if(handle.getPolling() == true) {
						int pec = handle.getErrorsWOP();
						if(errors > pec) {
							getErrors(handle);
						}

						/* Report the project description, if the project
						 * is in trouble. */
						if(status == 2) {
							try {
								String desc = gm.projectManager()
										.getProjectDescription(handle.getId());
								statusWindow.error(handle, 0, "-", desc, 0);
								log.severe(desc);
							} catch(Exception e) {
							}
						}

						String stdout = (String) ht.get("stdout");
						String stderr = (String) ht.get("stderr");
						String messages = (String) ht.get("messages");

						// A missing field also triggers a fetch; only "0" means there is nothing
						// new.
						if(stdout == null || !stdout.equals("0")) {
							getStdout(handle);
						}
						if(stderr == null || !stderr.equals("0")) {
							getStderr(handle);
						}
						if(pollProjectMessages && messages != null && !messages.equals("0")) {
							// A 404 turns message polling off for every project of this poller,
							// since the flag is shared. Other failures return true and are retried
							// on the next round.
							pollProjectMessages = getNewProjectMessages(handle);
						}

						/* Get new results (if we are streaming) */
						if(handle.getStreamResults()) {
							// Results are fetched only while the server has more ready results
							// than have been received.
							if(ready > handle.getFilesReceived()) {
								getNewResults(handle);
							}
						}
					}

					// This counts as activity only when the intermediate list grew and is not
					// empty. A null list before counts as -1, so null to 2 entries counts, while 3
					// to 3 entries does not.
					if(handle.getUseIntermediateResults()) {
						Vector<String> pre = handle.getIntermediateFiles();
						int preSize = -1;
						if(pre != null) preSize = pre.size();
						getNewIntermediateResults(handle);
						Vector<String> post = handle.getIntermediateFiles();
						int postSize = 0;
						if(post != null) postSize = post.size();
						if(postSize > 0) {
							if(preSize < postSize) changeCounter++;
						}
					}

					// update() is called first so it always runs; with "changed || update(...)" it
					// would be skipped whenever an earlier step already set changed.
					changed = handle.update(status, totaljobs, jobcount,
							ready, waiting, working, cancelled, errors,
							cputime, time) || changed;
					// Clears a -410 left by an earlier failed round.
					handle.setLastError(0);

					/* check if the project has been received */
					if(handle.filesReceivedChanged() == true) changed = true;
				}

				// The window is updated only for projects still registered. A handle polled alone
				// through poll(Handle) without being added updates its own state but not the
				// window.
				if(changed == true &&
						handles.containsKey(handle.getProjectId()) == true) {
					statusWindow.update(handle);
					changeCounter++;
				}
				/* Check if the project is done */
				if(handle.projectDone()) {
					log.info("Project " + pid + " is done.");

					doneList.add(new Integer(pid));
				}
				// Threads waiting on the handle are woken on every round, whether or not anything
				// changed.
				handle.doNotifyAll();
			}

			if(checkWorkerCount) {
				statusMsg += (", Active Worker Cores: " + workerCoreCount);
			}

			// The flag is set and the waiters are woken under actionLock, the same monitor
			// actionWait sleeps on.
			if(changeCounter > 0) {
				synchronized(actionLock) {
					log.finer("activity in projects, notifying...");
					activity = true;
					actionLock.notifyAll();
				}
			}
		} catch(Exception e) {
			log.severe("poll failed: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			/* If this happens, there is something wrong, or we have a
			 * communication problem with the application server. */
			statusCode = Support.WAIT_POLL_FAILED;
			Throwable t = e.getCause();
			if(t != null) {
				statusMsg = t.getMessage();
			} else {
				statusMsg = e.getMessage();
			}
			for(Integer failed : pollList) {
				Handle fh = handles.get(failed);
				if(fh != null) {
					fh.setLastError(Support.WAIT_POLL_FAILED);
				}
			}
			try {
				sleep(100);
			} catch(InterruptedException e1) {
			}
		}
		// This is reported on every round, including successful ones, so the window always shows
		// the latest connection state.
		statusWindow.pollStatus(statusCode, statusMsg);

		return doneList;
	}

	/** Reload the status window */
	private void createStatusWindow() {
		statusWindow = new StatusWindowWrapper(swProvider, gm, log, swconf);
	}

	/**
	 * Process errors related to the project.
	 */

	private void getErrors(Handle handle) {

		/* If errors are not needed, return. */
		if(stderr == false && errorFile == null && errorDir == null &&
				!statusWindow.impl()) return;

		int hid = handle.getId();
		ProjectManager pm = gm.projectManager();
		pm.getErrors(hid, true);
		pm.parseErrors(hid);
		long ejids[] = pm.getErrorJobIds(hid);

		/* Print all failed jobs as indicated by the ErrorParser :
		 * first dump errors to the status window, the log and the
		 * standard output, then if configured dump errors to a file
		 * (if we are unable to write to the file just write a warning
		 * in to the log and continue), last dump errors to a
		 * directory */
		if(ejids != null) {
			for(int i = 0; i < ejids.length; i++) {
				long jid = ejids[i];
				int count = pm.getJobErrorCount(hid, jid);
				for(int j = 0; j < count; j++) {
					Message m = pm.getJobErrorMessageObject(hid, jid, j);
					statusWindow.error(handle, jid, m.getTime(),
							m.getMessage(), m.getClientId());
					String emsg = "Error in project(" + handle.getProjectId()
							+ ") in job(" + jid + "): >>>" + m.getMsg()
							+ "<<<\n";
					log.warning(emsg);
					if(stderr == true) {
						System.out.println(emsg);
					}
					if(errorFile != null) {
						try {
							// The file is reopened in append mode for every message, so errors
							// build up across rounds.
							MemoryFileOutputStream fos = new MemoryFileOutputStream(
									errorFile,
									true);
							fos.write(emsg.getBytes());
							fos.close();
						} catch(Exception e) {
							log.warning("Unable to print error to file: " + e);
						}
					}
					if(errorDir != null) {
						MemoryFile ed = new MemoryFile(errorDir);
						if(ed.exists() == false) {
							if(ed.mkdirs() == false) {
								log.warning("Unable to create errors dir: "
										+ errorDir);
							}
						}
						// One append-only file per project, named "project" followed by the
						// project id.
						String peFile = ed.getAbsolutePath()
								+ MemoryFile.separator + "project"
								+ handle.getProjectId();
						try {
							MemoryFileOutputStream fos = new MemoryFileOutputStream(
									peFile,
									true);
							fos.write(emsg.getBytes());
							fos.close();
						} catch(Exception e) {
							log.warning("Unable to print error to file: " + e);
						}
					}
				}
			}
		}
	}

	/**
	 * Process stdouts of a project.
	 */

	private void getStdout(Handle handle) {
		if(stdoutFile == null && stdoutDir == null) return;

		String path;
		int projectId = handle.getProjectId();

		// find temporary directory where to put the files, and contain it
		MemoryFile tmpdir = new MemoryFile(handle.getDownloadDir());
		if(tmpdir.exists() == false) {
			if(tmpdir.mkdirs() == false) return;
		}

		String to = tmpdir.getAbsolutePath() + MemoryFile.separator + "stdout" +
				projectId;
		handle.setStdoutFile(to);
		path = "/stdout/?projectid=" + projectId;

		try {
			conn.get(path, to, null, false);
		} catch(Exception e) {
			log.severe("Exception getting file: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return;
		}

		try {
			ErrorParser ep = new ErrorParser(to);
			ep.parse();
			Project p = ep.getProject();
			if(p == null) return;
			Hashtable<Long, Job> jobs = p.getJobs();
			if(jobs == null || jobs.size() == 0) return;
			Enumeration<Job> joben = jobs.elements();
			MemoryFileOutputStream fos = null;
			if(stdoutFile != null) {
				fos = new MemoryFileOutputStream(stdoutFile, true);
			}
			while(joben.hasMoreElements()) {
				Job job = joben.nextElement();
				Vector<Message> msgs = job.getMessages();
				for(Message msg : msgs) {
					byte[] buf = msg.getMessage().getBytes();
					if(fos != null) fos.write(buf);
					if(stdoutDir != null) {
						MemoryFile outDir = new MemoryFile(stdoutDir
								+ MemoryFile.separator + projectId);
						if(outDir.exists() == false) {
							if(outDir.mkdirs() == false) {
								log.warning("Can't create dir: "
										+ outDir.getAbsolutePath());
								// Skips only the per-job file for this message. The message has
								// already been written to the combined file.
								continue;
							}
						}
						// One file per job and client, appended, for example "stdout-5-12.log" for
						// job 5 and client 12.
						MemoryFileOutputStream sfos = new MemoryFileOutputStream(
								stdoutDir + MemoryFile.separator + projectId +
										MemoryFile.separator + "stdout-" +
										job.getJobId() + "-" +
										msg.getClientId() +
										".log", true);
						sfos.write(buf);
						sfos.close();
					}
				}
			}
			if(fos != null) fos.close();
		} catch(Exception e) {
			log.warning("Exception writing stdout message: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * Process stderr of a project.
	 */

	private void getStderr(Handle handle) {
		if(stderrFile == null && stderrDir == null) return;

		String path;
		int projectId = handle.getProjectId();

		// find temporary directory where to put the files, and contain it
		MemoryFile tmpdir = new MemoryFile(handle.getDownloadDir());
		if(tmpdir.exists() == false) {
			if(tmpdir.mkdirs() == false) return;
		}

		String to = tmpdir.getAbsolutePath() + MemoryFile.separator + "stderr" +
				projectId;
		handle.setStderrFile(to);
		path = "/stderr/?projectid=" + projectId;

		try {
			conn.get(path, to, null, false);
		} catch(Exception e) {
			log.severe("Exception getting file: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return;
		}

		try {
			ErrorParser ep = new ErrorParser(to);
			ep.parse();
			Project p = ep.getProject();
			if(p == null) return;
			Hashtable<Long, Job> jobs = p.getJobs();
			if(jobs == null || jobs.size() == 0) return;
			Enumeration<Job> joben = jobs.elements();
			MemoryFileOutputStream fos = null;
			if(stderrFile != null) {
				fos = new MemoryFileOutputStream(stderrFile, true);
			}
			while(joben.hasMoreElements()) {
				Job job = joben.nextElement();
				Vector<Message> msgs = job.getMessages();
				for(Message msg : msgs) {
					byte[] buf = msg.getMessage().getBytes();
					if(fos != null) fos.write(buf);
					if(stderrDir != null) {
						MemoryFile outDir = new MemoryFile(stderrDir
								+ MemoryFile.separator + projectId);
						if(outDir.exists() == false) {
							if(outDir.mkdirs() == false) {
								log.warning("Can't create dir: "
										+ outDir.getAbsolutePath());
								// Skips only the per-job file for this message. The message has
								// already been written to the combined file.
								continue;
							}
						}
						MemoryFileOutputStream sfos = new MemoryFileOutputStream(
								stderrDir + MemoryFile.separator + projectId +
										MemoryFile.separator + "stderr-" +
										job.getJobId() + "-" +
										msg.getClientId() +
										".log", true);
						sfos.write(buf);
						sfos.close();
					}
				}
			}
			if(fos != null) fos.close();
		} catch(Exception e) {
			log.warning("Exception writing stderr message: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * Get newly finished results from the server and return the amount of new
	 * results seen.
	 * 
	 * @return Number of new results seen
	 */
	private int getNewResults(Handle handle) {
		String path = "/result/?projectid=" + handle.getProjectId();
		// partial=1 is added only when the handle allows partial results.
		if(handle.getAllowPartial()) path += "&partial=1";
		try {
			return conn.get(path, null, handle, true);
		} catch(Exception e) {
			log.severe("Exception streaming results:" + e);
			statusWindow.pollStatus(Support.ERROR, e.getMessage());
			return 0;
		}
	}

	/**
	 * Get newly finished intermediate results from the server.
	 */
	private void getNewIntermediateResults(Handle handle) {
		String path = "/intermediate/?projectid=" + handle.getProjectId();
		try {
			conn.get(path, null, handle, true);
		} catch(Exception e) {
			log.severe("Exception streaming intermediate results:" + e);
			statusWindow.pollStatus(Support.ERROR, e.getMessage());
		}
	}

	/**
	 * Get notifications from workers. Return false, if project messages are not used.
	 */
	private boolean getNewProjectMessages(Handle handle) {
		int projectId = handle.getProjectId();
		String path = "/messages/?projectid=" + projectId + "&use="
				+ handle.getUseProjectMessages();

		// find temporary directory where to put the files...
		// ...and contain it
		MemoryFile tmpdir = new MemoryFile(handle.getDownloadDir());
		if(tmpdir.exists() == false) {
			// Returning true keeps message polling on, so the download is tried again on the next
			// round.
			if(tmpdir.mkdirs() == false) return true;
		}

		String to = tmpdir.getAbsolutePath() + MemoryFile.separator + "messages"
				+ projectId;
		try {
			conn.get(path, to, null, false);
		} catch(Exception e) {
			String msg = e.getMessage();
			if(msg != null) {
				if(msg.contains("404")) {
					return false;
				}
			}
			log.severe("Exception getting project messages: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return true;
		}

		// Unpack the downloaded messages
		try (BufferedInputStream bis = new BufferedInputStream(
					new MemoryFileInputStream(to));
				ObjectInputStream ois = new ObjectInputStream(bis)) {
			// Only Vector, Hashtable (with the Map$Entry[] array that it checks while reading) and
			// java.lang classes may be deserialized; any other class in the stream is rejected.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"java.util.Vector;java.util.Hashtable;java.util.Map$Entry;java.lang.*;!*"));
			Vector<Hashtable> v = (Vector<Hashtable>) ois.readObject();
			ois.close();
			for(Hashtable ht : v) {
				handleMessage(handle, ht);
			}
			return true;
		} catch(Exception e) {
			log.severe("Exception in parsing messages: " + e);
			// A bad batch is dropped, but message polling stays on.
			return true;
		}
	}

	private void handleMessage(Handle handle, Hashtable ht) {
		log.fine("Received message: " + ht);
		String type = (String) ht.get("type");
		// A message without a type throws here, which ends processing of the rest of the batch in
		// the caller.
		if(type.equals("ad")) {
			String jobidStr = (String) ht.get("jobid");
			String init = (String) ht.get("init");
			String token = (String) ht.get("token");
			try {
				long jobid = Long.parseLong(jobidStr);
				if(init != null) {
					// An init of "1" sends the request without a token.
					if(init.equals("1")) {
						token = null;
					}
				}
				handle.addKerberosRequest(jobid, token);
			} catch(Exception e) {
				log.severe("Error in handling Kerberos request: " + e);
			}
		} else if(type.equals("status")) {

		}
	}
}
