/*
 * Command-line front end for the grid SDK. main builds a CLI, and its constructor takes every
 * manager from one VallezaManager. parseArgs reads the leading switches, finds the configuration
 * file and hands the first non-switch word to parseCommand, whose result becomes the process exit
 * code. parseCommand collects key=value parameters, loads the configuration once and makes sure a
 * session exists: init stores it to a session store file, later commands reload it or create one
 * just for themselves. It then dispatches to one handler per command or to a plugin. Handlers take
 * their known keys out of the parameter table with getParam before checkUnknownParameters rejects
 * whatever is left. The read command feeds each stdin line back through parseCommand, and
 * handleStore carries project handles from one such command to the next.
 */
package fi.valleza.user;

import fi.valleza.grid.security.keytool.Keytool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command line front end. It reads switches, then runs one command, or in "read" mode one command
 * per stdin line, against the managers taken from VallezaManager.
 */
public class CLI {
	/**
	 * Every manager field below is taken from this same VallezaManager in the constructor; gm
	 * itself also carries the session calls (init, storeSession, loadSession, unload) and the
	 * handle calls open, cleanup and close.
	 */
	private VallezaManager gm = null;
	private BundleManager bm = null;
	private ProjectManager pm = null;
	private ResultManager rm = null;
	private Support support = null;
	private UserManager um = null;
	private WorkerManager wm = null;
	private ServerManager sm = null;
	private ReportManager repm = null;
	private SemaphoreManager spm = null;
	
	/** quiet mode: 'normal' output not printed*/
	private boolean quiet = false;
	
	/** print exception stack traces */
	private boolean debug = false;
	
	/** configuration file */
	private String conffile = null;
	
	/** read debug messages */
	private boolean readDebug = false;
	
	/** configuration data object */
	private Configuration conf = null;
	
	/** project handle storage for DOWNLOAD */
	private Vector<Integer> handleStore = null;
	
	/** flag indicating if Peach is done during shutdown */
	private Boolean peachDoneExecuted = false;
	
	/**
	 * Constructs command line interface implementation using Valleza SDK.
	 * This constructor instantiates required Valleza SDK objects.
	 */
	public CLI() {
		// The managers are fetched before any argument is parsed, so the -v switch can ask gm for
		// version strings even when no configuration file is found later.
		gm = VallezaManagerFactory.getVallezaManager();
		bm = gm.bundleManager();
		pm = gm.projectManager();
		rm = gm.resultManager();
		support = gm.support();
		um = gm.userManager();
		wm = gm.workerManager();
		sm = gm.serverManager();
		repm = gm.reportManager();
		spm = gm.semaphoreManager();
		
		// Filled by open() (used by createProject) and by download. getHandleList falls back to it
		// when a command names no project ids, so in read mode a createProject line followed by a
		// bare waitCompletion line waits on the project just created.
		handleStore = new Vector<Integer>();
	}
	
	/**
	 * Runs the command line interface with the given arguments.
	 */
	public void run(String[] args) {
		// All work happens inside parseArgs, including System.exit; in the help-only and
		// missing-config cases it returns and main ends normally.
		parseArgs(args);
	}
	
	/**
	 * One CLI instance serves the whole process, including every line of a read session, so conf
	 * and handleStore persist across those lines.
	 */
	public static void main(String[] args) {
		CLI cli = new CLI();
		cli.run(args);
	}

	
	/**
	 * Tokenizes stdin much like a small shell and runs parseCommand once per finished line, with
	 * index 0 and the same plugin name each time. A space ends a token unless quoted or escaped, a
	 * double quote toggles quoting and is dropped, a backslash makes the next byte literal, an
	 * unquoted '#' starts a comment up to the newline, and carriage returns are dropped; tabs are
	 * ordinary bytes. Example: the line  download dir="my out" 12 # x  runs parseCommand on
	 * [download, dir=my out, 12].
	 */
	private void parseStream( String pluginname ) throws Exception {
		InputStream is = System.in;
		int b;
		// bs is both the starting size of buf and the step by which it grows.
		int bs = 4096;
		boolean quote = false;
		boolean escape = false;
		boolean comment = false;
		byte[] buf = new byte[bs];
		// bpos is the length of the token being built; it goes back to 0 whenever a token is
		// closed.
		int bpos = 0;
		
		// Stays null until a line yields its first token, so blank and comment-only lines run
		// nothing.
		Vector<String> argVector = null;
		
		// Bytes are collected, not chars, so multi-byte characters pass through whole and are
		// decoded only when a token is complete, using the platform default charset. The end of
		// the input ends its last line as a newline would.
		boolean end = false;
		while( !end ) {
			if( (b = is.read()) < 0 ) {
				b = '\n';
				end = true;
			}
			// The cases fall through on purpose: a quoted or escaped byte drops out of its own
			// case into the later ones, reaches the break in the backslash case and is stored as
			// an ordinary byte. An escaped double quote, for instance, skips the toggle and ends
			// up in the token.
			switch( b ) {
			case '"':	// quote?
				if( escape == false ) {
					quote = !quote;
					continue;
				}
			
			case '\n':
				// a new line ends a comment
				if( b == '\n' ) comment = false;
					
				// A backslash just before the newline is a line continuation: the newline is
				// swallowed and the argument list keeps growing on the next line. Since '\r' below
				// leaves escape set, this also works with CRLF line endings.
				if( b == '\n' && escape == true ) {
					escape = false;
					continue;
				}
				
			case ' ':
				// Outside quotes and escapes a separator closes the current token; the bpos check
				// skips the empty tokens that repeated spaces would give.
				if( escape == false && quote == false ) {
					if( bpos > 0 ) {
						String arg = new String( buf, 0, bpos );
						if( argVector == null )
							argVector = new Vector<String>();
						argVector.add( arg );
					}
					bpos = 0;
				}
				
				// execute the collected arguments only for new lines
				if( b == '\n' ) {
					// With --readdebug the parsed line is printed instead of run. The exit code
					// from parseCommand is dropped here, so one failing line does not stop the
					// lines after it.
					if( argVector != null ) {
						if( readDebug )
							System.out.println( "argVector = " + argVector );
						else {
							String[] cmdArgs = new String[argVector.size()];
							parseCommand(argVector.toArray(cmdArgs), 0, pluginname);
						}
					}
					argVector = null;
					continue;
				}
				// A quoted or escaped space falls through to be stored as part of the token.
				if( escape == false && quote == false )
					continue;
				
			// A '#' inside quotes or after a backslash falls through and is kept as text.
			case '#':	// comment
				if( quote == false && escape == false ) {
					comment = true;
					continue;
				}
				
			case '\\':
				// The first backslash only sets escape; a second one, with escape already set,
				// breaks out and is stored, so two backslashes give one.
				if( b == '\\' && escape == false) {
					escape = true;
					continue;
				}
				break;
				
			// Carriage returns never reach the buffer and do not clear escape.
			case '\r':
				// ignore carriage returns
				continue;
			}
			
			if( comment == false ) {
				// add received character to buf
				if( bpos >= buf.length ) {
					// buf grows by bs bytes each time it is full: a token of 4096 bytes fills it,
					// and the next byte moves the old bytes into an 8192-byte buffer.
					int newLength = buf.length + bs;
					if( readDebug )
						System.out.println( "read buf grow from " + buf.length + " to " + newLength );
					byte[] newbuf = new byte[newLength];
					System.arraycopy( buf, 0, newbuf, 0, bpos );
					buf = newbuf;
				}
				buf[bpos++] = (byte)b;
			}
			
			// Any stored byte ends an escape, so a backslash only ever affects the single byte
			// after it.
			escape = false;
		}
	}
	
	/**
	 * Parses command line arguments.
	 * 
	 * <p>Process all known switches and execute the given Valleza command.
	 * If Valleza command is not given output usage information. If configuration file
	 * is not defined using command line switches or environment variables output
	 * warning about missing configuration file.</p>
	 *  
	 * @param args Command line arguments
	 * @see #parseCommand
	 */
	private void parseArgs(String[] args) {
		// i ends up at the first word that does not start with '-'; that word is the command.
		int i=0;
		
		boolean nohelp = false;
		
		String pluginname = null;
			
		// parse command line arguments
		for(; i < args.length; ++i ) {
			// Switches must come before the command. Unrecognised switches are skipped without a
			// message, and -c or --plugin as the last word leave their value unset.
			if( args[i].startsWith("-") == false )
				break;
			
			if( args[i].equals("-q")) {
				quiet = true;
			} else if( args[i].equals("--readdebug") ) {
				readDebug = true;
			} else if( args[i].equals("-c")) {
				++i;
				if( i < args.length )
					conffile = args[i];
			} else if( args[i].equals("-v") || args[i].equals("--version") ) {
				// -v prints the version at once and only suppresses the help text; a command given
				// after it still runs.
				printVersion();
				nohelp = true;
			} else if( args[i].equals("--plugin") ) {
				++i;
				if( i < args.length )
					pluginname = args[i];
			} else if( args[i].equals("--debug") ) {
				debug = true;
			}
		}
		
		// With no command word, help is printed unless -v or --plugin was used. With a plugin,
		// "help" is appended as the command, so the plugin also gets to print its own help after
		// the basic text.
		if( i >= args.length ) {
			if( nohelp == false && pluginname == null )
				printHelp();
			
			if( pluginname == null )
				return;
			
			// The copy is one element longer so that newargs[i], with i equal to the old length,
			// can hold the added word.
			String[] newargs = new String[args.length+1];
			System.arraycopy( args, 0, newargs, 0, args.length );
			newargs[i] = "help";
			args = newargs;
		}
		

		// help and findConfFile are handled before any configuration check. With --plugin, help
		// prints only the basic text and carries on, so the plugin's parseCommand sees "help" as
		// well.
		if( args[i].equalsIgnoreCase("help") ) {
			printHelp();
			
			// Exit if plugin is not specified (otherwise print only basic help)
			if( pluginname == null )
				System.exit(0);
		
		} else if( args[i].equalsIgnoreCase("findConfFile") ) {
			// findConfFile writes its search to System.out and exits with 0 whether or not a file
			// was found.
			String cf = Configuration.findConfFile(System.out);
			if( cf != null )
				System.out.println( "Using config file: " + cf );
			else
				System.out.println( "Config file not found" );
			System.exit(0);
		
		} else if( args[i].equalsIgnoreCase("admin") ) {
			if( args.length > i+1 ) {
				if( args[i+1].equalsIgnoreCase("help") ) {
					printAdminHelp();

					// Exit if plugin is not specified (otherwise print only basic help)
					if( pluginname == null )
						System.exit(0);
				}
			}
		}
		
		// for init and others
		if( conffile == null )
			conffile = VallezaManagerFactory.findConffile();
		
		// Without an existing config file nothing runs and the method just returns, so the process
		// ends with status 0 after the message. Otherwise parseCommand's result becomes the exit
		// code, after gm.stopPoller().
		if( conffile == null || (new File(conffile)).exists() == false ) {
			System.err.println( "No config file" );
		} else {
			int exitCode = parseCommand( args, i, pluginname );
			gm.stopPoller();
			System.exit( exitCode );
		}
	}
	
	/**
	 * Runs the one command named by args[i] and returns 0, or 1 when an exception escapes a
	 * handler. Many handlers print and swallow their own failures, which leaves the result at 0.
	 * parseArgs calls it once; parseStream calls it once per line with i = 0.
	 */
	private int parseCommand( String[] args, int i, String pluginname ) {
		String subCommand = null;
		
		String cliCommand = args[i++];
		// admin takes its subcommand from the next word; a bare admin prints the admin help and
		// returns 1.
		if( cliCommand.equalsIgnoreCase("admin") ) {
			if( args.length <= i ) {
				printAdminHelp();
				return 1; // error
			}
			subCommand = args[i++];
		} 
		
		// collect parameters
		Hashtable<String,String> params = new Hashtable<String,String>();
		// Parameters are the key=value words right after the command (and admin subcommand), split
		// at the first '='. Collection stops at the first word without '=', leaving i there for
		// handlers that read positional words. Example: download dir=out 12 15 gives {dir=out}
		// with i on "12", while download 12 dir=out gives no parameters and treats "dir=out" as a
		// project id. A repeated key keeps its last value.
		for(; i < args.length; ++i ) {
			int pos = args[i].indexOf('=');
			if( pos == -1 )
				break;
			String k = args[i].substring(0,pos);
			String v = args[i].substring(pos+1);
			params.put( k, v );
		}
		if( debug ) {
			System.out.println( cliCommand );
			System.out.println( params );
		}
		
		// The session store path is needed by init, by session reuse and by unload below.
		String sessionStore = findSessionStore();
		
		int statuscode = 0;
		int exitCode = 0;
		
		try {
			// The configuration is read once per process; in read mode every later line reuses it.
			if( conf == null ) {
				conf = new Configuration();
				conf.readFile( conffile );
			}
			
			// checkConfig and read run without a session; read calls back into this method for
			// each line of stdin.
			if( cliCommand.equalsIgnoreCase("checkConfig") ) {
				System.out.println( "using config file: " + conffile );
				System.out.println( conf.toString("\n") );

			} else if( cliCommand.equalsIgnoreCase("read") ) {
				parseStream( pluginname );
				
			} else if( cliCommand.equalsIgnoreCase("init") ) {
				// init starts a session and saves it to the session store file, which later
				// processes load in the branch below.
				statuscode = gm.init( conf );
				if( statuscode != 0 )
					throw new VallezaException( statuscode, "init failed" );
				
				// Store session
				FileOutputStream fos = new FileOutputStream(sessionStore);
				statuscode = gm.storeSession(fos);
				fos.close();
				if( statuscode != 0 )
					throw new VallezaException( statuscode, "Session storing failed" );
				
			} else {
				// doInit marks a session created only for this command: with no stored session,
				// init runs now and unload runs after the command, so nothing is left behind.
				boolean doInit = false;
				if( gm.isInitialized() == false ) {
					File stf = new File(sessionStore);
					if( stf.exists() == false )
						doInit = true;
					
					// A stored session is loaded into gm with the current configuration, and a
					// fresh read of the config file is compared with conf by keystore. When the
					// keystores differ, the fresh configuration replaces conf and the session
					// store is deleted; init below then uses it. A failed load is reported only
					// after that comparison.
					if( doInit == false ) {
						// try loading previously stored session
						// (created during init command)
						Configuration oldconf = new Configuration();
						oldconf.readFile( conffile );
						FileInputStream fis = new FileInputStream(sessionStore);
						statuscode = gm.loadSession(fis, conf);
						fis.close();
						
						if( oldconf != null && conf != null ) {
							// if new config is specified - use it and remove
							// session store
							String oldks = oldconf.getKeystore();
							String newks = conf.getKeystore();
							
							if( oldks.equals(newks) == false ) {
								conf = oldconf;
								stf.delete();
							}
						}
					
						if( statuscode != 0 )
							throw new VallezaException( statuscode, "Session loading failed from file '" + sessionStore + "'" );
					}
					
					// init runs on both paths: after a successful session load as well as for a
					// one-off session.
					statuscode = gm.init( conf );
					if( statuscode != 0 )
						throw new VallezaException( statuscode, "init failed" );
				}
				
				// With --plugin every command except checkConfig, read and init goes to the
				// plugin, with the remaining parameters and the positional index, and the built-in
				// commands below are skipped. A missing plugin is printed but does not fail the
				// command.
				if( pluginname != null ) {
					VallezaManagerPlugin plugin = gm.getPlugin(pluginname);
					if( plugin == null )
						System.err.println( "No plugin found: " + pluginname );
					else
						plugin.parseCommand( cliCommand, params, i, args );
				} else if( cliCommand.equalsIgnoreCase("unload") ) {
					// unload ends the session and deletes the session store, so the next command
					// finds none and creates a one-off session.
					gm.unload(true,true);
					
					// Remove stored session
					File st = new File(sessionStore);
					st.delete();
					
				} else if( cliCommand.equalsIgnoreCase("testSession") ) { 
					testSession();
					
				} else if( cliCommand.equalsIgnoreCase("createSignedBundle") ) {
					createSignedBundle( params, i, args);
					
				} else if( cliCommand.equalsIgnoreCase("uploadBundles") ) {
					uploadBundles( params, i, args );
					
				} else if( cliCommand.equalsIgnoreCase("createProject") ) {
					createProject( params, i, args );
					
				} else if( cliCommand.equalsIgnoreCase("waitCompletion") ) {
					waitCompletion( params, i, args );
					
				} else if( cliCommand.equalsIgnoreCase("download") ) {
					download( params, i, args );
					
				} else if( cliCommand.equalsIgnoreCase("unzip") ) {
					unzip( params, i, args );
					
				} else if( cliCommand.equalsIgnoreCase("download+unzip") ) {
					// download records its handles in handleStore, and unzip called with null args
					// then takes them from there.
					download( params, i, args );
					unzip( params, 0, null );

				} else if( cliCommand.equalsIgnoreCase("peach") ) {
					peach( params, i, args );

				} else if( cliCommand.equalsIgnoreCase("createBundle") ) {
					createBundle( params, i, args );
										
				} else if( cliCommand.equalsIgnoreCase("admin") ) {
					adminCommand( subCommand, params, i, args );
					
				} else if( cliCommand.equalsIgnoreCase("changepassword") ) {
					changePassword( params );
					
				} else if( cliCommand.equalsIgnoreCase("signBundles") ) {
					signBundles( params, i, args );
					
				} else {
					System.err.println("Unknown command: " + cliCommand);
				}
				
				// Unload the session initialized only for this command
				if( doInit )
					gm.unload(true,true);
			}
			
		} catch( VallezaException g ) {
			// The status code carried by VallezaException is turned into readable text.
			System.err.println( g.getMessage() + ": " + support.describeStatusCode(g.getErrorCode()) );
			if( debug )
				g.printStackTrace();
			exitCode = 1;
			
		} catch( Exception e ) {
			// Without --debug only the message is printed; getMessage can be null for some
			// exceptions.
			if( debug == false )
				System.err.println( "Exception: " + e.getMessage() );
			else {
				System.err.println( "Exception: " + e );
				e.printStackTrace();
			}
			exitCode = 1;
		}
		return exitCode;
	}
	
