package fi.valleza.user.configurator;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class FileBrowser {
	JFileChooser jfc;
	boolean write = false;
	
	public FileBrowser(JFrame jf, String title, String[] suffix) {
		this(jf, title, suffix, null);
	}
	
	public FileBrowser(JFrame jf, String title, final String[] suffix, String file) {
		this(jf, title, suffix, file, false);
	}
	
	/**
	 * A wrapper class for the file chooser
	 * 
	 * @param jf The JFrame that this belongs to
	 * @param title The title to be shown in the file chooser
	 * @param suffix An array of suffixes for the file chooser window (only directories and files with these suffixes are listed)
	 * @param file Current setting for the directory / filename
	 * @param write True if the file is opened for writing, otherwise false
	 */
	public FileBrowser(JFrame jf, final String title, final String[] suffix, String file, boolean write) {
		this.write = write;
		jfc = new JFileChooser();
		// A directory path sets where the chooser opens. Any other path is preselected as the file
		// name and need not exist.
		if (file != null && !file.equals("")) {
			File f = new File(file);
			if (f.isDirectory()) {
				jfc.setCurrentDirectory(f);
			}
			else {
				jfc.setSelectedFile(f);
			}
		}
		FileFilter ff = new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}
				// Suffixes are matched case-sensitively, so ".txt" does not match "A.TXT". An
				// empty array lists only directories.
				for(int i=0; i<suffix.length; i++) {
					if (file.getName().endsWith(suffix[i])) {
						return true;
					}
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
	 * Opens the file browser window
	 * 
	 * @return Path of the selected file, or null if none was selected
	 */
	public String getFile() {
		int retval = -1;
		if (write) {
			retval = jfc.showSaveDialog(null);
		}
		else {
			retval = jfc.showOpenDialog(null);
		}
		// Cancel or a dialog error gives null.
		if (retval != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = jfc.getSelectedFile();
		if (f != null) {
			return f.getAbsolutePath();
		}
		return null;
	}
}
