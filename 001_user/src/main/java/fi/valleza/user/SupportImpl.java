/*
 * Sets up the library's java.util.logging Logger and keeps a table of text for its status codes.
 * The constructor turns off parent handlers, lets every level through the logger and attaches a
 * SEVERE-level CustomLogHandler, which getLastErrorMessage reads from. initLog may then add a
 * console handler and a rotating file handler that share one LogFormatter. The level setters and
 * getConsoleLogLevel act only on handlers that initLog created, and removeLoggers detaches and
 * closes all three handlers. The status-code table is built once in the constructor, and
 * updateStatusCodeDescTable appends a reinstall hint to three connection-related entries.
 */
package fi.valleza.user;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the {@link Support} interface
 */
class SupportImpl extends Base implements Support {
	private CustomLogHandler clh=null;
  private Handler fileHandler=null;
  private Handler consoleHandler=null;
  private Hashtable<Integer,String> statusCodeDescs;
	
	public SupportImpl(Common common, Logger log) {
		super(common, log);
    // At ALL, the logger passes every record on, so each handler's own level decides what gets
    // written; without parent handlers, records do not also reach the root logger's handlers.
    log.setUseParentHandlers(false);
    log.setLevel(Level.ALL);
		clh=new CustomLogHandler();
    // The custom handler therefore sees only SEVERE records.
    clh.setLevel(Level.SEVERE);
    log.addHandler(clh);
    // The table must exist before describeStatusCode or updateStatusCodeDescTable runs.
    this.initStatusCodeDescTable();
	}
	
  @Override
  public int setLogLevel(Level level)
  {
    // If initLog did not create a file handler, or removeLoggers has run, nothing changes but 0 is
    // still returned.
    if (fileHandler!=null)
      fileHandler.setLevel(level);
    return 0;
  }

  @Override
  public int setLogLevel(String level)
  {
    // Level.parse throws IllegalArgumentException for an unknown name, and unlike log(String,
    // String) it is not caught here.
    return setLogLevel(Level.parse(level));
  }

  @Override
  public int setConsoleLogLevel(Level level)
  {
    if (consoleHandler!=null)
      consoleHandler.setLevel(level);
    return 0;
  }

  @Override
  public int setConsoleLogLevel(String level)
  {
    return setConsoleLogLevel(Level.parse(level));
  }

  @Override
  public Level getConsoleLogLevel()
  {
    // Null means initLog added no console handler, or removeLoggers has cleared it.
    if (consoleHandler!=null)
      return consoleHandler.getLevel();
    else
      return null;

  }

	@Override
	public String describeStatusCode(int statuscode) {
		log.entering(cn, "describeStatusCode");
		// The int is autoboxed to an Integer key; an unknown code such as 999 yields "[no
		// description defined for status code 999]".
		String desc=statusCodeDescs.get(statuscode);
		if (desc==null)
			desc="[no description defined for status code "+statuscode+"]";
		return desc;
	}

	@Override
	public String getLastErrorMessage() {
    // The handler is null after removeLoggers.
    if (clh==null)
      return null;
		return clh.getLastSevereMessage();
	}

	@Override
	public void addHandler(Handler handler) {
		log.addHandler(handler);
	}

	@Override
	public void removeHandler(Handler handler) {
		log.removeHandler(handler);
	}
	
	/* (non-Javadoc)
	 * @see fi.valleza.user.Support#log(java.lang.String)
	 */
	@Override
	public void log(String msg)
	{
		log(Level.INFO, msg);
	}
	
	/* (non-Javadoc)
	 * @see fi.valleza.user.Support#log(java.lang.String, java.lang.String)
	 */
	@Override
	public void log(String level, String msg)
	{
		// INFO stays in place when parsing fails; for example "VERBOSE" logs a warning and the
		// message is then logged at INFO.
		Level l=Level.INFO;
		try {
			l=Level.parse(level);
		} catch (Exception e) {
			//invalid level name, use default level
			log.warning(e.toString());
		}
		log(l, msg);
	}
	
	/* (non-Javadoc)
	 * @see fi.valleza.user.Support#log(java.util.logging.Level, java.lang.String)
	 */
	@Override
	public void log(Level level, String msg)
	{
		//Store the message along with log-level
		log.log(level, "message: " + msg);
	}


  @Override
  public void initLog(String filename, int fileSize, int fileCount, Level fileLevel, Level consoleLevel)
  {
    // One formatter instance is shared by the console and file handlers.
    Formatter formatter=new LogFormatter();

    if (consoleLevel!=null)
    {
      // Both a null level and OFF mean no console handler is created.
      if (consoleLevel!=Level.OFF)
      {
        consoleHandler=new java.util.logging.ConsoleHandler();
        consoleHandler.setLevel(consoleLevel);
        consoleHandler.setFormatter(formatter);
        log.addHandler(consoleHandler);
      }
    }

    if (filename!=null && fileLevel!=null)
    {
      if (fileLevel!=Level.OFF)
      {
        try {
          // getParentFile is null for a bare name such as "app.log", which writes to the working
          // directory; otherwise missing directories are created first.
          File f=new File(filename).getParentFile();
          if (!(f==null || f.exists()))
            f.mkdirs();
          // With append false, existing log files are truncated; output rotates over fileCount
          // files, each limited to roughly fileSize bytes.
          fileHandler=new java.util.logging.FileHandler(filename,fileSize,fileCount,false);
          fileHandler.setLevel(fileLevel);
          fileHandler.setFormatter(formatter);
          log.addHandler(fileHandler);
        } catch (IOException e) {
          // The SEVERE record reaches the custom handler, so getLastErrorMessage reports this
          // failure; no file handler is attached.
          log.severe("Logging to file failed: "+e);
        }
      }
    }
  }