	/**
	 * Prints the general usage text only; it is shown when no command is given and for help.
	 */
	private void printHelp() {
		System.out.println("Usage: java -jar valleza.jar [-q] [-v] [--debug][-c configfile] <command> <parameters...>");
		System.out.println("");
		System.out.println("  -q quiet");
		System.out.println("  -c <configfile> load config from given file");
		System.out.println("");
		System.out.println("Environment variables:");
		System.out.println("");
		System.out.println("  VALLEZA_SETTINGS_FILE: Location of the settings " +
				" file (valleza_settings.ini), if not defined  valleza_settings.ini " +
				"is first looked from the current directory and then from the user home " +
				"directory and last from the Valleza SDK root directory.");
		System.out.println("  VALLEZA_SESSION_STORE: Location of the session store " +
				"file (created on init, removed on unload), if not defined the file is " +
				"stored in the user home directory.");
		System.out.println("");
		System.out.println("Commands:");
		System.out.println("");
		System.out.println("  Initialize a session to the Valleza Server:");
		System.out.println("    init");
		System.out.println("");
		System.out.println("  Clear the session and delete temporary files:");
		System.out.println("    unload");
		System.out.println("");
		System.out.println("  Change password in Valleza Web Interface and/or in keystore. Default is both:");
		System.out.println("    changepassword oldpassword=<old password> newpassword=<new password> [change=<gui|keystore|both>]");

		System.out.println("");
		System.out.println("  Run admin subcommand (see admin help):");
		System.out.println("    admin <subcommand> <parameters>");
		
		System.out.println("");
		System.out.println("  Create a Project and start it:");
		System.out.println("    createProject bundlename=<bundlename> [priority=<priority>] " +
				"[description=\"<description>\"] <project parameters> ...");
		System.out.println("" + "  (priority=1..7 or highest, high, above_normal, " +
				"normal, below_normal, low, lowest (default=normal))");
		
		System.out.println("");
		System.out.println("  Wait for Project completion:");
		System.out.println("    waitCompletion <project id> ...");
		
		System.out.println("");
		System.out.println("  Download Project results:");
		System.out.println("    download [dir=<result dir>] <project id> ...");
		
		System.out.println("");
		System.out.println("  Unzip downloaded Project result:");
		System.out.println("    unzip [dir=<dst dir>] file=<result file>");
		
		System.out.println("");
		System.out.println("  Download and unzip result in a single step:");
		System.out.println("    download+unzip <project id> ...");
		
		System.out.println("");
		System.out.println("  Read commands from stdin:");
		System.out.println("    read");
		
		System.out.println("");
		System.out.println("  Print loaded configuration options:");
		System.out.println("    checkConfig");
		
		System.out.println("");
		System.out.println("  Create a Bundle:");
		System.out.println("    createBundle bundlename=<bundlename> [description=<description>] "+
				"[bundleversion=<x.y.z>] [expiration=<expiration time>] [serverexpiration=<server expiration time>] "+
				"[resource=<resource name>] [natives=<natives definition>] [imports=<imports>] [exports=<exports>] "+
				"[category=<bundle category>] [executor=<executor bundle>] [copy=<true|false>] "+
				"[trimpath=<trim path>] [prependpath=<prepend path>] [extrapath=<extra path>] "+
				"[variable=<variable>] [yes=<true|false>] [test=<true|false>] [verbose=<true|false>] "+
				"[output=<output jar filename>] <files and/or dirs> ...");

		System.out.println("");
		System.out.println("  Upload Bundle(s):");
		System.out.println("    uploadBundles <files>");
		
		System.out.println("");
		System.out.println("  Sign Bundle(s):");
		System.out.println("    signBundles [upload=<true|false>] <files>");
		
		System.out.println("");
		System.out.println("  Execute a Project using PEACH (Parallel Each):");
		System.out.println("    peach command=<executable program> outputfiles=<result file(s)> " +
						   "peachvector=<peachvector | '<stdin>'> | projectid=<oldprojectid> | " +
						   "jobs=<jobcount> " +
						   "[priority=<project priority>] [name=<name>] [description=<project description>] " +
						   "[separator=<peachvector value separator>] [parameters=<program parameters>] " +
						   "[platform=<worker platforms>] [environment=<environment>] " +
						   "[projectparameters=<projectparameters>] [bundleparameters=<bundleparameters>] " +
						   "[binarybundleparameters=<binarybundleparameters>] " +
						   "[streaming=<true|false>] [messages=<true|false>] " +
						   "[statistics=<true|false>] [destination=<local result location>] " +
						   "[remoteexecutable=<true|false>] [imports=<imports>] [copy=<copy files>] " +
						   "[jobinputfiles=<jobinputfiles | '<stdin>'>] " +
						   "[jobinputfilenames=<jobinputfilenames>] " +
						   "[detach=<true|false>] [downloadresults=<true|false>] " +
						   "[<files and/or dirs>]");
		System.out.println("");
	}
	
	/**
	 * Prints the admin usage text; shown for admin help and for admin without a subcommand.
	 */
	private void printAdminHelp() {
		System.out.println("Admin command help");
		System.out.println("  admin <subcommand> <parameters>");
		System.out.println("");
		System.out.println("Subcommands:");

		System.out.println("");
		System.out.println("  Create a Valleza Account and an End-User Key");
		System.out.println("    adduser [adminkeystore=<keystore>] [index=<indexfile>] " +
				   "[adminalias=<alias>] [adminpass=<password>] [userkeystore=<keystore.jks>] " +
				   "[useralias=<useralias>] login=<login> username=\"<user name>\" [dn=<DN>] " +
				   "userpass=<userpass> [group=\"<worker group>\"] [validity=<validity period>] " +
				   "[usage=<developer|admin> [keyonly=<false|true>]");

		System.out.println("");
		System.out.println("  Create a Valleza Account");
		System.out.println("    createuser login=<login> name=<username> password=<password> " +
				   "[expire=<expiration>] [bundlepermission=<true|false>] [projectpermission=<true|false>] " +
				   "[isguest=<false|true>] [isadmin=<false|true>]");
		
		System.out.println("");
		System.out.println("");
		System.out.println("  Set Valleza Account password (Does not change keystore password)");
		System.out.println("    setpassword login=<login> password=<newpassword>");

		System.out.println("");
		System.out.println("  Send an End-User Key to the Valleza Server from "+
						   " an existing keystore");
		System.out.println("    addkey keystore=<keystore> password=<password> " +
						   "[useralias=<useralias>]");
		
		System.out.println("");
		System.out.println("  Set End-User Key trust value (default=true)");
		System.out.println("    setkeytrust login=<login> dn=<key DN> [trust=<true|false>]");
		
		System.out.println("");
		System.out.println("  Assign a End-User Key to a Valleza Account");
		System.out.println("    assignkey login=<login> dn=<key DN>");

		System.out.println("");
		System.out.println("  Unassign a End-User Key from a Valleza Account");
		System.out.println("    unassignkey login=<login> dn=<key DN>");
	
		System.out.println("");
		System.out.println("  Assign a Valleza Worker Group to a Valleza Account");
		System.out.println("    assigngroup login=<login> group=<group name>");

		System.out.println("");
		System.out.println("  Unassign a Valleza Worker Group from a Valleza Account");
		System.out.println("    unassigngroup login=<login> group=<group name>");

		System.out.println("");
		System.out.println("  List Valleza Worker Group Valleza Accounts");
		System.out.println("    listgroupusers group=<group name> [columns=\"<columns>...\"]");

		System.out.println("");
		System.out.println("  List Valleza Account Valleza Worker Groups");
		System.out.println("    listusergroups login=<login> [columns=\"<columns>...\"]");
		
		System.out.println("");
		System.out.println("  Remove a Valleza Account");
		System.out.println("    removeuser login=<userlogin>");

		System.out.println("");
		System.out.println("  Display a list of Valleza Accounts");
		System.out.println("    listusers [showdeleted=<false|true>] [columns=\"<columns>...\"]");
		
		System.out.println("");
		System.out.println("  Display a list of End-User Keys");
		System.out.println("    listuserkeys [login=<login>] [columns=\"<columns>...\"]");

		System.out.println("");
		System.out.println("  Display a list of Valleza Account(s) Quotas");
		System.out.println("    getquotas [login=<login>] [onlyexceeded=<false|true>] [columns=\"<columns>...\"]");

		System.out.println("");
		System.out.println("  Set Valleza Account Quotas");
		System.out.println("    setquotas login=<login> [cores=<corequota>] [daily=<dailyquota>] [weekly=<weeklyquota>] " +
						   "[monthly=<monthlyquota>] [total=<totalquota>] [terminate=<false|true>]");
		
		System.out.println("");
		System.out.println("  Reset Valleza Account used Quota");
		System.out.println("    resetquotas login=<login>");
		
		System.out.println("");
		System.out.println("  List Valleza Workers");
		System.out.println("    listworkers [columns=\"<columns>...\"]");

		System.out.println("");
		System.out.println("  List Valleza Worker Groups");
		System.out.println("    listworkergroups [columns=\"<columns>\"]");

		System.out.println("");
		System.out.println("  List Valleza Worker Group Valleza Workers");
		System.out.println("    listgroupworkers group=<group> [columns=\"<columns>\"]");
		
		System.out.println("");
		System.out.println("  Start Valleza Worker(s)");
		System.out.println("    startworker <workerid>...");
		
		System.out.println("");
		System.out.println("  Stop Valleza Worker(s)");
		System.out.println("    stopworker <workerid>...");
		
		System.out.println("");
		System.out.println("  Add Valleza Worker note");
		System.out.println("    addworkernote workerid=<workerid> note=<note>");

		System.out.println("");
		System.out.println("  List Valleza Worker notes");
		System.out.println("    listworkernotes [columns=\"<columns>...\"] [limit=<limit>]  "
				+ "<workerid>...");
				
				System.out.println("");
		System.out.println("  Execute an Operating System command on a Valleza Worker");
		System.out.println("    execute <workerid> <command>");
				
		System.out.println("");
		System.out.println("  Execute a command on a Valleza Worker");
		System.out.println("    command <workerid> <command>");
		
		System.out.println("");
		System.out.println("  Execute a command on the Valleza Server");
		System.out.println("    servercommand <command>");

		System.out.println("");
		System.out.println("  List available reports");
		System.out.println("    listreports");
		
		System.out.println("");
		System.out.println("  Run a report");
		System.out.println("    report [headers=<true|false>] [xml=<false|true>] " +
				"[<parametername=value>...] <report id>");

		System.out.println("");
		System.out.println("  Add report");
		System.out.println("    addreport query=<SQL query> description=<description>");

		System.out.println("");
		System.out.println("  Set report");
		System.out.println("    setreport reportid=<report id> query=<SQL query> "
				+ "description=<description>");
		
		System.out.println("");
		System.out.println("  Remove report");
		System.out.println("    removereport reportid=<report id>");

		System.out.println("");
		System.out.println("  List semaphores");
		System.out.println("    listsemaphores");

		System.out.println("");
		System.out.println("  Add/modify global semaphore");
		System.out.println("    addsemaphore name=<name> [size=<size>] "
						   + "[expiration=<expiration>]");

		System.out.println("");
		System.out.println("  Remove global semaphore");
		System.out.println("    removesemaphore name=<name>");

		System.out.println("");
		System.out.println("  Automatically create interconnection Valleza Worker Groups");
		System.out.println("    configureic [forceclean=<true|false>] [keepall=<true|false>]");
	}
	
	/**
	 * Maps an admin subcommand to its handler. Unlike top-level commands, subcommand names are
	 * matched case-sensitively; listusers/userlist and listworkers/workerlist are aliases. An
	 * unknown subcommand is printed but does not fail.
	 */
	private void adminCommand( String subCommand, Hashtable<String,String> params,
			int i, String[] args ) throws Exception {

		if( debug ) {
			System.out.println( "Admin : " + subCommand );
			System.out.println( "params = " + params );
		}

		if( subCommand.equals("listusers") || subCommand.equals("userlist") ) {
			adminListUsers( params );
			
		} else if( subCommand.equals("userinfo") ) {
			adminUserInfo( params );
			
		} else if( subCommand.equals("listuserkeys") ) {
			adminListUserKeys( params );
			
		} else if( subCommand.equals("createuser") ) {
			adminCreateUser( params, i, args );
	
		} else if( subCommand.equals("setpassword") ) {
			adminSetPassword( params, i, args );
						
		} else if( subCommand.equals("removeuser") ) {
			adminRemoveUser( params, i, args );
			
		} else if( subCommand.equals("assigngroup") ) {
			adminAssignWorkerGroup( params );
			
		} else if( subCommand.equals("unassigngroup") ) {
			adminUnAssignWorkerGroup( params );
	
		} else if( subCommand.equals("listgroupusers") ) {
			adminListGroupUsers( params );
			
		} else if( subCommand.equals("listusergroups") ) {
			adminListUserGroups( params );
			
		} else if( subCommand.equals("assignkey") ) {
			adminAssignKey( params );
			
		} else if( subCommand.equals("unassignkey") ) {
			adminUnAssignKey( params );

		} else if( subCommand.equals("setkeytrust") ) {
			adminSetKeyTrust( params );
			
		} else if( subCommand.equals("addkey") ) {
			adminAddKey( params );
			
		} else if( subCommand.equals("adduser") ) {
			adminAddUser( params );
			
		} else if( subCommand.equals("listworkers") || subCommand.equals("workerlist") ) {
			adminListWorkers( params );
			
		} else if( subCommand.equals("startworker") ) {
			adminStartWorker( params, i, args );

		} else if( subCommand.equals("stopworker") ) {
			adminStopWorker( params, i, args );

		} else if (subCommand.equals("addworkernote")) {
			adminAddWorkerNote(params);
		} else if (subCommand.equals("listworkernotes")) {
			adminListWorkerNotes(params, i, args);
			
		} else if( subCommand.equals("listworkergroups") ) {
			adminListWorkerGroups( params, i, args );
			
		} else if( subCommand.equals("listgroupworkers") ) {
			adminListGroupWorkers( params, i, args );

		} else if( subCommand.equals("listpolicygroups") ) {
			adminListPolicyGroups( params, i, args );

		} else if( subCommand.equals("assignpolicygroup") ) {
			adminAssignPolicyGroup( params, i, args );

		} else if( subCommand.equals("command") ) {
			adminCommandWorker( params, i, args );

		} else if( subCommand.equals("execute") ) {
			adminWorkerExecuteSystem( params, i, args );
			
		} else if( subCommand.equals("servercommand") ) {
			adminCommandServer( params, i, args );

		} else if( subCommand.equals("listreports") ) {
			adminListReports( params, i, args );

		} else if( subCommand.equals("report") ) {
			adminReport( params, i, args );
			
		} else if( subCommand.equals("addreport") ) {
			adminAddReport( params, i, args );
		
		} else if( subCommand.equals("removereport") ) {
			adminRemoveReport( params, i, args );
			
		} else if( subCommand.equals("setreport") ) {
			adminSetReport( params, i, args );
			
		} else if( subCommand.equals("configureic") ) {
			adminConfigureIC( params, i, args );
			
		} else if( subCommand.equals("addsemaphore") ) {
			adminAddSemaphore( params, i, args );
			
		} else if( subCommand.equals("removesemaphore") ) {
			adminRemoveSemaphore( params, i, args );
			
		} else if( subCommand.equals("listsemaphores") ) {
			adminListSemaphores( params, i, args );

		} else if( subCommand.equals("setquotas") ) {
			adminSetQuotas( params, i, args );

		} else if( subCommand.equals("getquotas") ) {
			adminGetQuotas( params, i, args );

		} else if( subCommand.equals("resetquotas") ) {
			adminResetQuotas( params, i, args );

		} else {
			System.err.println("Unknown admin command: " + subCommand );
		}
	}
	
