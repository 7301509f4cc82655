/*
 * Checks a settings file from the command line. validate(String[]) picks the path from the first
 * argument or the working directory, then validate(String) gets a manager, turns on FINE logging
 * and loads the file with initFile. Failure is a missing file, a negative status or a stored last
 * error message; success unloads the manager.
 */
package fi.valleza.user;

import java.io.File;
import java.util.logging.Level;

public class ConfigurationValidator {

	protected ConfigurationValidator() {
		
	}
	
	private static void out(String m) {
		System.out.println("\n====="+m+"=====\n");
	}

	private static void err(String m) {
		System.err.println("\n!!!!!"+m+"!!!!!\n");
	}
	
	public static void validate(String[] args) throws Exception {
		
		out("Searching init file...");
		
		File gs = null;
		if (args.length > 0) {
			gs = new File(args[0]);
		} else {
			gs = new File (System.getProperty("user.dir"));
		}
		// A directory, including the default working directory, gets grid_settings.ini appended;
		// valleza_settings.ini is never looked for here.
		if (gs.isDirectory()) {
			gs = new File(gs, "grid_settings.ini");
		}
		if (! gs.exists()) {
			err("Unable to find init file '"+gs.getCanonicalPath()+"'");
			err("Please give the grid_settings.ini location as command line parameter!");
			// Every failure path exits with status 1.
			System.exit(1);
		}
		out ("Init file found!");
		validate (gs.getCanonicalPath());
	}

	public static void validate (String file) {
	
		out ("Initializing VallezaManager...");
		
		VallezaManager gm = VallezaManagerFactory.getVallezaManager();
		Support support = gm.support();
		support.initLog(null, 0, 0, null, Level.FINE);

		out ("VallezaManager initialized!");
		out ("Validating initfile..");
		
		int result = 0;
		// Only CONNECTION_FAILED and INIT_KEYSTORE_ERROR get an extra hint.
		if ((result = gm.initFile(file)) < 0) {
			err("Error in reading initfile: " +support.describeStatusCode(result));
			if (result == Support.CONNECTION_FAILED) {
				err("Please check hostname and port!");
			} else if (result == Support.INIT_KEYSTORE_ERROR) {
				err("Please check alias and password!");
			}
			System.exit(1);
		}
		
		// A nonnegative status still fails if an error message was recorded while reading.
		String lastlog = support.getLastErrorMessage();
		if (lastlog != null) {
			out ("Error in reading initfile: "+lastlog);
			System.exit(1);
		}
		
		// Reached only on success, because every failure exits earlier.
		gm.unload(true, true);
		out ("Init file validated!");
		out ("Validation completed successfully!");
	}
	
}
