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
    log.setUseParentHandlers(false);
    log.setLevel(Level.ALL);
		clh=new CustomLogHandler();
    clh.setLevel(Level.SEVERE);
    log.addHandler(clh);
    this.initStatusCodeDescTable();
	}
	
  @Override
  public int setLogLevel(Level level)
  {
    if (fileHandler!=null)
      fileHandler.setLevel(level);
    return 0;
  }

  @Override
  public int setLogLevel(String level)
  {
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
    if (consoleHandler!=null)
      return consoleHandler.getLevel();
    else
      return null;

  }

	@Override
	public String describeStatusCode(int statuscode) {
		log.entering(cn, "describeStatusCode");
		String desc=statusCodeDescs.get(statuscode);
		if (desc==null)
			desc="[no description defined for status code "+statuscode+"]";
		return desc;
	}

	@Override
	public String getLastErrorMessage() {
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
    Formatter formatter=new LogFormatter();

    if (consoleLevel!=null)
    {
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
          File f=new File(filename).getParentFile();
          if (!(f==null || f.exists()))
            f.mkdirs();
          fileHandler=new java.util.logging.FileHandler(filename,fileSize,fileCount,false);
          fileHandler.setLevel(fileLevel);
          fileHandler.setFormatter(formatter);
          log.addHandler(fileHandler);
        } catch (IOException e) {
          log.severe("Logging to file failed: "+e);
        }
      }
    }
  }

  void removeLoggers() {
    log.finest("removing logger handlers...");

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
    String extraMsg=". Please redownload and reinstall the SDK and try again.";
    this.addExtraMessage(-4, extraMsg);
    this.addExtraMessage(-5, extraMsg);
    this.addExtraMessage(-105, extraMsg);
  }

  private void addExtraMessage(int code, String extraMsg) {
    String currentMsg=this.statusCodeDescs.get(code);
    String newMsg=currentMsg+extraMsg;
    statusCodeDescs.put(code,newMsg);

  }

  private void initStatusCodeDescTable() {
    Hashtable<Integer,String> ht=new Hashtable<Integer,String>();
    ht.put(0, "OK");
    ht.put(-1, "General error");
    ht.put(-2, "library is not initialized properly");
    ht.put(-3, "Handle not found. Use open to get handle");
    ht.put(-4, "Connection failed");
    ht.put(-5, "Unknown host");
    ht.put(-101, "Init config file not found");
    ht.put(-102, "Failed loading keystore in init");
    ht.put(-103, "XML-RPC initialization has failed");
    ht.put(-104, "Temporary directory does not exist and/or creation failed");
    ht.put(-105, "Access to the server has failed");
    ht.put(-106, "Keystore not defined");
    ht.put(-107, "Keystore alias not defined");
    ht.put(-108, "Keystore password not defined");
    ht.put(-109, "Server hostname not defined");
    ht.put(-110, "Server port not defined");
    ht.put(-111, "Parsing of configuration file failed");
    ht.put(-112, "Error with the keystore");
    ht.put(-113, "Keystore file not found.");
    ht.put(-114, "Already initialized.");
    ht.put(-115, "Macro expansion failed.");
    ht.put(-201, "Desired bundle not found on the server");
    ht.put(-202, "Failed to upload files for the bundle");
    ht.put(-203, "Creation of the bundle failed");
    ht.put(-204, "Failed to fetch newly created bundle name from the server");
    ht.put(-301, "Bundle has not been set");
    ht.put(-302, "No Project ID set");
    ht.put(-303, "Creation of the project failed");
    ht.put(-304, "Failed to create jobs for the project");
    ht.put(-305, "Failed to add user workers to the project");
    ht.put(-306, "Failed to start the project");
    ht.put(-307, "Failed to set project parameters");
    ht.put(-308, "Creation of a job has failed.");
    ht.put(-309, "Project errors not downloaded when trying to parse (use getErrors).");
    ht.put(-310, "Error while trying to parse project errors file.");
    ht.put(-401, "No project associated with the handle. Cannot wait");
    ht.put(-410, "Background poll has failed");
    ht.put(-501, "No project associated with the handle. Cannot download");
    ht.put(-502, "No directory set for downloading the result");
    ht.put(-503, "File download from the server has failed");
    ht.put(-601, "The result zip file was not found. Use download");
    ht.put(-602, "Unzipping has failed");
    ht.put(-701, "No bundle has been created, nothing to upload.");
    ht.put(-702, "File to be uploaded does not exist.");
    ht.put(-703, "Upload to the server has failed.");
    ht.put(-801, "Approve failed.");
    statusCodeDescs=ht;
  }

}