	/**
	 * Creates, uploads and approves a bundle on one handle, in that order, throwing a
	 * VallezaException at the first nonzero status. Keys such as BundleName match as written or in
	 * all lower case (see getParam). Imports, exports and executor default to the bundle name, and
	 * any parameters still left after these lookups are passed to createSignedBundle as well.
	 */
	private void createSignedBundle( Hashtable<String,String> params,
			int i, String[] args ) throws VallezaException {

		String bundleName = getParam(params, "BundleName", null);
		String description = getParam(params, "Description", "");
		String bundleVersion = getParam(params, "BundleVersion", "0.0.1");
		String imports = getParam(params, "Imports", bundleName);
		String exports = getParam(params, "Exports", bundleName);
		String natives = getParam(params, "Natives", "");
		String category = getParam(params, "Category", "");	
		String resources = getParam(params, "Resources", "");
		String activator = getParam(params, "Activator", "");
		String executor = getParam(params, "Executor", bundleName);

		Hashtable<String,String> files = new Hashtable<String,String>();
		// Each positional word is a file, used both as its local path and as its name in the
		// bundle.
		for(; i < args.length; ++i ) {
			files.put( args[i], args[i] );
		}

		int handle = gm.open();
		int r = bm.createSignedBundle( handle, bundleName, description, bundleVersion, 
				imports, exports, natives, category, resources, activator, executor, params, files );
		checkStatusCode( r, "CreateSignedBundle failed" );

		r = bm.uploadBundle( handle );
		checkStatusCode( r, "upload failed" );

		r = bm.approveUploadedBundles( handle );
		checkStatusCode( r, "approve failed" );
	}

	/**
	 * Uploads every positional file on one handle and approves them together; the first failed
	 * upload throws, so nothing is approved in that case. Parameters are not checked here.
	 */
	private void uploadBundles( Hashtable<String,String> params, int i, String[] args )
			throws VallezaException {

		int handle = gm.open();
		for(; i < args.length; ++i )
			checkStatusCode( bm.uploadBundle(handle,args[i]), "upload of " + args[i] + " failed");

		checkStatusCode( bm.approveUploadedBundles( handle ), "approve failed" );
	}
	
	/**
	 * Signs each positional jar into a copy whose name has ".jar" replaced by "_signed.jar", e.g.
	 * lib/x.jar gives lib/x_signed.jar; String.replace changes every occurrence in the path. With
	 * upload=true the args entries are rewritten to the signed names and handed to uploadBundles.
	 */
	private void signBundles( Hashtable<String,String> params, int i, String[] args )
			throws VallezaException {
		boolean doUpload = false;
		
		String upload = getParam( params, "upload", null );
		if( upload != null && upload.equalsIgnoreCase("true") )
			doUpload = true;
		
		for( int id = i; id < args.length; ++id ) {
			checkStatusCode( bm.signJar(args[id], args[id].replace(".jar","_signed.jar")), "signing of " + args[id] + " failed");
		}
		
		if( doUpload ) {
			for( int id = i; id < args.length; ++id ) {
				args[id] = args[id].replace(".jar","_signed.jar");
			}
			uploadBundles( params, i, args );
		}
	}
	
	/**
	 * Creates and starts a project from a named bundle. The handle comes from open(), so it stays
	 * in handleStore for a later waitCompletion or download without ids in the same process.
	 * Parameters left after BundleName, Priority and Description go to createProject as project
	 * parameters; in quiet mode only the bare id is printed.
	 */
	private void createProject( Hashtable<String,String> params, int i, String[] args )
			throws Exception {

		String bundleName = getParam( params, "BundleName", null );
		if( bundleName == null )
			throw new Exception("Bundle name must be specified!");

		int priority = getPriority( getParam(params, "Priority", null) );
		String description = getParam(params, "Description", "");

		int handle = open();
		bm.useBundle( handle, bundleName );
		int r = pm.createProject( handle, priority, description, params );
		checkStatusCode( r, "Project creation failed" );

		// A negative id is treated as a status code and carried in the exception.
		int projectid = pm.getProjectId( handle );
		if( projectid < 0 )
			throw new VallezaException( projectid, "Project creation failed" );

		if( quiet == false ) System.out.print("Project ");
		System.out.print(projectid);
		if( quiet == false ) System.out.print(" created.");
		System.out.println();
	}

	/**
	 * Waits until every named project, or every stored handle, completes. Each handle is first
	 * registered with waitCompletionBG; those returning nonzero are skipped, and if none succeed
	 * the command fails. The loop then calls actionWait and drops handles that report isCompleted,
	 * printing progress unless quiet.
	 */
	private void waitCompletion( Hashtable<String,String> params, int i, String[] args )
			throws Exception {

		checkUnknownParameters( params );

		Vector<Integer> handles = getHandleList( i, args );

		Vector<Integer> waitable = new Vector<Integer>();

		int ok = 0;
		for( int handle : handles ) {
			int statuscode = pm.waitCompletionBG( handle );
			if( statuscode == 0 ) {
				System.out.println( "Waiting for project " + pm.getProjectId(handle) + " ..." );
				waitable.add( handle );
				++ok;
			}
		}

		if( ok < 1 )
			throw new Exception("waitCompletion failed");

		// Actual wait loop
		while( waitable.size() > 0 ) {
			if( quiet == false )
				System.out.println("waiting " + waitable.size() + " projects");

			// actionWait is called with 60000 each round, and completion is checked for every
			// remaining handle after it returns.
			pm.actionWait(60000);

			// Iterator.remove lets finished handles be dropped while iterating without a
			// ConcurrentModificationException.
			Iterator<Integer> it = waitable.iterator();
			while( it.hasNext() ) {
				int handle = it.next();
				if( pm.isCompleted(handle) ) {
					if( quiet == false )
						System.out.println( "Project " + pm.getProjectId(handle) + " done." );

					// remove project handle from the work queue
					it.remove();
				}
			}
		}
	}

	/**
	 * Downloads results for each project id given, or each stored handle, into dir when one is
	 * given. A nonzero download status is silent.
	 */
	private void download( Hashtable<String,String> params, int i, String[] args )
			throws Exception {

		String dir = getParam(params, "dir", null);
		checkUnknownParameters( params );

		Vector<Integer> handles = getHandleList( i, args );

		for( Iterator<Integer> it = handles.iterator(); it.hasNext(); ) {
			int handle = it.next();
			if( dir != null )
				rm.setDownloadDir( handle, dir );

			int statuscode = rm.downloadResult( handle );
			if( quiet == false && statuscode == 0 )
				System.out.println( "Project " + pm.getProjectId(handle) +
						" result downloaded into " + rm.getResultFile(handle) );

			// Each handle is stored once, so a following unzip without ids picks up every
			// downloaded result.
			if( handleStore.contains(handle) == false )
				handleStore.add( handle );
		}
	}

	/**
	 * Unzips results for each handle and prints the files produced. With no ids and an empty
	 * handleStore, a file= parameter alone is unzipped on a new handle; with neither, nothing
	 * happens.
	 */
	private void unzip( Hashtable<String,String> params, int i, String[] args )
			throws Exception {

		String dir = getParam(params, "dir", null);
		String file = getParam(params, "file", null);
		checkUnknownParameters( params );

		Vector<Integer> handles = getHandleList( i, args );

		if( handles.size() == 0 && file != null ) {
			int handle = gm.open();
			handles.add(handle);
		}

		for( Iterator<Integer> it = handles.iterator(); it.hasNext(); ) {
			int handle = it.next();
			if( dir != null )
				rm.setUnzipDir( handle, dir );
			if( file != null )
				rm.setResultFile( handle, file );

			int statuscode = rm.unzip( handle );
			if( statuscode == 0 ) {
				if( quiet == false ) {
					int pid = pm.getProjectId(handle);
					// A handle without a project id, such as the new one opened for file=, prints
					// "-" in place of the id.
					System.out.println( "Project " + (pid>0?pid:"-") + " unzipped into: ");
				}
				
				String[] files = rm.getResultFiles( handle );
				for( int j=0; j < files.length; ++j )
					System.out.println( files[j] );
			}
			// Removes the handle only from the local list; getHandleList returned a new Vector, so
			// handleStore keeps it.
			it.remove();
		}
	}

	/**
	 * Prints the raw status of gm.testSession followed by its description.
	 */
	private void testSession() {
		int r = gm.testSession();
		System.out.println( "testSession returned " + r );
		System.out.println( gm.support().describeStatusCode( r ));
	}

	/**
	 * Builds a signed bundle from local files and, unless output= names a jar file to write,
	 * uploads and approves it. The settings are printed and confirmed on stdin unless yes=true;
	 * test=true stops after printing. Every parameter not read here is copied into extras, so
	 * unknown keys are passed on instead of being rejected as in other commands.
	 */
	private void createBundle( Hashtable<String,String> params, int i, String[] args )
			throws Exception {

		String test = getParam(params, "test", "false");
		String bundleName = getParam(params, "BundleName", null);
		String description = getParam(params, "Description", "");
		String bundleVersion = getParam(params, "BundleVersion", "0.0.1");
		// Expiration defaults to "15d"; an empty value leaves ExpirationPeriod out of extras.
		String expirationTime = getParam(params, "Expiration", "15d");
		String serverExpirationTime = getParam(params, "ServerExpiration", null);
		String yes = getParam(params, "yes", "false");
		String trimPath = getParam(params, "TrimPath", "");	
		String prependPath = getParam(params, "PrependPath", "");
		String extraPath = getParam(params, "ExtraPath", "");
		String imports = getParam(params, "Imports", "");
		String exports = getParam(params, "Exports", "");
		String resource = getParam(params, "Resource", null);
		String copy = getParam(params, "Copy", "false");
		String variable = getParam(params, "Variable", null);
		String natives = getParam(params, "Natives", "");
		String category = getParam(params, "Category", "");
		String executor = getParam(params, "Executor", "");
		String verbose = getParam(params, "verbose", "true");
		String output = getParam(params, "output", null);
		
		// The resource name defaults to the bundle name; it is used in ExternalResources and in
		// the Environment path below.
		if( resource == null || resource.equals("") )
			resource = bundleName;
	
		boolean bTest = Boolean.parseBoolean(test);
		boolean bCopy = Boolean.parseBoolean(copy);
		boolean bYes = Boolean.parseBoolean(yes);
		boolean bVerbose = Boolean.parseBoolean(verbose);
		
		String extResources = "";
		String copyStr = "";
		String tfn;
	
		// The existing-version check is skipped in test mode and when writing to an output file,
		// since neither path uploads.
		if( bTest == false && bundleName != null && output == null ) {
			if( bm.bundleVersionExists(bundleName, bundleVersion) ) {
				throw new VallezaException( Support.BUNDLE_CREATE_FAILED, 
					"Bundle " + bundleName + ":" + bundleVersion + " already exists" );
			}
		}
	
		// Positional words may be files, directories or wildcard patterns; getFiles maps bundle
		// names, after trimpath and prependpath, to local paths without flattening.
		Vector<String> filelist = new Vector<String>();
		while( i < args.length )
			filelist.add( args[i++] );
	
		Hashtable<String,String> files = getFiles( filelist, trimPath, prependPath, false);

		// In copy mode each bundle file goes into the Copy list and gets its own ExternalResources
		// entry. With resource r and files a.txt and b.txt: Copy = a.txt,b.txt and
		// ExternalResources = a.txt;file=a.txt;resource=r,b.txt;file=b.txt;resource=r, in
		// Hashtable key order. Otherwise ExternalResources is just r;resource=r.
		if( bCopy ) {
			Enumeration<String> tfne = files.keys();
			while( tfne.hasMoreElements() ) {
				tfn = tfne.nextElement();
				if( copyStr.length() > 0 )
					copyStr += ",";
				copyStr += tfn;
				if( extResources.length() > 0 )
					extResources += ",";
				extResources += tfn + ";file=" + tfn + ";resource=" + resource;
			}
		}

		Hashtable<String,String> extras = new Hashtable<String,String>();

		if( bCopy )
			extras.put("Copy", copyStr);
		else
			extResources = resource + ";resource=" + resource;
		extras.put("ExternalResources", extResources);
	
		if( expirationTime != null && expirationTime.equals("") == false )
			extras.put("ExpirationPeriod", expirationTime);

		if( serverExpirationTime != null && serverExpirationTime.equals("") == false )
			extras.put("ServerExpirationPeriod", serverExpirationTime);

		// variable= adds an Environment entry whose expression refers to %L(resource), with
		// /extrapath appended when given; e.g. resource r and extrapath bin give %L(r)/bin inside
		// it.
		if( variable != null && variable.equals("") == false ) {
			String path = "%L(" + resource + ")";
			if( extraPath != null && extraPath.equals("") == false )
				path += "/" + extraPath;

			extras.put("Environment", "IGNORE_093843485;value=\"%C(" +
					variable + "," + path +
					",path.separator,PROPGET,|," +
					variable +
					",PGET,ISNULL,," +
					variable +
					",PGET,IF,|,PSET)\"");
		}

		// put rest of the parameters (unknown ones) to extras
		extras.putAll( params );
	
		System.out.println( "Going to create bundle..." );
		if( bVerbose ) {
			System.out.println( "Files to be included (local name => bundle name)" );
			for( String key : files.keySet() )
				System.out.println( "  " + files.get(key) + " => " + key );
		}

		// Defaults: imports become the bundle name and exports name;specification-version=version,
		// e.g. foo and 0.0.1 give foo;specification-version=0.0.1.
		if( imports == null || imports.equals("") )
			imports = bundleName;
		if( exports == null || exports.equals("") )
			exports = bundleName + ";specification-version=" + bundleVersion;
	
		System.out.println( "bundle name    = " + bundleName );
		System.out.println( "bundle version = " + bundleVersion );
		System.out.println( "description    = " + description );
		System.out.println( "imports        = " + imports );
		System.out.println( "exports        = " + exports );
		System.out.println( "resource       = " + resource );
		System.out.println( "natives        = " + natives );
		System.out.println( "category       = " + category );
		System.out.println( "executor       = " + executor );
		System.out.println( "extras         = " );
		for( String key : extras.keySet() )
			System.out.println( "  " + key + " => " + extras.get(key) );
	
		int response;
		// This check comes after printing, so a missing name still shows the settings before the
		// command fails.
		if( bundleName == null || bundleName.equals("") )
			throw new Exception("Bundle name must be specified");
	
		// A single byte is read: y, Y or Enter proceed; anything else, including end of input,
		// returns without an error.
		if( bYes == false && bTest == false ) {
			System.out.println( "Is this OK, proceed? (Y/n)" );
			try {
				response = System.in.read();
				if( response != 'y' && response != 'Y' && response != '\n' && response != '\r' )
					return;
			} catch( IOException ioe ) {
				System.err.println( ioe );
				return;
			}
		}
	
		// With output set the bundle is only written to that file; otherwise it is uploaded,
		// approved and its handle cleaned up. The handle is closed in both cases once no status
		// check has thrown.
		if( bTest == false ) {
			System.out.println( "Creating bundle..." );
			int handle = gm.open();
			int r = bm.createSignedBundle(
					handle, bundleName, description, bundleVersion,
					imports, exports, natives, category, resource,
					"", executor, extras, files, output );
			
			checkStatusCode( r, "CreateSignedBundle failed" );
		
			if( output == null ) {
				System.out.println( "Uploading..." );
				r = bm.uploadBundle( handle );
				checkStatusCode( r, "Upload failed" );
			
				System.out.println( "Approving..." );
				r = bm.approveUploadedBundles( handle );
				checkStatusCode( r, "Approve failed" );
			
				gm.cleanup( handle );
			}
			
			gm.close( handle );
			System.out.println( "OK" );
	
		} else {
			System.out.println( "Test mode, bundle creation skipped." );
		}
	}

