package fi.valleza.user.oo;

import fi.valleza.user.Support;
import fi.valleza.user.VallezaException;
import fi.valleza.user.VallezaManager;

import java.util.Hashtable;

/**
 * Object orientated interface for creating/attaching/removing
 * projects
 * 
 *
 */
public class Project extends Base {

    /**
     * Package-private; get instances from OOFactory.getProject().
     */
    Project(VallezaManager gm) {
        super(gm);
    }

    /**

    * Creates a project for a given bundle. Use setParams() and createJobs()
    * to setup the project. Or use this simplified interface:
    * <pre>
	*    Hashtable params = new Hashtable();
	*	params.put("","");
	*	params.put("","");
	*    
	*    Bundle b = bf.getBundle();
	*    b.attach("pi");
	*
	*    Project p = pf.getProject();
	*    p.create(1, "My project", b, params);
    *    ...
	* </pre>
    *
    * @param priority
    *            Project priority. 1 is normal.
    *
    * @param description
    *            Arbitary string to describe the project. For example
    *            displayed in web gui.
    *
    * @param bundle
    *            Bundle to use.
    * @throws VallezaException
    */
    public void create(int priority, String description,  Bundle bundle) throws VallezaException {
    	if ( attached) {
    		throw new VallezaException(Support.ERROR, "Project already attached.");
    	}
    	// The bundle must already be attached, since getId() checks that; then the handle is
    	// opened.
    	int bundleId = bundle.getId();
    	open();
        // The bundle id is set on this handle before the project is created on it.
        gm.getHandle(handle).setBundleId(bundleId);
		int s = pm.createProject(handle, priority, description);
		// A non-zero status throws with that code, the same as check().
		if ( s != 0) {
			close();
			throw new VallezaException(s, "Project create failed");
		}
    }

    /**

    * See create(int priority, String description, Bundle bundle). Also sets
    * the params, creates the jobs and adds the user's workers.
    *
    * @param params
    *            API params used for both the project and the jobs.
    * @throws VallezaException
    */
    public void create(int priority, String description,  Bundle bundle, Hashtable<String,String> params) throws VallezaException {
    	// Checked here as well, so a second call fails before anything is opened.
    	if ( attached) {
    		throw new VallezaException(Support.ERROR, "Project already attached.");
    	}
    	// Order matters: the project must be created and attached before params, jobs and workers,
    	// because each of those calls checkAttached(). One params table serves both the project
    	// and its jobs.
    	create(priority, description, bundle);
    	setParams(params);
        createJobs(params);
        addUserWorkers();
    }
    
    /**

    * Attaches to an already existing project.
    *
    * @param projectId projectId to attach to.
    * @throws VallezaException if attaching fails
    */
    public void attach(int projectId) throws VallezaException {
    	if ( attached) {
    		throw new VallezaException(Support.ERROR, "Project already attached.");
    	}
    	open();
		// A non-zero status from setProjectId throws.
		int s = pm.setProjectId(handle, projectId);
		check(s,"Project attach failed");
    }

    /**
     * Unlike the methods below, this does not call checkAttached(). When nothing is attached it
     * passes handle -1.
     */
    public int getId() throws VallezaException {
        return pm.getProjectId(handle);
    }
    
    /**

    * Set API parameters.
    *
    * @param params
    *            API params.
    * @throws VallezaException
    */
    public void
        setParams(Hashtable<String,String> params)
        throws VallezaException {
    	// This and every method below require an attached project. Otherwise they throw
    	// VallezaException with code -1.
    	checkAttached();
        pm.setProjectParams(handle, params);
    }

    public void createJobs(Hashtable<String,String> params) 
    throws VallezaException {
    	checkAttached();
        pm.createProjectJobs(handle, params);
    }

    public void addUserWorkers() throws VallezaException {
    	checkAttached();
        pm.addUserClientsToProject(handle);
    }

    public void start() throws VallezaException {
    	checkAttached();
        pm.startProject(handle);
    }

    /**

     * Waits until the project is completed or aborted. Simplified version of:
     * <pre>
     *  while (!pm.isCompleted()) {
     *    try {Thread.sleep(1000);} catch (InterruptedException iex) {}
     *  }
     * </pre>

     * @throws VallezaException
     */
    public void waitCompletion() throws VallezaException {
    	checkAttached();
    	pm.waitCompletion(handle);
    }
    
    /**
     * Waits in the background for the completion of the project.
     * Simplified version of:
     * <pre>
     *  while (!pm.isCompleted()) {
     *    try {Thread.sleep(1000);} catch (InterruptedException iex) {}
     *  }
     * </pre>
     */
    public void waitCompletionBG() throws VallezaException {
    	checkAttached();
    	pm.waitCompletionBG(handle);
    }

    /**

    * Enables or disables result streaming.
    *
    * @param stream
    *            true to stream results
    * @throws VallezaException
    * 
    */    
    public void setStream(boolean stream) throws VallezaException {
        checkAttached();
        // Streaming must be turned on here before getNewStreamedResultFiles can list streamed
        // results.
        rm.setStreamResults(handle, stream);
    }

    /**

    * Return whether the project has completed or not.
    * 
    * @return boolean project is completed indication;
    *
    * @throws VallezaException
    */
    public boolean isCompleted() throws VallezaException {
    	checkAttached();
        return pm.isCompleted(handle);
    }

    /**

    * Lists new result files (streamed, can be complete). Streaming must
    * be enabled using setStream().
    * 
    * @return Array of filenames
    *
    * @throws VallezaException
    */    
    public String[] getNewStreamedResultFiles() throws VallezaException {
    	checkAttached();
        return rm.getNewStreamedResultFiles(handle);
    }

    /**

    * Return how much cpu time(milliseconds) this project has used on workers.
    * 
    * @return how much cpu time this project has used.
    *
    * @throws VallezaException
    */    
    public long getUsedCpuTime() throws VallezaException {
    	checkAttached();
        return pm.getUsedCpuTime(handle);
    }
    
    /**

    * Prints some simple statistics.
    *
    * @throws VallezaException
    */
    public void printStatistics() throws VallezaException {
    	checkAttached();
        pm.printStatistics(handle);
    }
   
    /**

    * Estimates how much time (milliseconds) this project has used so far (screen time).
    *
    * @throws VallezaException
    */
    public long getUsedTime() throws VallezaException {  
    	checkAttached();
        return pm.getUsedTime(handle);
    }

    /**

    * Removes a project.
    *
    * @throws VallezaException
    */
    public void remove() throws VallezaException {
    	checkAttached();
        // A non-zero status throws. The object stays attached after removal, so detach() is still
        // needed.
        int s = pm.removeProject(handle);
        check( s, "project remove failed");
    }
}
