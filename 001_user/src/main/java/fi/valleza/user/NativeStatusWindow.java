/*
 * Status listener whose only working callback is update, which prints a project's ready, working
 * and waiting counts and passes the ready count to the native nupdate; all other callbacks do
 * nothing.
 */
package fi.valleza.user;

import java.util.Hashtable;

public class NativeStatusWindow implements StatusWindow {
	/**
	 * Native, so its library must be loaded before update first runs, or the call throws
	 * UnsatisfiedLinkError.
	 */
	public native void nupdate(int ready);
		
	@Override
	public void setGM(VallezaManager gm) {
	}

	@Override
	public void setConf(Hashtable<String, String> swconf) {
	}

	@Override
	public void update(Handle handle) {
		System.out.println("project "+handle.getProjectId()+": ready "+handle.getReady()+", working "+handle.getWorking()+", waiting "+handle.getWaiting());
		nupdate(handle.getReady());
	}

	@Override
	public void projectAdded(Handle handle) {
	}

	@Override
	public void projectRemoved(Handle handle) {
	}

	@Override
	public void begin() {
	}

	@Override
	public void end() {
	}

	@Override
	public void beginDownload(Handle handle) {
	}

	@Override
	public void endDownload(Handle handle) {
	}

	@Override
	public void updateDownload(Handle handle) {
	}

	@Override
	public void beginUpload(Handle handle) {
	}

	@Override
	public void endUpload(Handle handle) {
	}

	@Override
	public void updateUpload(Handle handle) {
	}

	@Override
	public void beginUnzip(Handle handle) {
	}

	@Override
	public void endUnzip(Handle handle) {
	}

	@Override
	public void updateUnzip(Handle handle) {
	}

	@Override
	public void error(Handle handle, long jobid, String time, String msg, int clientid) {
	}

	@Override
	public void pollStatus(int code, String msg) {
	}

}