	/**
	 * Changes the password on the server account (gui), in the local keystore, or both. The server
	 * is changed first; if the keystore change then fails, the server password is set back by
	 * swapping old and new and the keystore error is rethrown. If that restore fails, its error is
	 * thrown instead and the server keeps the new password.
	 */
	private void changePassword( Hashtable<String,String> params ) throws Exception {
		String oldPassword = getParam(params, "oldpassword", null);
		String newPassword = getParam(params, "newpassword", null);
		String change = getParam(params, "change", "both");
		
		boolean changeKeystorePW = false;
		boolean changeGUIPW = false;
		
		// change is validated before the passwords; any value other than both, keystore or gui
		// fails.
		if( change.equals("both") ) {
			changeKeystorePW = true;
			changeGUIPW = true;
		} else if( change.equals("keystore") ) {
			changeKeystorePW = true;
		} else if( change.equals("gui") ) {
			changeGUIPW = true;
		} else throw new Exception("value of 'change' must be 'keystore', 'gui' or 'both'");
		
		if( oldPassword == null )
			throw new Exception("oldpassword must be defined");
		if( newPassword == null )
			throw new Exception("newpassword must be defined");
		
		if( changeGUIPW ) {
			System.out.println("Changing password in Valleza GUI");
			try {
				um.changePassword(oldPassword, newPassword);
			} catch (Exception e) {
				System.err.println("Error in changing password in Valleza GUI: " + e);
				throw e;
			}
		    System.out.println("Changed password in Valleza GUI");
		}
		
		if( changeKeystorePW ) {
			Keytool keytool = new Keytool();
			// Keystore path and alias come from the active configuration, not from parameters.
			String keystore = gm.getConfiguration().getKeystore();
			String alias = gm.getConfiguration().getAlias();
	
			try {
				System.out.println("Changing password in local keystore");
				keytool.passwd(keystore, alias, oldPassword, newPassword);
				System.out.println("Changed password in local keystore");
			} catch (Exception e) {
				System.err.println("Error in changing password in local keystore:" + e);
				if( changeGUIPW ) {
					System.out.println("Restoring old password in Valleza GUI");
					try {
						um.changePassword(newPassword, oldPassword);
					} catch (Exception e2) {
						System.err.println("Error in restoring password in Valleza GUI: " + e2);
						throw e2;
					}
					System.out.println("Restored password in Valleza GUI");
				}
				throw e;
			}
		}
	}

	/**
	 * Creates a server account and a freshly signed key for it, in this order: account, key pair
	 * in a new user keystore, signing request, certificate signed with the admin keystore, import,
	 * registering the key, assigning it, trusting it, worker groups. Each step throws on failure
	 * and the steps already done stay done. keyonly=true skips the account and group steps but
	 * still creates and registers a key.
	 */
	private void adminAddUser(Hashtable<String,String> params) throws Exception {
		String adminJks = getParam( params, "adminkeystore", "/home/valleza-admin/admin/admin.jks");
			
		String indexFile = getParam( params, "index", null);
		String adminAlias = getParam( params, "adminalias", "admin");
		String adminPass = getParam( params, "adminpass", "adminpass");
			
		String userJks = getParam( params, "userkeystore", null);
		String userAlias = getParam( params, "useralias", null);
		String userLogin = getParam( params, "login", null);
		String userName = getParam( params, "username", null);
		String dn = getParam( params, "dn", null);
		String userPass = getParam( params, "userpass", null);
		String workerGroup = getParam(params, "group", "All Workers");
		int validity = Integer.parseInt(getParam(params, "validity", "365"));
		boolean keyOnly = Boolean.parseBoolean(getParam(params, "keyonly", "false"));
		
		String usage = getParam( params, "usage", "developer");
			
		checkUnknownParameters( params );
			
		// check file availability
		File adminJksFile = new File(adminJks);

		if( adminJksFile.exists() == false ) throw new FileNotFoundException("admin JKS file not found: " + adminJks);
			
		// Without index=, index.xml beside the admin keystore is used, or in the current directory
		// when that path has no parent.
		if( indexFile == null ) {
			String dir = adminJksFile.getParent();
			if( dir == null ) dir = ".";
			indexFile = dir + File.separator + "index.xml";
		}
			
		// check params
		if( userLogin == null ) throw new Exception("login must be defined");
		// The login is trimmed first; alias and keystore name default from it, e.g. login bob
		// gives alias bob and keystore bob.jks.
		userLogin = userLogin.trim();
		if( userName == null ) throw new Exception("username must be defined");
		if( userPass == null ) throw new Exception("userpass must be defined");
		if( userAlias == null ) userAlias = userLogin;
		if( userJks == null ) userJks = userLogin + ".jks";
			
		// The default DN appends the current time in milliseconds to the name, so each generated
		// key gets a different DN.
		if( dn == null ) {
			dn = "CN=" + userName + " " + System.currentTimeMillis(); 
		}
		// check that DN does not contain invalid chars
		if( dn.contains("<") || dn.contains(">") )
			throw new Exception("Invalid characters in DN");
			
		// Do actual work:
		// Create user at server
		// Create user jks file and generate a private key
		// Create signing request
		// Sign certificate (locally with a root CA)
		// Import signed certificate into user jks
		// Add key to server
		// Assign key to user
		// Trust key
		// Assign default workergroup
		
		// check that user jks does not exist
		File ujks = new File(userJks);
		// An existing user keystore is refused so that keytool never writes into it.
		if( ujks.exists() ) 
			throw new Exception("User JKS already exists: " + userJks);
		
		Keytool keytool = new Keytool();
		// Keytool debug level is 2 with --debug and 1 otherwise.
		if( debug )
			Keytool.setDebug(2);
		else Keytool.setDebug(1);
		
		if( keyOnly == false ) {
			// create user
			System.out.println("Creating Valleza Account...");
			try {
				// These settings equal adminCreateUser's defaults: expire 1800, bundle and project
				// permission on, not guest, not admin.
				um.createUser(userLogin, userName, userPass, 
						1800, true, true, false, false);
			} catch (Exception e) {
				System.err.println("Valleza Account creation failed: " + e.getMessage() );
				throw e;
			}
		} else {
			System.out.println("Valleza Account creation skipped, password not changed.");
		}
		
		// generate new key for the user
		System.out.println("Generating User Key...");
		keytool.generate(userJks, userPass,	userAlias, dn, usage, System.currentTimeMillis(), validity);
		
		// create signing request
		System.out.println("Generating signing request file...");
		// The signing request and certificate pass through temporary files that are deleted after
		// the import.
		File tmpCsr = File.createTempFile( "tmp-", ".csr" );
		String csrFile = tmpCsr.getAbsolutePath();

		keytool.gencsr(userJks, userPass, userAlias, csrFile);

		// sign user certificate
		System.out.println("Signing user key...");
		File tmpCert = File.createTempFile( "tmp-", ".cert" );
		String certFile = tmpCert.getAbsolutePath();
		
		keytool.signcert(adminJks, adminPass, adminAlias, indexFile, csrFile, certFile, usage, validity);

		// import certificate into user jks
		System.out.println("Importing user key...");
		keytool.importTo(userJks, userPass, userAlias, certFile);
			
		// remove tmp files
		if( tmpCsr.exists() ) tmpCsr.delete();
		if( tmpCert.exists() ) tmpCert.delete();
		
		// add key to server
		System.out.println("Adding user key to server...");
		// The key is registered from the keystore just filled, through the same method admin
		// addkey uses.
		adminAddKey( userJks, userPass, userAlias );

		// assign key to user
		System.out.println("Assigning user key...");
		try {
			um.assignKey(userLogin, dn);
		} catch (Exception e) {
			System.err.println("Assign key failed: " + e.getMessage());
			throw e;
		}
		
		// trust key
		System.out.println("Trusting user key...");
		try {
			um.setKeyTrust(userLogin, dn, true);
		} catch (Exception e) {
			System.err.println("Assign key failed: " + e.getMessage());
			throw e;
		}
			
		// assign worker group
		if(keyOnly==false){
			// group may list several comma-separated groups; "-" entries are skipped.
			System.out.println("Assigning worker group(s)...");
		try {
			workerGroupAssignmentHelper(userLogin, workerGroup, 1);
		} catch (Exception e) {
			System.err.println("Assign group failed: " + e.getMessage());
			throw e;
		}
		}
	}
	
