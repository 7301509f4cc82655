package fi.valleza.user;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * <p>
 * This class wraps around specific implementations of the StatusWindow interface
 * in order to isolate any possible unexpected behavior on the user classes
 * from the system.
 * </p>
 * <p>
 * A client may choose to use a private, internal StatusWindow,
 * or log information with its own logger. It is also possible to register
 * any number of status windows with VallezaManager.
 * </p>
 */
class StatusWindowWrapper implements StatusWindow {

    /**
     * The single window chosen by class name or by setStatusWindow; it is kept apart from the
     * registered ones and is the only one impl() reports on.
     */
    private StatusWindow statusWindow = null;

    /**
     * Created on the first registration, so null simply means no window has been registered; every
     * fan-out checks for it. It is copied on change, so a window registered or unregistered
     * while an event is forwarded does not break the loops.
     */
    private CopyOnWriteArrayList<StatusWindow> statusWindows = null;
    private Logger log;
    private Hashtable<String, String> swconf;
    private VallezaManager gm;


    /**
     * <p>
     * This class instantiates a status window on the fly based on the
     * object's class name. The <em>statuswindow</em> parameter in
     * <em>valleza_settings.ini</em> contains the
     * class name of the StatusWindow object to be used.
     * </p>
     * <p>
     * If a new StatusWindow implementation is to be used, this can be 
     * accomplished by changing the <em>statuswindow</em> parameter
     * in the <em>valleza_settings.ini</em> file to match the class name.
     * </p>
     *
     * @param swProvider Full name of the status window provider class,
     * including the packages, if any. Null or empty string means do not 
     * use any status window.
     */
    public StatusWindowWrapper(String swProvider, VallezaManager gm, Logger log, Hashtable<String, String> swconf) {
        this.log = log;
        this.gm = gm;
        this.swconf = swconf;

        // A null or empty provider leaves statusWindow null, so impl() returns false and events
        // only reach registered windows.
        if( swProvider != null && !swProvider.equals("") ){

            log.finer("StatusWindowProvider = " + swProvider);

            try{
                String newProvider = null;

                //Print a warning and return valid info if we get old provider
                if( swProvider.equals("fi.valleza.grid.management.oma.client.GraphicalStatusWindow") ){
                    newProvider = "fi.valleza.user.GraphicalStatusWindow";
                } else if( swProvider.equals("fi.valleza.grid.management.oma.client.ConsoleStatusWindow") ){
                    newProvider = "fi.valleza.user.ConsoleStatusWindow";
                }

                // The two old class names are mapped to their fi.valleza.user counterparts and a
                // warning is logged; any other name is loaded as given.
                if( newProvider != null ){
                    log.warning("Using " + newProvider + " instead of " + swProvider + ", " +
                                "update the statuswindow parameter in " +
                                "valleza_settings.ini file.");
                    swProvider = newProvider;
                }

                // The class must be visible to this class loader and have a public parameterless
                // constructor; a class that does not implement StatusWindow fails at the cast
                // below.
                Class swClass = Class.forName(swProvider);
                // The instance is assigned before setConf and setGM, so if either of them throws,
                // the window stays in place without its configuration or manager reference.
                statusWindow = (StatusWindow) swClass.newInstance();
                statusWindow.setConf(swconf);
                statusWindow.setGM(gm);
            } catch ( Throwable e ) {
                // Throwable is caught so that missing classes, linkage errors and failing
                // constructors or initializers only disable the status window instead of stopping
                // the client.
                log.severe("Unable to initialize status window using provider: " + swProvider + " : " + e);
                log.fine(Arrays.toString(e.getStackTrace()));
                //Allow the client software to continue even if the SW implementation cannot be found
            }
        }
    }

