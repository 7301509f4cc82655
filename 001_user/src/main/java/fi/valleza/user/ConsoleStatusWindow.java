package fi.valleza.user;

import java.util.Hashtable;

/**
 * This is a simple status window implementation. It outputs to stdout and may be used
 * to provide status feedback in a non-gui environments.
 */
public class ConsoleStatusWindow implements StatusWindow {
	/*
	 * Methods inherited from Statuswindow
	 */
	public void setGM(VallezaManager gm) {
	}

	public void setConf(Hashtable<String, String> swconf) {
	}

	public void update(Handle handle) {
		System.out.println("project " + handle.getProjectId() + ": ready " + handle.getReady() + ", working " + handle.getWorking() + ", waiting " + handle.getWaiting());
	}
	
	public void projectAdded(Handle handle) {
	}

	public void projectRemoved(Handle handle) {
	}
	
	public void begin() {
	}
	
	public void end() {
	}

	public void beginDownload(Handle handle) {
	}

	public void endDownload(Handle handle) {
	}

	public void updateDownload(Handle handle) {
	}

	public void beginUpload(Handle handle) {
	}

	public void endUpload(Handle handle) {
	}

	public void updateUpload(Handle handle) {
	}
	
	public void beginUnzip(Handle handle) {
	}

	public void endUnzip(Handle handle) {
	}

	public void updateUnzip(Handle handle) {
	}

	public void error(Handle handle, long jobid, String time, String msg, int clientid) {
	}
	
	public void pollStatus(int code, String msg) {
	}
}