  void removeLoggers() {
    // This is logged before the handlers are removed, so they can still receive it.
    log.finest("removing logger handlers...");

    // Each handler is removed, closed and nulled, so the level setters become no-ops and
    // getLastErrorMessage returns null afterwards.
    if (clh!=null) {
      log.removeHandler(clh);
      clh.close();
      clh=null;
    }

    if (consoleHandler!=null) {
      log.removeHandler(consoleHandler);
      consoleHandler.close();
      consoleHandler=null;
    }

    if (fileHandler!=null) {
      log.removeHandler(fileHandler);
      fileHandler.close();
      fileHandler=null;
    }
  }

  void updateStatusCodeDescTable() {
    // The hint is appended to the existing text; for example "Unknown host" becomes "Unknown host.
    // Please redownload and reinstall the SDK and try again."
    String extraMsg=". Please redownload and reinstall the SDK and try again.";
    this.addExtraMessage(CONNECTION_FAILED, extraMsg);
    this.addExtraMessage(UNKNOWN_HOST, extraMsg);
    this.addExtraMessage(INIT_ACCESS_FAILED, extraMsg);
  }

  private void addExtraMessage(int code, String extraMsg) {
    // All three codes are put in initStatusCodeDescTable, so here get returns the current
    // description text.
    String currentMsg=this.statusCodeDescs.get(code);
    String newMsg=currentMsg+extraMsg;
    statusCodeDescs.put(code,newMsg);

  }

  private void initStatusCodeDescTable() {
    // The table is filled in a local variable and assigned to the field only once it is complete.
    Hashtable<Integer,String> ht=new Hashtable<Integer,String>();
    ht.put(OK, "OK");
    ht.put(ERROR, "General error");
    ht.put(NO_INIT, "library is not initialized properly");
    ht.put(HANDLE_NOT_FOUND, "Handle not found. Use open to get handle");
    ht.put(CONNECTION_FAILED, "Connection failed");
    ht.put(UNKNOWN_HOST, "Unknown host");
    ht.put(INIT_FILE_NOT_FOUND, "Init config file not found");
    ht.put(INIT_KEYSTORE_FAILED, "Failed loading keystore in init");
    ht.put(INIT_XMLRPC_FAILED, "XML-RPC initialization has failed");
    ht.put(INIT_NO_TEMPDIR, "Temporary directory does not exist and/or creation failed");
    ht.put(INIT_ACCESS_FAILED, "Access to the server has failed");
    ht.put(INIT_NO_KEYSTORE, "Keystore not defined");
    ht.put(INIT_NO_ALIAS, "Keystore alias not defined");
    ht.put(INIT_NO_PASSWORD, "Keystore password not defined");
    ht.put(INIT_NO_HOSTNAME, "Server hostname not defined");
    ht.put(INIT_NO_PORT, "Server port not defined");
    ht.put(INIT_FILE_PARSE_FAILED, "Parsing of configuration file failed");
    ht.put(INIT_KEYSTORE_ERROR, "Error with the keystore");
    ht.put(INIT_KEYSTORE_NOT_FOUND, "Keystore file not found.");
    ht.put(INIT_ALREADY_INIT, "Already initialized.");
    ht.put(INIT_MACRO_FAIL, "Macro expansion failed.");
    ht.put(BUNDLE_NOT_FOUND, "Desired bundle not found on the server");
    ht.put(BUNDLE_UPLOAD_FAILED, "Failed to upload files for the bundle");
    ht.put(BUNDLE_CREATE_FAILED, "Creation of the bundle failed");
    ht.put(BUNDLE_NAME_FETCH_FAILED, "Failed to fetch newly created bundle name from the server");
    ht.put(PROJECT_NO_BUNDLE, "Bundle has not been set");
    ht.put(PROJECT_NO_PROJECT, "No Project ID set");
    ht.put(PROJECT_CREATE_FAILED, "Creation of the project failed");
    ht.put(PROJECT_CREATE_JOBS_FAILED, "Failed to create jobs for the project");
    ht.put(PROJECT_ADD_USERS_FAILED, "Failed to add user workers to the project");
    ht.put(PROJECT_START_FAILED, "Failed to start the project");
    ht.put(PROJECT_SET_PARAMS_FAILED, "Failed to set project parameters");
    ht.put(PROJECT_CREATE_JOB_FAILED, "Creation of a job has failed.");
    ht.put(PROJECT_NO_ERRORS_DOWNLOADED, "Project errors not downloaded when trying to parse (use getErrors).");
    ht.put(PROJECT_PARSE_ERROR, "Error while trying to parse project errors file.");
    ht.put(WAIT_NO_PROJECT, "No project associated with the handle. Cannot wait");
    ht.put(WAIT_POLL_FAILED, "Background poll has failed");
    ht.put(DOWNLOAD_NO_PROJECT, "No project associated with the handle. Cannot download");
    ht.put(DOWNLOAD_NO_DIR, "No directory set for downloading the result");
    ht.put(DOWNLOAD_FAILED, "File download from the server has failed");
    ht.put(UNZIP_NO_RESULT, "The result zip file was not found. Use download");
    ht.put(UNZIP_ERROR, "Unzipping has failed");
    ht.put(UPLOAD_NO_BUNDLE, "No bundle has been created, nothing to upload.");
    ht.put(UPLOAD_NO_FILE, "File to be uploaded does not exist.");
    ht.put(UPLOAD_FAILED, "Upload to the server has failed.");
    ht.put(APPROVE_FAILED, "Approve failed.");
    statusCodeDescs=ht;
  }

}
