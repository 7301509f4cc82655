package fi.valleza.user.configurator;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class DirBrowser {
	JFileChooser jfc = new JFileChooser();

	public DirBrowser(String title) {
		this(title, null);
	}

	public DirBrowser(final String title, String dir) {
		if (dir != null && !dir.equals("")) {
			jfc.setSelectedFile(new File(dir));
		}
		// Only directories can be chosen, and the filter's description is the title.
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		FileFilter ff = new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}
				return false;
			}
			public String getDescription() {
				return title;
			}
		};
		jfc.setFileFilter(ff);
	}
	/**
	 * Shows the dialog to browse for directories
	 * @return Directory, or null if none was selected
	 */
	public String getDir() {
		// Cancelling or closing the dialog chooses nothing, whatever the chooser holds.
		if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = jfc.getSelectedFile();
		if (f != null && f.isDirectory()) {
			return f.getAbsolutePath();
		}
		return null;
	}
}
