package fi.valleza.user;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlrpc.XmlRpc;

/**
 * Class Configuration is to be used in loading configuration values from a
 * configuration file.
 */

public class Configuration {
	private static final String DEFAULT_FILE_NAME = "valleza_settings.ini";
	private static final String DEFAULT_OLD_FILE_NAME = "grid_settings.ini";
	private static final int    DEFAULT_PORT = 25001;
	private static final int    DEFAULT_MAX_LOG_SIZE = 1000*1000;
	
	private static final int    DEFAULT_MAX_LOG_FILES = 3;
	private String keystore = null;
	private String alias = null;
	private String password = null;
	private boolean storePassword = false;
	
	private boolean security = true;
	private String hostname = null;
	private int   port = -1;
	private String tempDir = null;
	private String logDir = null;
	private String logFilename = null;
	private int    logFileSize = -1;
	private int    logFileCount = -1;
    private Level  fileLogLevel = null;
    private Level  consoleLogLevel = null;
	private boolean stderr = false;
	private String errorFile = null;
	private String errorDir = null;
    private String stdoutFile = null;
    private String stdoutDir = null;
    private String stderrFile = null;
    private String stderrDir = null;
	private int    pollTime = -1;  
	private int    dlRetryTime = -1;
	private int    execMaxRetryCount = -1;
	private int    execRetryDelay = -1;
	private String passwordDialog = null;
	private String statusWindow = null;
	
	private Hashtable<String,String> swconf = null;
    private Hashtable<String,Hashtable<String,String>> pluginconf = new Hashtable<>();
    private Hashtable<String,Hashtable<String,String>> langconf = new Hashtable<>();
	
	private boolean recursiveDeleteOnUnload = false;
	private boolean streamMode = false;
	private String inidir = null;
	private String sessionId = null;
	private long sessionStart = -1;
	private String sessionTempDir = null;
	private int maxResultsInStream = -1;
	private String usedConfFile = null;
	private boolean generated = false;

	/**
	 * Finds the configuration file from a predetermined set of locations
	 * 
	 * @return fully qualified path of the first configuration file found is returned as a String variable.
	 * Null is returned if no method finds a configuration file from any of the searched locations.
	 */
	public static String findConfFile() {
		return findConfFile (null);
	}
	
	/**
	 * Finds the configuration file using a set of predetermined locations. The location of the files are in general searched in the following order:
	 * <ol>
	 *  <li> From the location pointed by the environment variable VALLEZA_SETTINGS_FILE </li>
	 *  <li> From the current working directory </li>
	 *  <li> From the user's home directory </li>
	 *  <li> From the VALLEZA_SDKROOT directory </li>
	 *  <li> From the parent directory of the location of valleza.jar file </li>
	 * </ol>
	 * 
	 * The search order tries first to find the configuration file using the file name valleza_settings.ini and if that doesn't succeed
	 * it will try the filename grid_settings.ini
	 *  
	 * @param debugStream PrintStream to which the comments during the search are printed.
	 * @return fully qualified path of the first configuration file found is returned as a String variable.
	 * Null is returned if no method finds a configuration file from any of the searched locations.
	 */
	public static String findConfFile(PrintStream debugStream) {
		
		String conffile = null;
	    // The URL path is percent-encoded, and only %20 is decoded below.
	    java.net.URL jarLocation = VallezaManagerFactory.class.getProtectionDomain().getCodeSource().getLocation();
		// With neither VALLEZA_SDKROOT nor GMKROOT set, the SDK root entries repeat the working
		// directory.
		String sdkRoot = System.getenv("VALLEZA_SDKROOT");
		if (sdkRoot == null) {
			sdkRoot = System.getenv("GMKROOT");
			if (sdkRoot == null) {
				sdkRoot = ".";
			}
		}
        File jarDirF = new File(jarLocation.getPath()).getParentFile();
        String jarDir = jarDirF.getAbsolutePath();
        String jarParent = jarDirF.getParent();

        // on windows path in jar location may contain %20 for spaces
        jarDir = jarDir.replace("%20", " ");
        jarParent = jarParent.replace("%20", " ");

        if (debugStream != null) {
	        debugStream.println("valleza.jar is at: " + jarDir);
	        debugStream.println("parent directory is: " + jarParent);
        }
		
		// Relative names resolve against the working directory. ~/.techilarc comes before
		// ~/valleza_settings.ini, and every valleza_settings.ini location comes before any
		// grid_settings.ini.
		String files[] = {
				System.getenv("VALLEZA_SETTINGS_FILE"),
				DEFAULT_FILE_NAME,
			    System.getProperty("user.home")+File.separator+".techilarc",
				System.getProperty("user.home")+File.separator+DEFAULT_FILE_NAME,
				sdkRoot+File.separator+DEFAULT_FILE_NAME,
				jarParent+File.separator+DEFAULT_FILE_NAME,
				jarDir+File.separator+DEFAULT_FILE_NAME,
				DEFAULT_OLD_FILE_NAME,
				System.getProperty("user.home")+File.separator+DEFAULT_OLD_FILE_NAME,
				sdkRoot+File.separator+DEFAULT_OLD_FILE_NAME,
				jarParent+File.separator+DEFAULT_OLD_FILE_NAME,
				jarDir+File.separator+DEFAULT_OLD_FILE_NAME
			};
		// The first existing entry wins. An unset environment variable gives null and is skipped.
		// exists() also accepts a directory.
		for (String fn : files) {
			if (fn != null) {
				File cf = new File(fn);
				if (debugStream != null) {
					debugStream.println("searching config from "+cf);
				}
				if (cf.exists()) {
					conffile = cf.getAbsolutePath();
					return conffile;
				}
			}
		}
		return conffile;
	}
	
