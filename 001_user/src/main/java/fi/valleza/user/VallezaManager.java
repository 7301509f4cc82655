package fi.valleza.user;

import fi.valleza.user.oo.OOFactory;
import fi.valleza.user.ps.Control;
import fi.valleza.user.ps.VallezaProxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * VallezaManager is the main class for all communication with Valleza Server. VallezaManager gives access to ResultManager, WorkerManager,
 * ProjectManager, BundleManager, ServerManager, ReportManager, SemaphoreManager, UserManager and Support.
 * 
 * Example usage:
 * 
 * <pre>
 *  import fi.valleza.user.*;
 *  public class test1 {
 *   public static void main(String[] args) throws Exception {
 *    Configuration conf = new Configuration();
 *    VallezaManager gt = VallezaManagerFactory.getVallezaManager();
 *    gt.init(conf);
 *    if (gt.open() == 0) {
 *     String rc = gt.workerManager().command(1, "RESTART");
 *     System.out.println("workerManager().command() returned: " + rc);
 *     gt.close(0);
 *    }
 *    gt.unload(true);
 *   }
 *  }
 * </pre>
 */

public interface VallezaManager {
    
    /**
     * Retrieve reference to bundleManager. Normally in user program you call
     * <code>ProjectManager.addBundle()</code> so you don't actually need reference to
     * <code>bundleManager</code>.
     * 
     * @return reference to <code>fi.valleza.user.BundleManager.java</code>.
     */
    BundleManager bundleManager();
    
    /**
     * Retrieve reference to projectManager.
     * 
     * @return reference to <code>fi.valleza.user.ProjectManager.java</code>.
     */
    ProjectManager projectManager();
    
    /**
     * Retrieve reference to resultManager.
     * 
     * @return <code>fi.valleza.user.ResultManager.java</code>.
     */
    ResultManager resultManager();
    
    /**
     * Retrieve reference to supportFile.
     * 
     * @return reference to <code>fi.valleza.user.Support.java</code>.
     */
    Support support();
    
    /**
     * <code>dbtest()</code> and the class <code>DBTest</code> are vestigial methods for running DB query tests on servers.
     * 
     * @return <code>fi.valleza.user.DBTest.java</code>.
     */
    
    DBTest dbtest();
    
    /**
     * Retrieve reference to userManager.
     * 
     * @return reference to <code>fi.valleza.user.UserManager.java</code>.
     */
    UserManager userManager();
    
    /**
     * Retrieve reference to workerManager.
     * 
     * @return reference to <code>fi.valleza.user.WorkerManager.java</code>.
     */
    WorkerManager workerManager();
    
    /**
     * Retrieve reference to ServerManager.
     * 
     * @return reference to <code>fi.valleza.user.ServerManager.java</code>.
     */
    ServerManager serverManager();
    
    /**
     * Retrieve reference to ReportManager.
     * 
     * @return reference to <code>fi.valleza.user.ReportManager.java</code>.
     */
    ReportManager reportManager();
    
    /**
     * Retrieve reference to SemaphoreManager.
     * 
     * @return reference to <code>fi.valleza.user.SemaphoreManager.java</code>.
     */
    SemaphoreManager semaphoreManager();

    /**
     * Method <code>init</code> is used for initializing <code>GridToolkit()</code>. The method is implemented in several variants, as shown
     * below. This is the first call using <code>GridToolkit()</code> that user must execute.
     * 
     * @param serverHost <code>String</code> containing IP address of server or server name.
     * @param serverPath <code>String</code> path in server containing Valleza diretory.
     * @param login <code>String</code> containing Valleza account.
     * @param password <code>String</code> containing Valleza password.
     * @param port <code>int</code> containing port used by server, default is 443.
     * @param keyStore <code>String</code> containing keystore name, certificate name etc.
     * @param keyStorePassword <code>String</code> containing keystore password, certificate password etc.
     * @param connectTimeout <code>int</code> containing TCP connection timeout value.
     * @param readTimeout <code>int</code> containing TCP read timeout value.
     * @param tempDir <code>String</code> A directory name used in calculating the temporary directory for storing temporary files.
     * @param logDir <code>String</code> A directory name used in calculating the directory for storing log files.
     * @return in addition to basic <code>rc</code> -1 -> Configuration error, -2 -> userManager failed to create.
     */

    int init(String serverHost, String serverPath, String login, String password, int port, String keyStore, String keyStorePassword, int connectTimeout,
        int readTimeout, String tempDir, String logDir);