	/**
	 * Lists accounts, with columns login, username and lastseen by default. Accounts whose
	 * isdeleted is "1" are hidden unless showdeleted=true, and that test runs before any filter=
	 * rules. A failed fetch prints the exception and nothing else.
	 */
	private void adminListUsers(Hashtable<String,String> params) throws Exception {
		boolean showDeleted = Boolean.parseBoolean(getParam(params, "showdeleted", "false"));
		String[] columns = getColumnParam(params, "login", "username", "lastseen" );
		
		String filterString = getParam(params, "filter", null);
		
		boolean headers = Boolean.parseBoolean(getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");

		checkUnknownParameters( params );

		Vector<Hashtable<String,String>> users = null;
		try {
			users = um.getUsers();
		} catch( Exception e ) {
			System.err.println( "Exception while getting user list: " + e);
		}

		if( users != null ) {
			PrettyPrintFilter filter = new PrettyPrintFilter() {
				public boolean isAcceptable( Hashtable<String,String> item ) {
					final String isDeleted = item.get("isdeleted");
					
					boolean deleted = false;
					if( isDeleted != null && isDeleted.equals("1") )
						deleted = true;
										
					return !deleted || showDeleted;
				}
			};
			
			PrettyPrintFilter filter2 = buildFilter(filterString, filter);
			
			prettyPrintList( users, columns, filter2, headers, separator );
		}
	}

	/**
	 * Prints the info table for one login in Hashtable.toString form.
	 */
	private void adminUserInfo(Hashtable<String,String> params) throws Exception {
		String login = getParam(params, "login", null);
		
		checkUnknownParameters( params );

		if( login == null )
			throw new Exception("login must be given");

		Hashtable<String,String> info;
		try {
			info = um.getUserInfo( login );
			System.out.println("info = " + info );
		} catch (Exception e) {
			System.err.println( "Getting User info failed: " + e.getMessage() );
			throw e;
		}
	}

	/**
	 * Key records hold Object values, so each is turned into a string with toString before
	 * printing. login= keeps only rows whose login equals it exactly, and filter= rules apply
	 * after that.
	 */
	private void adminListUserKeys( Hashtable<String,String> params) throws Exception {
		String login = getParam(params, "login", null);
		String[] columns = getColumnParam(params, "userid", "login", "trusted", "dn" );
		boolean headers = Boolean.parseBoolean(getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");
		String filterString = getParam(params, "filter", null);
	
		checkUnknownParameters( params );

		try {
			Vector<Hashtable<String,Object>> keys = um.getUserKeys();
			
			Vector<Hashtable<String,String>> convertedKeys = new Vector<Hashtable<String,String>>();
			for( Hashtable<String,Object> src : keys ) {
				Hashtable<String,String> dst = new Hashtable<String,String>();
				for( String htkey : src.keySet() ) {
					dst.put( htkey, src.get(htkey).toString() );
				}
				convertedKeys.add(dst);
			}

			PrettyPrintFilter filter = null;
			if( login != null ) {
				filter = new PrettyPrintFilter() {
					public boolean isAcceptable( Hashtable<String,String> item ) {
						final String itemLogin = item.get("login");
						
						if( itemLogin != null && itemLogin.equals(login) )
							return true;
						else
							return false;
					}
				};				
			}
			
			PrettyPrintFilter filter2 = buildFilter(filterString, filter);

			prettyPrintList( convertedKeys, columns, filter2, headers, separator );
		} catch( Exception e ) {
			System.err.println( "Get user keys failed: " + e.getMessage() );
			throw e;
		}
	}

	
	/**
	 * Creates an account; expire defaults to 1800 and both permissions to true. A missing login or
	 * name fails with Support.ERROR, but a failure from createUser is only printed and leaves the
	 * exit code at 0.
	 */
	private void adminCreateUser( Hashtable<String,String> params,
			int i, String[] args ) throws Exception {
			
		String login = getParam(params, "login", null);
		String name = getParam(params, "name", null);
		String password = getParam(params, "password", null);
		int expire = Integer.parseInt(getParam(params, "expire", "1800" ));
		boolean bundlePermission = Boolean.parseBoolean(getParam(params,
				"bundlepermission", "true"));
		boolean projectPermission = Boolean.parseBoolean(getParam(params,
				"projectpermission", "true"));
		boolean isGuest = Boolean.parseBoolean(getParam(params, "isguest",
				"false"));
		boolean isAdmin = Boolean.parseBoolean(getParam(params, "isadmin",
				"false"));
	
		checkUnknownParameters( params );

		if( login == null || name == null )
			throw new VallezaException(Support.ERROR,"login and name must be specified");
	
		// Trimming happens after the null check, so a login of spaces passes and becomes empty.
		login = login.trim();
	
		if( password == null )
			throw new Exception("password must be specified");
	
		try {
			um.createUser(login, name, password, expire, bundlePermission,
					projectPermission, isGuest, isAdmin);
		} catch (Exception e) {
			System.err.println( "Create user failed: " + e.getMessage() );
		}
	}

	/**
	 * Sets an account password on the server only; the keystore is untouched. An empty password is
	 * refused before the call.
	 */
	private void adminSetPassword(Hashtable<String,String> params, int i,
			String[] args) throws Exception {
	
		String login = getParam(params, "login", null);
		String password = getParam(params, "password", null);
	
		checkUnknownParameters( params );

		if( password == null || password.equals("") )
			throw new Exception("Password cannot be empty");
		
		try {
			um.setPassword(login, password);
		} catch (Exception e) {
			System.err.println( "Set password failed: " + e.getMessage() );
		}
	}
	
	/**
	 * Removes an account by login; a server failure is printed, not thrown.
	 */
	private void adminRemoveUser( Hashtable<String,String> params,
			int i, String[] args ) throws Exception {

		String login = getParam(params, "login", null);

		checkUnknownParameters( params );

		if( login == null )
			throw new Exception("login must be defined");

		try {
			um.removeUser(login);
			System.out.println( "User " + login + " removed");
		} catch( Exception e ) {
			System.err.println( "Remove user failed: " + e.getMessage() );
		}
	}

	/**
	 * Assigns one or more comma-separated groups through workerGroupAssignmentHelper; errors are
	 * printed only.
	 */
	private void adminAssignWorkerGroup( Hashtable<String,String> params ) throws Exception {
		String login = getParam(params, "login", null);
		String group = getParam(params, "group", null);

		checkUnknownParameters( params );

		try {
			workerGroupAssignmentHelper( login, group, 1 );
		} catch( Exception e ) {
			System.err.println( "Assign group failed: " + e.getMessage() );
		}
	}

	/**
	 * Unassigns one or more comma-separated groups through workerGroupAssignmentHelper; errors are
	 * printed only.
	 */
	private void adminUnAssignWorkerGroup( Hashtable<String,String> params ) throws Exception {
		String login = getParam(params, "login", null);
		String group = getParam(params, "group", null);

		checkUnknownParameters( params );

		try {
			workerGroupAssignmentHelper( login, group, -1 );
		} catch( Exception e ) {
			System.err.println( "Unassign group failed: " + e.getMessage() );
		}
	}
	
	/**
	 * Lists the accounts in one group. The filter is built before checkUnknownParameters so that
	 * filter= counts as a known key.
	 */
	private void adminListGroupUsers(Hashtable<String,String> params) throws Exception {
		String groupName = getParam(params, "group", null);
		String[] columns = getColumnParam(params, "login", "name");
		
		boolean headers = Boolean.parseBoolean(getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");
		
		PrettyPrintFilter ppf = buildFilter( getParam(params, "filter", null));
		
		checkUnknownParameters(params);
		
		if( groupName == null )
			throw new Exception("group must be specified");
		
		try {
			Vector<Hashtable<String,String>> users = um.getGroupUsers( groupName );
			prettyPrintList( users, columns, ppf, headers, separator );
		} catch( Exception e ) {
			System.err.println( "Getting group users failed: " + e );
		}
	}

	/**
	 * Lists the groups of one account, with columns name and priority by default.
	 */
	private void adminListUserGroups(Hashtable<String,String> params) throws Exception {
		String login = getParam(params, "login", null);
		String[] columns = getColumnParam(params, "name", "priority");
		
		boolean headers = Boolean.parseBoolean(getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");
		
		PrettyPrintFilter ppf = buildFilter( getParam(params, "filter", null));
		
		checkUnknownParameters(params);
		
		if( login == null )
			throw new Exception("login must be specified");
		
		try {
			Vector<Hashtable<String,String>> groups = um.getUserGroups( login );
			prettyPrintList( groups, columns, ppf, headers, separator );
		} catch( Exception e ) {
			System.err.println( "Getting user groups failed: " + e );
		}
	}

	/**
	 * Assigns a key, named by DN, to a login; a server failure is printed only.
	 */
	private void adminAssignKey( Hashtable<String,String> params ) throws Exception {
		String login = getParam(params, "login", null);
		String dn = getParam(params, "dn", null);

		checkUnknownParameters( params );
		
		try {
			um.assignKey( login, dn );
		} catch( Exception e ) {
			System.err.println( "Assign key failed: " + e.getMessage() );
		}
	}

	/**
	 * Removes a key, named by DN, from a login; a server failure is printed only.
	 */
	private void adminUnAssignKey( Hashtable<String,String> params ) throws Exception {
		String login = getParam(params, "login", null);
		String dn = getParam(params, "dn", null);

		checkUnknownParameters( params );

		try {
			um.unAssignKey( login, dn );
		} catch( Exception e ) {
			System.err.println( "Unassign key failed: " + e.getMessage() );
		}
	}

	/**
	 * trust defaults to true, so trust=false must be given to withdraw trust.
	 */
	private void adminSetKeyTrust( Hashtable<String,String> params ) throws Exception {
		String login = getParam(params, "login", null);
		String dn = getParam(params, "dn", null);
		boolean trust = Boolean.parseBoolean(getParam(params, "trust", "true"));

		checkUnknownParameters( params );

		try {
			um.setKeyTrust(login, dn, trust);
		} catch( Exception e ) {
			System.err.println( "Set key trust failed: " + e.getMessage() );
		}
	}

	/**
	 * Registers the key from an existing keystore; useralias may be left out to use the first
	 * alias in it.
	 */
	private void adminAddKey( Hashtable<String,String> params ) throws Exception {
		String keystore = getParam(params, "keystore", null);
		String password = getParam(params, "password", null);
		String alias = getParam(params, "useralias", null);

		checkUnknownParameters( params );

		if( keystore == null )
			throw new Exception("Keystore must be defined");

		adminAddKey( keystore, password, alias );
	}
	
	/**
	 * Loads the JKS keystore with the given password, picks the alias, and sends that alias's
	 * certificate chain as an X.509 CertPath to UserManager.addKey. A missing file or alias
	 * throws; an addKey failure is printed and rethrown.
	 */
	private void adminAddKey( String keystore, String password, String alias ) throws Exception {		
		KeyStore ks = KeyStore.getInstance("JKS");
		FileInputStream ksFile = null;
		if( (new File(keystore)).exists() ) {
			ksFile = new FileInputStream(keystore);
			ks.load(ksFile, password.toCharArray());
			ksFile.close();
		} else
			throw new Exception("Keystore file not found: " + keystore );

		if( alias == null || alias.equals("") ) {
			Enumeration<String> aliases = ks.aliases();
			// Only the first alias from the enumeration is taken; with several entries, the
			// keystore decides which one that is.
			alias = aliases.nextElement();
		}

		Certificate[] certs = ks.getCertificateChain(alias);
		if( certs == null )
			throw new Exception("Alias not found in keystore: " + alias );
		
		Vector<Certificate> certvec = new Vector<Certificate>();
		for( int i=0; i < certs.length; i++ ) {
			certvec.add( certs[i] );
		}
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The certificate path keeps the chain order the keystore returned.
		CertPath cp = cf.generateCertPath(certvec);

		try {
			um.addKey( cp );
		} catch( Exception e ) {
			System.err.println( "Add key failed: " + e.getMessage() );
			throw e;
		}
	}
	/**
	 * Shows quotas for one login or for all, turning each user's Object values into strings and
	 * adding the login as a column. It prints through the three-argument prettyPrintList, so
	 * headers= and separator= are not read here and are rejected as unknown.
	 */
	private void adminGetQuotas( Hashtable<String,String> params, int i, String[] args ) throws Exception {
		String login = getParam(params, "login", null);
		String[] columns = getColumnParam(params, "login", 
				"usecores", "cores",
				"usedaily", "daily", "dailyused",
				"useweekly", "weekly", "weeklyused",
				"usemonthly", "monthly", "monthlyused",
				"usetotal", "total", "totalused",
				"terminate" );
		final boolean onlyExceeded = Boolean.parseBoolean(getParam(params, "onlyexceeded", "false"));
		
		final String filterString = getParam(params, "filter", null);
		
		checkUnknownParameters( params );

		try {
			Hashtable<String,Hashtable<String,Object>> quotas;
			if( login == null )
				quotas = um.getQuotas();
			else {
				quotas = new Hashtable<String, Hashtable<String,Object>>();
				quotas.put( login, um.getQuotas( login ) );
			}

			Vector<Hashtable<String,String>> quotaVector = new Vector<Hashtable<String,String>>();

			for( String user : quotas.keySet() ) {
				Hashtable<String,Object> src = quotas.get( user );
				Hashtable<String,String> dst = new Hashtable<String,String>();
				for( String htkey : src.keySet() ) {
					dst.put( htkey, src.get(htkey).toString() );
				}
				dst.put( "login", user );
				quotaVector.add(dst);
			}

			// onlyexceeded keeps a row when any quota whose use flag is "1" has used >= limit;
			// e.g. usedaily 1, daily 10 and dailyused 10 keeps the row. With onlyexceeded off
			// every row goes on to the filter= rules.
			PrettyPrintFilter filter = new PrettyPrintFilter() {
				public boolean isAcceptable( Hashtable<String,String> item ) {
					if( onlyExceeded == false )
						return true;

					String useDaily = item.get("usedaily");
					if( useDaily.equals("1") ) {
						int daily = Integer.parseInt(item.get("daily"));
						int dailyused = Integer.parseInt(item.get("dailyused"));
						if( dailyused >= daily )
							return true;
					}
					String useWeekly = item.get("useweekly");
					if( useWeekly.equals("1") ) {
						int weekly = Integer.parseInt(item.get("weekly"));
						int weeklyused = Integer.parseInt(item.get("weeklyused"));
						if( weeklyused >= weekly )
							return true;
					}
					String useMonthly = item.get("usemonthly");
					if( useMonthly.equals("1") ) {
						int monthly = Integer.parseInt(item.get("monthly"));
						int monthlyused = Integer.parseInt(item.get("monthlyused"));
						if( monthlyused >= monthly )
							return true;
					}
					String useTotal = item.get("usetotal");
					if( useTotal.equals("1") ) {
						int total = Integer.parseInt(item.get("total"));
						int totalused = Integer.parseInt(item.get("totalused"));
						if( totalused >= total )
							return true;
					}
					return false;
				}
			};
			PrettyPrintFilter filter2 = buildFilter(filterString, filter);
			
			prettyPrintList( quotaVector, columns, filter2 );
		} catch( Exception e ) {
			System.err.println( "Getting Quotas failed: " + e.getMessage() );
		}
	}

	/**
	 * Sets quotas for one login, passing -1 for each quota not given. login is checked before
	 * unknown parameters, and a non-numeric value throws from parseInt.
	 */
	private void adminSetQuotas( Hashtable<String,String> params, int i, String[] args ) throws Exception {
		String login = getParam( params, "login", null );
		
		int daily = Integer.parseInt( getParam( params, "daily", "-1") );
		int weekly = Integer.parseInt( getParam( params, "weekly", "-1") );
		int monthly = Integer.parseInt( getParam( params, "monthly", "-1") );
		int total = Integer.parseInt( getParam( params, "total", "-1") );
		int cores = Integer.parseInt( getParam( params, "cores", "-1") );
		boolean terminate = Boolean.parseBoolean(getParam( params, "terminate", "false") );
		
		if( login == null )
			throw new Exception("login must be specified");

		checkUnknownParameters( params );

		try {
			um.setQuotas( login, daily, weekly, monthly, total, cores, terminate );
		} catch( Exception e ) {
			System.err.println( "Setting Quotas failed: " + e.getMessage() );
		}
	}

	/**
	 * Resets the used quota of one login; a server failure is printed only.
	 */
	private void adminResetQuotas( Hashtable<String,String> params, int i, String[] args ) throws Exception {
		String login = getParam( params, "login", null );
		
		if( login == null )
			throw new Exception("login must be specified");
		
		checkUnknownParameters( params );
		
		try {
			um.resetQuotas( login );
		} catch( Exception e ) {
			System.err.println( "Resetting Quotas failed: " + e.getMessage() );
		}
	}
	
	/**
	 * Lists workers, with workerid, status, alias and uptime by default; a failed fetch prints and
	 * returns without an error.
	 */
	private void adminListWorkers( Hashtable<String,String> params ) throws Exception {
		String[] columns = getColumnParam(params, "workerid", "status", "alias", "uptime" );
		
		boolean headers = Boolean.parseBoolean(getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");
		
		PrettyPrintFilter ppf = buildFilter( getParam(params, "filter", null));
		
		checkUnknownParameters(params);

		Vector<Hashtable<String,String>> workers = null;
		try {
			workers = wm.getWorkers();
		} catch( Exception e ) {
			System.err.println( "Exception while getting worker list: " + e);
			return;
		}

		prettyPrintList(workers, columns, ppf, headers, separator );
	}

	/**
	 * workerid must parse as an integer; a bad one is reported together with server errors instead
	 * of being thrown.
	 */
	private void adminAddWorkerNote( Hashtable<String,String> params ) throws Exception {
		String workerid = getParam(params, "workerid", null);
		String note = getParam(params, "note", null);
		
		checkUnknownParameters(params);

		if( workerid == null )
			throw new Exception("workerid parameter must be given");
		
		if( note == null )
			throw new Exception("note parameter must be given");
		
		try {		
			int workerId = Integer.parseInt(workerid);
			wm.addWorkerNote(workerId, note);
		} catch( Exception e ) {
			System.err.println( "Adding Worker Note failed: " + e.getMessage() );
		}
	}

	/**
	 * Gathers notes for each positional worker id, passing limit (0 by default) through, and
	 * prints them as one table. Ids that do not parse are reported and skipped.
	 */
	private void adminListWorkerNotes( Hashtable<String,String> params, int i,
			String[] args ) throws Exception {

		String[] columns = getColumnParam( params, "workerid", "date", "time", "note");
		boolean headers = Boolean.parseBoolean( getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");
		int limit = Integer.parseInt( getParam(params, "limit", "0"));
		
		PrettyPrintFilter ppf = buildFilter( getParam(params, "filter", null));
		
		checkUnknownParameters(params);

		if( i == args.length )
			throw new Exception("At least one worker id must be given");

		Vector<Integer> workerIds = new Vector<Integer>();
		for( ; i < args.length; ++i ) {
			try {
				int wid = Integer.parseInt( args[i] );
				workerIds.add( wid );
			} catch( NumberFormatException nfe ) {
				System.err.println( "Invalid worker id: " + nfe.getMessage() );
			}
		}
				
		Vector<Hashtable<String,String>> notes = new Vector<Hashtable<String,String>>();
		for( int workerId : workerIds ) {
					notes.addAll( wm.getWorkerNotes(workerId, limit ) );
		}
	
		prettyPrintList(notes, columns, ppf, headers, separator );
	}

	/**
	 * Starts the workers named by positional ids in one call; ids that do not parse are reported
	 * and left out, so the call can receive an empty list.
	 */
	private void adminStartWorker( Hashtable<String,String> params, int i, String[] args )
			throws Exception {

		checkUnknownParameters(params);

		if( i == args.length )
			throw new Exception("At least one worker id must be given");

		Vector<Integer> workerIds = new Vector<Integer>();
		for( ; i < args.length; ++i ) {
			try {
				int wid = Integer.parseInt( args[i] );
				workerIds.add( wid );
			} catch( NumberFormatException nfe ) {
				System.err.println( "Invalid worker id: " + nfe.getMessage() );
			}
		}

		try {
			wm.startWorkers( workerIds );
		} catch( Exception e ) {
			System.err.println( "Start workers failed: " + e.getMessage() );
		}
	}

	/**
	 * Stops the workers named by positional ids in one call; ids that do not parse are reported
	 * and left out.
	 */
	private void adminStopWorker( Hashtable<String,String> params, int i, String[] args )
			throws Exception {

		checkUnknownParameters(params);

		if( i == args.length )
			throw new Exception("At least one worker id must be given");

		Vector<Integer> workerIds = new Vector<Integer>();
		for( ; i < args.length; ++i ) {
			try {
				int wid = Integer.parseInt( args[i] );
				workerIds.add( wid );
			} catch( NumberFormatException nfe ) {
				System.err.println( "Invalid worker id: " + nfe.getMessage() );
			}
		}

		try {
			wm.stopWorkers( workerIds );
		} catch( Exception e ) {
			System.err.println( "Stop workers failed: " + e.getMessage() );
		}
	}
	
	/**
	 * Lists worker groups, with groupid, name and description by default.
	 */
	private void adminListWorkerGroups( Hashtable<String,String> params,
			int i, String[] args ) throws Exception {
			
		String[] columns = getColumnParam(params, "groupid", "name", "description");
		boolean headers = Boolean.parseBoolean( getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");
		
		PrettyPrintFilter ppf = buildFilter( getParam(params, "filter", null));
		
		checkUnknownParameters(params);

		try {		
			Vector<Hashtable<String,String>> groups = wm.getWorkerGroups();
			prettyPrintList(groups, columns, ppf, headers, separator );
		} catch( Exception e ) {
			System.err.println( "List worker groups failed:" + e.getMessage() );
		}
	}
	
	/**
	 * Lists the workers of one group; group= is required.
	 */
	private void adminListGroupWorkers( Hashtable<String,String> params, int i, String[] args )
			throws Exception {			
		String groupName = getParam(params, "group", null);
		String[] columns = getColumnParam(params, "workerid", "alias" );
		boolean headers = Boolean.parseBoolean( getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");
		
		PrettyPrintFilter ppf = buildFilter( getParam(params, "filter", null));
 	
		checkUnknownParameters(params);

		if( groupName == null )
			throw new Exception("group parameter must be given");
		
		try {
			Vector<Hashtable<String,String>> workers = wm.getGroupWorkers(groupName);
			prettyPrintList(workers, columns, ppf, headers, separator );		
		} catch( Exception e ) {
			System.err.println( "List group workers failed: " + e.getMessage() );
		}
	}
	
	/**
	 * Lists policy groups, with groupid, name and description by default.
	 */
	private void adminListPolicyGroups( Hashtable<String,String> params, int i, String[] args )
			throws Exception {
		
		String[] columns = getColumnParam(params, "groupid", "name", "description");
		boolean headers = Boolean.parseBoolean( getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");
		
		PrettyPrintFilter ppf = buildFilter( getParam(params, "filter", null));
		
		checkUnknownParameters(params);

		try {
			Vector<Hashtable<String,String>> groups = wm.getPolicyGroups();				
			prettyPrintList(groups, columns, ppf, headers, separator );
		} catch( Exception e ) {
			System.err.println( "List policy groups failed:" + e.getMessage() );
		}
	}

	/**
	 * A missing pgroupid or wgroupid makes parseInt throw, so both are required in effect.
	 */
	private void adminAssignPolicyGroup( Hashtable<String,String> params, int i, String[] args )
			throws Exception {
		
		int policyGroupId = Integer.parseInt(getParam(params, "pgroupid", null));
		int workerGroupId = Integer.parseInt(getParam(params, "wgroupid", null));
		
		checkUnknownParameters(params);

		try {
			wm.assignPolicyGroup(policyGroupId, workerGroupId);
		} catch( Exception e ) {
			System.err.println( "Assign policy groups failed:" + e.getMessage() );
		}
	}
	
	/**
	 * Sends a command to one worker or to a comma list such as "3, 5" (spaces trimmed). The words
	 * after the ids are joined with single spaces; each worker's reply is printed, and a failure
	 * on one worker does not stop the others. A bad id throws from parseInt, and a missing id word
	 * makes args[i] throw.
	 */
	private void adminCommandWorker( Hashtable<String,String> params, int i, String[] args) throws Exception {	
		checkUnknownParameters(params);
		
		String widArg = args[i++];
		Vector<Integer> workerIdList = new Vector<Integer>();
		
		if( widArg.contains(",") ) {
			StringTokenizer strTok = new StringTokenizer( widArg, "," );
			while( strTok.hasMoreTokens() ) {
				String widStr = strTok.nextToken();
				widStr = widStr.trim();
				int workerId = Integer.parseInt(widStr);
				workerIdList.add( workerId );
			}
		} else {
			int workerId = Integer.parseInt(widArg);
			workerIdList.add( workerId );
		}

		StringBuffer sb = new StringBuffer();
		for( int j=0; i < args.length; ++i, ++j ) {
			if( j > 0)
				sb.append( " " );
			sb.append( args[i] );
		}
		String cmd = sb.toString();
		
		System.out.println( "executing: \"" + cmd + "\"");
		for( int workerId : workerIdList ) {
			try {
				String result = wm.command( workerId, cmd );
				System.out.println( "Response from " + workerId + ":");
				System.out.println( result );
			} catch( Exception e ) {
				System.err.println( "executing command failed: " + e.getMessage() );
			}
		}
	}
	
	/**
	 * Like adminCommandWorker, but the remaining words are joined with '_' and appended to a fixed
	 * framework call prefix, so execute 4 ls -l sends that prefix followed by ls_-l.
	 */
	private void adminWorkerExecuteSystem( Hashtable<String,String> params, int i, String[] args ) throws Exception {
		checkUnknownParameters(params);
		
		String widArg = args[i++];
		Vector<Integer> workerIdList = new Vector<Integer>();
		
		if( widArg.contains(",") ) {
			StringTokenizer strTok = new StringTokenizer( widArg, "," );
			while( strTok.hasMoreTokens() ) {
				String widStr = strTok.nextToken();
				widStr = widStr.trim();
				int workerId = Integer.parseInt(widStr);
				workerIdList.add( workerId );
			}
		} else {
			int workerId = Integer.parseInt(widArg);
			workerIdList.add( workerId );
		}

		StringBuffer sb = new StringBuffer();
		sb.append( "framework call fi.valleza.grid.natives.handler.common.NativeServiceHandler executeSystem ");
		for( int j=0; i < args.length; ++i, ++j ) {
			if( j > 0 )
				sb.append( '_' );
			sb.append( args[i] );
		}
		String cmd = sb.toString();
		
		for( int workerId : workerIdList ) {
			try {
				String result = wm.command( workerId, cmd );
				System.out.println( "Response from " + workerId + ":");
				System.out.println( result );
			} catch( Exception e ) {
				System.err.println( "executing command failed: " + e.getMessage() );
			}
		}
	}
	
	/**
	 * Joins every positional word with spaces, sends the text to ServerManager.command and prints
	 * the reply.
	 */
	private void adminCommandServer( Hashtable<String,String> params, int i, String[] args ) 
			throws Exception {
		checkUnknownParameters(params);

		StringBuffer sb = new StringBuffer();
		for( int j=0; i < args.length; ++i, ++j ) {
			if( j > 0)
				sb.append( " " );
			sb.append( args[i] );
		}
		String cmd = sb.toString();
	
		System.out.println( "executing: \"" + cmd + "\"");
		try {
			String result = sm.command( cmd );
			System.out.println( result );
		} catch( Exception e ) {
			System.err.println( "executing command failed: " + e.getMessage() );
		}
	}

	/**
	 * Lists stored reports, with id, description and query by default.
	 */
	private void adminListReports( Hashtable<String,String> params, int i, String[] args ) 
			throws Exception {

		String[] columns = getColumnParam(params, "id", "description", "query" );
		boolean headers = Boolean.parseBoolean( getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");

		PrettyPrintFilter ppf = buildFilter( getParam(params, "filter", null));

		checkUnknownParameters(params);
		
		try {
			Vector<Hashtable<String,String>> reports = repm.getReportQueries();
			prettyPrintList(reports, columns, ppf, headers, separator );
		} catch( Exception e ) {
			System.err.println( "getting report queries failed: " + e.getMessage() );
		}
	}

	/**
	 * Runs one stored report. The id must be the only positional word, and checkUnknownParameters
	 * is not called: every parameter besides headers and xml is passed on as a report parameter,
	 * with ";" as the last argument of executeReportQuery.
	 */
	private void adminReport( Hashtable<String,String> params, int i, String[] args ) 
			throws Exception {
		// parse parameters and call report manager
		boolean headers = Boolean.parseBoolean( getParam(params, "headers", "true"));
		boolean xml = Boolean.parseBoolean( getParam(params, "xml", "false"));

		// report id is the last parameter
		if( i != args.length-1 )
			throw new Exception("Exactly one report id must be given");
			int id = Integer.parseInt( args[i++] );

			try {
				String report = repm.executeReportQuery(id, params, headers, xml, ";");
				System.out.println( report );
			} catch( Exception e ) {
				System.err.println( "executing report query failed : " + e.getMessage() );
			}
	}

	/**
	 * Replaces the query and description of an existing report; reportid, query and description
	 * are all required.
	 */
	public void adminSetReport(Hashtable<String,String> params, int i, String[] args ) 
			throws Exception {
			
		String reportId = getParam( params, "reportid", null);
		String query = getParam( params, "query", null);
		String description = getParam( params, "description", null);
		
		checkUnknownParameters(params);

		if( reportId == null )
			throw new Exception("reportid must be given");
		
		if( query == null )
			throw new Exception("query must be given");
		
		if( description == null )
			throw new Exception("description must be given");

		try {
			int id = Integer.parseInt(reportId);
			repm.setReportQuery(id, query, description);
		} catch( Exception e ) {
			System.err.println( "Adding report failed: " + e.getMessage() );
		}
	}
	
	/**
	 * Adds a report from a query and a description, both required.
	 */
	public void adminAddReport(Hashtable<String,String> params, int i, String[] args ) 
			throws Exception {
			
		final String query = getParam( params, "query", null);
		final String description = getParam( params, "description", null);
		
		checkUnknownParameters(params);

		if( query == null )
			throw new Exception("query must be given");
		
		if( description == null )
			throw new Exception("description must be given");

		try {
			repm.addReportQuery(query, description);
		} catch( Exception e ) {
			System.err.println( "Adding report failed: " + e.getMessage() );
		}
	}
	
	/**
	 * Removes a report by id; a non-numeric id is reported like a server failure.
	 */
	public void adminRemoveReport(Hashtable<String,String> params, int i, String[] args ) 
			throws Exception {
			
		String reportId = getParam( params, "reportid", null);
		
		checkUnknownParameters(params);

		if( reportId == null )
			throw new Exception("reportid must be given");
		
		try {
			int id = Integer.parseInt(reportId);
			repm.removeReportQuery(id);
		} catch( Exception e ) {
			System.err.println( "Removing report failed: " + e.getMessage() );
		}
	}

	/**
	 * Lists semaphores, with name, size, isglobal, expiration, reserved and queue by default.
	 */
	private void adminListSemaphores( Hashtable<String,String> params, int i, String[] args ) 
			throws Exception {

		String[] columns = getColumnParam(params, "name", "size", "isglobal", "expiration", "reserved", "queue" );
		boolean headers = Boolean.parseBoolean( getParam(params, "headers", "true"));
		String separator = getParam(params, "separator", " | ");

		PrettyPrintFilter ppf = buildFilter( getParam(params, "filter", null));

		checkUnknownParameters(params);
		
		try {
			Vector<Hashtable<String,String>> semaphores = spm.list();
			prettyPrintList(semaphores, columns, ppf, headers, separator );
		} catch( Exception e ) {
			System.err.println( "Listing semaphores failed: " + e.getMessage() );
		}
	}

	/**
	 * size defaults to 1 and expiration to 0; both must parse as integers or the command fails
	 * before the server is called.
	 */
	public void adminAddSemaphore(Hashtable<String,String> params, int i, String[] args ) 
			throws Exception {
			
		String name = getParam( params, "name", null);
		String sizeStr = getParam( params, "size", "1");
		String expirationStr = getParam( params, "expiration", "0");
		
		checkUnknownParameters(params);

		if( name == null )
			throw new Exception("name must be given");
		
		int size = 1; 
		int expiration = 0;
		try { 
			size = Integer.parseInt(sizeStr);
		} catch(Exception e) {
			throw new Exception( "size must be integer" );
		}
		try {
			expiration = Integer.parseInt(expirationStr);
		} catch(Exception e) {
			throw new Exception( "expiration must be integer" );
		}
		
		try {
			spm.add(name, size, expiration );
		} catch( Exception e ) {
			System.err.println( "Adding semaphore failed: " + e.getMessage() );
		}
	}
	
	/**
	 * Removes a global semaphore by name; a server failure is printed only.
	 */
	public void adminRemoveSemaphore(Hashtable<String,String> params, int i, String[] args ) 
			throws Exception {
			
		String name = getParam( params, "name", null);
		
		checkUnknownParameters(params);

		if( name == null )
			throw new Exception("name must be given");
		
		try {
			spm.remove(name);
		} catch( Exception e ) {
			System.err.println( "Removing semaphore failed: " + e.getMessage() );
		}
	}
	
	/**
	 * Runs ICGroupConfigurator with the forceclean and keepall flags; errors are printed only.
	 */
	public void adminConfigureIC(Hashtable<String,String> params, int i, String[] args ) 
			throws Exception {
			
		boolean forceclean = Boolean.parseBoolean( getParam( params, "forceclean", "false") );
		boolean keepall = Boolean.parseBoolean( getParam( params, "keepall", "false") );

		checkUnknownParameters(params);

		try {
			ICGroupConfigurator icgc = new ICGroupConfigurator( gm );
			icgc.run(forceclean, keepall);
		} catch( Exception e ) {
			System.err.println( "IC Configuring failed: " + e.getMessage() );
		}
	}
	
	/**
	 * Fails when any parameter is still in the table. Handlers call getParam first for each key
	 * they know, which removes it, so leftovers are misspelt or unsupported keys; e.g. download
	 * dr=x fails and names dr.
	 */
	private void checkUnknownParameters( Hashtable<String,String> params ) throws Exception {
		if( params.size() > 0 ) {
			String plist = "";
			for( String key : params.keySet() ) {
				if( plist.length() > 0 )
					plist += ", ";
				plist += key;
			}
			throw new Exception( "The following parameters are unsupported: " + plist );
		}
	}
	
	/**
	 * Removing lookup; every caller goes through this form.
	 */
	private String getParam( Hashtable<String,String> ht, String key, String def ) {
		return getParam( ht, key, def, true );
	}
	
	/**
	 * Looks the key up as written, then in lower case, so BundleName matches BundleName= or
	 * bundlename= but not BUNDLENAME=. With remove set, a found value is taken out of the table
	 * under the key that matched and returned; a missing one yields def.
	 */
	private String getParam( Hashtable<String,String> ht, String key, String def, boolean remove ) {
		String r = ht.get(key);
		if( r == null ) {
			key = key.toLowerCase();
			r = ht.get(key);
		}
		
		if( r != null && remove )
			ht.remove(key);
		else
			r = def;
		
		return r;
	}
	
	/**
	 * Parses and returns column parameters.
	 * 
	 * <p>Splits the comma separated 'columns' parameter into an array.
	 * If 'columns' is not given (or it is empty) returns the given
	 * defaults.</p>
	 * 
	 * @return array containing parsed 'columns'
	 */	
	private String[] getColumnParam( Hashtable<String,String> params, String ...defaults )
	{
		// columns is removed like any other parameter; the value "*" is passed through and
		// prettyPrintList expands it to all keys.
		return splitColumns(getParam(params, "columns", null), defaults);
	}

	/**
	 * An integer is used as is, with no range check; otherwise one of the seven names, in any
	 * case, maps to a ProjectManager constant, and null gives normal. Any other text fails.
	 */
	private int getPriority( String priorityStr ) throws Exception {
		int priority = ProjectManager.PRIORITY_NORMAL;
		
		if( priorityStr != null ) {
			try {
				priority = Integer.parseInt( priorityStr );
			} catch( NumberFormatException nfe ) {
				if( priorityStr.equalsIgnoreCase("HIGHEST") ) priority = ProjectManager.PRIORITY_HIGHEST;
				else 
				if( priorityStr.equalsIgnoreCase("HIGH") ) priority = ProjectManager.PRIORITY_HIGH;
				else 
				if( priorityStr.equalsIgnoreCase("ABOVE_NORMAL") ) priority = ProjectManager.PRIORITY_ABOVE_NORMAL;
				else 
				if( priorityStr.equalsIgnoreCase("NORMAL") ) priority = ProjectManager.PRIORITY_NORMAL;
				else 
				if( priorityStr.equalsIgnoreCase("BELOW_NORMAL") ) priority = ProjectManager.PRIORITY_BELOW_NORMAL;
				else 
				if( priorityStr.equalsIgnoreCase("LOW") ) priority = ProjectManager.PRIORITY_LOW;
				else 
				if( priorityStr.equalsIgnoreCase("LOWEST") ) priority = ProjectManager.PRIORITY_LOWEST;
				else
					throw new Exception("Unknown priority: " + priorityStr);
			}
		}
		return priority;
	}
	
	/**
	 * VALLEZA_SESSION_STORE wins; otherwise the store is .valleza_session_store in the user's home
	 * directory.
	 */
	private String findSessionStore() {
		String sessionStore = null;
		String env = System.getenv("VALLEZA_SESSION_STORE");
		if (env != null) {
			sessionStore = env;
		} else {
			sessionStore = System.getProperty("user.home") + File.separator
					+ ".valleza_session_store";
		}
		return sessionStore;
	}
	
	/**
	 * With positional ids, opens a new handle per id and sets its project id; these handles are
	 * not added to handleStore here. Without ids, or with args null, returns a copy of
	 * handleStore. A non-numeric id throws NumberFormatException.
	 */
	private Vector<Integer> getHandleList( int i, String[] args ) {
		Vector<Integer> handles = new Vector<Integer>();
		if( args != null && i < args.length ) {
			while( i < args.length ) {
				int handle = gm.open();
				String pidStr = args[i++];
				int projectid = Integer.parseInt(pidStr);
				handles.add(handle);
				pm.setProjectId( handle, projectid );
			}
		} else {
			handles.addAll(handleStore);
		}
		return handles;
	}
	
	/**
	 * Opens a handle and records it in handleStore so later commands without ids can reach it.
	 */
	private int open() {
		int handle = gm.open();
		handleStore.add(handle);
		return handle;
	}
	
	@SuppressWarnings("unused")
	private void close( int handle ) {
		handleStore.remove( (Integer)handle );
		gm.cleanup(handle);
		gm.close(handle);
	}

	/**
	 * Zero means success; any other code becomes a VallezaException, which parseCommand turns into
	 * readable text.
	 */
	private void checkStatusCode( int statuscode, String msg ) throws VallezaException {
		if( statuscode != 0 )
			throw new VallezaException( statuscode, msg );
	}

	/**
	 * Runs a program over many jobs as one project and by default streams the results into local
	 * files. Jobs come from peachvector (one per value, seen as %P(peachparam)), from jobs=N
	 * (indexed by %P(jobidx)) or from JobInputFiles; projectid= instead reattaches to an existing
	 * project and only collects results. Setup fills a Peach object (executables, data bundle, job
	 * files, parameters, output names), then execute starts it; detach=true prints the id and
	 * returns. A shutdown hook handles interrupts while results are awaited.
	 */
	private void peach( Hashtable<String,String> params, int i, String[] args )
			throws Exception {

		String name = getParam(params, "name", "CLI");
		final String cmd = getParam(params, "command", null);
		String parameters = getParam(params, "parameters",  "");
		final String outputfiles = getParam(params, "outputfiles",  null);
		final String separator = getParam(params, "separator", " ");
		final String peachvectorstr = getParam(params, "peachvector", null);
		final String jobstr = getParam(params, "jobs", null);
		String platform = getParam( params, "platform", null);
		String environment = getParam( params, "environment", null);
		final String jobparameters = getParam( params, "jobparameters", null);
		final String projectparameters = getParam( params, "projectparameters", null);
		final String bundleparameters = getParam( params, "bundleparameters", null);
		final String messages = getParam( params, "messages", null);
		final String statistics = getParam( params, "statistics", null);
		final String destination = getParam( params, "destination", "output/");
		final String remoteExecutable = getParam( params, "remoteexecutable", null);
		final String binarybundleparameters = getParam( params, "binarybundleparameters", null);
		final String imports = getParam( params, "imports", "");
		final String preCopyFiles = getParam( params, "copy", null);
		String priority =  getParam(params, "Priority", "NORMAL");
		String description = getParam(params, "Description", "");
		final String projectId = getParam(params, "ProjectId", null);
		final String jobinputfilesstr = getParam( params, "JobInputFiles", null);
		final String jobinputfilenamesstr = getParam( params, "JobInputFileNames", null);
		final String streaming = getParam( params, "streaming", "true");
		final String detach = getParam( params, "detach", "false");
		final String download = getParam( params, "downloadResults", "true");

		// Every key is read above this check, so only misspelt keys remain.
		checkUnknownParameters(params);

		boolean readmode = false;
		boolean verbose = true;
		boolean stats = true;
		boolean remote = false;
		boolean stream = true;
		boolean detachMode = false;
		boolean downloadMode = true;
		
		if( projectId == null ) {
		
			if( cmd == null )
				throw new Exception( "No command specified" );
			if( outputfiles == null )
				throw new Exception( "No outputfiles defined" );
		
			// read mode is detected by finding parseStream on the current thread's stack; stdin
			// then carries commands, so <stdin> inputs are refused below.
			StackTraceElement[] stack = (Thread.currentThread()).getStackTrace();
			for( int si = 0; si < stack.length; ++si ) {
				if( stack[si].getMethodName().equals("parseStream") )
					readmode = true;
			}
		}
		
		// messages=false also turns statistics off, but an explicit statistics= decides either
		// way.
		if( messages != null && (messages.toLowerCase().equals("false") || messages.equals("0")) ) {
			verbose = false;
			stats = false;
		}
		if( statistics != null ) {
			if( statistics.toLowerCase().equals("false") || statistics.equals("0") )
				stats = false;
			else 
				stats = true;
		}
		// These flags change from their default only on false/true in any case or on 0/1 for the
		// non-default value; any other text keeps the default.
		if( streaming.toLowerCase().equals("false") || streaming.equals("0") )
			stream = false;
		
		if( detach.equalsIgnoreCase("true") || detach.equals("1") )
			detachMode = true;
		if( download.equalsIgnoreCase("false") || download.equals("0") )
			downloadMode = false;
		
		// One reader over stdin serves peachvector, JobInputFiles and the y/n answer in the
		// shutdown hook.
		BufferedReader br = new BufferedReader( new InputStreamReader(System.in) );
		
		String line = "";
		// st survives the peachvector loop: tokens left on the last line read go to JobInputFiles
		// when that also reads stdin.
		StringTokenizer st = null;

		Hashtable<String,String> files = new Hashtable<String,String>();
		Vector<String> peachvector = new Vector<String>();
		int jobs = -1;
		if( projectId == null ) {
		
			if( remoteExecutable != null && 
					(remoteExecutable.toLowerCase().equals("true") ||
					 remoteExecutable.equals("1") ) ) remote = true;
		
			// A new project needs at least one source of jobs.
			if(jobstr==null && peachvectorstr==null && jobinputfilesstr==null)
				throw new VallezaException(Support.ERROR, "'Peachvector' or 'Jobs' or 'JobInputFiles' must be defined");
		
			if( peachvectorstr != null ) {
				// Values are split by separator, a space by default. From stdin, reading stops at
				// end of input or once jobs= values are collected; e.g. jobs=3 and the line a b c
				// d give a, b, c, with d left in st.
				if( peachvectorstr.toLowerCase().equals("<stdin>") ) {
					if( readmode )
						throw new Exception("Command \"read\" does not support peachvector=\"<stdin>\"");	
				
					// create peachvector from input items
					int added = 0;
					if( jobstr != null )
						jobs = Integer.parseInt(jobstr);
				
					while( jobs == -1 || added < jobs ) {
						line = br.readLine();
						if( line == null )
							break;
				
						st = new StringTokenizer(line,separator);
						while( st.hasMoreTokens() && (jobs == -1 || added < jobs) ) {
							peachvector.add( st.nextToken() );
							++added;
						}
					}
				
				} else {
					// use peachvector given in command line
					StringTokenizer st2 = new StringTokenizer(peachvectorstr,separator);
					while( st2.hasMoreTokens() ) {
						peachvector.add( st2.nextToken() );
					}
				}
			
				if( peachvector.size() == 0 )
					throw new VallezaException(Support.ERROR, "'Peachvector' is empty");
			
			} else {
				// Without a peachvector, jobs= must be a positive number.
				if( jobstr != null ) {
					jobs = Integer.parseInt(jobstr);
					if( jobs <= 0 )
						throw new VallezaException(Support.ERROR, "'Jobs' must be greater than zero" );
				}
			}
		
			// <param> in the program parameters becomes the job's peachvector value or its job
			// index; e.g. parameters="-n <param>" gives -n %P(peachparam) when a peachvector is
			// used.
			if( peachvector.size() > 0 )
				parameters = parameters.replace("<param>", "%P(peachparam)");
			else
				parameters = parameters.replace("<param>", "%P(jobidx)");
		
			Vector<String> filelist = new Vector<String>();
			while( i < args.length )
				filelist.add( args[i++] );

			// Extra positional files are flattened to base names; of two files with the same base
			// name, the later one replaces the earlier.
			files = getFiles( filelist, null, null, true);
		}
		
		// With projectid= only messages, close and stream are set before results are collected;
		// all setup below is skipped.
		Peach peach = gm.newPeach( name );

		if( projectId == null ) {	
			peach.setPriority( priority );
			peach.setDescription( description );

		} else {
			peach.setProjectId( Integer.parseInt( projectId ));
		}
		
		peach.setMessages(verbose);
		peach.setClose(true);
		// Results are streamed only when this process will wait for and download them; detach or
		// downloadResults=false turn streaming off.
		if( detachMode == false && downloadMode == true )
			peach.setStream(stream);
		else
			peach.setStream(false);

		if( projectId == null ) {
	
			// remoteexecutable=true passes command unchanged to setExecutable, with no local file
			// check. Otherwise command is a comma list of local files, each optionally tagged
			// ;osname=...;osarch=..., e.g. bin/a;osname=Linux,bin/a.exe;osname=Windows adds two
			// executables; every file must exist.
			if( remote )
				peach.setExecutable(cmd);
		
			else {
				StringTokenizer st3 = new StringTokenizer(cmd, ",");
			
				while( st3.hasMoreTokens() ) {
					String command = st3.nextToken();
			
					StringTokenizer st2 = new StringTokenizer(command, ";");
					String cmdname = null;
					String osname = null;
					String osarch = null;
					if( st2.hasMoreTokens() )
						cmdname = st2.nextToken();

					while( st2.hasMoreTokens() ) {
						String param = st2.nextToken();
						if( param.startsWith("osname=") )
							osname = param.replace("osname=", "");
						else if( param.startsWith("osarch=") )
							osarch = param.replace("osarch=", "");
					}

					File f = new File(cmdname);
			
					if( f.exists() == false )
						throw new VallezaException(Support.ERROR, "Unable to find file '" + cmdname + "'");
					peach.addExeFile( "exe", cmdname, osname, osarch );
				}
			}
	
			// binarybundleparameters, bundleparameters, projectparameters and jobparameters are
			// all comma lists of k=v read by parseParameters.
			if( binarybundleparameters != null )
				peach.putAllExeExtras( parseParameters(binarybundleparameters) );
	
			// imports defaults to empty, which adds none.
			if( imports != null ) {
				StringTokenizer st2 = new StringTokenizer(imports, ",");
				while( st2.hasMoreTokens() )
					peach.addExeImport(st2.nextToken());
			}
	
			Hashtable<String,String> extras = new Hashtable<String,String>();
			// Data files go into a separate data bundle. Without copy= every file is copied
			// (setDataCopy(true)); copy= turns that off and, when not empty, names the files to
			// copy. Each file gets an ExternalResources entry under resource peach_datafiles_0.
			if( files.size() > 0 ) {
				peach.newDataBundle();
				if( preCopyFiles == null )
					peach.setDataCopy(true);
				else {
					peach.setDataCopy(false);
					if( preCopyFiles.length() > 0 )
						extras.put("Copy", preCopyFiles );
				}
				String copyFiles = "";
				String resources = "";
				for( String fn : files.keySet() ) {
					if( resources.length() > 0 ) resources += ",";
					resources += fn + ";resource=peach_datafiles_0";
				}
				extras.put("ExternalResources", resources);
		
				for( String fn : files.keySet() )
					peach.addDataFile(files.get(fn));
				peach.putAllDataExtras(extras);
			}

			extras = new Hashtable<String,String>();

			// JobInputFiles lists, for each job input file name in turn, one file per job. The
			// tokens are cut into vectors of jobs entries, and job j gets entry j of every vector.
			// Example: jobs=2, JobInputFileNames="a b", JobInputFiles="x1 x2 y1 y2" give vectors
			// [x1 x2] and [y1 y2], so job 0 gets x1 as a and y1 as b. A short last vector fails.
			if( jobinputfilesstr != null ) {
				// parse jobinputfiles (also stdin)

				Vector<Vector<String>> jobinputfiles = new Vector<Vector<String>>();

				// parse jobinputfilenames
				Vector<String> jobinputfilenames = new Vector<String>();
				if( jobinputfilenamesstr != null ) {
					StringTokenizer st2 = new StringTokenizer(jobinputfilenamesstr, separator);
					while( st2.hasMoreTokens() )
						jobinputfilenames.add(st2.nextToken());
				}
				// A peachvector fixes the job count; with no count known, jobs becomes -1 and
				// checkSize records that the count must be worked out from the file list.
				if( peachvector.size() > 0 )
					jobs = peachvector.size();

				boolean checkSize = false;

				if( jobs <= 0 ) {
					jobs = -1;
					checkSize = true;
				}

				int added = 0;
				if( jobinputfilesstr.toLowerCase().equals("<stdin>") ) {
					// Read stdin as long as jobinput files has been added for
					// all items from peachvector
					if( readmode )
						throw new Exception("Command \"read\" does not support JobInputFiles=\"<stdin>\"");

					// Tokens left in st from the peachvector read come first, then further stdin
					// lines; each full group of jobs tokens becomes one vector.
					Vector<String> jobfiles = new Vector<String>();

					// Read JobInputFiles from st parsed already in peachvector filling
					while( st != null && st.hasMoreTokens() ) {
						while( (jobs == -1 || added < jobs) && st.hasMoreTokens() ) {
							jobfiles.add( st.nextToken() );
							++added;
						}

						if( added == jobs ) {
							jobinputfiles.add(jobfiles);
							jobfiles = new Vector<String>();
							added = 0;
						}
					}
					// Lines are read until end of input; with jobs = -1 every token lands in a
					// single vector, which the split below divides.
					do {
						if( added==0 ) jobfiles = new Vector<String>();
						while( (line = br.readLine()) != null ) {
							if( jobs == -1 || added < jobs ) {

								st = new StringTokenizer(line, separator);
								while( st.hasMoreTokens() && (jobs == -1 || added < jobs) ) {
									jobfiles.add(st.nextToken());
									++added;
								}

							} else break;
						}
						if( added > 0 ) {
							if( added < jobs ) {
								String error = "'JobInputFiles' must match to 'Jobs' or "+
															 "'PeachVector' length";
								throw new VallezaException(Support.ERROR, error );
							}

							jobinputfiles.add(jobfiles);
							added = 0;
						}

					} while( line != null );
				} else {
					// parse jobinputfiles
					st = new StringTokenizer(jobinputfilesstr, separator);
					// Tokens are grouped by jobs; with jobs = -1, ++added never equals it, so all
					// tokens form one vector.
					Vector<String> jobfiles = new Vector<String>();
					while( st.hasMoreTokens() ) {
						jobfiles.add( st.nextToken() );

						if( ++added == jobs ) {
							jobinputfiles.add(jobfiles);
							jobfiles = new Vector<String>();
							added = 0;
						}
					}
					if( added > 0 ) {
						if( added < jobs ) {
							String error = "'JobInputFiles' must match to 'Jobs' or "+
														 " 'PeachVector' length";
							throw new VallezaException(Support.ERROR, error );
						}
						jobinputfiles.add(jobfiles);
					}
				}

				// With no known count and several names, the single vector is split evenly: 6
				// files and 2 names give jobs = 3 and vectors [f1 f2 f3] and [f4 f5 f6]. A length
				// that does not divide evenly fails.
				if( checkSize && jobinputfilenames.size() > 1 ) {
					Vector<String> jobfiles = jobinputfiles.get(0);
					if( jobfiles == null || jobfiles.isEmpty() ||
											   (jobfiles.size()%jobinputfilenames.size()) > 0) {
						String error = "'JobInputFiles' must match to 'JobInputFileNames'"+
														"length";
						throw new VallezaException(Support.ERROR, error );
					}

					jobinputfiles = new Vector<Vector<String>>();

					jobs = jobfiles.size()/jobinputfilenames.size();
					for( int j=0; j < jobfiles.size(); j+=jobs ) {
						jobinputfiles.add( new Vector<String>(jobfiles.subList(j, j+jobs)));
					}
				} else {
					// Otherwise the job count is the length of the first vector.
					Vector<String> jobfiles = jobinputfiles.get(0);
					jobs = jobfiles.size();
				}
				
				if( checkSize == false && peachvector.size() > 0 && jobs != peachvector.size() ) {
					String error = "'JobInputFiles' must match to 'Jobs' or "+
							 " 'PeachVector' length";
					throw new VallezaException(Support.ERROR, error );
				}

				// When names are given, there must be exactly one vector per name.
				if( jobinputfilenames.size() > 0 ) {
					if( jobinputfilenames.size() != jobinputfiles.size() ) {
						String error = "'JobInputFiles' must match to 'JobInputFileNames'"+
														"length and/or 'PeachVector' length";
						throw new VallezaException(Support.ERROR, error );
					}
					peach.setJobFileNames( jobinputfilenames.toArray(new String[0]) );
				}
				// Each job gets one file from each vector, in vector order.
				for( int j=0; j < jobs; ++j ) {
					Vector<String> filenames = new Vector<String>();
					for( int k=0; k < jobinputfiles.size(); ++k )
						filenames.add( jobinputfiles.get(k).get(j) );
					peach.addJobFile(filenames.toArray(new String[0]));
				}
			}
			if( peachvector.size() == 0 && jobs == 0 )
				throw new VallezaException(Support.ERROR, "'Peachvector' or 'Jobs' or 'JobInputFiles' must be defined");

			// Parameters, Environment and the bundleparameters entries go into the executable
			// bundle extras.
			extras.put("Parameters", parameters);
			if( environment != null )
				extras.put("Environment", environment);	
			if( bundleparameters != null )
				extras.putAll( parseParameters(bundleparameters) );

			peach.putAllExeExtras(extras);
	
			// These parameters go to the project and also seed every job's table below, so
			// projectparameters and jobparameters reach each peachvector job.
			Hashtable<String,String> preJobParams = new Hashtable<String,String>();
			if( platform != null ) {
				// The platform value goes to valleza_worker_os when the server data "worker"
				// equals "worker", and to valleza_client_os otherwise.
				String worker = (String)gm.getServerData("worker");
				if( worker != null && worker.equals("worker") )
					preJobParams.put( "valleza_worker_os", platform );
				else 
					preJobParams.put( "valleza_client_os", platform );
			}
			if( projectparameters != null )
				preJobParams.putAll( parseParameters(projectparameters) );
			if( jobparameters != null )
				preJobParams.putAll( parseParameters(jobparameters) );
	
			peach.putAllProjectParams( preJobParams );
	
			// outputfiles is a comma list; each name is added as an output file.
			st = new StringTokenizer(outputfiles, ",");
			while( st.hasMoreTokens() )
				peach.addOutputFile(st.nextToken());
	
			Vector<Hashtable<String,String>> pv = new Vector<Hashtable<String,String>>();
			// With a peachvector, each job gets a copy of the project parameters plus peachparam
			// set to its value; otherwise only the job count is given.
			if( peachvector.size() > 0 ) {
				for( int j=0; j < peachvector.size(); ++j ) {
					Hashtable<String,String> jobParams = new Hashtable<String,String>(preJobParams);
					jobParams.put("peachparam", peachvector.get(j) );
					pv.add(jobParams);
				}
				peach.setJobParams(pv);
			} else {
				peach.setJobs(jobs);
			}
	
			int status;
			// A failed start is printed with the last logged error and ends the command without an
			// exception, so the exit code stays 0.
			if( (status=peach.execute()) != 0 ) {
				System.err.println( "Error in executing peach: " + support.describeStatusCode(status));
				System.err.println( "Last error message in log: " + support.getLastErrorMessage() );
				peach.done();
				return;
			}
		
			// Detached: the project is kept (setRemove(false)), its id is printed for a later
			// projectid= run, and done ends the local side.
			if( detachMode ) {
				peach.setRemove(false);
				System.out.println( peach.getProjectId() );
				peach.setMessages(false);
				peach.done();
				return;
			}
		}
		
		Thread t;
		File f = null;
		// Default result name; %pid and %jobid are replaced for each file.
		String filename = "output_%pid_%jobid";
		if( downloadMode ) {
			// A destination containing % is a path pattern: res/out_%jobid.txt gives directory res
			// and pattern out_%jobid.txt. Otherwise it is a directory (output/ by default) used
			// with the default pattern. The directory is created when missing.
			if( destination.contains("%") ) {
				f = new File(destination).getParentFile();
				if( f == null ) f = new File(".");
				filename = new File(destination).getName();
			} else {
				f = new File( destination );
			}
	
			if( f.exists() == false )
				f.mkdirs();
		}
		
		// The hook handles an interrupt while the project runs. A project that never got a handle,
		// has completed or has a non-positive status is only cleaned up with done(). For a running
		// project the user is asked, and "n" leaves it running. peachDoneExecuted makes done() run
		// at most once between the hook and the code below, for each peach command.
		peachDoneExecuted = false;
		Runtime.getRuntime().addShutdownHook( t = new Thread("ShutdownHook") {
			public void run() {
				if( peach != null ) {
					int handle = peach.getProjectHandle();
					if( handle < 0 ) {
						synchronized(peachDoneExecuted) {
							if( peachDoneExecuted )
								return;
							peachDoneExecuted = true;
						}
						peach.done();
						return;
					}
					
					int pid = peach.getProjectId();
					
					if( pm.isCompleted(handle) || pid < 0 ) {
						synchronized(peachDoneExecuted) {
							if( peachDoneExecuted )
								return;
							peachDoneExecuted = true;
						}
						peach.done();
						return;
					}
					
					int status = pm.getProjectStatus(handle);
					if( status <= 0 ) {
						synchronized(peachDoneExecuted) {
							if( peachDoneExecuted )
								return;
							peachDoneExecuted = true;
						}
						peach.done();
						return;
					}

					// The question repeats until an answer starts with y or n; a read error counts
					// as n.
					String response = "";
					while( response.equals("") ) {
						System.out.print(
								"Project " + 
								pid + 
								" is still running,"+ 
								" do you want to interrupt it "+
								"(y/n)?" );
	
						try {
							response = br.readLine();
						} catch( Exception e ) {
							System.err.println( "Error in reading response: " + e +
									"\nNot interrupting project." );
							response = "n";
						}
		
						if( response != null ) {
							response = response.toLowerCase();
		
							// y stops the project and then runs done(); n returns at once and
							// leaves the project running.
							if( response.startsWith("y") ) {
								pm.stopProject(handle);
					
								synchronized(peachDoneExecuted) {
									if( peachDoneExecuted )
										return;
									peachDoneExecuted = true;	
								}
								peach.done();
								return;
		
							} else if( response.startsWith("n") ) {
								return;
		
							} else response = "";
		
						} else {
							System.err.println( "Unable to read response, not interrupting project." );
						}
					}
				}
			}
		});
		
		if( downloadMode ) {
			// A result named like 123.data carries a job id whose low 16 bits (jobid & 0xffff)
			// give the index in the file name, e.g. 65539.data gives 3. Any other name uses the
			// running count j, starting at 1.
			Pattern p = Pattern.compile("^(\\d+)\\.data");
			long pid = peach.getProjectId();
			String result = null;
			int j = 0;
			while( (result=peach.nextFile()) != null ) {
				++j;
				if( verbose && j == 1 )
					support.log( "Copying result files into " + destination + "..." );
		
				String fn = null;
				File src = new File( result );
		
				long jobidx = j;
				Matcher m = p.matcher(src.getName());
				if( m.matches() ) {
					String jobidstr = m.group(1);
					long jobid = Long.parseLong(jobidstr);
					jobidx = jobid & 0xffff;
				}
		
				fn = filename.replace("%jobid", Long.toString(jobidx));
				fn = fn.replace("%pid", Long.toString(pid));
		
				File dst = new File(f, fn);
				// A rename is tried first; when it fails, as across file systems, the file is
				// copied with FileChannel.transferTo for srcs.available() bytes.
				if( src.renameTo(dst) == false ) {
					FileInputStream srcs = new FileInputStream(src);

					// Utilize FileChannel for faster results for large files
					FileOutputStream dsts = new FileOutputStream(new File(f, fn));
					srcs.getChannel().transferTo(0, srcs.available(), dsts.getChannel());
					dsts.flush();
					srcs.close();
					dsts.close();
				}
			}
			
			// With no result file at all, failure or an empty result is reported, done runs, and
			// the command still returns normally.
			if( j == 0 ) {
				int handle = peach.getProjectHandle();
				if( pm.isFailed(handle) )
					System.err.println( "Project failed, see log file for details" );
				else System.err.println( "No results downloaded" );
				peach.done();
				return;
			}
			
		} else {
			// Without download, a project whose status is above 0 is waited for with streaming
			// off; it is then not removed (setRemove(false)) and its id is printed.
			int handle = peach.getProjectHandle();
			if( pm.getProjectStatus(handle) > 0 ) {
				rm.setStreamResults(handle, false);
				pm.waitCompletion(handle);
			}
			peach.setRemove(false);
			System.out.println( peach.getProjectId() );
		}
		
		// Statistics are logged only when messages are off but statistics are on, and only while
		// done() has not run yet.
		if( verbose == false && stats ) {
			synchronized(peachDoneExecuted) {
				if( peachDoneExecuted == false ) {
					int handle = peach.getProjectHandle();
					String statString = pm.getStatisticsString( handle );
					support.log( statString );
				}
			}
		}

		try {
			// Removing the hook can throw once shutdown has started; that is ignored, and the
			// check below still keeps done() from running twice.
			Runtime.getRuntime().removeShutdownHook( t );
		} catch( Throwable e ) {}

		synchronized(peachDoneExecuted) {
			if( peachDoneExecuted == false) {
					peachDoneExecuted = true;
					peach.done();
			}
		}
	}
	
	/**
	 * Parses comma-separated k=v pairs into a table. Double quotes protect commas and are dropped;
	 * keys are trimmed, values kept as written. Example: a=1,b="x,y" gives {a=1, b=x,y}. An '='
	 * after the first one in a pair is part of the value. An empty value in the middle is stored
	 * as "", but a last pair with an empty key or value is dropped.
	 */
	private Hashtable parseParameters( String parameters ) {
		Hashtable<String,String> params = new Hashtable<String,String>();
		boolean quoted = false;
		boolean value = false;
		String k="", v="";
		char c;
		for(int j=0; j < parameters.length(); ++j ) {
			c = parameters.charAt(j);

			// The first unquoted '=' switches to the value, and the next character is taken at
			// once so the '=' itself is never stored.
			if( quoted==false && value == false && c == '=' ) {
				c = parameters.charAt(++j);
				value = true;
			}

			if( c == '"' ) {
				if( quoted == true )
					quoted = false;
				else
					quoted = true;
			} else if( c == ',' && quoted == false ) {
				params.put( k.trim(), v );
				k="";
				v="";
				value = false;
			} else if( value == false )
				k += c;
			else
				v += c;
		}
		if( k.length() > 0 && v.length() > 0 )
			params.put( k.trim(), v );

		return params;
	}
	
	/**
	 * Prints the build and SDK version strings from gm; no session is needed.
	 */
	private void printVersion() {
		String sdkver = gm.getSDKVersion();
		String implver = gm.getImplVersion();
		
		System.out.println( "Valleza CLI, build: " + implver );
		System.out.println( "SDK: " + sdkver );
	}
	
	/**
	 * Expands a list of paths into a table from name in the bundle to local path. Directories
	 * append their entries to the same list, so the loop walks whole trees, and missing names are
	 * tried as wildcard patterns whose matches are appended too; the caller's Vector grows as a
	 * result. Names that match nothing are dropped silently.
	 */
	private Hashtable<String,String> getFiles( Vector<String> filelist, String trimPath,
			String prependPath, boolean flatten ) {
		Hashtable<String,String> files = new Hashtable<String,String>();
		File f;
		String fn;
		for( int j=0; j < filelist.size(); ++j ) {
			fn = filelist.get(j);
			f = new File( fn );
			if( f.exists() ) {
				if( f.isDirectory() ) {   
					File[] subDirFiles = f.listFiles();
					for( File subf : subDirFiles )
						filelist.add( f + File.separator + subf.getName() );
				} else {
					String tfn = fn;
		
					// trimPath is a regular expression and only its first match is removed;
					// prependPath is then joined with File.separator. Example:
					// build/classes/a/B.class with trimpath build/classes/ and prependpath lib
					// gives lib/a/B.class, or B.class when flattened.
					if( trimPath != null && trimPath.equals("") == false )
						tfn = tfn.replaceFirst(trimPath, "");
					if( prependPath != null && prependPath.equals("") == false )
						tfn = prependPath + File.separator + tfn;
		
					if( flatten ) {
						File f2 = new File( tfn );
						tfn = f2.getName();
					}
					files.put(tfn, fn);
				}
			} else {
				// local file not found -- try to expand the name as a
				// wildcard pattern (* and ?) and add the matching files
				Vector<String> mg = matchFileGlob( fn );
				if( mg != null )
					filelist.addAll(mg);
			}
		}
		
		return files;
	}
	
	private Vector<String> matchFileGlob( String fn ) {	
		Vector<String> filelist = null;
		if( fn.contains("*") || fn.contains("?") ) {
			File f = new File(fn);
			String path = f.getParent();
			String name = f.getName();
		
			String regex = name.replace(".", "\\.");
			regex = regex.replace("*", ".*");
			regex = regex.replace("?", ".");
		
			Pattern p = Pattern.compile(regex);
		
			File dir = null;
			if( path == null )
				dir = new File(".");
			else
				dir = new File(path);
		
			File[] dirFiles = dir.listFiles();
			for( int k=0; k < dirFiles.length; ++k ) {
				String dfn = dirFiles[k].getName();
				Matcher m = p.matcher(dfn);
				if( m.matches() ) {
					String fullfile;
					if( path == null )
						fullfile = dfn;
					else
						fullfile = path + File.separator + dfn;
				
					if( filelist == null )
						filelist = new Vector<String>();
					filelist.add( fullfile );
				}
			}
		}
			
		return filelist;
	}
	
	/**
	 * These overloads default to no filter, headers on and the separator " | ".
	 */
	private void prettyPrintList( Vector<Hashtable<String,String>> list, String[] keys ) {
		prettyPrintList(list, keys, null);
	}
	
	/**
	 * Decides, row by row, whether prettyPrintList prints that row.
	 */
	private interface PrettyPrintFilter {
		boolean isAcceptable(Hashtable<String,String> item);
	}
	
	private void prettyPrintList( Vector<Hashtable<String,String>> list,
			String[] keys, PrettyPrintFilter filter ) {
		prettyPrintList( list, keys, filter, true, " | " );
	}
	
	/**
	 * Prints rows as a table with one column per key. Column widths are the longest of the header
	 * and every value, counted over all rows including those the filter drops. Padding is applied
	 * only when the separator starts with a space, so separator=, gives unpadded comma lines. The
	 * header line prints even when no row passes, and a missing value prints as null.
	 */
	private void prettyPrintList( Vector<Hashtable<String,String>> list,
			String[] keys, PrettyPrintFilter filter, boolean headers, String separator ) {
		// columns=* expands to every key found in any row, in first-seen order, which follows
		// Hashtable iteration order.
		if( keys != null && keys.length == 1 && keys[0].equals("*") ) {
			Vector<String> keyNames = new Vector<String>();
			for( Hashtable<String,String> item : list ) {
				for( String keyName : item.keySet() ) {
					if( keyNames.contains(keyName) == false )
						keyNames.add(keyName);
				}
			}
			keys = keyNames.toArray(new String[0]);
		}

		int columnWidths[] = new int[keys.length];
		
		for( int i=0; i < keys.length; ++i )
			columnWidths[i] = keys[i].length();
		for( Hashtable<String,String> item : list ) {
			for( int i=0; i < keys.length; ++i ) {
				String value = item.get(keys[i]);
				if( value != null ) {
					int len = value.length();
					if( len > columnWidths[i] )
						columnWidths[i] = value.length();
				}
			}
		}
		
		if( headers ) {
			StringBuffer hbuf = new StringBuffer();
			for( int i=0; i < keys.length; ++i ) {
				if( hbuf.length() > 0 )
					hbuf.append(separator);
				if( separator.startsWith(" ") )
					hbuf.append( String.format("%-" + columnWidths[i] + "s", keys[i]) );
				else hbuf.append( keys[i] );
			}
			System.out.println( hbuf );
		}
		for( Hashtable<String,String> item : list ) {
			if( filter != null && filter.isAcceptable(item) == false )
				continue; 
			
			StringBuffer buf = new StringBuffer();
			for( int i=0; i < keys.length; ++i ) {
				String value = item.get(keys[i]);
				if( i > 0 )
					buf.append( separator );
				if( separator.startsWith(" ") )
					buf.append( String.format( "%-" + columnWidths[i] + "s", value ));
				else buf.append( value );
			}
			System.out.println( buf );
		}
	}
	
	/**
	 * Splits on commas and trims each name; StringTokenizer skips empty pieces, so "a,,b" gives a
	 * and b. Null or empty input yields the defaults.
	 */
	private String[] splitColumns( String str, String[] defaults ) {
		String token;
		if( str == null || str.equals("") ) {
			return defaults;
		}
		
		StringTokenizer toknz = new StringTokenizer( str, "," );
		
		Vector<String> list = new Vector<String>();
		while( toknz.hasMoreTokens() ) {
			token = toknz.nextToken();
			list.add(token.trim());
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Assigns (mode 1) or unassigns (mode -1) each comma-separated group; a "-" entry is skipped,
	 * so group=- changes nothing. The first group for which UserManager throws stops the loop, and
	 * earlier groups stay changed.
	 */
	private void workerGroupAssignmentHelper( String login, String groups, int mode )
			throws Exception {

		final int ASSIGN = 1;
		final int UNASSIGN = -1;

		if( mode != ASSIGN && mode != UNASSIGN)
			throw new Exception("invalid assignment mode");

		String groupname;
		StringTokenizer toknz = new StringTokenizer( groups, "," );
	
		while( toknz.hasMoreTokens() ) {
			groupname = toknz.nextToken();
			if( groupname.equals("-") )
				continue;
		
			if( mode == ASSIGN )
				um.assignWorkerGroup(login, groupname);
		
			else if( mode == UNASSIGN )
				um.unAssignWorkerGroup(login, groupname);
		}
	}
	
	/**
	 * Builds a filter from comma separated key=regex pairs.
	 */
	private PrettyPrintFilter buildFilter( final String filter ) {
		return buildFilter( filter, null );
	}
	
	/**
	 * Combines an optional prior filter with filter= rules: the prior filter must accept first,
	 * then each key=regex pair must match the whole value under that key. A row lacking the key
	 * passes that pair, and pieces without '=' are ignored. Since pairs are split at commas, a
	 * regex cannot contain one. Example: status=run.*,alias=w1 keeps rows whose status starts with
	 * run and whose alias is exactly w1.
	 */
	private PrettyPrintFilter buildFilter( final String filter, final PrettyPrintFilter otherFilter ) {
		PrettyPrintFilter ppf = new PrettyPrintFilter() {
			public boolean isAcceptable( Hashtable<String,String> item ) {
				if( otherFilter != null && otherFilter.isAcceptable(item) == false )
					return false;
				
				if( filter == null )
					return true;
				
				StringTokenizer st = new StringTokenizer(filter, ",");
				while( st.hasMoreTokens() ) {
					String s = st.nextToken();
					String[] f = s.split("=", 2);
					if( f.length == 2 ) {
						String value = item.get(f[0]);
						if( value != null && value.matches(f[1]) == false )
							return false;
					}
				}
				
				return true;
			}	
		};
		return ppf;
	}
}