	/**
	 * Reads a configuration file to the Configuration object from the first location found by findConfFile()
	 * @throws Exception     if reading the file fails
	 */
	public void readFile() throws Exception {
		readFile (null);
	}

	/**
	 * Reads a configuration file to the Configuration object 
	 * @param filename location of the file which is to be read
	 * @throws Exception     if reading the file fails
	 */
	public void readFile(String filename) throws Exception {
		
		if (filename == null) {
			filename = findConfFile();
		}
		if (filename == null) {
			throw new FileNotFoundException("Configuration file could not be found");
		}

		BufferedReader br = new BufferedReader(new FileReader(filename)); 
		HashMap<String,String> hm = new HashMap<>();
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			// Accepts only lines with a non-empty value and at least one non-'#' character before
			// an '='. This skips lines starting with '#' and "key=" lines. The key ends at the
			// first '=' and is not trimmed, so "port = 1" stores key "port " and value " 1". A
			// repeated key keeps its last value.
			if (line.matches("^[^#]+=.+$")) {
				int index = line.indexOf("=");
				String pname = line.substring(0, index);
				if (!pname.startsWith("property.")) {
					pname = pname.toLowerCase();
				}
				String pvalue = line.substring(index + 1);
				hm.put(pname, pvalue);
			}
		}
		br.close();
		// Set before init so macros can use {inidir}. A bare file name has no parent and falls
		// back to the current directory.
		inidir = new File(filename).getParent();
		if (inidir == null) {
			inidir = "."+File.separator;
		}
		init(hm);
		// Recorded only after init succeeds, so a failing file leaves the previous value.
		usedConfFile = filename;
	}

	public void init(HashMap<String,String> hm) throws Exception {

		// Runs first so every value read below is already expanded.
		expandMacros (hm);

		this.keystore = hm.get("keystore");
		this.alias = hm.get("alias");
		this.password = hm.get("password");
		// Boolean.parseBoolean gives true only for "true" in any case; a missing value or any
		// other text gives false.
		this.storePassword = Boolean.parseBoolean(hm.get("storepassword"));
		// parseBoolean falls back to the default only for a missing or empty value, so security
		// stays on unless set to something other than "true".
		this.security = parseBoolean(hm.get("security"), true);
		this.hostname = hm.get("hostname");
		// Integer.parseInt throws NumberFormatException on null as well as on non-numeric text, so
		// a missing key also gets the default.
		this.port = parseInt(hm.get("port"), DEFAULT_PORT);
		// Example on Unix: tmpdir "/tmp/" gives "/tmp//techilamgmt/", which replaceFileSeparators
		// below turns into "/tmp/techilamgmt/".
		this.tempDir = parseString(hm.get("tempdir"), System.getProperty("java.io.tmpdir")+File.separator+"techilamgmt"+File.separator);
		this.recursiveDeleteOnUnload = Boolean.parseBoolean(hm.get("recursivedelete"));
		this.errorFile = hm.get("errorfile");
		this.errorDir = hm.get("errordir");
		this.stdoutFile = hm.get("stdoutfile");
		this.stdoutDir = hm.get("stdoutdir");
		this.stderrFile = hm.get("stderrfile");
		this.stderrDir = hm.get("stderrdir");
		this.stderr = Boolean.parseBoolean(hm.get("stderr"));
		this.pollTime = parseInt(hm.get("polltime"), Poller.DEFAULT_POLL_TIME);
		this.dlRetryTime = parseInt(hm.get("dlretrytime"), ConnectionWrapper.DEFAULT_RETRY_DELAY);
		this.execMaxRetryCount = parseInt(hm.get("execmaxretrycount"), ConnectionWrapper.DEFAULT_EXEC_MAX_RETRY_COUNT);
		this.execRetryDelay = parseInt(hm.get("execretrydelay"), ConnectionWrapper.DEFAULT_EXEC_RETRY_DELAY);
		this.logDir = hm.get("logdir");
		this.logFilename = hm.get("logfile");
		this.logFileSize = parseInt(hm.get("maxlogsize"), DEFAULT_MAX_LOG_SIZE);
		this.logFileCount = parseInt(hm.get("maxlogfiles"), DEFAULT_MAX_LOG_FILES);
		
		// A missing or unparsable value falls back, so file logging defaults to ALL and console
		// logging to OFF.
		this.fileLogLevel = parseLevel(hm.get("fileloglevel"), Level.ALL) ;  
		this.consoleLogLevel = parseLevel(hm.get("consoleloglevel"), Level.OFF) ;  
		this.passwordDialog = parseString(hm.get("passworddialog"), "fi.valleza.user.ConsolePasswordDialog");
		this.statusWindow = hm.get("statuswindow");
		this.generated = parseBoolean(hm.get("generated"), false);
		
		String tm = hm.get("transfermode"); 
		// Only the exact lowercase value "stream" switches stream mode on; nothing in init
		// switches it off again.
		if (tm != null && tm.equals("stream")) {
			this.streamMode = true;
		}

		// This sets a library-wide debug flag, and it is only ever turned on here.
		if (parseBoolean(hm.get("xmlrpcdebug"),false)) {
			XmlRpc.setDebug (true);
		}
		maxResultsInStream = parseInt(hm.get("maxresultsinstream"), -1);

		// Prefixed keys are grouped by name, e.g. "plugin.foo.bar=1" gives
		// pluginconf["foo"]["bar"]="1", with names in lowercase. A plugin or conf key with no
		// second dot, or with an empty name, is skipped. Entries add to those stored by earlier
		// init calls.
		for (String pname : hm.keySet()) {
			if (pname.startsWith("statuswindow.")) {
				String swpname = pname.substring(13);
				// swconf stays null when there are no "statuswindow." keys, so getSwconf can
				// return null.
				if (swconf == null) {
					swconf = new Hashtable<String,String>();
				}
				swconf.put(swpname, hm.get(pname));
			}

			if (pname.startsWith("plugin.")) {
				String pluginparam = pname.substring(7);
				int dotind = pluginparam.indexOf(".");
				if (dotind > 0) {
					String pluginname = pluginparam.substring(0, dotind);
					String paramname = pluginparam.substring(dotind+1);
					Hashtable ht = pluginconf.get(pluginname);
					if (ht == null) {
						ht = new Hashtable<String, String>();
						pluginconf.put(pluginname, ht);
					}
					ht.put(paramname, hm.get(pname));
				}
			}

			if (pname.startsWith("conf.")) {
				String confparam = pname.substring(5);
				int dotind = confparam.indexOf(".");
				if (dotind > 0) {
					String confname = confparam.substring(0, dotind);
					String paramname = confparam.substring(dotind+1);
					Hashtable ht = langconf.get(confname);
					if (ht == null) {
						ht = new Hashtable<String, String>();
						langconf.put(confname, ht);
					}
					ht.put(paramname, hm.get(pname));
				}
			}

			// Sets a JVM-wide system property, keeping the name's case.
			if (pname.startsWith("property.")) {
				String propname = pname.substring(9);
				String propvalue = hm.get(pname);
				System.setProperty(propname, propvalue);
			}

		}

		// Done after macro expansion so expanded paths are normalized too.
		keystore = replaceFileSeparators(keystore);
		tempDir = replaceFileSeparators(tempDir);
		errorFile = replaceFileSeparators(errorFile);
		errorDir = replaceFileSeparators(errorDir);
		stdoutFile = replaceFileSeparators(stdoutFile);
		stdoutDir = replaceFileSeparators(stdoutDir);
		stderrFile = replaceFileSeparators(stderrFile);
		stderrDir = replaceFileSeparators(stderrDir);
		logDir = replaceFileSeparators(logDir);
		logFilename = replaceFileSeparators(logFilename);
	}
	 
	/**
	 * Returns the configuration as a single String variable to be printed out
	 * 
	 * @param sep separator placed between the configuration entries
	 * @return contents of the configuration
	 */
	public String toString(String sep) {
		StringBuffer sb = new StringBuffer();
		sb.append("alias = " + ud(this.alias) + sep);
		sb.append("keystore = " + ud(this.keystore) + sep);
		// The password is masked. Entries use the same key names as the file.
		sb.append("password = " + ((this.password==null)?"(undefined)":"xxxxxxxx") + sep);
		sb.append("storepassword = "+this.storePassword+sep);
		sb.append("passworddialog = "+ud(this.passwordDialog) + sep);
		sb.append("statuswindow = "+ud(this.statusWindow) + sep);
		sb.append("hostname = " + ud(this.hostname) + sep);
		sb.append("port = " + this.port + sep);
		sb.append("tempdir = " + ud(this.tempDir) + sep);
		sb.append("recursivedelete = " + recursiveDeleteOnUnload + sep);
		sb.append("errorfile = " + ud(errorFile)+sep);
		sb.append("errordir = " + ud(errorDir)+sep);
		sb.append("stderr = "+stderr+sep);
		sb.append("stdoutfile = "+ud(stdoutFile)+sep);
		sb.append("stdoutdir = "+ud(stdoutDir)+sep);
		sb.append("polltime = "+pollTime+sep);
		sb.append("dlretrytime = "+dlRetryTime+sep);
		sb.append("execmaxretrycount = "+execMaxRetryCount+sep);
		sb.append("execretrydelay = "+execRetryDelay+sep);
		sb.append("logdir = " + ud(logDir) + sep);
		sb.append("logfile = " + ud(logFilename) + sep);
		sb.append("maxlogsize = " + logFileSize + sep);
		sb.append("maxlogfiles = " + logFileCount + sep);
		sb.append("fileloglevel = " + fileLogLevel + sep);
		sb.append("consoleloglevel = " + consoleLogLevel + sep);
		sb.append("transfermode = " + ((streamMode)?"stream":"normal"));
		return sb.toString();
	}
	
	/**
	 * Returns the configuration as a Java String variable
	 * 
	 * @return the configuration as a single String variable with the contents separated by ", ".
	 */
	@Override
	public String toString() {
		return toString(", ");
	}
	
	public String getAlias() {
		return alias;
	}
	public void setAlias (String alias) {
		this.alias = alias;
	}
	public Level getConsoleLogLevel() {
		return consoleLogLevel;
	}
	public int getDlRetryTime() {
		return dlRetryTime;
	}
	public String getErrorDir() {
		return errorDir;
	}
	public String getErrorFile() {
		return errorFile;
	}
	public Level getFileLogLevel() {
		return fileLogLevel;
	}
	public String getHostname() {
		return hostname;
	}
	public String getKeystore() {
		return keystore;
	}
	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String kspass) {
		this.password = kspass;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public void setSecurity(boolean value) {
		this.security = value;
	}
	public String getLogDir() {
		return logDir;
	}
	public int getLogFileCount() {
		return logFileCount;
	}
	public String getLogFilename() {
		return logFilename;
	}
	public int getLogFileSize() {
		return logFileSize;
	}
	public String getPasswordDialog() {
		return this.passwordDialog;
	}
	public int getPollTime() {
		return pollTime;
	}
	public int getPort() {
		return port;
	}
	public boolean isRecursiveDeleteOnUnload() {
		return recursiveDeleteOnUnload;
	}
	public void setStatusWindow (String statusWindow) {
		this.statusWindow = statusWindow;
	}
	public String getStatusWindow() { 
		return statusWindow;
	}
	public boolean getStderr() {
		return stderr;
	}
	public String getStderrDir() {
		return stderrDir;
	}
	public String getStderrFile() {
		return stderrFile;
	}
	public String getStdoutDir() {
		return stdoutDir;
	}
	public String getStdoutFile() {
		return stdoutFile;
	}
	public boolean getStorePassword() {
		return this.storePassword;
	}
	public boolean getSecurity() {
		return this.security;
	}
	public boolean getStreamMode() {
		return streamMode;
	}
	public Hashtable<String, String> getSwconf() { 
		return swconf; 
	}
	public Hashtable<String, Hashtable<String, String>> getPluginconf() {
		return pluginconf;
	}
	public Hashtable<String, Hashtable<String, String>> getLangConf() {
		return langconf;	
	}
	public String getTempDir() {
		return tempDir;
	}
	String getUsedConfFile() {
		return usedConfFile;
	}
	
	long getSessionStart() {
		return sessionStart;
	}
	
	void setSessionStart (long sessionStart) {
		this.sessionStart = sessionStart;
	}
	
	String getSessionId() {
		return sessionId;
	}
	
	void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	String getSessionTempDir() {
		return sessionTempDir;
	}
	
	void setSessionTempDir(String sessiontd) {
		this.sessionTempDir = sessiontd;
	}
	
	boolean getGenerated() {
	    return generated;
	}
	
	private String replaceFileSeparators (String input) {
		if (input == null) {
			return null;
		}
		String output = input;
		// On Unix file separator is a slash. 
		// On Windows file separator is a backslash and we want to change all slashes to backslashes.
		// However, fixing of UNC paths (starting with a backslash, see below) complicates matters.
		String sep0 = File.separator;
		String sep = sep0;
		
		// We must keep UNC path backslashes as they are, so that's why we must check
		// if existing path starts with \\
		boolean unc = false;
		// Only a leading pair of native separators marks a UNC path. On Windows a path starting
		// with "//" is not treated as one.
		if (output.startsWith(sep+sep)) {
			unc = true;
		}
		// On windows, we want to change all other slashes to backslashes.
		if (sep.equals("\\")) {
			sep = "\\\\"; // needs to be escaped in regex
		}
		// last *mandatory* step: fix multiple consecutive regular slashes (or backslashes)
		output = output.replaceAll("\\\\+", sep);
		output = output.replaceAll("/+", sep);

		// Add the leading backslashes back for UNC paths
		if (unc) {
			// The collapse above leaves a single leading separator: \\srv\share becomes
			// \srv\share, and this restores the pair.
			output = sep0 + output;
		}
		return output;
	}

	
	private void expandMacros (HashMap<String,String> hm)  throws Exception {
		
		int max = 1000;
		
		// rename all keys not starting with property to lowercase
		HashMap<String, String> newhm = new HashMap<>();
		// Repeats the lowercasing done by readFile, so a map passed straight to init is handled
		// the same way. "property." keys keep their case because the rest becomes a system
		// property name.
		for (String key : hm.keySet()) {
			String newKeyName = key;
			if (!newKeyName.startsWith ("property.")) {
				newKeyName = key.toLowerCase();
			}
			newhm.put (newKeyName, hm.get(key));
		}
		hm.clear();
		hm.putAll (newhm);
		
		HashMap<String, String> rhm = new HashMap<>();
		rhm.putAll ((Map<? extends String, ? extends String>) (Map) System.getProperties());
		// Environment variables are added after system properties, so on a name clash the
		// environment value wins.
		rhm.putAll (System.getenv());
		rhm.put ("temp", System.getProperty("java.io.tmpdir"));
		// readFile sets inidir before calling init, so {inidir} is only available when reading
		// from a file.
		if (inidir != null) {
			rhm.put("inidir", inidir);
		}
		
		LinkedList<String> keyQueue = new LinkedList<>();
		keyQueue.addAll(hm.keySet());
		int counter = 0;
		// Matches an innermost brace pair, since the body may not contain '{'. For "{a{b}}" the
		// first pass replaces "{b}", and the requeued key then resolves the outer pair.
		Pattern p = Pattern.compile("\\{([^\\{]*?)\\}",Pattern.CASE_INSENSITIVE);
		String key;
		// Each poll uses one step of a shared budget of 1000. A key whose value still holds braces
		// after a pass goes back on the queue. A macro name that never resolves therefore keeps
		// its key cycling until the limit throws. A file with 1000 or more keys also throws, even
		// without macros.
		while (counter < max && (key = keyQueue.poll()) != null) {
			counter++;
			if (findMacro(key, p, hm, rhm)) {
				keyQueue.offer(key);
			}
		}
		if (counter >= max) {
			throw new VallezaException(Support.INIT_MACRO_FAIL, "Macro replace limit exceeded");
		}
	}
	
	private boolean findMacro (String key, Pattern p, HashMap<String,String> hm, HashMap<String,String> rhm) throws Exception {
		boolean r = false;
		String value = hm.get(key);
		if (value == null) {
			return false;
		}
		Matcher m = p.matcher(value);
		while (m.find()) {
			String mDef = m.group(1);
			String newValue = findMacroNames(key, mDef, value, hm, rhm);
			if (newValue != null) {
				value = newValue;
				// Any brace pair left, resolved or not, requeues the key.
				if (value.matches(".*\\{.*}.*")) {
					r = true;
				}
				hm.put(key, value);
			}
		}
		return r;
	}
	
	// Input an entity of form "VAR1+VAR2, VAR3, VAR4+VAR5", and the resulting value can be whichever value is found in the following order:
	//  1. VAR1+VAR2 (if both are found)
	//  2. VAR3
	//  3. VAR4+VAR5
	// This conforms to the possibility to expand macros according this prioritization scheme.
	
	private String findMacroNames (String key, String mDef, String value, HashMap<String,String> hm, HashMap<String,String> rhm) throws Exception {
		// An empty pair "{}" returns null, so findMacro leaves the value and does not requeue the
		// key for it.
		if (mDef == null || mDef.equals("")) {
			return null;
		}
		// Tokens are split before '+' is escaped below, so the names looked up stay unescaped.
		// Names are not trimmed, so spaces around ',' or '+' become part of the looked-up name.
		StringTokenizer st = new StringTokenizer(mDef,",");
		// The escaped form is used only as a regex in replaceFirst, where a bare '+' would be a
		// quantifier.
		mDef = mDef.replaceAll("\\+", "\\\\+");
		boolean macroFound=false;
		while (!macroFound && st.hasMoreTokens()) {
			String mName = st.nextToken();
			StringTokenizer st2 = new StringTokenizer (mName, "+");
			boolean allFound = true;
			String str = "";
			while (st2.hasMoreTokens()) {
				String mName2 = st2.nextToken();
				String envName = mName2;
				mName2 = mName2.toLowerCase();  
				// Only a name equal to the key itself is checked here. Other cycles are left to
				// the replace limit in expandMacros, unless expansion turns them into a
				// self-reference.
				if (mName2.equals(key)) {
					throw new VallezaException(Support.INIT_MACRO_FAIL, "Macro cycle detected in \""+key+"\"");
				}
				// Configuration values win over the system properties, environment variables,
				// "temp" and "inidir" in rhm. rhm keeps its original key case, so it is asked
				// with the lowercased name first, then with the name as written, e.g. {HOME}.
				String v = hm.get(mName2);
				if (v == null) {
					v = rhm.get(mName2);
				}
				if (v == null) {
					v = rhm.get(envName);
				}
				if (v != null) {
					str += v;
				} else {
					allFound = false;
				}
			}
			// An alternative counts only when every part is defined and the joined text is
			// non-empty; otherwise the next comma-separated alternative is tried. Example:
			// "{a+b,c}" with a="x", b undefined and c="y" gives "y". If no alternative matches,
			// the value comes back unchanged.
			if (allFound && str != null && !str.equals("")) {
				// Backslashes and '$' are special in replaceFirst replacement text, so they are
				// escaped here. Without this, Windows paths would lose their backslashes.
				str = str.replaceAll("\\\\", "\\\\\\\\");
				str = str.replaceAll("\\$", "\\\\\\$");
				value = value.replaceFirst("\\{"+mDef+"}", str);
				macroFound = true;
			}
		}
		return value;
	}

	/**
	 * Null and non-numeric text give the default. There is no range check, so negative values pass
	 * through.
	 */
	private int parseInt (String str, int def) {
		int i;
		try {
			i = Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			i = def;
		}
		return i;
	}
	
	private String parseString (String str, String def) {
		String ret = null;
		if (str != null && !str.equals("")) {
			ret = str;
		} else {
			ret = def;
		}
		return ret;
	}
	
	private Boolean parseBoolean (String str, boolean def) {
		Boolean ret = def;
		if (str != null && !str.equals("")) {
			ret = Boolean.parseBoolean(str);
		} else {
			ret = def;
		}
		return ret;
	}

	/**
	 * Level.parse accepts level names or integers and throws on null or unknown text, so both fall
	 * back to the default.
	 */
	private Level parseLevel (String str, Level def) {
		Level l;
		try {
			l = Level.parse(str);
		} catch (Exception e) {
			l = def;
		}
	return l;	
	}

	private String ud (String str) {
		if (str == null) {
			return "(undefined)";
		} else {
			return str;
		}
	}

	public int getExecMaxRetryCount() {
		return this.execMaxRetryCount;
	}

	public int getExecRetryDelay() {
		return this.execRetryDelay;
	}

	public int getMaxResultsInStream() {
		return maxResultsInStream;
	}

	public String getIniDir() {
		return inidir;
	}

}