    /**
     * Method <code>init</code> is used for initializing <code>GridToolkit()</code>. The method is implemented in several variants, as shown
     * below. This is the first call using <code>GridToolkit()</code> that user must execute.
     * 
     * @param serverHost <code>String</code> containing IP address of server or server name.
     * @param serverPath <code>String</code> path in server containing Valleza diretory.
     * @param login <code>String</code> containing Valleza account.
     * @param password <code>String</code> containing Valleza password.
     * @param port <code>int</code> containing port used by server, default is 443.
     * @param keyStore <code>String</code> containing keystore name, certificate name etc.
     * @param keyStorePassword <code>String</code> containing keystore password, certificate password etc.
     * @param connectTimeout <code>int</code> containing TCP connection timeout value.
     * @param readTimeout <code>int</code> containing TCP read timeout value.
     * @param secure <code>boolean</code> true -> use HTTPS connection, false -> use HTTP connection.
     * @param proxyHost <code>String</code> containing proxy hostname.
     * @param proxyUser <code>String</code> containing authenticating username for using proxy, if needed.
     * @param proxyPassword <code>String</code>g containing password for using proxy, if needed.
     * @param maxRetries <code>int</code> A maximum number of retires for methods and subsequently for <code>HTTPS</code> connections. Defaults to 1.
     * @param properties Additional properties for fi.valleza.ssl.profefix
     * @return in addition to basic <code>rc</code> -1 -> Configuration error, -2 -> userManager failed to create.
     */
    
    int init(String serverHost, String serverPath, String login, String password, int port, String keyStore, String keyStorePassword, int connectTimeout,
        int readTimeout, String tempDir, String logDir, boolean secure, String proxyHost, String proxyUser, String proxyPassword, String domain,
        int timeoutMillis, int maxRetries, Hashtable<String, String> properties, boolean serverPathFromServer, boolean debug);

    /**
     * Method <code>init</code> is used for initializing <code>GridToolkit()</code>. The method is implemented in several variants, as shown
     * below. This is the first call using <code>GridToolkit()</code> that user must execute.
     * 
     * @param serverHost <code>String</code> containing IP address of server or server name.
     * @param serverPath <code>String</code> path in server containing Valleza diretory.
     * @param login <code>String</code> containing Valleza account.
     * @param password <code>String</code> containing Valleza password.
     * @param port <code>int</code> containing port used by server, default is 443.
     * @param keyStore <code>String</code> containing keystore name, certificate name etc.
     * @param keyStorePassword <code>String</code> containing keystore password, certificate password etc.
     * @param connectTimeout <code>int</code> containing TCP connection timeout value.
     * @param readTimeout <code>int</code> containing TCP read timeout value.
     * @param secure <code>boolean</code> true -> use HTTPS connection, false -> use HTTP connection.
     * @param proxyHost <code>String</code> containing proxy hostname.
     * @param proxyUser <code>String</code> containing authenticating username for using proxy, if needed.
     * @param proxyPassword <code>String</code>g containing password for using proxy, if needed.
     * @param maxRetries <code>int</code> A maximum number of retires for methods and subsequently for <code>HTTPS</code> connections. Defaults to 1.
     * @param properties Additional properties for fi.valleza.ssl.profefix
     * @return in addition to basic <code>rc</code> -1 -> Configuration error, -2 -> userManager failed to create.
     */
    
    int init(String serverHost, String serverPath, String login, String password, int port, String keyStore, String keyStorePassword, int connectTimeout,
        int readTimeout, String tempDir, String logDir, boolean secure, String proxyHost, String proxyUser, String proxyPassword, String domain,
        String projectName, String bundleType, int timeoutMillis, int maxRetries, Hashtable<String, String> properties, boolean serverPathFromServer, boolean debug);
    
    /**
     * Method <code>init</code> is used for initializing <code>GridToolkit()</code>. The method is implemented in several variants, as shown
     * below. This is the first call using <code>GridToolkit()</code> that user must execute.
     * 
     * @param serverHost <code>String</code> containing IP address of server or server name.
     * @param serverPath <code>String</code> path in server containing Valleza diretory.
     * @param login <code>String</code> containing Valleza account.
     * @param password <code>String</code> containing Valleza password.
     * @param port <code>int</code> containing port used by server, default is 443.
     * @param keyStore <code>String</code> containing keystore name, certificate name etc.
     * @param keyStorePassword <code>String</code> containing keystore password, certificate password etc.
     * @param connectTimeout <code>int</code> containing TCP connection timeout value.
     * @param readTimeout <code>int</code> containing TCP read timeout value.
     * @param consoleLogLevel <code>Level</code> containing loglevel for command line.
     * @param fileLogLevel <code>Level</code> containing loglevel for logfile.
     * @return in addition to basic <code>rc</code> -1 -> Configuration error, -2 -> userManager failed to create.
     */
    
