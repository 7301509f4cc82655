/*
 * Acts as the main entry object of the user library and ties together session setup, per-request
 * handles, peach parsers, plugins and status windows. The constructor builds the sub-managers
 * once, all sharing the same Common and Logger, and the accessor methods hand out those same
 * instances. Every init overload packs its arguments into a Configuration, directly or through a
 * string map, and ends in init(Configuration). That method validates the settings, sets up
 * logging, finds a password, opens or resumes the connection, runs a handshake for a new session
 * and creates a per-session temp directory before marking the manager initialized. Most handle and
 * session methods return Support.NO_INIT until that succeeds. unload undoes the setup in a fixed
 * order, and storeSession/loadSession let a session be written out and resumed later through
 * init(conf).
 */
package fi.valleza.user;

import fi.valleza.user.oo.OOFactory;
import fi.valleza.user.ps.Control;
import fi.valleza.user.ps.VallezaProxy;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * Relies on inherited members that are used but not declared here: common, log, cn, conn(),
 * poller(), handleStore(), initialized() and setInitialized().
 */
class VallezaManagerImpl extends Base implements VallezaManager {
    /**
     * Used as the name prefix when init creates a fresh per-session temp directory inside the
     * configured temp directory.
     */
    private static final String TMP_DIR_PREFIX = "valleza";

    /** property key for storing password */
    static final String STOREDPASSWORD_PROPERTY = "fi.valleza.user.StoredPassword";

    /** property key for statuswindow provider */
    static final String STATUSWINDOW_PROPERTY = "fi.valleza.user.StatusWindowProvider";

    /**
     * Each sub-manager below is created once in the constructor with the same common and log, so
     * the accessors return the same object on every call, even before init.
     */
    private SupportImpl support;

    private BundleManager bm;

    private ProjectManager pm;

    private ResultManager rm;

    private DBTest db;

    private UserManager um;

    private WorkerManager wm;

    private ServerManager sm;

    private ReportManager repm;

    private SemaphoreManager spm;

    /**
     * Created lazily by getPeachWrapper on first use and reused afterwards.
     */
    private PeachWrapper peachWrapper;

    /** recursive delete for unload */
    boolean recursiveDeleteOnUnload = false;

    /**
     * Cached login of the session user; loadSession can preset it, and getUserLogin fills it on
     * first use and returns it unchanged afterwards.
     */
    private String login = null;

    /**
     * Copied from the configuration only at the end of a successful init, and handed to every
     * Handle that open creates.
     */
    private boolean streamMode = false;

    /**
     * Replaced by init with the Configuration's plugin table; an entry's "location" value makes
     * init register that plugin under the entry's key.
     */
    private Hashtable<String, Hashtable<String, String>> pluginconf = new Hashtable<String, Hashtable<String, String>>();

    /**
     * Per-language settings tables, returned by getConf for a language key.
     */
    private Hashtable<String, Hashtable<String, String>> langconf = new Hashtable<String, Hashtable<String, String>>();

    /**
     * Construction time in milliseconds, used by unload to log how long the manager existed.
     */
    private long created = 0;

    /** Storage for peach handles */
    private Hashtable<Integer, PeachParser> peachHandleStore = null;

    /** peach handle index */
    private int peachIndex = 0;

    /** serverData from handshake */
    private Hashtable<String, Object> serverData = null;

    /** registered plugins */
    private Hashtable<String, VallezaManagerPlugin> plugins = new Hashtable<String, VallezaManagerPlugin>();

    /** SDK version */
    private String sdkVersion = null;

    /** Implementation version */
    private String implVersion = null;

