package fi.valleza.user.bundlecreator;

import fi.valleza.user.BundleManager;
import fi.valleza.user.Configuration;
import fi.valleza.user.VallezaManager;
import fi.valleza.user.VallezaManagerFactory;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Thread for creating bundles.
 *
 */
public class CreatorThread extends Thread
{

	/** BundleCreator GUI. */
	private BundleCreator bc;

	/** wherefrom configuration is read. */
	private String iniFile;

	/** Bundle name. */
	private String bundleName;

	/** Bundle version. */
	private String bundleVersion;

	/** Bundle description. */
	private String description;

	/** Bundle imports. */
	private String imports;

	/** Bundle exports. */
	private String exports;

	/** Bundle resource. */
	private String resource;

	/** Bundle natives. */
	private String natives;

	/** Bundle category. */
	private String category;

	/** Executors. */
	private String executor;

	/** Output directory. */
	private String output;

	/** All files for bundle -- hash by target path. */
	private Hashtable<String, String> files;

	/** Extra headers for bundle -- hash by name. */
	private Hashtable<String, String> extras;

	/** Logger where event log is to be sent. */

	private Logger log;

	/**
	 * Creates a new CreatorThread.
	 *
	 * @param bc BundleCreator GUI.
	 * @param iniFile wherefrom configuration is read.
	 * @param bundleName Bundle name.
	 * @param bundleVersion Bundle version.
	 * @param description Bundle description.
	 * @param imports Bundle imports.
	 * @param exports Bundle exports.
	 * @param resource Bundle resource.
	 * @param natives Bundle natives.
	 * @param category Bundle category.
	 * @param executor Bundle executor.
	 * @param extras Extra headers for bundle --  hash by name.
	 * @param files All files for bundle --  hash by target path.
	 * @param output Output directory.
	 * @param log Logger where event log is to be sent.
	 */
	public CreatorThread(final BundleCreator bc, final String iniFile, final String bundleName,
			final String bundleVersion, final String description, final String imports,
			final String exports, final String resource, final String natives, final String category,
			final String executor, final Hashtable<String, String> extras, final Hashtable<String, String> files,
			final String output, final Logger log)
	{
		this.bc = bc;
		this.iniFile = iniFile;
		this.bundleName = bundleName;
		this.bundleVersion = bundleVersion;
		this.description = description;
		this.imports = imports;
		this.exports = exports;
		this.resource = resource;
		this.natives = natives;
		this.category = category;
		this.executor = executor;
		this.extras = extras;
		this.files = files;
		this.output = output;
		this.log = log;
	}

	/**
	 * Runnable for creating a bundle.
	 *
	 */
	public void run()
	{
		// creatorStarted here is paired with creatorFinished in the finally block, so the GUI
		// learns the run has ended on every path, failures included.
		bc.creatorStarted();

		// The manager is fetched before the try block so the finally block can always call unload
		// on it.
		VallezaManager gm = VallezaManagerFactory.getVallezaManager();
		BundleManager bm = gm.bundleManager();


		bc.resetBars();
		try
		{
			System.out.println("Initializing...");
			bc.status("Initializing...");
			log.info("Initializing...");
			Configuration conf = new Configuration();
			conf.readFile(iniFile);

			conf.setStatusWindow(null);
			// A non-zero code from init throws, which skips straight to the catch and the unload
			// in finally.
			int r = gm.init(conf);
			checkStatusCode(r, "Init failed");

			// The status window is registered only after init has returned 0, so upload progress
			// reaches the GUI.
			StatusWindowImpl swi = new StatusWindowImpl(bc);
			gm.registerStatusWindow(swi);

			System.out.println("...");
			// ver stays "" when the class has no package; getImplementationVersion returns null
			// when the manifest gives none, and that is logged as "null".
			String ver = "";
			Package pkg = this.getClass().getPackage();
			if (pkg != null)
			{
				ver = pkg.getImplementationVersion();
			}
			gm.support().log("Valleza BundleCreator: " + ver);

			System.out.println("Asking if exists...");
			log.info("Creating bundle \"" + bundleName + "\" version " + bundleVersion);
			// An existing name and version pair is reported as a warning, and nothing is created
			// or uploaded.
			boolean exists = bm.bundleVersionExists(bundleName, bundleVersion);
			if (exists)
			{
				System.out.println("Bundle exists already.");
				bc.status("Bundle exists already", true);
				log.warning("Bundle with the specified name and version already exists.");
			}
			else
			{
				System.out.println("Creating bundle...");
				bc.status("processing...");
				log.info("Creation started...");
				bc.beginCreate();
				int handle = gm.open();
				r = bm.createSignedBundle(handle, bundleName, description, bundleVersion, imports,
										  exports, natives, category, resource, "", executor,
										  extras, files, output);
				// endCreate runs before the code check, so the create phase is closed in the GUI
				// even when creation returns a non-zero code.
				bc.endCreate();
				checkStatusCode(r, "CreateSignedBundle failed");

				// A null output directory means the bundle is uploaded and approved; any other
				// value keeps the bundle local.
				if (output == null)
				{
					System.out.println("Uploading...");
					log.info("Uploading...");
					r = bm.uploadBundle(handle);
					checkStatusCode(r, "Upload failed");

					bc.beginApprove();
					System.out.println("Approving...");
					log.info("Approving...");
					r = bm.approveUploadedBundles(handle);
					bc.endApprove();
					checkStatusCode(r, "Approve failed");
					// A failed check above throws before cleanup and close, so only the unload in
					// finally runs for the handle.
					gm.cleanup(handle);
				}
				else
				{
					String msg = "Create locally checkbox ticked, "
					             + "upload skipped";
					System.out.println(msg);
					log.info(msg);
				}

				gm.close(handle);

				System.out.println("Created successfully");
				bc.status("Created successfully");
				log.info("Created successfully");
			}
		}
		catch (Exception e)
		{
			System.err.println(e);
			bc.status("Failed!", true);
			log.severe("Failed: " + e.getMessage());
		}
		catch (Throwable t)
		{
			System.err.println(t);

			bc.status("Failed!", true);
			log.severe("Failed: " + t.getMessage());
		}
		finally
		{
			System.out.println("unload");
			gm.unload(true, true);
			log.info("Unloaded");
			bc.creatorFinished();
		}
	}

	/**
	 * Check the status code.
	 *
	 * @param statuscode Status code returned by call
	 * @param msg Message to put into exception if code != 0.
	 * @throws Exception if code != 0.
	 */
	private void checkStatusCode(final int statuscode, final String msg) throws Exception
	{
		// Only 0 counts as success; any other code, negative or positive, throws with msg.
		if (statuscode != 0)
		{
			throw new Exception(msg);
		}
	}

}