    int init(String serverHost, String serverPath, String login, String password, int port, String keyStore, String keyStorePassword, int connectTimeout,
        int readTimeout, Level fileLogLevel, Level consoleLogLevel);
    
    /**
     * Method <code>init</code> is used for initializing <code>GridToolkit()</code>. The method is implemented in several variants, as shown
     * below. This is the first call using <code>GridToolkit()</code> that user must execute.
     * 
     * @param serverHost <code>String</code> containing IP address of server or server name.
     * @param serverPath <code>String</code> path in server containing Valleza diretory.
     * @param login <code>String</code> containing Valleza account.
     * @param password <code>String</code> containing Valleza password.
     * @param port <code>int</code> containing port used by server, default is 443.
     * @param keyStore <code>String</code> containing keystore name, certificate name etc.
     * @param keyStorePassword <code>String</code> containing keystore password, certificate password etc.
     * @param connectTimeout <code>int</code> containing TCP connection timeout value.
     * @param readTimeout <code>int</code> containing TCP read timeout value.
     * @param consoleLogLevel <code>Level</code> containing loglevel for command line.
     * @param fileLogLevel <code>Level</code> containing loglevel for logfile.
     * @param secure <code>boolean</code> true -> use HTTPS connection, false -> use HTTP connection.
     * @param proxyHost <code>String</code> containing proxy hostname.
     * @param proxyUser <code>String</code> containing authenticating username for using proxy, if needed.
     * @param proxyPassword <code>String</code>g containing password for using proxy, if needed.
     * @param maxRetries <code>int</code> A maximum number of retires for methods and subsequently for <code>HTTPS</code> connections. Defaults to 1.
     * @param properties Additional properties for fi.valleza.ssl.profefix
     * @return in addition to basic <code>rc</code> -1 -> Configuration error, -2 -> userManager failed to create.
     */
    
    int init(String serverHost, String serverPath, String login, String password, int port, String keyStore, String keyStorePassword, int connectTimeout,
        int readTimeout, Level fileLogLevel, Level consoleLogLevel, boolean secure, String proxyHost, String proxyUser, String proxyPassword, String domain,
        int timeoutMillis, int maxRetries, Hashtable<String, String> properties, boolean serverPathFromServer, boolean debug);
    
    /**
     * Method <code>init</code> is used for initializing <code>GridToolkit()</code>. The method is implemented in several variants, as shown
     * below. This is the first call using <code>GridToolkit()</code> that user must execute.
     * 
     * @param serverHost <code>String</code> containing IP address of server or server name.
     * @param serverPath <code>String</code> path in server containing Valleza diretory.
     * @param login <code>String</code> containing Valleza account.
     * @param password <code>String</code> containing Valleza password.
     * @param port <code>int</code> containing port used by server, default is 443.
     * @param keyStore <code>String</code> containing keystore name, certificate name etc.
     * @param keyStorePassword <code>String</code> containing keystore password, certificate password etc.
     * @param connectTimeout <code>int</code> containing TCP connection timeout value.
     * @param readTimeout <code>int</code> containing TCP read timeout value.
     * @param consoleLogLevel <code>Level</code> containing loglevel for command line.
     * @param fileLogLevel <code>Level</code> containing loglevel for logfile.
     * @param secure <code>boolean</code> true -> use HTTPS connection, false -> use HTTP connection.
     * @param proxyHost <code>String</code> containing proxy hostname.
     * @param proxyUser <code>String</code> containing authenticating username for using proxy, if needed.
     * @param proxyPassword <code>String</code>g containing password for using proxy, if needed.
     * @param properties Additional properties for fi.valleza.ssl.profefix
     * @return in addition to basic <code>rc</code> -1 -> Configuration error, -2 -> userManager failed to create.
     */
    
    int init(String serverHost, String serverPath, String login, String password, int port, String keyStore, String keyStorePassword, int connectTimeout,
        int readTimeout, Level fileLogLevel, Level consoleLogLevel, boolean secure, String proxyHost, String proxyUser, String proxyPassword, String domain,
        String projectName, String bundleType, int timeoutMillis, int maxRetries, Hashtable<String, String> properties, boolean serverPathFromServer, boolean consoleErrors);
        
