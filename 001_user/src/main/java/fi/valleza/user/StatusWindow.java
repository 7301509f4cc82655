package fi.valleza.user;

import java.util.Hashtable;

/**
 * This interface can be implemented by classes, which will be used
 * to provide information on the progress and status of projects and jobs.
 *
 * The constructor for the class implementing this interface must be
 * parameterless.

 * A reference to the VallezaManager can be used to access the functions
 * provided in the VallezaManager class.
 *
 * Every implementation should run their own thread to handle the incoming status
 * messages without interrupting the flow of the main client program.
 */
public interface StatusWindow {

    /** 
     * Tells the status window about the current VallezaManager object. 
     * @param gm The current VallezaManager object 
     */
    public void setGM(VallezaManager gm);
    
    /** 
     * Tells the status window about the configuration parameters that belong
     * to the status window.
     * @param swconf The configuration hashtable
     */
    public void setConf(Hashtable<String, String> swconf);

    /**
     * Top-level status update
     * @param handle The Handle of the project
     */
    public void update(Handle handle);

    /**
     * This function is called whenever a project is added
     * to this client manager
     * @param handle
     */
    public void projectAdded(Handle handle);

    /**
     * This function is called whenever a project is removed from the
     * client manager.
     * @param handle
     */
    public void projectRemoved(Handle handle);

    /** 
     * Starts the monitoring procedure
     */
    public void begin();

    /** 
     * Final status update
     */
    public void end();

    /**
     * Downloading of the result files has started
     * @param handle The Handle of the project
     */
    public void beginDownload(Handle handle);

    /**
     * Downloading of the result files has ended
     * @param handle The Handle of the project
     */
    public void endDownload(Handle handle);

    /**
     * Result file downloading status update
     * @param handle The Handle of the project
     */
    public void updateDownload(Handle handle);

    /**
     * Uploading of the bundle has started
     * @param handle The Handle of the project
     */
    public void beginUpload(Handle handle);

    /**
     * Uploading of the bundle has ended
     * @param handle The Handle of the project
     */
    public void endUpload(Handle handle);

    /**
     * Bundle upload status update
     * @param handle The Handle of the project
     */
    public void updateUpload(Handle handle);

    /**
     * Beginning the unzipping of all the downloaded
     * zip files.
     * @param handle The Handle of the project
     */
    public void beginUnzip(Handle handle);

    /**
     * Unzipping has ended
     * @param handle The Handle of the project
     */
    public void endUnzip(Handle handle);

    /**
     * Status update of unzipping
     * @param handle The Handle of the project
     */
    public void updateUnzip(Handle handle);

    /**
     * Called in case of an exceptional error situation.
      */
     public void error(Handle handle, long jobid, String time, String message, int clientid);

    /**
     * Called on VallezaManager's poll thread, when project status is polled.
     * Note, implementing class may want to use some polling interval for these
     * calls to reduce network traffic and processing requirements for server.
     *
     * @param code Status code of the poll
     * @param msg Status message of the poll
     */
    public void pollStatus(int code, String msg);
}
