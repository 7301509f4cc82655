package fi.valleza.user.bundlecreator;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for file table.
 *
 */
public class FileTableModel extends AbstractTableModel
{

	/** Serialization id. */
	private static final long serialVersionUID = 1L;

	/** Leading portion of filename to trim from/replace in target filename. */
	private String trimPath = null;

	/** Leading portion of filename, replaces trimmed portion. */
	private String prependPath = null;

	/** Files in the model. A FileAdder thread adds to it while the table reads it, so the methods that use it are synchronized. */
	private List<FileInfo> files;

	/**
	 * Class for storing file information.
	 */
	private class FileInfo
	{
		/** filename. */
		private String name;
		/** length in bytes. */
		private long length;

		/**
		 * Creates new FileInfo object.
		 *
		 * @param name Filename.
		 * @param length Length in bytes.
		 */
		FileInfo(final String name, final long length)
		{
			this.name = name;
			this.length = length;
		}

	}

	/**
	 * Creates a new FileTableModel.
	 */
	public FileTableModel()
	{
		// Column 0 is the stored name. Column 1 is worked out from trimPath and prependPath on
		// every read, so changing either one remaps all rows without touching stored names.
		files = new LinkedList<FileInfo>();
	}

	/**
	 * Adds a file to the model.
	 *
	 * @param f Filename.
	 * @param length Length in bytes.
	 */
	public synchronized void addFile(final String f, final long length)
	{
		files.add(new FileInfo(f, length));
	}

	/**
	 * Trim given portion of original filename.
	 *
	 * @param trimPath Path to remove
	 */
	public void setTrimPath(final String trimPath)
	{
		this.trimPath = trimPath;
		// A structure change makes the table redraw the derived Bundle File column.
		fireTableStructureChanged();
	}

	/**
	 * Prepend source filename.
	 *
	 * @param prependPath Path to prepend
	 */
	public void setPrependPath(final String prependPath)
	{
		this.prependPath = prependPath;
		fireTableStructureChanged();
	}

	/**
	 * Deletes rows from the model.
	 *
	 * @param rows Rows to delete.
	 */
	public synchronized void deleteRows(final int[] rows)
	{
		int row = 0;

		long start = System.currentTimeMillis();

		System.out.println("deleteRows sorting");
		// binarySearch needs a sorted array; the caller's array is sorted in place. Indexes refer
		// to positions before any removal, so {3, 1} removes the original rows 1 and 3.
		Arrays.sort(rows);
		System.out.println("deleteRows iterating");

		for (Iterator<FileInfo> it = files.iterator(); it.hasNext(); )
		{
			it.next();

			if (Arrays.binarySearch(rows, row) >= 0)
			{
				it.remove();
			}
			row++;
		}

		long end = System.currentTimeMillis();
		System.out.println("deleteRows done " + (end - start) + " ms");

		fireTableStructureChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount()
	{
		return 2;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized int getRowCount()
	{
		return files.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized Object getValueAt(final int row, final int col)
	{

		// Rows past the end give null instead of throwing.
		if (row >= files.size())
		{
			return null;
		}

		String f = files.get(row).name;
		if (f == null)
		{
			return null;
		}
		switch (col)
		{
		case 0:
			return f;
		case 1:
			return trim(f);
		default:
		break;
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName(final int column)
	{
		switch (column)
		{
		case 0:
			return "Local File";
		case 1:
			return "Bundle File";
		default:
		break;
		}

		return "?";
	}

	/**
	 * Returns length.
	 *
	 * @return Table size in bytes.
	 */
	public synchronized long getTotalLength()
	{
		long total = 0;
		for (FileInfo info : files)
		{
			// Files added twice are counted twice.
			total += info.length;
		}

		return total;
	}

	/**
	 * In case the source filename starts of the part to be trimmed, do it.
	 *
	 * @param f Unmodified filename.
	 * @return Trimmed filename.
	 */
	private String trim(final String f)
	{
		String targetfn = f;

		if (trimPath != null && !trimPath.equals(""))
		{
			try
			{
				// trimPath is a regular expression and its first match anywhere in the name is
				// removed. A pattern that doesn't compile is printed, and the name is kept as is.
				targetfn = targetfn.replaceFirst(trimPath, "");
			}
			catch (Exception e)
			{
				System.err.println("trim E: " + e);
			}
		}

		if (prependPath != null && !prependPath.equals(""))
		{
			try
			{
				// Example: trimPath "/data/" and prependPath "lib" turn "/data/a.txt" into
				// "lib/a.txt" where the separator is '/'.
				targetfn = prependPath + File.separator + targetfn;
			}
			catch (Exception e)
			{
				System.err.println("prepend E: " + e);
			}
		}
		return targetfn;
	}
}