    /**
     * Method <code>init</code> is used for initializing <code>GridToolkit()</code>. The method is implemented in several variants, as shown
     * below. This is the first call using <code>GridToolkit()</code> that user must execute.
     * 
     * This variant takes its settings from the given <code>Configuration</code>.
     * 
     * @param conf <code>Configuration</code> containing the settings.
     * @return in addition to basic <code>rc</code> -1 -> Configuration error, -2 -> userManager failed to create..
     */
    
    int init(Configuration conf);
    
    /**
     * Method <code>init</code> is used for initializing <code>GridToolkit()</code>. The method is implemented in several variants, as shown
     * below. This is the first call using <code>GridToolkit()</code> that user must execute. Parameter-less call uses valleza.conf file as
     * input and tries to find it from various directories..
     * 
     * @return in addition to basic <code>rc</code> -1 -> Configuration error, -2 -> userManager failed to create..
     */
    
    int initFile();
    
    /**
     * Method <code>init</code> is used for initializing <code>GridToolkit()</code>. The method is implemented in several variants, as shown
     * below. This is the first call using <code>GridToolkit()</code> that user must execute. Uses <code>String</code> parameter referencing
     * the <code>valleza.conf</code> file.
     * 
     * @param confFile String containing the pathname of valleza.conf file.
     * @return in addition to basic <code>rc</code> -1 -> file not found, -2 -> Configuration error, -3 -> authentication error.
     */
    
    int initFile(String confFile);
    
    /**
     * Method <code>init</code> is used for initializing <code>GridToolkit()</code>. The method is implemented in several variants, as shown
     * below. This is the first call using <code>GridToolkit()</code> that user must execute. Uses <code>String</code> parameter string
     * referencing the <code>valleza.conf</code> file and <code>String</code> containing password for non-un-encrypted passwords.
     * 
     * @param conffile double quoted string containing the pathname of valleza.conf file.
     * @param password double quoted string containing password for un-encrypting encrypted password fields in the file.
     * @return in addition to basic <code>rc</code> -1 -> file not found, -2 -> Configuration error, -3 -> authentication error.
     */
    
    int initFile(String conffile, String password);
    
    /** Method <code>unload()</code> is used for terminating <code>GridToolkit()</code> application.
     * 
     * @param removeTempDir <code>boolean</code>, true -> temp dirs are also removed.
     * @return <code>int</code> 0 on success
     */
    
    int unload(boolean removeTempDir);

    /** Method <code>unload()</code> is used for terminating <code>GridToolkit()</code> application.
    *
    * @param removeTempDir <code>boolean</code>, true -> temp dirs are also removed.
    * @param recursive <code>boolean</code>, true -> when executed, it removes all <code>GridToolkit</code> instances from the <code>factory</code> as well.
    * @return <code>int</code> 0 on success
    */
    
    int unload(boolean removeTempDir, boolean recursive);

    /**
     * Method <code>unload3()</code> is used for terminating <code>GridToolkit()</code> application.
     * 
     * @param removeTempDir true ->  temp dirs are also removed.
     * @param skipEndConnection <code>boolean</code>, true -> the server session is not ended.
     * @return <code>int</code> 0 on success
     */
    
    int unload3(boolean removeTempDir, boolean skipEndConnection);
    
    /**
     * Stop internal message poller.
     * 
     * @return 0 (for now)
     */
    
    int stopPoller();
    
    /**
     * Takes no arguments, so it acts only on the session held by this instance.
     */
    int testSession();

    /**
     * Returns a java.util.Date, which is mutable, so treat the result as read-only.
     */
    Date getKeyNotAfter();

    /**
     * Writes this instance's session to the caller's stream. The factory documentation pairs it
     * with loadSession(), which recreates the session from what is written here, one instance at a
     * time.
     */
    int storeSession(OutputStream os);

    /**
     * Counterpart of storeSession(). It takes a Configuration alongside the stream, so settings
     * for the restored instance come from the caller and not only from the stored bytes. Each
     * instance loads its own stream.
     */
    int loadSession(InputStream is, Configuration conf);

    /**
     * Several instances from VallezaManagerFactory can be initialized with different accounts, so
     * ask the instance in question.
     */
    String getUserLogin();
    /**
     * Logs in to server, initializes communication libraries and processes onStart registered by plugins. All return codes from onStart are
     * considered to be critical so any return code other than 0 will be considered a failed start.
     * 
     * Important: If open() fails user must initialize GridToolkit again before issuing any other GridToolkit calls. If open() fails it is
     * strongly suggested that user calls close() before exiting.
     * 
     * @return 0 - OK < 0 - FAILED
     */
    
