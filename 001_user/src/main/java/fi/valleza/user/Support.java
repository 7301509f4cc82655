package fi.valleza.user;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * This interface defines some constants which should be used when checking
 * function call return status from Valleza grid.
 */
public interface Support {
  /** Return status OK from function call */
  public final static int OK                      = 0;

  /** Return status for (unknown) error from function call */
  public final static int ERROR                   = -1;

  /** Return status for no or invalid initialization from function call */
  public final static int NO_INIT                 = -2;

  /** Return status to indicate handle not found from function call */
  public final static int HANDLE_NOT_FOUND        = -3;

  /** Return status to indicate failure to connect */
  public final static int CONNECTION_FAILED       = -4;

  /** Return status to indicate unknown host this client tried to access */
  public final static int UNKNOWN_HOST            = -5;

  /** Return status to indicate init file not found from function call */
  public final static int INIT_FILE_NOT_FOUND     = -101;
  /** Return status to indicate keystore open failed from function call */
  public final static int INIT_KEYSTORE_FAILED    = -102;
  /** Return status to indicate xmlrpc init failed */
  public final static int INIT_XMLRPC_FAILED = -103;

  /** Return status to indicate no temp dir found on client */
  public final static int INIT_NO_TEMPDIR = -104;

  /** Could not access files used by client manager */
  public final static int INIT_ACCESS_FAILED  = -105;

  /** Name of default keystore is missing */
  public final static int INIT_NO_KEYSTORE  = -106;

  /** Alias is missing */
  public final static int INIT_NO_ALIAS  = -107;

  /** Password is missing */
  public final static int INIT_NO_PASSWORD  = -108;

  /** Hostname is missing */
  public final static int INIT_NO_HOSTNAME  = -109;

  /** Port is missing */
  public final static int INIT_NO_PORT  = -110;

  /** Parsing of ini file failed */
  public final static int INIT_FILE_PARSE_FAILED  = -111;

  /** KeyStore error */
  public final static int INIT_KEYSTORE_ERROR  = -112;

  /** KeyStore not found */
  public final static int INIT_KEYSTORE_NOT_FOUND  = -113;

  /** Grid Manager already initialized for GridManager */
  public final static int INIT_ALREADY_INIT  = -114;

  /** Macro processing failure in createBundle */
  public final static int INIT_MACRO_FAIL  = -115;

  /** Return status to indicate bundle not found from function create */
  public final static int BUNDLE_NOT_FOUND        = -201;
  /** Return status for failure to upload bundle */
  public final static int BUNDLE_UPLOAD_FAILED        = -202;
  /** Bundle creation failed */
  public final static int BUNDLE_CREATE_FAILED        = -203;
  /** Failed to fetch name of existing bundle, this should not happen! */
  public final static int BUNDLE_NAME_FETCH_FAILED        = -204;

  /** No bundle set for a project */
  public final static int PROJECT_NO_BUNDLE        = -301;
  /** No project handle in a project */
  public final static int PROJECT_NO_PROJECT        = -302;
  /** Failed to create a new project on the server */
  public final static int PROJECT_CREATE_FAILED        = -303;
  /** Failed to create jobs for a project on the server */
  public final static int PROJECT_CREATE_JOBS_FAILED   = -304;
  /** Failed to add users for a project to server */
  public final static int PROJECT_ADD_USERS_FAILED     = -305;
  /** Failed to start the project job execution */
  public final static int PROJECT_START_FAILED     = -306;
  /** Failed to set arrayed job parameters */
  public final static int PROJECT_SET_PARAMS_FAILED     = -307;
  /** Failed to create additional jobs */
  public final static int PROJECT_CREATE_JOB_FAILED     = -308;
  /** No errors downloaded */
  public final static int PROJECT_NO_ERRORS_DOWNLOADED  = -309;
  /** Error in parsing error data from server */
  public final static int PROJECT_PARSE_ERROR  = -310;

  /** No project was found with the supplied Handle */
  public final static int WAIT_NO_PROJECT  = -401;

  /** Wait poll failed, probably server error */
  public final static int WAIT_POLL_FAILED  = -410;

  /** No project was found with the supplied Handle */
  public final static int DOWNLOAD_NO_PROJECT  = -501;
  /** No download dir was available */
  public final static int DOWNLOAD_NO_DIR  = -502;
  /** Download function failed (e.g. access to server failed) */
  public final static int DOWNLOAD_FAILED  = -503;

  /** No result file to unzip */
  public final static int UNZIP_NO_RESULT  = -601;
  /** Unzipping resulted errors */
  public final static int UNZIP_ERROR  = -602;

  /** No bundle was found for upload */
  public final static int UPLOAD_NO_BUNDLE  = -701;

