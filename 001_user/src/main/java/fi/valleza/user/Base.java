package fi.valleza.user;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Base class for all classes used in {@link VallezaManager}.
 */
public class Base {
	/**
	 * Common object which contains references to variables and objects shared between classes.
	 */
	protected Common common;
	
	/**
	 * The class name of this object.
	 */
	protected String cn = this.getClass().getName();
	
	/**
	 * The log object of {@link VallezaManager}.
	 */
	protected Logger log;
	
	//constructor
	 
	/**
	 * Constructor protected since this is not meant to be instantiated.
	 * @param common the {@link Common} object of {@link VallezaManager}.
	 * @param log the Logger used to send log messages to.
	 */
	protected Base(Common common, Logger log) {
		this.common = common;
		this.log = log;
	}
	
	/**
	 * Converts a String[] into a  {@link Hashtable<String, String>}.
	 * @param params The parameter data to convert.
	 * @return the converted data
	 * @throws Exception An exception the occurred while trying to convert the data.
	 */
	protected Hashtable<String, String> paramSplitter(String[] params) throws Exception {
		return paramSplitter(params, false);
	}
	
	/**
	 * Converts a String[] into a  {@link Hashtable<String, String>}.
	 * @param params The parameter data to convert.
	 * @param files true if entries without '=' are file paths to be keyed by their file name, false otherwise.
	 * @return the converted data
	 * @throws Exception An exception the occurred while trying to convert the data.
	 */
	protected Hashtable<String, String> paramSplitter(String[] params, boolean files) throws Exception {
		// Null or empty input yields null rather than an empty table, so callers must check the
		// result before using it.
		Hashtable<String, String> ht = null;
		
		if (params != null && params.length > 0) {
			ht = new Hashtable<String, String>();
			
			int index;
			for(int i = 0; i < params.length; i++) {
				// Only the first '=' splits an entry, so "a=b=c" maps key "a" to "b=c".
				index = params[i].indexOf("=");
				// An '=' at position 0 counts as no separator: "=x" is dropped when files is
				// false, and kept whole as a path when files is true.
				if ( index > 0 ) {
					String fileName = params[i].substring(0, index);
					String localName = params[i].substring(index+1);
					// A repeated key overwrites the earlier entry, so the last occurrence wins.
					ht.put(fileName, localName);
				}
				else if (files) {
					String fileName = params[i];
					if (fileName.length() > 0) {
						File f = new File(fileName);
						// The key is the last path element: "dir/data.txt" is stored as "data.txt"
						// mapping to "dir/data.txt", so two paths ending in the same name collide.
						ht.put(f.getName(), fileName);
					}
				}
			}
		}
		
		return ht;
	}
	
	/**
	 * Converts a {@link Vector<String>} into a {@link Hashtable<String, String>}
	 * @param params The parameter data to convert.
	 * @return the converted data
	 * @throws Exception An exception the occurred while trying to convert the data.
	 */
	protected Hashtable<String, String> paramSplitter(Vector<String> params) throws Exception {
		// This overload always uses files=false. A null Vector throws here, and an empty one makes
		// the call return null.
		String[] array = new String[params.size()];
		params.toArray(array);
		return paramSplitter(array);
	}
	
	//methods to get references of objects from Common to the subclasses.
	
	/**
	 * Test if initialize of {@link VallezaManager} has been called or not.
	 * @return true if initialize has been called, false otherwise.
	 */
	protected boolean initialized() {
		// Each accessor delegates to common, so a Base built with a null Common throws on first
		// use.
		return common.isInitialized();
	}
	
	/**
	 * Set the state of the VallezaManager-object that initialize has been called.
	 * @param val True to set that initialize has been called, otherwise false
	 */
	protected void setInitialized(boolean val) {
		common.setInitialized(val);
	}
	
	/**
	 * Get the connection
	 * @return The connection object
	 */
	protected ConnectionWrapper conn() {
		return common.getConn();
	}
	
	/**
	 * Get the handleStore
	 * @return The handleStore object
	 */
	protected Hashtable<Integer, Handle> handleStore() {
		return common.getHandleStore();
	}
	
	/**
	 * Get the poller
	 * @return The poller object
	 */
	protected Poller poller() {
		return common.getPoller();
	}
	
	/**
	 * Get the directory that is used within group as a temporary directory.
	 * @return The temporary directory
	 */
	protected String getTempDir() {
		return common.getTempDir();
	}
	
	/**
	 * Set the directory to be used in group as a temporary directory.
	 * @param tempDir The temporary directory
	 */
	protected void setTempDir(String tempDir) {
		common.setTempDir(tempDir);
	}
	
	/**
	 * Get the VallezaManager
	 * @return The VallezaManager
	 */
	protected VallezaManager getGM() {
		return common.getGM();
	}
	
	/**
	 * Rename columns of Vector
	 * @param rows the Vector
	 * @param oldName old name of column
	 * @param newName new name of column
	 */
	protected void renameColumns(Vector<Hashtable<String, String>> rows, String oldName, String newName) {
		// Rows that lack oldName are left as they are.
		Enumeration<Hashtable<String, String>> e = rows.elements();
		
		Hashtable<String, String> ht;
		
		while ( e.hasMoreElements() ) {
			ht = e.nextElement();
			renameColumns(ht, oldName, newName);
		}
	}
	
	/**
	 * Rename columns of Hashtable
	 * @param ht the Hashtable
	 * @param oldName old name of column
	 * @param newName new name of column
	 */
	protected void renameColumns(Hashtable<String, String> ht, String oldName, String newName) {
		// Hashtable holds no null values, so a null result means oldName was absent. An existing
		// newName entry is overwritten, and oldName equal to newName leaves the row unchanged.
		String tmp = ht.remove(oldName);

		if ( tmp != null ) {
			ht.put(newName, tmp);
		}
	}
}