    int open();
    
    /**
     * Logs out from server, does clean up and processes onFinish registered by plugins. Normally returns 0 but if processing ends in error
     * -1000<rc<-10000 is returned.
     * 
     * @param handle if other than zero only selected <code>Handle</code> instance will be processed.
     * @return 0 - OK < 0 - FAILED
     */
    
    int close(int handle);
    
    /**
     * ino and flags are passed as plain ints. The one-argument overload below takes only ino.
     */
    int cleanup(int ino, int flags);

    /**
     * Overload of cleanup(int, int) without the flags argument.
     */
    int cleanup(int ino);

    /**
     * close(int) describes selecting a single Handle instance by a non-zero number. This method
     * looks up a Handle by the given int.
     */
    Handle getHandle(int ino);

    /**
     * Return user's temporary directory which is normally ~HOME/.GridToolkit/tmp.
     * 
     * @return String containing path to tmp.
     */
    
    String getTempDir();
    
    /**
     * init must be the first call on an instance, and open() requires a fresh init after a
     * failure. This method lets a caller check that state before issuing other calls.
     */
    boolean isInitialized();
    
    /**
     * Throws VallezaException instead of returning an error code, unlike init(), open() and
     * close().
     */
    Peach newPeach(String peachName) throws VallezaException;
    
    /**
     * Same as newPeach(String) with an explicit type as the second argument.
     */
    Peach newPeach(String peachName, String type) throws VallezaException;

    /**
     * Invoke parse() method of the first registered plugin.
     * 
     * @param args arguments passed to the plugin
     * @return return code of the call
     */

    int peach(String... args);

    /**
     * Return next file from the set of files currently being processed. This is the main interface that the GUI uses for handling
     * string
     * 
     * @return full path and name of next file or empty string if no more files are available.
     */
    
    String peachNextFile(int n);

    /**
     * Counterpart of peachNextFile(int); both take the same int n.
     */
    void peachDone(int n);

    PeachWrapper getPeachWrapper();
    
    /**
     * Returns Object, so the caller must cast it to the type expected for the given key.
     */
    Object getServerData(String key);

    /**
     * return a version number of GridToolkit SDK
     * 
     * @return SDK version string
     */

    String getSDKVersion();
    
    /**
     * Kept separate from getSDKVersion(), which the interface documents as returning the SDK
     * version string.
     */
    String getImplVersion();

    /**
     * Plugins are addressed by the name they were registered under, and getPluginNames() lists
     * those names.
     */
    VallezaManagerPlugin getPlugin(String name);
    
    String[] getPluginNames();
    
    String getPluginClassName(String name);
    
    OOFactory getOOFactory();

    /**
     * The public modifier is implicit for interface methods, so this declaration behaves like the
     * others.
     */
    public Hashtable<String, String> getPluginConf(String name);

    Hashtable<String, String> getConf(String name);

    /**
     * Returns a String. The two-argument form below takes the name explicitly, and the plugin
     * lookups here work by name.
     */
    String registerPlugin(String className) throws VallezaException;

    /**
     * Same as registerPlugin(String) but with the plugin name supplied by the caller.
     */
    String registerPlugin(String name, String className) throws VallezaException;

    /**
     * setStatusWindow takes one window. registerStatusWindow and unregisterStatusWindow form a
     * separate pair and should be called with the same StatusWindow object.
     */
    void setStatusWindow(StatusWindow win);

    void registerStatusWindow(StatusWindow win);

    void unregisterStatusWindow(StatusWindow win);

    /**
     * Returns a single StatusWindow.
     */
    StatusWindow getStatusWindow();

    /**
     * This is the same type that init(Configuration) and loadSession() accept.
     */
    Configuration getConfiguration();

    /*
     * For registering ProcessingServices
     */
    VallezaProxy registerProxy(String driverName) throws Exception;

    /**
     * Same as registerProxy(String) but also hands initData over with the registration. The two
     * generic overloads below return the proxy typed as T. Because interf is a raw Class, the
     * compiler does not tie T to it, so the result must be assigned to the type passed as interf
     * or the assignment fails with ClassCastException.
     */
    VallezaProxy registerProxy(String driverName, Control initData) throws Exception;

    <T> T registerProxy(String driverName, Class interf) throws Exception;

    <T> T registerProxy(String driverName, Class interf, Control initData) throws Exception;


}