    /**
     * constructor
     * 
     * @param common
     * @param log
     */
    protected VallezaManagerImpl(Common common, Logger log) {
        super(common, log);
        // Set before anything else so that the lifetime reported by unload covers the whole
        // object.
        created = System.currentTimeMillis();
        support = new SupportImpl(common, log);
        bm = new BundleManagerImpl(common, log);
        pm = new ProjectManagerImpl(common, log);
        rm = new ResultManagerImpl(common, log);
        db = new DBTest(common, log);
        um = new UserManagerImpl(common, log);
        wm = new WorkerManagerImpl(common, log);
        sm = new ServerManagerImpl(common, log);
        repm = new ReportManagerImpl(common, log);
        spm = new SemaphoreManagerImpl(common, log);

        this.log = log;
        // Hashtable methods are synchronized, so peach calls on different threads can put, get and
        // remove parsers without extra locking.
        peachHandleStore = new Hashtable<Integer, PeachParser>();
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#bundleManager()
    */
    public BundleManager bundleManager() {
        // Available before init; the manager itself is not checked for initialization here.
        return bm;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#projectManager()
    */
    public ProjectManager projectManager() {
        return pm;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#resultManager()
    */
    public ResultManager resultManager() {
        return rm;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#support()
    */
    public Support support() {
        return support;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#dbtest()
    */
    public DBTest dbtest() {
        return db;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#userManager()
    */
    public UserManager userManager() {
        return um;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#workerManager()
    */
    public WorkerManager workerManager() {
        return wm;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#serverManager()
    */
    public ServerManager serverManager() {
        return sm;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#reportManager()
    */
    public ReportManager reportManager() {
        return repm;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#semaphoreManager()
    */
    public SemaphoreManager semaphoreManager() {
        return spm;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#init(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, int, int, java.lang.String, java.lang.String)
    */
    public int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize,
            int logFileCount, String fileLogLevel, String consoleLogLevel) {
        // Simplest string-level form; it fills in defaults: no stderr redirection, null error and
        // stdout locations, -1 for poll and download retry times, no status window settings, no
        // stream mode and no stored password.
        return init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel, false, null,
                null, null, null, -1, -1, null, false, false);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#init(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, int, int, java.lang.String, java.lang.String, boolean, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, int, java.util.Hashtable, boolean, boolean)
    */
    public int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize,
            int logFileCount, String fileLogLevel, String consoleLogLevel, boolean stderr, String errorFile, String errorDir, String stdoutFile,
            String stdoutDir, int pollTime, int dlRetryTime, Hashtable<String, String> swconf, boolean streamMode, boolean storePassword) {
        // Adds null stderr file and directory, then goes on to the string-level parser of log
        // levels.
        return init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel, stderr,
                errorFile, errorDir, stdoutFile, stdoutDir, null, null, pollTime, dlRetryTime, swconf, streamMode, storePassword);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#init(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, int, int, java.lang.String, java.lang.String, boolean, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, int, java.util.Hashtable, boolean, boolean)
    */
    public int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize,
            int logFileCount, String fileLogLevel, String consoleLogLevel, boolean stderr, String errorFile, String errorDir, String stdoutFile,
            String stdoutDir, String stderrFile, String stderrDir, int pollTime, int dlRetryTime, Hashtable<String, String> swconf, boolean streamMode,
            boolean storePassword) {
        Level fileLevel = null, consoleLevel = null;
        try {
            // Level.parse throws for a null or unknown name, and the empty catch leaves the level
            // null; for example "FINE" gives Level.FINE, while an unknown word gives null.
            fileLevel = Level.parse(fileLogLevel);
        } catch (Exception e) {
        }
        try {
            consoleLevel = Level.parse(consoleLogLevel);
        } catch (Exception e) {
        }
        // Continues with the Level-typed overload, where a null level is written as a null map
        // entry.
        return init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLevel, consoleLevel, stderr,
                errorFile, errorDir, stdoutFile, stdoutDir, stderrFile, stderrDir, pollTime, dlRetryTime, swconf, streamMode, storePassword);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#init(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, int, int, java.util.logging.Level, java.util.logging.Level)
    */
    public int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize,
            int logFileCount, Level fileLogLevel, Level consoleLogLevel) {
        // Level-typed counterpart of the short form, with the same defaults as the string version.
        return init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel, false, null,
                null, null, null, -1, -1, null, false, false);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#init(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, int, int, java.util.logging.Level, java.util.logging.Level, boolean, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, int, java.util.Hashtable, boolean, boolean)
    */
    public int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize,
            int logFileCount, Level fileLogLevel, Level consoleLogLevel, boolean errorsToStderr, String errorFile, String errorDir, String stdoutFile,
            String stdoutDir, int pollTime, int dlRetryTime, Hashtable<String, String> swconf, boolean streamMode, boolean storePassword) {
        // Adds null stderr file and directory before the full Level-typed form.
        return init(keystore, alias, password, hostname, port, tempDir, logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel,
                errorsToStderr, errorFile, errorDir, stdoutFile, stdoutDir, null, null, pollTime, dlRetryTime, swconf, streamMode, storePassword);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#init(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, int, int, java.util.logging.Level, java.util.logging.Level, boolean, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, int, java.util.Hashtable, boolean, boolean)
    */
    public int init(String keystore, String alias, String password, String hostname, int port, String tempDir, String logFilename, int logFileSize,
            int logFileCount, Level fileLogLevel, Level consoleLogLevel, boolean errorsToStderr, String errorFile, String errorDir, String stdoutFile,
            String stdoutDir, String stderrFile, String stderrDir, int pollTime, int dlRetryTime, Hashtable<String, String> swconf,
            boolean streamMode, boolean storePassword) {
        // Keys must match the names that Configuration.init reads; each int goes in as text, so an
        // unset port of -1 becomes "-1", and HashMap accepts the null values used for unset
        // settings.
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("keystore", keystore);
        hm.put("alias", alias);
        hm.put("password", password);
        hm.put("hostname", hostname);
        // If Configuration returns -1 from getPort for this text, init(Configuration) rejects it
        // with INIT_NO_PORT.
        hm.put("port", Integer.toString(port));
        hm.put("tempDir", tempDir);
        hm.put("logfile", logFilename);
        hm.put("maxlogsize", Integer.toString(logFileSize));
        hm.put("maxlogfiles", Integer.toString(logFileCount));
        // a missing level is left to Configuration's default
        hm.put("fileLogLevel", fileLogLevel == null ? null : fileLogLevel.getName());
        hm.put("consoleLogLevel", consoleLogLevel == null ? null : consoleLogLevel.getName());
        hm.put("stderr", Boolean.toString(errorsToStderr));
        hm.put("errorFile", errorFile);
        hm.put("errorDir", errorDir);
        hm.put("stdoutFile", stdoutFile);
        hm.put("stdoutDir", stdoutDir);
        hm.put("stderrFile", stderrFile);
        hm.put("stderrDir", stderrDir);
        hm.put("pollTime", Integer.toString(pollTime));
        hm.put("dlRetryTime", Integer.toString(dlRetryTime));
        // Only a true streamMode produces a "stream" entry; false stores null rather than another
        // mode name.
        hm.put("transfermode", streamMode ? "stream" : null);
        hm.put("storePassword", Boolean.toString(storePassword));
        // statuswindow settings are stored with prefix
        if (swconf != null) {
            for (String key : swconf.keySet()) {
                // For example a key "width" in swconf is stored as "statuswindow.width", so these
                // settings cannot clash with the plain keys above.
                hm.put("statuswindow." + key, swconf.get(key));
            }
        }
        Configuration conf = new Configuration();
        try {
            // Any parse or validation failure here stops initialization before a connection is
            // attempted.
            conf.init(hm);
        } catch (Exception e) {
            // At this point logging has not been set up from the configuration yet, so the error
            // also goes to stderr as well as to the constructor's logger.
            System.err.println("E: " + e);
            e.printStackTrace();
            log.severe("Configuration init failed: " + e);
            return Support.ERROR;
        }
        // From here the map-based and file-based paths share the same initialization code.
        return init(conf);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#init(Configuration conf)
    */
    public int init(Configuration conf) {
        // check if already initalized
        if (initialized()) {
            // already initialized
            log.severe("already initialized!!!");
            // A repeated init reports success but applies none of the new settings; unload must
            // run first to reinitialize with a different configuration.
            return 0;
        }

        // get parameters
        String keystore = conf.getKeystore();
        String alias = conf.getAlias();
        String password = conf.getPassword();
        String hostname = conf.getHostname();
        int port = conf.getPort();
        String tempDir = conf.getTempDir();
        String logDir = conf.getLogDir();
        String logFilename = conf.getLogFilename();
        int logFileSize = conf.getLogFileSize();
        int logFileCount = conf.getLogFileCount();
        Level fileLogLevel = conf.getFileLogLevel();
        Level consoleLogLevel = conf.getConsoleLogLevel();
        boolean errorsToStderr = conf.getStderr();
        String errorFile = conf.getErrorFile();
        String errorDir = conf.getErrorDir();
        String stdoutFile = conf.getStdoutFile();
        String stdoutDir = conf.getStdoutDir();
        String stderrFile = conf.getStderrFile();
        String stderrDir = conf.getStderrDir();
        int pollTime = conf.getPollTime();
        int dlRetryTime = conf.getDlRetryTime();
        int execMaxRetryCount = conf.getExecMaxRetryCount();
        int maxResultsInStream = conf.getMaxResultsInStream();
        int execRetryDelay = conf.getExecRetryDelay();
        String passwordDialog = conf.getPasswordDialog();
        // These two fields are replaced before any validation below, so even an init that fails
        // later leaves them pointing at the new configuration's tables.
        pluginconf = conf.getPluginconf();
        langconf = conf.getLangConf();
        boolean streamMode = conf.getStreamMode();
        boolean storePassword = conf.getStorePassword();
        String sessionId = conf.getSessionId();
        long sessionStart = conf.getSessionStart();
        String iniDir = conf.getIniDir();
        boolean security = conf.getSecurity();

        // check keystore
        if (keystore == null || keystore.equals("")) {
            // Keystore is mandatory: both null and the empty string are rejected.
            log.severe("No keystore defined.");
            return Support.INIT_NO_KEYSTORE;
        }

        // check alias
        if (alias != null && alias.equals("")) {
            // Only an explicit empty alias is rejected; a null alias passes and is handed on to
            // the connection as is.
            log.severe("No alias defined.");
            return Support.INIT_NO_ALIAS;
        }

        // check hostname
        if (hostname != null && hostname.equals("")) {
            // As with the alias, a null hostname passes and only the empty string fails; the later
            // prefix and suffix checks skip a null hostname.
            log.severe("No server hostname defined.");
            return Support.INIT_NO_HOSTNAME;
        }
        // check port
        if (port == -1) {
            // -1 is the unset value written by the overloads above.
            log.severe("No server port defined.");
            return Support.INIT_NO_PORT;
        }

        // check temp directory
        if (tempDir == null || tempDir.equals("")) {
            // The temp directory is required because the per-session directory and every handle's
            // download directory are created under it.
            log.severe("No temp directory defined.");
            return Support.INIT_NO_TEMPDIR;
        }

        // A log directory overrides only the directory part; for example logDir "/var/x" with
        // logFilename "a/b.log" gives "/var/x/b.log", and with no filename gives the default
        // pattern inside "/var/x".
        if (logDir != null) {
            if (logFilename == null) {
                logFilename = logDir + File.separatorChar + "valleza_%u_%g.log";
            } else {
                String fn = new File(logFilename).getName();
                logFilename = logDir + File.separatorChar + fn;
            }
        }

        // if configuration is generated locally, update status code table
        if (conf.getGenerated()) {
            // Only a locally generated configuration triggers the status code description update.
            support.updateStatusCodeDescTable();
        }

        // A count of 0 or less is raised to 1, so for example -1 becomes 1 before it reaches
        // initLog.
        if (logFileCount < 1)
            logFileCount = 1;
        // initialize Logging
        support.initLog(logFilename, logFileSize, logFileCount, fileLogLevel, consoleLogLevel);
        // Logged only after initLog, so this entry and all later ones go to the handlers
        // configured from the settings.
        log.entering(cn, "init");

        // register default exceptionHandler for uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(log));

        // Both version getters cache their result, so the handshake later reuses these values
        // without reading files again.
        log.info("build: " + getImplVersion());
        log.info("SDK version: " + getSDKVersion());

        // check password
        if (password == null || password.equals("") || password.equals("<ask>")) {
            // no password or asked password
            String pdProvider = passwordDialog;

            // check for stored password
            String storedPassword = System.getProperty(STOREDPASSWORD_PROPERTY);
            // A password stored in the system properties by an earlier init with storePassword
            // wins over any dialog provider, so a later init in the same JVM asks nothing.
            if (storedPassword != null) {
                log.finer("Using stored password");
                password = storedPassword;
            } else if (pdProvider != null && !pdProvider.equals("")) {
                // The dialog is used only when no stored password exists and a non-empty provider
                // class name is configured.
                log.finer("PasswordDialogProvider = " + pdProvider);
                try {
                    String newProvider = null;
                    // map old provider class names to current ones
                    if (pdProvider.equals("fi.valleza.grid.management.oma.client.GraphicalPasswordDialog"))
                        newProvider = "fi.valleza.user.GraphicalPasswordDialog";
                    else if (pdProvider.equals("fi.valleza.grid.management.oma.client.ConsolePasswordDialog"))
                        newProvider = "fi.valleza.user.ConsolePasswordDialog";

                    // Two former provider class names are rewritten to current ones; any other
                    // name is loaded unchanged.
                    if (newProvider != null) {
                        log.warning("Using " + newProvider + " instead of " + pdProvider + ", update "
                                + "the passworddialog parameter in valleza_settings.ini file.");
                        pdProvider = newProvider;
                    }

                    // The provider needs a no-argument constructor and must implement
                    // PasswordDialog; any failure, including a failed cast, is logged below and
                    // the password keeps its earlier value.
                    Class pdClass = Class.forName(pdProvider);
                    PasswordDialog pd = (PasswordDialog) pdClass.newInstance();
                    log.finer("Asking password with PasswordDialogProvider...");
                    password = pd.getPassword(keystore, alias);
                } catch (Exception cnfe) {
                    log.severe("Unable to get password using provider: " + cnfe);
                    log.fine(Arrays.toString(cnfe.getStackTrace()));
                }
            }
        }

        // Only a non-empty password continues past this point; otherwise the else branch returns
        // INIT_NO_PASSWORD.
        if (password != null && !password.equals("")) {
            // try to get current directory and print it
            try {
                // Only for the log; failure to resolve the directory does not affect init.
                File curr = new File(".");
                log.fine("Current directory = " + curr.getCanonicalPath());
            } catch (IOException ioe) {
                // ignore
            }

            // hostname prefix/suffix check
            if (hostname != null) {
                if (hostname.startsWith("https://")) {
                    hostname = hostname.substring(8);
                    log.severe("Invalid https:// prefix removed from hostname automatically, fix your configuration!");
                }

                // Only a single trailing slash is removed, so "server//" becomes "server/".
                if (hostname.endsWith("/")) {
                    hostname = hostname.substring(0, hostname.length() - 1);
                    log.severe("Invalid / suffix removed from hostname automatically, fix your configuration!");
                }
            }

            // print config
            log.fine("keystore = \"" + keystore + "\", " + "alias = \"" + alias + "\", " + "password = \"" + "xxxxxxxx" + "\", " + "hostname = \""
                    + hostname + "\", " + "port = " + port + ", " + "iniDir = \"" + iniDir + "\", " + "tempDir = \"" + tempDir + "\" " + "stderr = "
                    + errorsToStderr + " " + "errorfile = \"" + errorFile + "\" " + "errordir = \"" + errorDir + "\" " + "stdoutfile = \"" + stdoutFile
                    + "\" " + "stdoutdir = \"" + stdoutDir + "\" " + "stderrfile = \"" + stderrFile + "\" " + "stderrdir = \"" + stderrDir + "\" "
                    + "pollTime = " + pollTime + " " + "dlRetryTime = " + dlRetryTime + " " + "execMaxRetryCount = " + execMaxRetryCount + " "
                    + "execRetryDelay = " + execRetryDelay + " " + "streamMode = " + streamMode + " " + "maxResultsInStream = " + maxResultsInStream);

            // print plugin and lang configs if they're defined
            if (pluginconf != null && pluginconf.size() > 0)
                log.fine("pluginconf = " + pluginconf);
            if (langconf != null && langconf.size() > 0)
                log.fine("langconf = " + langconf);

            // initialize common
            common.init(this, log, conf);

            // load pluginconf if any
            for (String plugin : pluginconf.keySet()) {
                // Plugins are registered after common.init because their constructors receive
                // common; a plugin that fails to register is logged and init goes on.
                Hashtable<String, String> config = pluginconf.get(plugin);
                String location = config.get("location");
                if (location != null) {
                    try {
                        // The location may be a jar path or a class name, and the pluginconf key
                        // becomes the registered name.
                        registerPlugin(location, plugin);
                    } catch (Exception e) {
                        log.severe("Error in registering plugin " + plugin + ": " + e);
                    }
                }
            }

            // check that tempDir/ptempdir does exist (or create it)
            MemoryFile ptempdir = new MemoryFile(tempDir);
            // Missing parents are created as well; if creation fails, init stops before any
            // connection is opened.
            if (!ptempdir.exists()) {
                // try to create directory
                if (!ptempdir.mkdirs()) {
                    // failed
                    log.severe("failed creating tempdir");
                    return Support.INIT_NO_TEMPDIR;
                }
            }

            // initialize connection using stored session or do new session
            int r = conn().init(keystore, alias, password, hostname, port, sessionId, sessionStart, security);
            // A non-zero status from the connection is passed back unchanged, and the manager
            // stays uninitialized.
            if (r != 0) {
                // error
                return r;
            }

            // A session id taken from the configuration, as set by loadSession, resumes a session;
            // only a new session runs the handshake, so serverData stays null when a session is
            // resumed.
            if (sessionId == null) {
                // handshake
                handshake();
            }

            // set temp dir
            try {
                // loadSession puts the temp directory of a stored session here, so a resumed
                // session keeps the same download area.
                String std = conf.getSessionTempDir();
                MemoryFile tmp;
                if (std != null) {
                    // use stored session temp dir
                    tmp = new MemoryFile(std);
                } else {
                    // create new temp dir
                    tmp = MemoryFile.createTempFile(TMP_DIR_PREFIX, "", ptempdir);
                    // createTempFile creates a file with a unique name; deleting it frees that
                    // name so the mkdirs below can create a directory of the same name.
                    tmp.delete();
                }

                // Runs both for a reused directory that has since been removed and for the freshly
                // named one.
                if (!tmp.exists()) {
                    // create directory
                    if (!tmp.mkdirs()) {
                        // failed
                        log.severe("Failed creating temp dir.");
                        return Support.INIT_NO_TEMPDIR;
                    }
                }
                // Stored as an absolute path, so the handle directories built from it in open are
                // not relative to the working directory.
                setTempDir(tmp.getAbsolutePath());
                log.fine("tempDir = " + getTempDir());
            } catch (IOException ioe) {
                log.severe("Exception while creating temp dir: " + ioe);
                return Support.INIT_NO_TEMPDIR;
            }

            // Set only after every fallible step, so a failed init never changes the stream mode.
            this.streamMode = streamMode;

            // Marked initialized only here, so every earlier return leaves the NO_INIT checks in
            // the other methods in force.
            setInitialized(true);

            // store password to sysprops
            if (storePassword) {
                // This property is read by the stored-password branch above on any later init in
                // the same JVM.
                System.setProperty(STOREDPASSWORD_PROPERTY, password);
            }

            log.info("Management Interface library initialized");
            String usedConfFile = conf.getUsedConfFile();
            if (usedConfFile != null) {
                log.fine("Used configuration file: " + usedConfFile);
            }

            // 0 is the success value returned by every init path.
            return 0;
        } else {
            // no password
            log.severe("No keystore password defined.");
            // Reached when no password was configured and neither the stored property nor the
            // dialog produced a non-empty one.
            return Support.INIT_NO_PASSWORD;
        }
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#initFile()
    */
    public int initFile() {
        // With no filename the choice of file is left to Configuration.readFile.
        return initFile(null);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#initFile(java.lang.String)
    */
    public int initFile(String filename) {
        // With no password the one read from the file is used.
        return initFile(filename, null);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#initFile(java.lang.String, java.lang.String)
    */
    public int initFile(String filename, String password) {
        // VallezaException errors keep their own code, a missing file maps to INIT_FILE_NOT_FOUND,
        // and any other failure maps to INIT_FILE_PARSE_FAILED; FileNotFoundException has to be
        // caught before the general Exception to get its own code.
        try {
            Configuration conf = preInitFile(filename, password);
            return init(conf);
        } catch (VallezaException te) {
            log.severe("Error loading init file: " + te);
            return te.getErrorCode();
        } catch (FileNotFoundException fnfe) {
            // file not found
            log.severe("Init file not found: " + fnfe);
            return Support.INIT_FILE_NOT_FOUND;
        } catch (Exception e) {
            log.severe("Error loading init file: " + e);
            log.finest("Trace: " + Arrays.toString(e.getStackTrace()));
            return Support.INIT_FILE_PARSE_FAILED;
        }
    }

    /**
     * Public and separate from init, so a caller can adjust the returned Configuration, for
     * example with loadSession, before passing it to init(conf).
     */
    public Configuration preInitFile(String filename, String password) throws Exception {
        log.entering(cn, "initFile");
        // read data from file
        Configuration conf = new Configuration();
        conf.readFile(filename);

        // Only a non-empty argument replaces the password read from the file.
        if (password != null && !password.equals("")) {
            // password given as parameter overrides the one in file
            conf.setPassword(password);
        }

        return conf;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#unload(boolean)
    */
    public int unload(boolean removeTempDir) {
        // Whether the temp directory is deleted recursively comes from recursiveDeleteOnUnload,
        // which is false unless changed.
        return unload(removeTempDir, recursiveDeleteOnUnload);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#unload(boolean, boolean)
    */
    public int unload(boolean removeTempDir, boolean recursive) {
        // Ends the server session as part of the unload.
        return unload(removeTempDir, recursive, false);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#unload3(boolean, boolean)
    */
    public int unload3(boolean removeTempDir, boolean skipEndConnection) {
        // Keeps the default recursion but lets the caller skip ending the server connection.
        return unload(removeTempDir, recursiveDeleteOnUnload, skipEndConnection);
    }

    /**
     * Does not check initialization and always returns 0; the order is poller, session, files,
     * handles, factory registration, state, and loggers last so that the lifetime message is still
     * written.
     */
    public int unload(boolean removeTempDir, boolean recursive, boolean skipEndConnection) {
        log.entering(cn, "unload");

        // stop poller
        if (poller() != null)
            common.stopPoller();

        // end session
        try {
            // A failure to end the session is only logged, so local cleanup still runs.
            if (!skipEndConnection)
                common.endConnection();
        } catch (Exception e) {
            log.severe("Exception while ending session: " + e);
        }

        // remove temp dir (actually remove only if cleanup is enabled)
        if (removeTempDir && VallezaManagerFactory.isCleanup()) {
            // Read before setInitialized(false) below, because getTempDir returns null once the
            // manager is uninitialized.
            String tds = getTempDir();
            if (tds != null) {
                MemoryFile td = new MemoryFile(tds);
                delete(td, recursive);
            }
        }

        // Only the handle table is emptied; the handles' files are not removed unless cleanup was
        // called for them.
        if (handleStore() != null) {
            // clear handlestore
            handleStore().clear();
        }
        // remove this from instance store
        VallezaManagerFactory.remove(this);
        // set state to not initialized
        setInitialized(false);

        // print lifetime
        long lifeTime = (System.currentTimeMillis() - created) / 1000;
        // Integer division gives whole seconds, for example 125400 ms gives 125 s.
        log.info("Interface library unloaded (" + lifeTime + " s)");
        // remove loggers
        support.removeLoggers();
        // Runs last so every earlier step of unload can still log.
        return 0;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#stopPoller()
    */
    public int stopPoller() {
        // Stops polling without ending the session or touching handles.
        if (poller() != null)
            common.stopPoller();
        return 0;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#testSession()
    */
    public int testSession() {
        log.entering(cn, "testSession");
        // check if VallezaManager is initialized
        if (!initialized()) {
            return Support.NO_INIT;
        }

        try {
            // Any reply other than the exact string "ok", including null, counts as an error; a
            // non-string reply fails the cast and is reported as Support.ERROR by the catch.
            String str = (String) conn().execute("session.testSession", null);
            if (str == null || !str.equals("ok")) {
                return Support.ERROR;
            }

            log.info("testSession OK");
            return 0;
        } catch (Exception e) {
            log.severe("testSession failed: " + e);
            if (e instanceof VallezaException) {
                // VallezaException: return error
                return ((VallezaException) e).getErrorCode();
            } else {
                // other exception
                return Support.ERROR;
            }
        }
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getKeyNotAfter()
    */
    public Date getKeyNotAfter() {
        // Does not check initialization; returns null when there is no keystore manager or
        // certificate, otherwise the certificate's expiry date.
        KeyStoreManager km = common.getConn().getKeyStoreManager();
        if (km == null) {
            return null;
        }
        X509Certificate cert = km.getCert();
        if (cert == null) {
            return null;
        }
        return cert.getNotAfter();
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#storeSession(java.io.OutputStream)
    */
    public int storeSession(OutputStream output) {
        // Writes version-2 session data: int version, long session start in ms, UTF session id,
        // UTF temp dir, UTF keystore file, UTF alias, int length followed by Base64 password
        // bytes, then an optional UTF login. loadSession reads these in the same order.
        int r = Support.ERROR;

        log.entering(cn, "storeSession");

        // check if VallezaManager is initialized
        if (!initialized()) {
            r = Support.NO_INIT;
            return r;
        }

        try {
            String tempDir = getTempDir();
            ConnectionWrapper conn = common.getConn();
            KeyStoreManager km = conn.getKeyStoreManager();
            String sessionId = conn.getSessionId();
            // Without a session id nothing is written and Support.ERROR is returned.
            if (sessionId == null)
                return r;

            // The caller owns the stream; it is not flushed or closed here.
            DataOutputStream dataout = new DataOutputStream(output);
            int version = 2;
            dataout.writeInt(version);
            // store sessionStart (ms)
            dataout.writeLong(conn.getSessionStart());
            // store session id
            dataout.writeUTF(sessionId);
            // store temp dir
            dataout.writeUTF(tempDir);
            // store keystore filename
            dataout.writeUTF(km.getKeystoreFile());
            // store keystore alias
            dataout.writeUTF(km.getAlias());
            // store keystore password (as base64 encoded)
            String password = km.getPassword();
            // getBytes and the matching new String in loadSession both use the platform default
            // charset.
            byte[] pwBytes = Base64.encodeBase64(password.getBytes());
            dataout.writeInt(pwBytes.length);
            dataout.write(pwBytes);

            // store connection login
            String connLogin = getUserLogin();
            // getUserLogin never returns null, so in practice the login is always written as the
            // last field.
            if (connLogin != null)
                dataout.writeUTF(connLogin);
            r = 0;
        } catch (Exception e) {
            // ignore
            r = Support.ERROR;
        }
        return r;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#loadSession(java.io.InputStream, fi.valleza.user.Configuration)
    */
    public int loadSession(InputStream input, Configuration conf) {
        // Does not need an initialized manager; it fills conf so that a later init(conf) resumes
        // the session instead of starting a new one.
        int r = Support.ERROR;

        log.entering(cn, "loadSession");

        try {
            DataInputStream datain = new DataInputStream(input);

            int version = datain.readInt();

            // Version 1 data has no start time, so conf keeps its own session start in that case.
            if (version >= 2) {
                // version 2 -> data contains sessionStart (ms)
                long sessionStart = datain.readLong();
                conf.setSessionStart(sessionStart);
            }
            // read session id
            String sessionId = datain.readUTF();

            // read temp dir
            String tempDir = datain.readUTF();

            // read keystore
            String keystore = datain.readUTF();
            // read alias
            String alias = datain.readUTF();
            // read password
            int pc = datain.readInt();
            // A negative length read from the stream fails the array allocation and is reported as
            // Support.ERROR.
            byte[] pwBytes = new byte[pc];
            datain.readFully(pwBytes, 0, pc);

            // read login if available
            String login = null;
            // Data written without the optional login ends here, and the EOFException is the sign
            // that the field is absent.
            try {
                login = datain.readUTF();
            } catch (EOFException eofe) {
                // ignore
            }

            // set params
            conf.setSessionId(sessionId);
            conf.setSessionTempDir(tempDir);
            conf.setKeystore(keystore);
            conf.setAlias(alias);

            // The login goes straight into this manager, not into conf, so getUserLogin later
            // returns it without asking the server.
            if (login != null)
                this.login = login;

            // Decoded with the same default charset that storeSession used to encode.
            String password = new String(Base64.decodeBase64(pwBytes));
            conf.setPassword(password);

            log.info("Using stored session");
            r = 0;
        } catch (Exception e) {
            r = Support.ERROR;
        }

        return r;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getUserLogin()
    */
    public synchronized String getUserLogin() {
        // Synchronized so concurrent callers fill the cache once. It looks in this order: the
        // cached value, the handshake's "login" entry, the server call, the configured alias, and
        // finally the empty string.
        log.entering(cn, "getUserLogin");

        // check if VallezaManager is initialized
        if (!initialized()) {
            log.severe("not initialized when calling getUserLogin");
            return "";
        }

        // if null then get user login first
        if (login == null) {
            // A cached value, even an empty one, is returned by later calls without another
            // lookup.
            login = "";
            try {
                // try to get login from serverData first
                login = (String) getServerData("login");

                // serverData has no "login" entry for a resumed session, because the handshake is
                // skipped then, so the server is asked instead.
                if (login == null) {
                    // try protocol
                    login = (String) conn().execute("session.getUserLogin", null);
                }
            } catch (Exception e) {
                String hostname = null;
                try {
                    hostname = common.getConfiguration().getHostname();
                } catch (Exception eee) {
                }
                // no error logged when no server is configured
                if (hostname == null || !hostname.equals("<none>"))
                    log.severe("failed getting user login: " + e);
            }
        }

        // Reached when the server call threw after serverData returned null, or when the server
        // returned null; the configured alias then stands in, or "" if the alias is null.
        if (login == null) {
            // try getting configured alias
            login = common.getConfiguration().getAlias();
            if (login == null)
                login = "";
        }

        return login;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#open()
    */
    public int open() {
        // Returns either a new handle id or Support.NO_INIT, so callers must tell the two apart by
        // value.
        log.entering(cn, "open");

        // check if VallezaManager is initialized
        if (!initialized()) {
            log.severe("open called but not initialized!");
            return Support.NO_INIT;
        }

        // The handle's download directory is named after the handle inside the session temp
        // directory, and its unzip directory is the same path.
        Handle h = new Handle(poller(), log, this);
        int id = h.getId();

        // set download directory
        h.setDownloadDir(getTempDir() + MemoryFile.separator + h.getName());

        // set unzip directory
        h.setUnzipDirectory(h.getDownloadDir());

        // Each handle copies the stream mode at open time, so a handle keeps the mode it was
        // opened with.
        h.setStreamResults(streamMode);

        // add handle
        handleStore().put(id, h);

        log.finer("Handle " + id + " opened.");

        // return handle id
        return id;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#close(int)
    */
    public int close(int handle) {
        // Detaches the handle from the poller and the handle table but deletes no files; cleanup
        // does that, and cleanup must be called while the handle is still open.
        log.entering(cn, "close");

        // check if VallezaManager is initialized
        if (!initialized()) {
            return Support.NO_INIT;
        }

        // Unknown ids, including a repeated close, give HANDLE_NOT_FOUND.
        Handle h = handleStore().get(handle);
        if (h == null) {
            return Support.HANDLE_NOT_FOUND;
        }

        // remove handle from poller
        poller().remove(h);

        // remove handle
        handleStore().remove(handle);

        log.finer("Handle " + handle + " closed.");

        return 0;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#cleanup(int, int)
    */
    public int cleanup(int handle, int mode) {

        // When the factory disables cleanup, this returns 0 before checking initialization or the
        // handle, so even an invalid handle reports success.
        if (!VallezaManagerFactory.isCleanup()) {
            // ignore
            return 0;
        }

        log.entering(cn, "cleanup");

        // Mode 0 means the same as CLEANUP_MODE_ALL.
        if (mode == 0)
            mode = Support.CLEANUP_MODE_ALL;

        // check if VallezaManager is initialized
        if (!initialized()) {
            return Support.NO_INIT;
        }

        // The handle stays in the table after cleanup; only close removes it.
        Handle h = handleStore().get(handle);
        if (h == null) {
            return Support.HANDLE_NOT_FOUND;
        }

        // remove handle from poller before removing files
        log.finest("Removing poller of handle " + handle);
        poller().remove(h);

        log.finer("Cleaning handle " + handle + " with mode = " + mode);

        // Each bit selects one group of files, so a mode combining RESULT_FILE and ERROR_FILES
        // removes just those two groups.
        if ((mode & Support.CLEANUP_MODE_RESULT_FILE) == Support.CLEANUP_MODE_RESULT_FILE) {
            // remove result file(s)
            String resultName = h.getResultFile();
            if (resultName != null) {
                // A streamed result has no file of its own; for project id 42 the path becomes
                // downloadDir/project42.
                if (resultName.equals("streamed")) {
                    // projectId of the result
                    int projectId = h.getProjectId();
                    // get directory of downloaded results
                    String directory = h.getDownloadDir();
                    resultName = directory + MemoryFile.separator + "project" + projectId;
                }

                MemoryFile result = new MemoryFile(resultName);
                delete(result, false);
            }
        }

        if ((mode & Support.CLEANUP_MODE_UNZIP_FILES) == Support.CLEANUP_MODE_UNZIP_FILES) {
            // remove data file(s)
            Vector<String> files = h.getUnzipFiles();
            if (files != null) {
                // Vector methods lock on the Vector itself, so holding that lock stops other
                // threads from changing the list during the loop.
                synchronized (files) {

                    for (String file : files) {
                        MemoryFile datafile = new MemoryFile(file);
                        delete(datafile, false);
                    }
                }
            }
            // delete im directory
            String directory = h.getDownloadDir();
            // The "im" subdirectory is the only one this method deletes recursively.
            MemoryFile im = new MemoryFile(directory, "im");
            if (im.exists() && im.isDirectory()) {
                delete(im, true);
            }
        }

        if ((mode & Support.CLEANUP_MODE_CREATED_BUNDLES) == Support.CLEANUP_MODE_CREATED_BUNDLES) {
            // remove bundle file(s)
            Vector<String> bfiles = h.getCreatedBundleFiles();
            if (bfiles != null) {
                for (String file : bfiles) {
                    MemoryFile datafile = new MemoryFile(file);
                    delete(datafile, false);
                }
            }
        }

        if ((mode & Support.CLEANUP_MODE_ERROR_FILES) == Support.CLEANUP_MODE_ERROR_FILES) {
            // remove error and stdout files
            String efilename = h.getErrorFile();
            if (efilename != null) {
                MemoryFile efile = new MemoryFile(efilename);
                delete(efile, false);
            }
            String sfilename = h.getStdoutFile();
            if (sfilename != null) {
                MemoryFile sfile = new MemoryFile(sfilename);
                delete(sfile, false);
            }
        }

        // Non-recursive, so this runs after the file groups above have emptied the directory.
        if ((mode & Support.CLEANUP_MODE_DOWNLOAD_DIR) == Support.CLEANUP_MODE_DOWNLOAD_DIR) {
            // remove download dir
            String ddirName = h.getDownloadDir();
            if (ddirName != null) {
                MemoryFile ddir = new MemoryFile(ddirName);
                delete(ddir, false);
            }
        }

        // open sets the unzip directory equal to the download directory, so it is usually gone
        // already, and delete skips paths that no longer exist.
        if ((mode & Support.CLEANUP_MODE_UNZIP_DIR) == Support.CLEANUP_MODE_UNZIP_DIR) {
            // remove zip dir
            String zdirName = h.getUnzipDirectory();
            if (zdirName != null) {
                MemoryFile zdir = new MemoryFile(zdirName);
                delete(zdir, false);
            }
        }

        return 0;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#cleanup(int)
    */
    public int cleanup(int handle) {
        return cleanup(handle, Support.CLEANUP_MODE_ALL);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getHandle(int)
    */
    public Handle getHandle(int handle) {
        log.entering(cn, "getHandle");

        // check if VallezaManager is initialized
        if (!initialized()) {
            // log error
            log.severe("Not initialized!");
            return null;
        }
        // Returns null for an unknown id, just as it does when uninitialized.
        return handleStore().get(handle);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getTempDir()
    */
    public String getTempDir() {
        log.entering(cn, "getTempDir");
        // The session temp directory is reported only while initialized, which is why unload reads
        // it before clearing the state.
        if (!initialized()) {
            return null;
        }
        return common.getTempDir();
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#isInitialized()
    */
    public boolean isInitialized() {
        return initialized();
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#newPeach(java.lang.String)
    */
    public Peach newPeach(String name) throws VallezaException {
        // Works without init; only common and log are passed on.
        return new PeachImpl(name, common, log);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#newPeach(java.lang.String, java.lang.String)
    */
    public Peach newPeach(String stateDir, String name) throws VallezaException {
        return new PeachImpl(stateDir, name, common, log);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#peach(java.lang.String[])
    */
    public int peach(String... args) {
        // get handle index
        int peachhandle = 0;
        // The lock on this gives each call its own handle number, starting at 0 and increasing by
        // one per call.
        synchronized (this) {
            peachhandle = peachIndex++;
        }
        try {
            PeachParser p = new PeachParser(common, log);
            // Stored before parse runs, so the handle already exists in the store when parse
            // throws and -1 is returned.
            peachHandleStore.put(peachhandle, p);
            p.parse(args);

            // return handle id
            return peachhandle;
        } catch (Exception e) {
            log.severe("Exception in PeachParser: " + e);
        }
        return -1;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#peachNextFile(int)
    */
    public String peachNextFile(int peachhandle) {
        // get peachparser by handle
        PeachParser p = peachHandleStore.get(peachhandle);
        // Unknown or already finished handles give null.
        if (p == null)
            return null;

        return p.nextFile();
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#peachDone(int)
    */
    public void peachDone(int peachhandle) {
        // get peachparser by handle
        PeachParser p = peachHandleStore.get(peachhandle);
        if (p == null)
            return;

        // After done the handle is removed, so later calls with the same number return null or do
        // nothing.
        p.done();
        // remove peachparser from store
        peachHandleStore.remove(peachhandle);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getPeachWrapper()
    */
    public PeachWrapper getPeachWrapper() {
        // Every call after the first returns the same wrapper.
        if (peachWrapper == null)
            peachWrapper = new PeachWrapper(this);
        return peachWrapper;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getServerData(java.lang.String)
    */
    public Object getServerData(String key) {
        // Null until a handshake succeeds, so every key reads as null for a resumed session or
        // after a failed handshake.
        if (serverData == null)
            return null;

        return serverData.get(key);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getSDKVersion()
    */
    public String getSDKVersion() {
        // Computed once and cached; an empty version file gives a null first line, which leaves
        // the cache unset, so the lookup runs again on the next call.
        if (sdkVersion == null) {
            String ver = "unknown";

            // find location of the library jar
            URI jarURI = null;
            try {
                // The jar that holds VallezaManagerFactory locates the SDK; any failure here
                // leaves jarURI null and sdkRoot at "..".
                URL jarLocation = VallezaManagerFactory.class.getProtectionDomain().getCodeSource().getLocation();
                try {
                    // encode spaces in url
                    String urlstr = jarLocation.toString();
                    // Spaces are not allowed in a URI, so "/my dir/lib/x.jar" becomes
                    // "/my%20dir/lib/x.jar" before parsing.
                    urlstr = urlstr.replaceAll(" ", "%20");

                    jarURI = new URI(urlstr);
                } catch (URISyntaxException use) {
                    log.severe("Failed getting jar location: " + use);
                    log.finest(Arrays.toString(use.getStackTrace()));
                }
            } catch (Exception e) {
            }

            // Used relative to the working directory when the jar location cannot be worked out.
            String sdkRoot = "..";

            // calculate sdkRoot and try to open sdkRoot/VERSION
            if (jarURI != null) {
                try {
                    // Two levels up from the jar: "/opt/sdk/lib/x.jar" gives "/opt/sdk"; a URI
                    // that is not a file URI throws and is logged.
                    sdkRoot = new File(jarURI).getParentFile().getParent();
                } catch (Exception e) {
                    log.severe("Failed setting sdkRoot:" + e);
                    log.finest(Arrays.toString(e.getStackTrace()));
                }
            }

            // VERSION is tried first, then release_notes.txt; in both cases only the first line is
            // used.
            File verFile = new File(sdkRoot + File.separator + "VERSION");
            if (!verFile.exists()) {
                verFile = new File(sdkRoot + File.separator + "release_notes.txt");
            }

            if (verFile.exists()) {
                FileReader fr;
                try {
                    fr = new FileReader(verFile);
                    BufferedReader br = new BufferedReader(fr);
                    String line = br.readLine();
                    // Read errors keep "unknown" because ver is only replaced when readLine
                    // returns.
                    ver = line;
                    br.close();
                    fr.close();
                } catch (FileNotFoundException fnfe) {
                } catch (IOException ioe) {
                }
            }
            sdkVersion = ver;
        }
        return sdkVersion;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getImplVersion()
    */
    public String getImplVersion() {
        if (implVersion == null) {
            // get version from package
            String ver = "unknown";
            // Without a package the value stays "unknown"; a package without an implementation
            // version in its manifest gives null, which the handshake then leaves out.
            Package p = getClass().getPackage();
            if (p != null) {
                ver = p.getImplementationVersion();
            }
            implVersion = ver;
        }
        return implVersion;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getOOFactory()
    */
    public OOFactory getOOFactory() {
        // A new factory on every call, bound to this manager.
        return new OOFactory(this);
    }

    /**
     * Sends one "hello" table with time, versions and OS name and architecture; the reply becomes
     * serverData. Failures are logged only, so init still succeeds with serverData left null.
     */
    private void handshake() {
        try {
            Vector<Hashtable<String, Object>> params = new Vector<Hashtable<String, Object>>();
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("op", "hello");
            data.put("timestamp", Long.toString(System.currentTimeMillis()));
            // Null versions are left out because a Hashtable cannot hold null values.
            String sdkVer = getSDKVersion();
            if (sdkVer != null) {
                data.put("sdkversion", sdkVer);
            }
            String implVer = getImplVersion();
            if (implVer != null) {
                data.put("implversion", implVer);
            }
            data.put("os.name", System.getProperty("os.name"));
            data.put("os.arch", System.getProperty("os.arch"));
            log.fine("Sending to handshake: " + data);
            params.add(data);

            @SuppressWarnings("unchecked")
            Hashtable<String, Object> ret = (Hashtable<String, Object>) conn().execute("session.handshake", params);

            log.fine("Got from handshake: " + ret);
            serverData = ret;
        } catch (VallezaException gme) {
            // ignore
            log.warning("VallezaException in handshake: " + gme);
            log.finest(Arrays.toString(gme.getStackTrace()));
        } catch (Exception e) {
            // ignore
            log.warning("Exception in handshake: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
        }
    }

    private void delete(File dir, boolean recursive) {
        if (recursive && dir.isDirectory()) {
            // listFiles gives null when the directory cannot be read, which skips the children but
            // still tries the directory itself.
            File files[] = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    delete(files[i], true);
                }
            }
        }
        // Failure is only logged; callers get no result to check.
        if (dir.exists()) {
            boolean delok = dir.delete();
            log.finer("deleting " + dir.getAbsolutePath() + " ... " + (delok ? "OK" : "fail"));
        }
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getPlugin(java.lang.String)
    */
    public VallezaManagerPlugin getPlugin(String name) {
        // A name that is not registered is treated as a class name or jar path, registered, and
        // then looked up under the name registration returns.
        VallezaManagerPlugin plugin = plugins.get(name);
        if (plugin == null) {
            // try getting as class name
            try {
                // Registration errors are logged and null is returned instead of an exception.
                return plugins.get(registerPlugin(name));
            } catch (Exception e) {
                log.severe("Error in registering plugin: " + e);
                log.finest(Arrays.toString(e.getStackTrace()));
            }
            return null;
        } else
            return plugin;
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getPluginNames()
    */
    public String[] getPluginNames() {
        // Returns a snapshot; later registrations do not change the array.
        return plugins.keySet().toArray(new String[] {});
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getPluginClassName(java.lang.String)
    */
    public String getPluginClassName(String plugin) {
        VallezaManagerPlugin tp = plugins.get(plugin);
        if (tp == null)
            return null;

        // Gives the runtime class of the registered instance, or null for an unknown name.
        return tp.getClass().getName();
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#registerPlugin(java.lang.String)
    */
    public String registerPlugin(String className) throws VallezaException {
        // With no name the plugin is stored under the name from plugin.desc, or else under its
        // class name.
        return registerPlugin(className, null);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#registerPlugin(java.lang.String, java.lang.String)
    */
    @SuppressWarnings("unchecked")
    public String registerPlugin(String className, String name) throws VallezaException {
        // A path ending in ".jar" is opened with its own class loader and described by
        // plugin.desc; any other string is a class name for the library's own loader. The class
        // needs a public constructor taking (Common, Logger) and must implement
        // VallezaManagerPlugin.
        try {
            log.finest("Registering plugin " + className + " from " + name);
            ClassLoader cl = null;
            String pluginName = className;
            // Only the ".jar" suffix decides; a class name never takes this branch.
            if (className.endsWith(".jar")) {
                File f = new File(className);
                if (!f.exists()) {
                    log.severe("Unable to find plugin file: " + className);
                    throw new VallezaException(Support.ERROR, "Unable to find plugin file: " + className);
                }

                // load class from file
                try {
                    ClassLoader cl1 = this.getClass().getClassLoader();

                    // The library's loader is the parent, so plugin classes can use Common, Logger
                    // and the other library types.
                    cl = URLClassLoader.newInstance(new URL[] { f.toURI().toURL() }, cl1);

                } catch (Exception e) {
                    log.severe("Error in loading plugin file: " + e);
                    return null;
                }

                // try reading plugin.desc
                InputStream is = cl.getResourceAsStream("plugin.desc");
                
                // could not find plugin.desc with classloader, try again with JarFile
                if (is == null) {
                    // Second attempt reads the entry straight from the jar when the loader finds
                    // no plugin.desc.
                    log.finest("Using jarfile to read plugin from " + f);
                    JarFile jf = new JarFile(f);
                    JarEntry je = jf.getJarEntry("plugin.desc");
                    if (je != null)
                        is = jf.getInputStream(je);
                    else
                        log.severe("JarFile did not find plugin.desc in plugin file");
                }
                
                if (is == null) {
                    log.severe("Unable to find plugin.desc in plugin file");
                }

                Hashtable<String, String> params = new Hashtable<String, String>();

                if (is != null) {
                    // plugin.desc found, read key=value lines
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Split at the first '=' only, so "a=b=c" gives key "a" and value
                            // "b=c"; lines without '=' are skipped.
                            int pos = line.indexOf('=');
                            if (pos == -1)
                                continue;

                            String k = line.substring(0, pos);
                            String v = line.substring(pos + 1);
                            params.put(k, v);
                        }
                    } catch (Exception e) {
                        log.severe("Error in reading plugin.desc: " + e);
                    }
                    
                    is.close();
                }

                log.finest("Parameters found in plugin: " + params);
                className = params.get("class");
                // Without a "class" entry the lookup below fails and registration ends with a
                // VallezaException.
                if (className == null) {
                    log.severe("No class definition in plugin.desc");
                }

                // The "name" entry from plugin.desc, or else the class name, becomes the default
                // registered name.
                pluginName = params.get("name");
                if (pluginName == null) {
                    pluginName = className;
                }
            }

            // get plugin class
            Class c = null;
            try {
                // Jar plugins load through their own loader; plain names go through Class.forName
                // with this class's loader.
                if (cl != null) {
                    c = cl.loadClass(className);
                } else {
                    c = Class.forName(className);
                }
            } catch (Exception e) {
                log.severe("Unable to get plugin class '" + className + "'");
            }

            if (c == null) {
                log.severe("Unable to get plugin class '" + className + "'");
                throw new VallezaException(Support.ERROR, "Unable to find plugin class '" + className + "'");
            }

            // get constructor
            Constructor co = null;
            try {
                // getConstructor finds only public constructors, so a non-public (Common, Logger)
                // constructor also ends in the error below.
                co = c.getConstructor(new Class[] { Common.class, Logger.class });
            } catch (Throwable e) {
                log.severe("Unable to get constructor of plugin class '" + className + "': " + e);
            }

            if (co == null) {
                log.severe("Unable to get constructor of plugin class '" + className + "'");
                throw new VallezaException(Support.ERROR, "Unable to find plugin class '" + className + "' extending " + "fi.valleza.user.Base");
            }

            // get instance
            Object o = null;
            try {
                // Each plugin gets the same common and log as the manager.
                o = co.newInstance(new Object[] { common, log });
            } catch (Throwable e) {
                log.severe("Unable to get instance of plugin class '" + className + "': " + e);
                log.finest(Arrays.toString(e.getStackTrace()));
                throw new VallezaException(Support.ERROR, "Unable to get instance of plugin class '" + className + "': " + e);
            }

            if (o == null) {
                log.severe("Unable to get instance of plugin class '" + className + "'");
                throw new VallezaException(Support.ERROR, "Unable to get instance of plugin class '" + className + "'");
            }

            // check that o is VallezaManagerPlugin
            if (!(o instanceof VallezaManagerPlugin)) {
                // The instance is created before this check, so a class of the wrong type is still
                // constructed once.
                log.severe("Plugin class '" + className + "' is not " + "implementing fi.valleza.user.VallezaManagerPlugin" + " interface");
                throw new VallezaException(Support.ERROR, "Plugin class '" + className + "' is not implementing " + "fi.valleza.user." + "VallezaManagerPlugin interface");
            }

            // get plugin name
            if (name == null)
                name = pluginName;
            // add
            log.info("Registered plugin with name '" + name + "'");
            // An explicit name wins over the plugin.desc name or class name, and an existing
            // plugin with that name is replaced.
            plugins.put(name, (VallezaManagerPlugin) o);
            return name;
        } catch (VallezaException t) {
            // Library errors are rethrown unchanged after printing to stderr.
            System.err.println("Error: " + t + " from " + Arrays.toString(t.getStackTrace()));
            throw t;
        } catch (Throwable t) {
            System.err.println("Error: " + t + " from " + Arrays.toString(t.getStackTrace()));
            // Any other failure is wrapped with Support.ERROR, so callers only ever see
            // VallezaException.
            throw new VallezaException(Support.ERROR, new Exception(t));
        }
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getPluginConf(java.lang.String)
    */
    public Hashtable<String, String> getPluginConf(String plugin) {
        // Null for an unknown plugin; the table returned is the one init took from the
        // configuration.
        return pluginconf.get(plugin);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getConf(java.lang.String)
    */
    public Hashtable<String, String> getConf(String language) {
        // Null for a language without settings.
        return langconf.get(language);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#setStatusWindow(fi.valleza.user.StatusWindow)
    */
    public void setStatusWindow(StatusWindow sw) {
        // Without a poller the status window calls do nothing, and getStatusWindow returns null.
        Poller poller = poller();
        if (poller != null)
            poller.setStatusWindow(sw);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getStatusWindow()
    */
    public StatusWindow getStatusWindow() {
        Poller poller = poller();
        if (poller == null)
            return null;
        return poller.getStatusWindowImplementation();
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#registerStatusWindow(fi.valleza.user.StatusWindow)
    */
    public void registerStatusWindow(StatusWindow sw) {
        Poller poller = poller();
        if (poller != null)
            poller.registerStatusWindow(sw);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#unregisterStatusWindow(fi.valleza.user.StatusWindow)
    */
    public void unregisterStatusWindow(StatusWindow sw) {
        Poller poller = poller();
        if (poller != null)
            poller.unregisterStatusWindow(sw);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#getConfiguration()
    */
    public Configuration getConfiguration() {
        // Read through common, so it reflects the configuration passed to common.init.
        return common.getConfiguration();
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#registerProxy(java.lang.String)
    */
    public VallezaProxy registerProxy(String service) throws Exception {
        // Every registerProxy form delegates to VallezaProxy.register with this manager.
        return VallezaProxy.register(this, service);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#registerProxy(java.lang.String, fi.valleza.user.ps.Control)
    */
    public VallezaProxy registerProxy(String service, Control execControl) throws Exception {
        return VallezaProxy.register(this, service, execControl);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#registerProxy(java.lang.String, java.lang.Class)
    */
    public <T> T registerProxy(String service, Class method) throws Exception {
        return registerProxy(service, method, null);
    }

    /* (non-Javadoc)
    * @see fi.valleza.user.VallezaManager#registerProxy(java.lang.String, java.lang.Class, fi.valleza.user.ps.Control)
    */
    public <T> T registerProxy(String service, Class method, Control execControl) throws Exception {
        // The generic result type is chosen by the caller and is not checked here.
        return VallezaProxy.register(this, service, method, execControl);
    }
}