    /**
     * Set internal status window or remove it.
     * Setting the status window to null has the same
     * effect as a <em>swProvider</em> that does
     * not exist.
     *
     * @param sw Status window implementation to wrap or
     *           null to remove the current internal object.
     */
    public void setStatusWindow(StatusWindow sw){
        // The previous window is dropped without end() being called on it. The new one gets
        // configuration first, then the manager, the same order used when loading by name and when
        // registering.
        statusWindow = sw;
        if( statusWindow != null ){
        	statusWindow.setConf(swconf);
        	statusWindow.setGM(gm);
        }
    }

    /**
     * Get a reference to the internal status window.
     * 
     * @return The internal status window currently stored
     *         in wrapper. Null if no internal status window
     *         is in use. Note! When working with multithreaded
     *         applications, please use synchronization to access 
     *         the status window!
     */
    public StatusWindow getStatusWindow(){
        return statusWindow;
    }

    /**
     * Register a status window implementation. The window provided
     * here (sw hereafter) is used like the one returned by
     * getStatusWindow(). However, by using this function, one can also
     * register several different status windows at once. All status
     * window references are handled in similar way.
     *
     * @param sw The status window object to register
     */
    public void registerStatusWindow(StatusWindow sw){
        if( statusWindows == null ){
            statusWindows = new CopyOnWriteArrayList<>();
        }
        // The same window may be added twice; it then receives every event twice.
        statusWindows.add(sw);
        // Each window gets the configuration and manager given to the constructor, not values
        // passed later to setConf or setGM.
        sw.setConf(swconf);
        sw.setGM(gm);
    }

    /**
     * Unregister a status window implementation. Does nothing if
     * hasn't been registered.
     * 
     * @param sw The status window object to unregister
     */
    public void unregisterStatusWindow(StatusWindow sw){
        if( statusWindows != null ){
            // remove matches by equals and removes only the first occurrence; nothing
            // happens if the window was never registered.
            statusWindows.remove(sw);
        }
    }

