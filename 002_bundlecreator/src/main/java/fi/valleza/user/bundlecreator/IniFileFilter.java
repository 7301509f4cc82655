/*
 * Limits a Swing file chooser to directories and to files ending in .ini, which the chooser lists
 * as INI files.
 */
package fi.valleza.user.bundlecreator;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter for INI-extension files.
 *
 */
public class IniFileFilter extends FileFilter
{

	/**
	 * {@inheritDoc}
	 */
	public boolean accept(final File file)
	{
		boolean accepted = false;
		if (file.isDirectory())
		{
			accepted = true;
		}
		else
		{
			String name = file.getName();
			// Only these two exact casings match, so a name ending in .Ini is rejected.
			if (name.endsWith(".ini") || name.endsWith(".INI"))
			{
				accepted = true;
			}
		}
		return accepted;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
	{
		return "INI files (*.ini)";
	}
}