  /** No file was found for upload */
  public final static int UPLOAD_NO_FILE  = -702;
  /** Upload function failed (e.g. connection to server failed) */
  public final static int UPLOAD_FAILED  = -703;

  /** Approve failed */
  public final static int APPROVE_FAILED  = -801;

  /** Cleanup mode: delete the result file downloaded in download() */
  public final static int CLEANUP_MODE_RESULT_FILE = 1;
  /** Cleanup mode: delete the result files unzipped in unzip() */
  public final static int CLEANUP_MODE_UNZIP_FILES = 2;
  /** Cleanup mode: delete the entire download dir */
  public final static int CLEANUP_MODE_DOWNLOAD_DIR = 4;
  /** Cleanup mode: delete the entire unzip dir */
  public final static int CLEANUP_MODE_UNZIP_DIR = 8;
  /** Cleanup mode: delete the bundle(s) created in createProject() */
  public final static int CLEANUP_MODE_CREATED_BUNDLES = 16;
  /** Cleanup mode: delete all error files from ok jobs */
  public final static int CLEANUP_MODE_ERROR_FILES = 32;
  /** Cleanup mode: all of the above. NOTE! You should cleanup also the project
      on server with removeProject()! */
  public final static int CLEANUP_MODE_ALL = 63;

  /**
   * Sets the log level of file logger.
   * @param l The file log level
   * @return Returns one of the available status codes
   */
  public int setLogLevel(Level l);

  /**
   * Sets the log level of file logger.
   * @param l The file log level
   * @return Returns one of the available status codes
   */
  public int setLogLevel(String l);

  /**
   * Sets the log level of console logger.
   * @param l The console log level
   * @return Returns one of the available status codes
   */
  public int setConsoleLogLevel(Level l);

  /**
   * Sets the log level of console logger.
   * @param l The console log level
   * @return Returns one of the available status codes
   */
  public int setConsoleLogLevel(String l);

  /**
   * Gets the current console log level.
   * @return Returns the current console log level
   */
  public Level getConsoleLogLevel();

  /**
   * This function can be called to get a short human readable description for the status codes.
   * For the detailed error description Please see getLastErrorMessage().
   * The descriptions may vary on different versions of the Valleza SDK.
   * @param statusCode One of the status codes that can be returned by the Valleza Grid methods
   * @return Returns a short description of the statusCode
   */
  public String describeStatusCode(int statusCode);

  /**
   * Call to this function will return the latest detailed description of the error
   * that occured. Examples of these kind of messages from the server might be: "User not available or the
   * login/password was incorrect." or "Algorithm not available.".
   * Please note that no human readable description of the status code is returned,
   * only the retrieved messages.
   */
  public String getLastErrorMessage();

  /**
   * This method can be used to install a custom logging handler for the
   * GridManager. Registering a handler eliminates the need to parse the
   * log file.
   *
   * Note: isLoggable is not checked for the LogRecord, the handlers will
   * always receive all LogRecords from GridManager regardless of
   * their logger level.
   *
   * Is also possible to remove a handler with removeHandler() method.
   *
   * @param h The handler to add
   */
  public void addHandler(Handler h);

  /**
   * This method can be used to unregister a custom logging handler for GridManager
   *
   * @param h The handler to remove
   */
  public void removeHandler(Handler h);

  /**
   * This method can be used to initialize the log used by GridManager.
   * If this method is not called automatically by Valleza SDK, the logging 
   * is disabled.
   *
   * Note: initLog method must be called before constructing GridManager instances! 
   *
   * @param fileName The name of the log file
   * @param fileSize Size for single log in bytes
   * @param fileCount Amount of logs, users will add .n to file name. If initLog()
   *                  is called several times, GridManager will generate log files
   *                  with different suffix (e.g. file_plan_2.log).
   * @param fileLogLevel The Level for the logger
   * @param consoleLogLevel The Level for the ConsoleHandler used by logger
   */
  public void initLog(String fileName, int fileSize, int fileCount, Level fileLogLevel, Level consoleLogLevel);

  /**
   * Write message to FINEST log - if log is initialized, that is.
   *
   * @param message Message to be logged to FINEST
   */
  public void log(String message);

  /**
   * Write message to log with the named Level (INFO if the name is not a Level) - if log is
   * initialized, that is.
   *
   * @param level Name of the log Level, such as "WARNING"
   * @param message Message to be logged
   */
  public void log(String level, String message);

  /**
   * Write message to log with given Level - if log is initialized, that is.
   *
   * No effort is made to check if the logging log Level should be used based on loglevel
   * set. Brute force is used here!
   *
   * @param lvl Log level to use
   * @param message Message to be logged
   */
  public void log(Level lvl, String message);

}