    /**
     * Forwards to the current windows only; the stored gm used for later registrations is
     * unchanged. Unlike the event methods, an exception here is not caught and stops the loop.
     */
    @Override
    public void setGM(VallezaManager gm) {

        if( statusWindow != null ){
            statusWindow.setGM(gm);
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                sw.setGM(gm);
            }
        }

    }

    /**
     * Same as setGM: forwarded without a catch, and the stored swconf handed to later
     * registrations stays as it was.
     */
    @Override
    public void setConf(Hashtable<String, String> swconf) {

        if( statusWindow != null ){
            statusWindow.setConf(swconf);
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                sw.setConf(swconf);
            }
        }

    }

    /**
     * Does the internal status window implementation exist or not?
     * 
     * @return Returns true if internal status window implementation exist,
     * and false if it doesn't.
     */
    public boolean impl(){
        // Only the internal window counts; registered windows do not make this true.
        return (statusWindow != null);
    }

    /**
     * Start monitoring, call begin for statusWindow and statusWindows
     */
    @Override
    public void begin() {

        // Every event follows this pattern: the internal window first, then registered windows in
        // registration order, each call in its own try so a failing window neither skips the
        // others nor reaches the caller. Errors such as OutOfMemoryError are swallowed as well.
        if( statusWindow != null ){
            try {
                statusWindow.begin();
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        // Calls are synchronous on the caller's thread, so a slow window delays the ones after it
        // and the caller.
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.begin();
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }
    
    /**
     * Call end for statusWindow and statusWindows
     */
    @Override
    public void end() {

        // end() is delivered even to windows whose begin() threw, since no record of earlier
        // failures is kept.
        if( statusWindow != null ){
            try {
                statusWindow.end();
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.end();
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Project added
     *
     * @param handle The Handle of the project
     */
    @Override
    public void projectAdded(Handle handle) {

        if( statusWindow != null ){
            try {
                statusWindow.projectAdded(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.projectAdded(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Project is removed
     *
     * @param handle The Handle of the project
     */
    @Override
    public void projectRemoved(Handle handle) {

        // The wrapper keeps no per-project state; forgetting the handle is up to each window.
        if( statusWindow != null ){
            try {
                statusWindow.projectRemoved(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.projectRemoved(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Project is updated
     *
     * @param handle The Handle of the project
     */
    @Override
    public void update(Handle handle) {

        if( statusWindow != null ){
            try {
                statusWindow.update(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.update(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Result download is started
     *
     * @param handle The Handle of the project
     */
    @Override
    public void beginDownload(Handle handle) {

        // Download, upload and unzip each arrive as begin, update and end calls with the same
        // handle; the wrapper does not check that they come in that order.
        if( statusWindow != null ){
            try {
                statusWindow.beginDownload(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.beginDownload(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Result download is ended
     *
     * @param handle The Handle of the project
     */
    @Override
    public void endDownload(Handle handle) {

        if( statusWindow != null ){
            try {
                statusWindow.endDownload(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.endDownload(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Result download is updated
     *
     * @param handle The Handle of the project
     */
    @Override
    public void updateDownload(Handle handle) {

        if( statusWindow != null ){
            try {
                statusWindow.updateDownload(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.updateDownload(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Bundle upload is started
     *
     * @param handle The Handle of the project
     */
    @Override
    public void beginUpload(Handle handle) {

        if( statusWindow != null ){
            try {
                statusWindow.beginUpload(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.beginUpload(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Bundle upload is ended
     *
     * @param handle The Handle of the project
     */
    @Override
    public void endUpload(Handle handle) {

        if( statusWindow != null ){
            try {
                statusWindow.endUpload(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.endUpload(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Bundle upload is updated
     *
     * @param handle The Handle of the project
     */
    @Override
    public void updateUpload(Handle handle) {

        if( statusWindow != null ){
            try {
                statusWindow.updateUpload(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.updateUpload(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Unzip of results started
     *
     * @param handle The Handle of the project
     */
    @Override
    public void beginUnzip(Handle handle) {

        if( statusWindow != null ){
            try {
                statusWindow.beginUnzip(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.beginUnzip(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Unzip is ended
     *
     * @param handle The Handle of the project
     */
    @Override
    public void endUnzip(Handle handle) {

        if( statusWindow != null ){
            try {
                statusWindow.endUnzip(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.endUnzip(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Unzip is updated
     *
     * @param handle The Handle of the project
     */
    @Override
    public void updateUnzip(Handle handle) {

        if( statusWindow != null ){
            try {
                statusWindow.updateUnzip(handle);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.updateUnzip(handle);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Called in case of an exceptional error situation.
     *
     * @param handle The Handle of the project
     * @param jobid ID of the Job
     * @param time Time of the error
     * @param msg Message describing the error
     * @param clientid The ID of the Client
     */
    @Override
    public void error(Handle handle, long jobid, String time, String msg, int clientid) {

        if( statusWindow != null ){
            try {
                statusWindow.error(handle, jobid, time, msg, clientid);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.error(handle, jobid, time, msg, clientid);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Called on VallezaManager's poll thread, when project status is polled. Note, implementing
     * class may want to use some polling interval for these calls to reduce network traffic
     * and processing requirements for server.
     *
     * @param code Status code of the poll
     * @param msg Status message of the poll
     */
    @Override
    public void pollStatus(int code, String msg) {

        if( statusWindow != null ){
            try {
                // This runs on the manager's poll thread, so a window that blocks here delays the
                // next poll; throttling is left to each implementation.
                statusWindow.pollStatus(code, msg);
            } catch (Throwable t){
                statusWindowException(t);
            }
        }
        if( statusWindows != null ){
            for( StatusWindow sw : statusWindows ){
                try {
                    sw.pollStatus(code, msg);
                } catch (Throwable t){
                    statusWindowException(t);
                }
            }
        }

    }

    /**
     * Logs at SEVERE with the stack at FINE; the stack is printed as one line and the cause chain
     * is not included.
     */
    private void statusWindowException(Throwable t) {
        log.severe("Exception in StatusWindow: " + t);
        log.fine(Arrays.toString(t.getStackTrace()));
    }

}
