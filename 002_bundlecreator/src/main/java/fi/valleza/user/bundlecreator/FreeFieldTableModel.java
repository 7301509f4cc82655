package fi.valleza.user.bundlecreator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for freeform fields. These are simple name-value entries.
 *
 */
public class FreeFieldTableModel extends AbstractTableModel
{

	/** Serialization id. */
	private static final long serialVersionUID = 1L;

	/**
	 * Class for storing freeform field information.
	 */
	private class HeaderInfo
	{
		/** name. */
		private String name;
		/** value. */
		private String value;

		/**
		 * Creates new HeaderInfo object.
		 */
		HeaderInfo()
		{
			this.name = null;
			this.value = null;
		}

		/**
		 * Creates new HeaderInfo object.
		 *
		 * @param name Name of field.
		 * @param value Value of field.
		 */
		HeaderInfo(final String name, final String value)
		{
			this.name = name;
			this.value = value;
		}

	}

	/** A vector for fields. */
	private Vector<HeaderInfo> rows;

	/**
	 * Creates a new FreeFieldTableModel.
	 */
	public FreeFieldTableModel()
	{
		rows = new Vector<HeaderInfo>();
	}

	/**
	 * Add empty row to the table.
	 */
	public void addRow()
	{
		// A new row has null name and value until it is edited.
		HeaderInfo hi = new HeaderInfo();
		rows.add(hi);
		fireTableStructureChanged();
	}

	/**
	 * Delete rows from the table.
	 *
	 * @param drows Indexes of rows to delete.
	 */
	public void deleteRows(final int[] drows)
	{
		int row = 0;

		// The caller's array is sorted in place for binarySearch. Indexes refer to positions
		// before any removal, and duplicates remove a row only once.
		Arrays.sort(drows);

		for (Iterator<HeaderInfo> it = rows.iterator(); it.hasNext(); )
		{
			it.next();

			if (Arrays.binarySearch(drows, row) >= 0)
			{
				it.remove();
			}
			row++;
		}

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
	public int getRowCount()
	{
		return rows.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(final int row, final int column)
	{

		if (row >= rows.size())
		{
			return null;
		}
		switch (column)
		{
		case 0:
			return rows.get(row).name;
		case 1:
			return rows.get(row).value;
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
			return "Name";
		case 1:
			return "Value";
		default:
		break;
		}

		return "?";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCellEditable(final int row, final int column)
	{
		// Every cell is editable, so names and values are both typed in the table.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValueAt(final Object o, final int row, final int column)
	{
		// Non-String values and rows past the end are ignored; column 0 sets the name and column 1
		// the value.
		if (row < rows.size() && (o instanceof String))
		{
			HeaderInfo hi = rows.get(row);
			String s = (String)o;
			switch (column)
			{
			case 0:
				hi.name = s;
				return;
			case 1:
				hi.value = s;
				return;
			default:
			break;
			}
		}
	}
}
