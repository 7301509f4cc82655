package fi.valleza.user.bundlecreator;

import java.io.File;
import java.util.Vector;

/**
 * Thread for adding files to the FileTableModel.
 *
 */
public class FileAdder extends Thread
{

	/** BundleCreator GUI. */
	BundleCreator bc;

	/** Table of files -- to be updated. */
	FileTableModel table;

	/** Source file list which is recursed. */
	File[] files;

	/** Thread running status, set from the UI thread by shutdown. */
	volatile boolean running = true;

	/**
	 * Creates a new FileAdder.
	 *
	 * @param bc BundleCreator GUI.
	 * @param table Table of files -- to be updated.
	 * @param files Source file list which is recursed.
	 */
	public FileAdder(final BundleCreator bc, final FileTableModel table, final File[] files)
	{
		this.bc = bc;
		this.table = table;
		this.files = files;
	}

	/**
	 * The added files are added recursively, like directories.
	 */
	public void run()
	{
		bc.beginFileAdd();
		for (File f : files)
		{

			// running is checked between top-level entries and inside addFile, so shutdown stops
			// the scan within the current directory.
			if (!running)
			{
				break;
			}

			addFile(f.getPath());
			bc.updateFileAdd();
			// The table is refreshed once after each top-level entry, besides the timed refreshes
			// inside addFile.
			table.fireTableStructureChanged();
		}
		bc.endFileAdd();
		bc.updateFileAdd();
	}

	/**
	 * Call this to gracefully shutdown the thread.
	 */
	public void shutdown()
	{
		running = false;
	}

	/**
	 * Adds list of files to table.
	 *
	 * @param nf Source file list which is recursed.
	 */
	private void addFile(final String nf)
	{
		// The scan is breadth-first. Directories themselves never reach the table, and a directory
		// that is empty or cannot be listed adds nothing.
		Vector<String> filelist = new Vector<String>();
		filelist.add(nf);

		long lastUpdate = 0;

		// the list grows while directories are expanded
		for (int j = 0; j < filelist.size(); j++)
		{
			if (!running)
			{
				return;
			}

			String fn = filelist.get(j);

			File f = new File(fn);

			if (f.exists())
			{

				if (f.isDirectory())
				{
					File[] subDirFiles = f.listFiles();
					if (subDirFiles != null && subDirFiles.length > 0)
					{
						for (File subf : subDirFiles)
						{
							if (!running)
							{
								return;
							}

							// Each child path is the parent path, a separator and the child name.
							filelist.add(f + File.separator + subf.getName());
						}
					}
				}
				else
				{
					table.addFile(fn, f.length());
					long now = System.currentTimeMillis();

					// Refreshes happen at most about once a second, e.g. 10000 files added over 3
					// seconds give about 3 refreshes.
					if (now - lastUpdate > 1000)
					{
						bc.updateFileAdd();
						table.fireTableStructureChanged();
						lastUpdate = now;
					}
				}
			}
		}
	}
}
