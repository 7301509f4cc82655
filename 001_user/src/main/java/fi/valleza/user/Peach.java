package fi.valleza.user;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Project settings that execute() acts on, according to its documentation. The add methods for
 * data and job files fill the most recently started bundle of their kind.
 */
public interface Peach {

	public void setStateDir(String filename);

	public void setName(String name);

	public void setDescription(String desc);

	public void setMessages(boolean status);

	/**
	 * Priority can be given either as a number or as a string.
	 */
	public void setPriority(int priority);

	public void setPriority(String priority);

	public void setProjectId(int id);

	public void setResultFile(String filename);

	public void setJobs(int jobs);

	public void setPeachVector(Vector<String> peachVector);

	public void setJobParams(Vector<Hashtable<String, String>> jobParams);

	public void setAllowPartial(boolean allowPartial);

	public void setRemove(boolean status);

	public void setCleanup(boolean status);

	public void setClose(boolean status);

	public void addSourceFile(String filename);

	public void putSourceExtras(String key, String val);

	public void putAllSourceExtras(Map<String, String> hash);

	public boolean sourcesChanged();

	public void setExeBundleName(String bundlename);

	public void setExecutable(String filename);

	public void setJavaExecutable();

	public void setExeSkipDigest(boolean skipDigest);

	public void addExeFile(String filename);

	public void addExeFile(String filename, String dirname);

	/**
	 * mandatory and ostype are passed as plain strings, and this interface does not restrict their
	 * values.
	 */
	public void addExeFile(String filename, String targetname, String mandatory);

	public void addExeFile(String filename, String targetname, String mandatory, String ostype);

	public void putExeExtras(String key, String val);

	public void putAllExeExtras(Map<String, String> hash);

	public void addExeImport(String bundlename);

	public void addOutputFile(String filename);

	public void setUseDefaultOutputFile(boolean status);

	public void newDataBundle();

	/**
	 * Starts a new data bundle. The addDataFile variants documented as adding to the last bundle
	 * put their files into it.
	 */
	public void newDataBundle(String posname);

	public void setDataSkipDigest(boolean skipDigest);

	/**
	 * create a new static bundle if new data files are added 4 wrap using the same sources as before - must only use if params only are changed each time!
	 * 
	 * @param filename
	 */
	public void addDataFile(String filename);

	/**
	 * Adds a new file into the last Databundle.
	 * 
	 * @param filename
	 * @param targetname
	 */
	public void addDataFile(String filename, String targetname);
	
	/**
	 * Adds a new file into the last Databundle with a directory.
	 * 
	 * @param filename
	 * @param dirname
	 */
	public void addDataFileWithDir(String filename, String dirname);

	public void putDataExtras(String key, String val);

	public void putAllDataExtras(Map<String, String> hash);

	public void setDataCopy(boolean copy);

	public void setDataResource(String name);

	public void setJobSkipDigest(boolean skipDigest);

	/**
	 * IGNORED
	 * 
	 * @param names
	 */
	public void setJobFileNames(String ... names);

	/**
	 * Adds a new file into the last jobBundle.
	 * 
	 * @param filenames
	 */
	public void addJobFile(String ... filenames);
	
	/**
	 * Adds a new file into the last jobBundle with a directory.
	 * 
	 * @param dirname
	 * @param filenames
	 */
	public void addJobFileWithDir(String dirname, String ... filenames);

	public void putJobExtras(String key, String val);

	public void putAllJobExtras(Map<String, String> hash);

	public void setParamSkipDigest(boolean skipDigest);

	/**
	 * Add a new file to param bundle.
	 * 
	 * @param filename
	 */
	public void addParamFile(String filename);
	
	/**
	 * Add a new file with a directory to param bundle.
	 * 
	 * @param dirname
	 * @param filename
	 */
	public void addParamFileWithDir(String dirname, String filename);

	public void addParamFile(String filename, String targetname);

	public void putParamExtras(String key, String val);

	public void putAllParamExtras(Map<String, String> hash);

	public void addParamExternalResource(String resource);

	public void setParamCopy(boolean copy);

	public void addParamImport(String name);

	public void setParamResource(String name);

	public void setParamBundleName(String name);

	public String getParamBundleName();

	public void setParamBundleVersion(String version);

	public void putProjectParam(String key, String val);

	public void putAllProjectParams(Map<String, String> hash);

	public void setStream(boolean bool);

	/**
	 * Set intermediate result handler. <br>
	 * Intermediate result is available when code is executed on client and result handling should be done before client node cleanup. <br>
	 * 
	 * @param intermediateResultHandler
	 */
	public void setIntermediateResultHandler(IntermediateResultHandler intermediateResultHandler);

	/**
	 * executes the defined settings, e.g. created project, check if completed, intermediate results checkup
	 * [0,1,2] return from intermediate result processing: 0 = result processing done, no persist needed, 1 = result processing done, persist done: only new res persisted, 2 = result processing OK,
	 * but result not persisted so we need to download ALL back to initial state
	 * 
	 * @return
	 */
	public int execute();

	/**
	 * returns the name of the next file to be read. throws exception if nextindex>maxindex
	 * 
	 * @return
	 */
	public String nextFile();

	public void done();

	public int getProjectHandle();

	public int getProjectId();

	public String getLastErrorMessage();

	public void postProcessed(int status);
}
