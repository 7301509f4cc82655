/*
 * Shared state for the bundle and project wrappers: it caches the bundle, project and result
 * managers from one VallezaManager and tracks one handle. open() takes a handle and marks the
 * object attached. close() requires an attached object, then cleans up and closes the handle and
 * resets it to -1 with attached false, so the same object can be attached again.
 */
package fi.valleza.user.oo;

import fi.valleza.user.BundleManager;
import fi.valleza.user.ProjectManager;
import fi.valleza.user.ResultManager;
import fi.valleza.user.Support;
import fi.valleza.user.VallezaException;
import fi.valleza.user.VallezaManager;

/**
 * Some base functionality for classes getBundle() and getProject (
 * {@link OOFactory})
 *
 */
public class Base {
    protected VallezaManager gm = null;
    protected BundleManager bm = null;
    protected ProjectManager pm = null;
    protected ResultManager rm = null;
    /**
     * Holds -1 while detached; it is a valid handle only between open() and close().
     */
    protected int handle = -1;
    protected boolean attached = false;

    protected Base(VallezaManager gm) {
        this.gm = gm;
        bm = gm.bundleManager();
        pm = gm.projectManager();
        rm = gm.resultManager();
    }
    
    public void detach() throws VallezaException {
    	close();
    }
    
    
    protected void open() {
    	handle = gm.open();
    	attached = true;
    }
    
    protected void close() throws VallezaException {
    	checkAttached();
    	gm.cleanup(handle);
    	gm.close(handle);
    	handle = -1;
    	attached = false;
    }
    
    protected void check(int statuscode, String msg) throws VallezaException {
        // Zero means success. Any other status becomes a VallezaException carrying that code.
        if (statuscode != 0) {
            throw new VallezaException(statuscode, msg);
        }
    }
   
    protected void checkAttached() throws VallezaException {
    	// Every guarded operation fails here with Support.ERROR before it uses the handle.
    	if ( !attached) {
    		throw new VallezaException(Support.ERROR, "Not attached");
    	}
    }
}
