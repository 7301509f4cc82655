package fi.valleza.user;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;

/**
 * Peach implementation.
 */
class PeachImpl extends Base implements Peach
{
    public final static String DIGEST_ALGORITHM = "SHA1";
    
    public final static String DEFAULT_EXE_EXPIRATION = "7 d";
    public final static String DEFAULT_DATA_EXPIRATION = "1 h";
    public final static String DEFAULT_BIG_DATA_EXPIRATION = "24 d";
    public final static long BIG_DATA_LIMIT = 1048576; //1M as bytes
    public final static String DEFAULT_PARAMETER_EXPIRATION = "1 h";
    
    //configurable options
    private Hashtable<String,Object> state = null;
    private String stateFile = null;
    private String stateDir = null;

    private String name = null;
    private String description = null;
    private boolean messages = false;
    private int priority = ProjectManager.PRIORITY_NORMAL;

    private int jobs = 0;
    private Vector<Hashtable<String,String>> jobParameters = null;

    private BundleConfig sourceBundle = null; //bundle making context

    private String executable = null;
    private BundleConfig exeBundle = null; //bundle making context

    private String workerOs = "";
    private Vector<String> outputFiles = null;
    private boolean useDefaultOutputFile = true;

    private Vector<BundleConfig> dataBundles = null; //bundle making context
    private BundleConfig jobBundle = null; //bundle making contexts
    private BundleConfig paramBundle = null; //bundle making context

    private Hashtable<String,String> projectParams = null;

    private boolean allowPartial = false;

    private boolean stream = false;
    private boolean remove = false;
    private boolean cleanup = true;
    private boolean close = true;

    private boolean intermediate = false;
    private IntermediateResultHandler intermediateHandler = null;

    //runtime state
    private int projectid = -1;
    private int projectHandle = -1;

    private VallezaManager gm;
    private BundleManager bm;
    private ProjectManager pm;
    private ResultManager rm;

    private String resultFile = null;

    private Vector<String> resultFiles;
    private boolean downloadDone = false;
    private boolean streamActive = false;
    private boolean intermediateActive = false;

    private int jobFileIndex = 0;
    private Vector<String> jobFileNames = null;

    private long timestamp = -1;
    private Random rndGen = null;

    PeachImpl (String name, Common common, Logger logger) throws VallezaException
    {
        this (null, name, common, logger);
    }

    PeachImpl (String stateDir, String name, Common common, Logger logger) throws VallezaException
    {
        super (common, logger);
        if (!common.isInitialized()) {
            throw new VallezaException (Support.NO_INIT,"not initialized");
        }

        this.stateDir = stateDir;
        this.name = name;

        sourceBundle = new BundleConfig ();
        sourceBundle.name = "sources";
        
        exeBundle = new BundleConfig ();
        outputFiles = new Vector<String> ();

        dataBundles = new Vector<BundleConfig> ();
        jobBundle = new BundleConfig ();
        paramBundle = new BundleConfig ();

        projectParams = new Hashtable<String,String> ();

        gm = common.getGM();
        bm = gm.bundleManager();
        pm = gm.projectManager();
        rm = gm.resultManager();

        resultFiles = new Vector<String> ();

        timestamp = System.currentTimeMillis();
        rndGen = new Random ();

        log.info ("Peach created ("+timestamp+")");
    }

    public void setStateDir (String stateDir)
    {
        this.stateDir = stateDir;
    }

    /**
     * Sets the Project Name. The name is used to identify bundles and project.
     */
    public void setName (String name)
    {
        this.name = name;
    }

    /**
     * Sets the Project Description.
     */
    public void setDescription (String description)
    {
        this.description = description;
    }

    /**
     * Sets messages on/off
     */
    public void setMessages (boolean messages)
    {
        this.messages = messages;
    }

    /**
     * Sets the project priority (1=HIGHEST, 2=HIGH, 3=ABOVE_NORMAL, 4=NORMAL, 5=BELOW_NORMAL, 6=LOW, 7=LOWEST).
     */
    public void setPriority (int priority)
    {
        this.priority = priority;
    }

    /**
     * Sets the project priority (HIGHEST, HIGH, ABOVE_NORMAL, NORMAL, BELOW_NORMAL, LOW, LOWEST or number).
     */
    public void setPriority (String priority)
    {   
        log.entering (cn,"setPriority");
        log.fine ("setting priority to \""+priority+"\"");

        if (priority.compareToIgnoreCase ("HIGHEST") == 0) {
            this.priority = ProjectManager.PRIORITY_HIGHEST;
        } else if (priority.compareToIgnoreCase ("HIGH") == 0) {
            this.priority = ProjectManager.PRIORITY_HIGH;
        } else if (priority.compareToIgnoreCase ("ABOVE_NORMAL") == 0 || priority.compareToIgnoreCase ("ABOVE NORMAL") == 0) {
            this.priority = ProjectManager.PRIORITY_ABOVE_NORMAL;
        } else if (priority.compareToIgnoreCase ("NORMAL") == 0) {
            this.priority = ProjectManager.PRIORITY_NORMAL;
        } else if (priority.compareToIgnoreCase ("BELOW_NORMAL") == 0 || priority.compareToIgnoreCase ("BELOW NORMAL") == 0) {
            this.priority = ProjectManager.PRIORITY_BELOW_NORMAL;
        } else if (priority.compareToIgnoreCase ("LOW") == 0) {
            this.priority = ProjectManager.PRIORITY_LOW;
        } else if (priority.compareToIgnoreCase ("LOWEST") == 0) {
            this.priority = ProjectManager.PRIORITY_LOWEST;
        } else {
            //try to parse priority as a number
            try {
                // Numeric strings are taken as given, with no range check. Any other string that
                // does not parse becomes 5.
                this.priority = Integer.parseInt (priority);
            } catch (NumberFormatException nfe) {
                log.warning ("failed to parse priority \""+priority+"\", "+
                    "setting to BELOW_NORMAL");
                this.priority = ProjectManager.PRIORITY_BELOW_NORMAL;
            }
        }
    }

    /**
     * Sets the project Id to read results from.
     */
    public void setProjectId (int projectid)
    {
        this.projectid = projectid;
    }

    /**
     * Sets the result file to read results from.
     */
    public void setResultFile (String resultFile)
    {
        this.resultFile = resultFile;
    }

    /**
     * Sets the number of jobs (defaults to 0).
     */
    public void setJobs (int jobs)
    {
        // jobFileIndex counts addJobFile calls, one per job. The check only logs and still accepts
        // the count.
        if (jobFileIndex > 0 && jobs > jobFileIndex) {
            log.severe ("Number of jobs is larger than the number of job input files");
        }
        this.jobs = jobs;
    }

    /**
     * Sets the jobs from a list of strings, length of list sets the jobs.
     */
    public void setPeachVector (Vector<String> peachVector)
    {
        jobParameters = new Vector<Hashtable<String,String>> (peachVector.size());
        setJobs (peachVector.size());

        // This drains the passed vector, so the caller's list is empty afterwards. Each element
        // becomes one job's peachparam value.
        while (peachVector.size() > 0) {
            Hashtable<String,String> ht = new Hashtable<String,String> ();
            ht.put ("peachparam",peachVector.remove (0));
            jobParameters.add (ht);
        }
    }

    /**
     * Sets the job parameters.
     */
    public void setJobParams (Vector<Hashtable<String,String>> jobParams)
    {
        // The vector is kept by reference, and createProject empties it while creating jobs.
        jobParameters = jobParams;
        setJobs (jobParams.size());
    }

    /**
     * Allow partial results to be downloaded from failed projects.
     */
    public void setAllowPartial (boolean allowPartial)
    {
        this.allowPartial = allowPartial;
    }

    /**
     * If true, project is removed after "finished" execution or result retrieval (currently only after project completion).
     */
    public void setRemove (boolean remove)
    {
        this.remove = remove;
    }

    /**
     * If true, results are cleaned after "finished" execution or result retrieval.
     */
    public void setCleanup (boolean cleanup)
    {
        this.cleanup = cleanup;
    }

    /**
     * If true, manager is closed after "finished" execution or result retrieval.
     */
    public void setClose (boolean close)
    {
        this.close = close;
    }

    /**
     * Add a source file, resource, fragment to the source bundle.
     */
    public void addSourceFile (String file)
    {
        FileState fs = new FileState (file);
        sourceBundle.files.add (fs);
    }

    /**
     * Put a source extra. Extras are used for setting xml elements in bundle creation.
     */
    public void putSourceExtras (String name, String value)
    {
        sourceBundle.extras.put (name, value);
    }

    /**
     * Put a map of source extra. Extras are used for setting xml elements in bundle creation.
     */
    public void putAllSourceExtras (Map<String,String> extras)
    {
        sourceBundle.extras.putAll (extras);
    }

    /**
     * Check if source files have changed since last state. Loads state from .state file.
     */
    public boolean sourcesChanged ()
    {
        // Returns true when no state can be loaded because there is no name. The current sources
        // replace the stored ones in memory only, and they reach the file at the next execute's
        // saveState.
        loadState ();
        if (state == null) {
            return true;
        }
        BundleConfig storedSourceBundle = (BundleConfig)state.get ("sources");

        boolean changed = compareState (sourceBundle,storedSourceBundle);

        state.put ("sources",sourceBundle);

        return changed;
    }

    /**
     * Set executor bundle name.
     */
    public void setExeBundleName (String name)
    {
        exeBundle.name = name;
    }

    /**
     * Set executable for Executor.
     */
    public void setExecutable (String executable)
    {
        this.executable = executable;
    }

    /**
     * For including Java execute full java bundle and use this before project execute.
     */
    public void setJavaExecutable ()
    {
        // A comma-separated list of per-OS entries, each tagged with ;osname=. Each \\\\ in the
        // literal is two backslashes in the value.
        executable = "../../jre/bin/java;osname=Linux,..\\\\..\\\\jre\\\\bin\\\\java.exe;osname=Windows,/System/Library/Frameworks/JavaVM.framework/Commands/java;osname=Mac OS X";
    }

    /**
     * If true, source file content digesting skipped. Changes in source files are detected form file modification times
     *  instead of digests. For large source files. defaults to false.
     */
    public void setExeSkipDigest (boolean skipDigest)
    {
        // Must be set before addExeFile, because files are digested when they are added.
        exeBundle.skipDigest = skipDigest;
    }

    /**
     * Add executor file as exe resource.
     */
    public void addExeFile (String file)
    {
        addExeFile ("exe",file);
    }

    /**
     * Add executor file or resource.
     */
    public void addExeFile (String res, String file)
    {
        addExeFile (res,file,null);
    }

    /**
     * Add executor file or resource.
     */
    public void addExeFile (String res, String file, String osname)
    {
        addExeFile (res,file,osname,null);
    }

    /**
     * Add executor file or resource.
     */
    public void addExeFile (String res, String file, String osname, String processor)
    {
        FileState fs = new FileState (res,file,osname,processor,exeBundle.skipDigest);
        exeBundle.files.add (fs);
    }

    /**
     * Put executor extras.
     */
    public void putExeExtras (String name, String value)
    {
        exeBundle.extras.put (name, value);
    }

    /**
     * Put a map of executor extras.
     */
    public void putAllExeExtras (Map<String,String> extras)
    {
        exeBundle.extras.putAll (extras);
    }

    /**
     * Add some other bundle as an import to the Executor bundle.
     */
    public void addExeImport (String importName)
    {
        exeBundle.addImport (importName);
    }

    /**
     * Sets an output file definition to the Executor bundle
     */
    public void addOutputFile (String def)
    {
        outputFiles.add (def);
    }

    /**
     * Sets whether default output file should be included to the Executor bundle
     */
    public void setUseDefaultOutputFile (boolean use)
    {
        useDefaultOutputFile = use;
    }

    /**
     * Start new data bundle, subsequent data bundle calls will effect this bundle.
     */
    public void newDataBundle ()
    {
        BundleConfig bc = new BundleConfig ();
        dataBundles.add (bc);
    }

    /**
     * Use an existing data bundle by name, subsequent data bundle calls will effect this bundle.
     */
    public void newDataBundle (String name)
    {
        // A data bundle named here is not built by execute, only imported under this name.
        BundleConfig bc = new BundleConfig ();
        dataBundles.add (bc);
        bc.name = name;
    }

    /**
     * If true, source file content digesting skipped.
     */
    public void setDataSkipDigest (boolean skipDigest)
    {
        // Applies to the current data bundle and must be set before its files are added.
        // newDataBundle must have been called first, or lastElement throws.
        BundleConfig bc = dataBundles.lastElement();
        bc.skipDigest = skipDigest;
    }

    /**
     * Add data file or resource to current data bundle.
     */
    public void addDataFile (String file)
    {
        addDataFileWithDir (null,file);
    }

    /**
     * Add data file or resource to current data bundle with a new name
     * 
     * @param file              Name of file
     * @param targetFile        Name of file when received on Worker
     */
    public void addDataFile (String file, String targetFile)
    {
        addDataFileWithDir (null,file,targetFile);
    }

    /**
     * Add data file or resource to current data bundle.
     */
    public void addDataFileWithDir (String dir, String file)
    {
        addDataFileWithDir (dir,file,null);
    }

    /**
     * Add data file or resource to current data bundle with a new name
     * 
     * @param dir               Directory where the file is located.
     * @param file              Name of file.
     * @param targetFile        Name of file when received on Worker.
     */
    public void addDataFileWithDir (String dir, String file, String targetFile)
    {
        // Requires an earlier newDataBundle, because lastElement throws NoSuchElementException on
        // an empty vector.
        BundleConfig bc = dataBundles.lastElement();

        if (dir != null && !dir.equals ("")) {
            dir = dir+File.separator;
        } else {
            dir = "";
        }
        String fullfile = dir+file;

        FileState fs = new FileState (fullfile,bc.skipDigest);
        // A target name replaces the target, destination and resource names, so the file is
        // delivered under that name.
        if (targetFile != null) {
            fs.targetName = targetFile;
            fs.basename = targetFile;
            fs.res = targetFile;
        }

        bc.files.add (fs);
    }

    /**
     * Put data extras to current data bundle.
     */
    public void putDataExtras (String name, String value)
    {
        BundleConfig bc = dataBundles.lastElement();
        bc.extras.put (name,value);
    }

    /**
     * Put data map of extras to current data bundle.
     */
    public void putAllDataExtras (Map<String,String> extras)
    {
        BundleConfig bc = dataBundles.lastElement();
        bc.extras.putAll (extras);
    }

    /**
     * If false, use internal resource in bundle instead of copy (default = true).
     */
    public void setDataCopy (boolean copy)
    {
        BundleConfig bc = dataBundles.lastElement();
        bc.copy = copy;
    }

    /**
     * Specify the resource name (default = peach_datafiles_<index>).
     */
    public void setDataResource (String resource)
    {
        BundleConfig bc = dataBundles.lastElement();
        bc.resource = resource;
    }

    /**
     * If true, source file content digesting skipped.
     */
    public void setJobSkipDigest (boolean skipDigest)
    {
        jobBundle.skipDigest = skipDigest;
    }

    public void setJobFileNames (String... names)
    {
        if (jobFileNames == null) {
            jobFileNames = new Vector<String> ();
        }
        jobFileNames.clear ();

        for (String name : names) {
            jobFileNames.add (name);
        }
    }

    /**
     * Add job input files for one job. In the Executor each file is given
     * under its job input file name (jobinputfile1, jobinputfile2, ... by default).
     */
    public void addJobFile (String... files)
    {
        addJobFileWithDir (null,files);
    }

    /**
     * Add job input file.
     */
    public void addJobFileWithDir (String dir, String... files)
    {
        // The pre-increment makes the first call job 1. This matches the jobidx values that
        // createProject numbers from 1, so input_1_0 is the first file of job 1.
        int index = ++jobFileIndex;

        // The default names are sized by the first call's file count and reused by later calls, so
        // every call should pass the same number of files. setJobFileNames replaces these names.
        if (jobFileNames == null) {
            jobFileNames = new Vector<String> ();
            for (int i=0;i<files.length;i++) {
                jobFileNames.add ("jobinputfile"+(i+1));
            }
        }

        if (dir != null && !dir.equals ("")) {
            dir = dir+File.separator;
        } else {
            dir = "";
        }

        for (int i=0;i<files.length;i++) {
            String file = dir+files[i];

            FileState fs = new FileState (file,jobBundle.skipDigest);
            fs.targetName = "input_"+index+"_"+i;
            jobBundle.files.add (fs);
        }

        // This is overwritten on each call, so the file count of the last call is the one sent.
        putJobExtras ("valleza_files_per_job",Integer.toString (files.length));

    }

    /**
     * Put any element or attribute to the job bundle creation.
     */
    public void putJobExtras (String name, String value)
    {
        jobBundle.extras.put (name, value);
    }

    /**
     * Put a map of job bundle extras.
     */
    public void putAllJobExtras (Map<String,String> extras)
    {
        jobBundle.extras.putAll (extras);
    }

    /**
     * If true, source file content digesting skipped.
     */
    public void setParamSkipDigest (boolean skipDigest)
    {
        paramBundle.skipDigest = skipDigest;
    }

    /**
     * Add file to parameter bundle with the current name
     */
    public void addParamFile (String file)
    {
        addParamFileWithDir (null,file);
    }

    /**
     * Add file to parameter bundle with the current name
     */
    public void addParamFileWithDir (String dir, String file)
    {
        if (dir != null && !dir.equals ("")) {
            dir = dir+File.separator;
        } else {
            dir = "";
        }
        String fullfile = dir+file;

        FileState fs = new FileState (fullfile,paramBundle.skipDigest);
        paramBundle.files.add (fs);
    }

    /**
     * Add file to parameter bundle with a new name
     * 
     * @param   file        Name of file
     * @param   targetFile  Name of file when received on Worker
     */
    public void addParamFile (String file, String targetFile)
    {
        FileState fs = new FileState (file,paramBundle.skipDigest);
        fs.targetName = targetFile;
        fs.basename = targetFile;
        fs.res = targetFile;
        paramBundle.files.add (fs);
    }

    /**
     * Put any element or attribute to the parameter bundle creation.
     */
    public void putParamExtras (String name, String value)
    {
        paramBundle.extras.put (name, value);
    }

    /**
     * Put a map of param bundle extras.
     */
    public void putAllParamExtras (Map<String,String> extras)
    {
        paramBundle.extras.putAll (extras);
    }

    /**
     * Add a resource to be created to the parameter bundle (ie. external resource with data similar to parameters)
     */
    public void addParamExternalResource (String res)
    {
        paramBundle.addExtRes (res);
    }

    /**
     * If false, use internal resource in bundle instead of copy (default = true).
     */
    public void setParamCopy (boolean copy)
    {
        paramBundle.copy = copy;
    }

    /**
     * Specify the resource name (default = valleza_peach_inputdata).
     */
    public void setParamResource (String resource)
    {
        paramBundle.resource = resource;
    }

    /**
     * Overrides the automatic parameter bundle name generation.
     */
    public void setParamBundleName (String name)
    {
        paramBundle.name = name;
    }

    /**
     * Overrides the automatic parameter bundle version generation.
     */
    public void setParamBundleVersion (String version)
    {
        paramBundle.version = version;
    }

    /**
     * Gets the parameter bundle from which jobs will be created from.
     */
    public String getParamBundleName ()
    {
        return paramBundle.name;
    }

    /**
     * Add some other bundle as an import to the parameter bundle.
     */
    public void addParamImport (String importName)
    {
        paramBundle.addImport (importName);
    }

    /**
     * Project Parameters.
     */
    public void putProjectParam (String name, String value)
    {
        projectParams.put (name, value);
    }

    /**
     * All Project Parameters.
     */
    public void putAllProjectParams (Map<String,String> params)
    {
        projectParams.putAll (params);
    }

    /**
     * If true, enables streaming mode (results are got as they get ready after each project success check.
     * Streaming terminates when all subtasks complete.
     */
    public void setStream (boolean stream)
    {
        this.stream = stream;
    }

    /**
     * Sets an intermediateResultHandler.
     * IntermediateResultHandler.handle gets called for each intermediate result file.
     */
    public void setIntermediateResultHandler (IntermediateResultHandler irh)
    {
        log.entering (cn,"setIntermediateResultHandler");
        intermediateHandler = irh;
        intermediate = true;
    }

    /**
     * Peach finishes at execute.
     *
     * @return Execution status.
     */
    public int execute ()
    {
        // Returns 0 on success and -1 without a name or on an unexpected exception. For a
        // VallezaException it returns that exception's error code.
        log.entering (cn,"execute");

        if (name == null) {
            log.severe ("Peach must have name. Please call setName(<name>) before execute().");
            return -1;
        }

        // These are reset so nextFile starts a new result cycle for this execution.
        downloadDone = false;
        streamActive = false;

        try {
            // loadState must run first, because the create steps read state and would fail on
            // null. The name check above ensures loadState does not return early.
            loadState ();

            createExecutorBundle ();
            createDataBundles ();
            createJobBundle ();

            // State is saved before the parameter bundle and the project are made, so reused
            // bundles stay remembered even if project creation fails. The parameter bundle is
            // never stored in state.
            saveState ();

            //always create parameter bundle
            createParameterBundle ();

            // With zero jobs only bundles are created, and no project is opened.
            if (jobs > 0) {
                createProject ();
            }

        } catch (VallezaException gme) {
            log.severe (gme.toString());
            return gme.getErrorCode();
        } catch (Exception e) {
            log.severe ("Exception: "+e);
            log.finest (Arrays.toString (e.getStackTrace()));
            return -1;
        } catch (Throwable t) {
            log.severe ("Throwable: "+t);
            log.finest (Arrays.toString (t.getStackTrace()));
            return -1;
        }

        return 0;
    }

    /**
     * Gets project result file when project succeeds or Partial result is allowed.
     *
     * @return file string or null for no more files
     */
    public String nextFile ()
    {
        // Returns one result file per call and buffers the rest, with null meaning no more files.
        // Without a preceding execute, setProjectId or setResultFile must be called first.
        log.entering (cn,"nextFile");

        //check if previous get gave more than one file
        if (downloadDone && !resultFiles.isEmpty()) {
            return resultFiles.remove (0);
        }

        //check if done here to avoid reinitializing projectHandle
        if (downloadDone) {
            return null;
        }

        //check if result handling have been initialized (projectHandle)
        if (projectHandle == -1) {

            //if not by executing project, set project or result id
            if (projectid == -1 && resultFile == null) {
                // There is nothing to read: no executed project, no project id and no result file.
                return null;
            }

            //open project
            projectHandle = gm.open();
            if (projectid != -1) {
                pm.setProjectId (projectHandle,projectid);
            }
            if (resultFile != null) {
                rm.setResultFile (projectHandle,resultFile);
            }
        }

        String[] res = null;

        if (stream) {
            //set intermediate results before starting streamed result loop
            if (intermediate && !intermediateActive) {
                // Intermediate results must be switched on before the stream starts. The flag
                // makes this happen once per instance.
                rm.setUseIntermediateResults (projectHandle,true);
                intermediateActive = true;
            }

            //starting streaming process on first call
            if (!streamActive) {

                message ("Streaming results...");

                // The partial and stream flags are set before waitCompletionBG starts background
                // gathering.
                rm.setAllowPartial (projectHandle,allowPartial);
                rm.setStreamResults (projectHandle,true);

                //set result gathering to background and start processing
                pm.waitCompletionBG (projectHandle);

                streamActive = true;
            }

            // The loop runs until new files arrive, buffered files exist or the project completes.
            // A round waits 10 s (10000 ms) only when nothing is buffered.
            while (res == null) {

                //stop looping once the project has completed
                if (pm.isCompleted (projectHandle)) {
                    break;
                }

                //wait resultis available (10 sec)
                if (resultFiles.isEmpty()) {
                    pm.actionWait (10000);
                }

                //if intermediate results handled in own function, must be processed here
                if (intermediateActive) {
                    // Handler failures are logged per file and do not stop streaming.
                    String[] imFiles = rm.getNewIntermediateResultFiles (projectHandle);
                    if (imFiles != null && intermediateHandler != null) {
                        for (String imFile : imFiles) {
                            try {
                                intermediateHandler.handle (imFile);
                            } catch (Exception e) {
                                log.warning ("IntermediateResultHandler handler failed: "+e);
                            }
                        }
                    }
                }

                res = rm.getNewStreamedResultFiles (projectHandle);
                if (!resultFiles.isEmpty()) {
                    break;
                }
            }

            //query for any last results
            if (res == null) {
                // Once the project has completed, results that arrived during the last wait are
                // picked up here.
                res = rm.getNewStreamedResultFiles (projectHandle);
            }

            //all done, set flag
            if (pm.isCompleted (projectHandle)) {
                message ("All results streamed.");
                // downloadDone is set only after completion, so until then each call may stream
                // more files.
                downloadDone = true;
            }

            //check again for results
            if (res == null) {
                res = rm.getNewStreamedResultFiles (projectHandle);
            }

        } else {
            //stream false

            if (resultFile == null) {
                //if result is not monitored, project completion is waited
                message ("Waiting project completion...");
                // With a result file the result is read as set, without waiting or downloading.
                pm.waitCompletion (projectHandle);
            }

            // A failed project without allowPartial yields no files. downloadDone still ends the
            // cycle, so later calls return null.
            if (pm.isFailed (projectHandle) && !allowPartial) {
                message ("Project has failed.");
            } else {
                if (resultFile == null) {
                    //if result is not monitored, result is downloaded
                    message ("Downloading result...");
                    rm.downloadResult (projectHandle, allowPartial);
                }

                message ("Unzipping...");
                rm.unzip (projectHandle);
                res = rm.getResultFiles (projectHandle);
            }

            downloadDone = true;
        }

        //download done, get all rf files and add to vector
        if (res != null) {
            for (String rf : res) {
                resultFiles.add (rf);
            }
        }

        if (resultFiles.isEmpty()) {
            return null;
        }

        //return one
        return resultFiles.remove (0);
    }

    /**
     * Call when done getting files.
     */
    public void done ()
    {
        // Statistics and removal use the handle before cleanup and close release it.
        log.entering (cn,"done");

        if (this.messages){
            pm.printStatistics (projectHandle);
        }

        if (remove) {
            // Removal happens only when ready reports 100. Otherwise the project is kept and a
            // warning is logged.
            if (pm.ready (projectHandle) == 100) {
                pm.removeProject (projectHandle);
            } else {
                //not all job completed, do not remove
                log.warning ("Project remove specified but all jobs not completed, not removed");
            }
        }

        //clean up results if set, not for resultFile as well
        if (this.cleanup) {
            // With a result file the result file itself is left out of the cleanup, since it is
            // a monitored file.
            int mode = Support.CLEANUP_MODE_ALL;
            if (resultFile != null) {
                mode -= Support.CLEANUP_MODE_RESULT_FILE;
            }

            gm.cleanup (projectHandle,mode);
        }

        if (this.close) {
            gm.close (projectHandle);
        }
    }

    /**
     * Gets projectHandle of current project execution.
     */
    public int getProjectHandle ()
    {
        return projectHandle;
    }

    /**
     * Gets projectId of current project execution.
     */
    public int getProjectId ()
    {
        return projectid;
    }

    /**
     * Returns last error message for getProjectHandle.
     */
    public String getLastErrorMessage ()
    {
        log.entering (cn,"getLastErrorMessage");

        Handle h = gm.getHandle (projectHandle);

        String msg = null;
        if (h != null) {
            msg = h.getLastErrorMessage();
        }

        log.finest ("getLastErrorMessage returning: "+msg);

        return msg;
    }

    /**
     * Does nothing.
     */
    public void postProcessed (int post)
    {}

    private void createExecutorBundle () throws VallezaException
    {
        log.entering (cn,"createExecutorBundle");

        // A name set through setExeBundleName skips building entirely, and that bundle is only
        // imported.
        if (exeBundle.name == null) {

            //process osnames, processor and executable name and resources for extras
            for (FileState fs : exeBundle.files) {

                if (fs.osname != null && !fs.osname.equals ("")) {
                    if (workerOs != null && workerOs.length() > 0) {
                        // This builds a list such as "Linux,amd64; Windows" from the files that
                        // carry an osname. Files without one add nothing.
                        workerOs += "; ";
                    }

                    workerOs = workerOs+fs.osname;
                    if (fs.processor != null && !fs.processor.equals ("")) {
                        workerOs = workerOs+","+fs.processor;
                    }
                }
            }

            String copys = makeCopyStr (exeBundle.files);
            // %I(exe) points at the resource named exe, which addExeFile(file) uses by default.
            String exes = "%I(exe)";
            if (this.executable != null) {
                exes = this.executable;
            }
            String intRes = makeResStr (exeBundle.files,null);

            exeBundle.extras.put ("Executable",exes);
            exeBundle.extras.put ("Copy",copys);
            exeBundle.extras.put ("InternalResources",intRes);

            //default expiration
            if (exeBundle.extras.get ("ExpirationPeriod") == null) {
                exeBundle.extras.put ("ExpirationPeriod",DEFAULT_EXE_EXPIRATION);
            }

            //default output file
            if (exeBundle.extras.get ("OutputFiles") == null) {
                // The default output file is added only when there is neither an OutputFiles extra
                // nor an addOutputFile definition. An OutputFiles extra is appended after any
                // addOutputFile definitions.
                if (useDefaultOutputFile && outputFiles.size() == 0) {
                    outputFiles.add ("output;file=valleza_peach_result.dat");
                }
            } else {
                outputFiles.add (exeBundle.extras.get ("OutputFiles"));
            }

            if (outputFiles.size() > 0) {
                String str = join (",",outputFiles);
                exeBundle.extras.put ("OutputFiles",str);
            }

            //check for state difference
            BundleConfig storedExeBundle = (BundleConfig)state.get ("executor");
            // compareState also gives exeBundle the stored name and version when it has none. The
            // server check below forces a rebuild if that bundle no longer exists.
            boolean makeexe = compareState (exeBundle,storedExeBundle);

            //check for bundle existence
            if (!makeexe) {
                if (!bm.bundleVersionExists (exeBundle.name,exeBundle.version)) {
                    makeexe = true;
                }
            }

            if (makeexe) {
                message ("Creating Executor Bundle...");

                // The timestamp plus a random number keeps each newly built bundle name distinct
                // from earlier runs with the same project name.
                int rand = rndGen.nextInt (Integer.MAX_VALUE);
                exeBundle.name = name+"_{user}_exe_"+timestamp+"_"+rand;
                log.info ("Creating Executor Bundle: "+exeBundle.name);
                exeBundle.version = "0.0.2";
                exeBundle.desc = "Executor for "+name;

                createBundle (exeBundle,1);

                // This is stored after createBundle so that state holds the name read back from
                // the manager.
                state.put ("executor",exeBundle);
            } else {
                log.info ("Using previously created executor bundle: "+exeBundle.name);
            }
        }

        //add as import
        paramBundle.addImport (exeBundle.name);
    }

    private void createDataBundles () throws VallezaException
    {
        log.entering (cn,"createDataBundles");

        //get stored data bundles
        Vector<BundleConfig> stored = (Vector<BundleConfig>)state.get ("databundles");

        if (dataBundles != null && dataBundles.size() > 0) {

            int dataindex = 0;

            for (BundleConfig dbc : dataBundles) {

                // Bundles named by hand are neither built nor compared, only imported. dataindex
                // still advances, so auto names and resources keep their position.
                if (dbc.name == null) {
                    //auto generate unless name was set manually

                    //total size of data files
                    long length = 0;
                    for (FileState fs : dbc.files) {
                        length += fs.length;
                    }

                    if (dbc.resource == null) {
                        dbc.resource = "peach_datafiles_"+dataindex;
                    }

                    if (dbc.copy) {
                        String copys = makeCopyStr (dbc.files);
                        String extRes = makeResStr (dbc.files,dbc.resource);

                        dbc.extras.put ("Copy",copys);
                        dbc.extras.put ("ExternalResources",extRes);
                    } else {
                        // Without copy, the data is referenced as an external resource on the
                        // parameter bundle instead of being copied.
                        String extRes = dbc.resource+";resource="+dbc.resource;
                        dbc.extras.put ("ExternalResources",extRes);
                        paramBundle.addExtRes (extRes);
                    }

                    //default expiration
                    if (dbc.extras.get ("ExpirationPeriod") == null) {
                        // BIG_DATA_LIMIT is 1048576 bytes. A total of 1048577 bytes or more gets
                        // 24 d, and exactly 1048576 gets 1 h. Lengths are measured when files are
                        // added, and a missing file counts as 0.
                        if (length > BIG_DATA_LIMIT) {
                            dbc.extras.put ("ExpirationPeriod",DEFAULT_BIG_DATA_EXPIRATION);
                        } else {
                            dbc.extras.put ("ExpirationPeriod",DEFAULT_DATA_EXPIRATION);
                        }
                    }

                    //check for state difference
                    BundleConfig storedDataBundle = null;
                    if (stored != null && dataindex < stored.size()) {
                        storedDataBundle = stored.get (dataindex);
                    }
                    boolean makedata = compareState (dbc,storedDataBundle);

                    //check for bundle existence
                    if (!makedata) {
                        if (!bm.bundleVersionExists (dbc.name,dbc.version)) {
                            makedata = true;
                        }
                    }

                    if (makedata) {
                        message ("Creating databundle "+dataindex+"...");

                        int rand = rndGen.nextInt (Integer.MAX_VALUE);
                        dbc.name = name+"_{user}_data_"+dataindex+"_"+timestamp+"_"+rand;
                        log.info ("Creating Data Bundle: "+dbc.name);
                        dbc.version = "0.0.2";
                        dbc.desc = "Databundle "+dataindex+" for "+name;

                        createBundle (dbc,0);

                        //set state for new data bundle
                        if (stored == null) {
                            stored = new Vector<BundleConfig> ();
                        }
                        // The entry at this index is replaced, or appended when the list is
                        // shorter.
                        if (dataindex < stored.size()) {
                            stored.set (dataindex,dbc);
                        } else {
                            stored.add (dbc);
                        }
                    } else {
                        log.info ("Using previously created databundle: "+dbc.name);
                    }
                }

                //add as import
                paramBundle.addImport (dbc.name);

                //increase values
                dataindex++;
            }

            //set new data bundles to state
            if (stored != null && stored.size() > 0) {
                // The list is written to state only when at least one data bundle was recorded.
                state.put ("databundles",stored);
            }
        }
    }

    private void createJobBundle () throws VallezaException
    {
        log.entering (cn,"createJobBundle");

        int rand = rndGen.nextInt (Integer.MAX_VALUE);

        // The job bundle is built only after addJobFile calls.
        if (jobBundle != null && jobBundle.files.size() > 0) {

            BundleConfig storedJobBundle = (BundleConfig)state.get ("jobinput");
            boolean makejob = compareState (jobBundle,storedJobBundle);

            if (!makejob) {
                if (!bm.bundleVersionExists (jobBundle.name,jobBundle.version)) {
                    makejob = true;
                }
            }

            if (makejob) {
                message ("Creating Job Input Bundle...");

                jobBundle.name = name+"_{user}_jobinput_"+timestamp+"_"+rand;
                jobBundle.version = "0.0.1";
                jobBundle.desc = "job input bundle for "+name;
                log.info ("Create job input bundle: "+jobBundle.name);

                createBundle (jobBundle,0);

                state.put ("jobinput",jobBundle);
            }
        }
    }

    /**
     * The parameter bundle is never compared with stored state. It is rebuilt on every execute,
     * with a fresh name unless setParamBundleName was used.
     */
    private void createParameterBundle () throws VallezaException
    {
        log.entering (cn,"createParameterBundle");

        //generate names if not defined with setParamBundleName
        int rand = rndGen.nextInt (Integer.MAX_VALUE);
        // A name set by setParamBundleName is kept; otherwise each execute gets a fresh name.
        if (paramBundle.name == null) {
            paramBundle.name = name+"_{user}_param_"+timestamp+"_"+rand;
        }
        if (paramBundle.version == null) {
            paramBundle.version = "0.0.1";
        }

        paramBundle.desc = "parameter bundle for "+name;

        if (paramBundle.resource == null) {
            paramBundle.resource = "valleza_peach_inputdata";
        }

        //default expiration
        if (paramBundle.extras.get ("ExpirationPeriod") == null) {
            paramBundle.extras.put ("ExpirationPeriod",DEFAULT_PARAMETER_EXPIRATION);
        }

        message ("Creating Parameter Bundle...");
        log.info ("Create parameter bundle: "+paramBundle.name);

        if (paramBundle.copy) {
            paramBundle.addExtRes (makeResStr (paramBundle.files,paramBundle.resource));
            paramBundle.extras.put ("Copy",makeCopyStr (paramBundle.files));
        } else {
            // Without copy, the fixed valleza_peach_inputdata resource is referenced regardless of
            // setParamResource.
            paramBundle.addExtRes ("valleza_peach_inputdata;resource=valleza_peach_inputdata");
        }

        // Each job input name becomes a %B reference into the job bundle. The pattern
        // input_%P(jobidx)_<index> matches the targetName input_<job>_<i> set in
        // addJobFileWithDir, so job 3's second file resolves to input_3_1.
        if (jobBundle.files.size() > 0) {
            //add job file parameters with %B
            String param = exeBundle.extras.get ("Parameters");
            if (param == null) {
                param = "";
            }

            int index = 0;
            for (String jiname : jobFileNames) {

        	param += " %B("+jiname+";bundle="+jobBundle.name+";returnfile=false"+
                    ";file=input_%P(jobidx)_"+index+";dest="+jiname+")";

                index++;
            }

            paramBundle.extras.put ("Parameters",param);
        }

        createBundle (paramBundle,0);
    }

    private void createProject () throws VallezaException
    {
        log.entering (cn,"createProject");

        // The local handle shadows the field. The field is set below, before any project call can
        // fail, so getProjectHandle and getLastErrorMessage can use it.
        int projectHandle = gm.open();

        bm.useBundle (projectHandle,paramBundle.name);
        // The job count is always sent as the jobs parameter and overrides any value set through
        // putProjectParam.
        projectParams.put ("jobs",Integer.toString (jobs));

        if (workerOs != null && !workerOs.equals ("")) {
            // Server data decides whether the collected OS list is sent as the worker OS or the
            // client OS.
            String worker = (String)gm.getServerData ("worker");
            if (worker != null && worker.equals ("worker")) {
                projectParams.put ("valleza_worker_os",workerOs);
            } else {
                projectParams.put ("valleza_client_os",workerOs);
            }
        }

        String desc = description;
        if (desc == null) {
            desc = name + " with peach";
        }

        int sc = -1;

        this.projectHandle = projectHandle;

        // With per-job parameters the project is built step by step: create, set parameters, queue
        // each job, flush, mark all jobs created, add workers, start. Any non-zero status stops
        // the sequence and is thrown. Without per-job parameters, one call creates the project
        // from the project parameters alone.
        if (this.jobParameters != null) {
            sc = pm.createProject (projectHandle,priority,desc);
            if (sc != 0) {
                throw new VallezaException (sc,"Project creation failed");
            }

            sc = pm.setProjectParams (projectHandle,projectParams);
            if (sc != 0) {
                throw new VallezaException (sc,"Setting Project parameters failed");
            }

            int jobidx = 1;
            // This drains jobParameters, so a vector passed to setJobParams is empty afterwards.
            while (this.jobParameters.size() > 0) {

                Hashtable<String,String> ht = this.jobParameters.remove (0);
                ht.put ("jobidx",Integer.toString (jobidx++));
                sc = pm.createCachedJob (projectHandle,ht);
                if (sc != 0) {
                    throw new VallezaException (sc,"Creating Job failed");
                }
            }

            sc = pm.flushCachedJobs (projectHandle);
            if (sc != 0) {
                throw new VallezaException (sc,"Flushing Job cache failed");
            }

            sc = pm.markAllJobsCreated (projectHandle);
            if (sc != 0) {
                throw new VallezaException (sc,"Marking all Jobs created failed");
            }

            //add workers
            sc = pm.addUserClientsToProject (projectHandle);
            if (sc != 0) {
                throw new VallezaException (sc,"Adding Workers to Project failed");
            }

            //start project
            sc = pm.startProject (projectHandle);
            if (sc != 0) {
                throw new VallezaException (sc,"Project starting failed");
            }

        } else {
            sc = pm.createProject (projectHandle,priority,desc,projectParams);
            if (sc != 0) {
                throw new VallezaException (sc,"Project creation failed");
            }
        }

        // The id is read back so getProjectId and later result reads can use it.
        projectid = pm.getProjectId (projectHandle);

        message ("Project ID "+projectid+" created ("+jobs+" jobs)");
    }

    /**
     * type 1 marks an Executor bundle, which declares itself as executor with its own name and
     * version. Other types leave executor empty.
     */
    private void createBundle (BundleConfig bc, int type) throws VallezaException
    {
        log.entering (cn,"createBundle");

        Hashtable<String,String> files = makeFilesHash (bc.files);

        String executor = "";
        if (type == 1) {
            executor = bc.name+";specification-version="+bc.version;
        }

        String imports = "";
        if (bc.imports != null && bc.imports.size() > 0) {
            imports = join (",",bc.imports);
        }

        String resources = "";
        if (bc.resource != null) {
            resources = bc.resource;
        }

        // A list built through addExtRes replaces any ExternalResources extra set earlier.
        if (bc.extResources != null && bc.extResources.size() > 0) {
            bc.extras.put ("ExternalResources",join (",",bc.extResources));
        }

        // Each bundle gets its own handle, which is always cleaned and closed in finally, even
        // when a step throws.
        int handle = gm.open();

        try {

            int sc = bm.createSignedBundle (handle,bc.name,bc.desc,bc.version,imports,"","","",resources,"",executor,bc.extras,files);
            if (sc != 0) {
                throw new VallezaException (sc,"Failed to create bundle");
            }

            // The created bundle name is read back from the manager. bc.name is replaced so that
            // imports and the saved state use that name.
            bc.name = bm.getLastCreatedBundleName (handle);

            sc = bm.uploadBundle (handle);
            if (sc != 0) {
                throw new VallezaException (sc,"Failed to upload bundle");
            }

            sc = bm.approveUploadedBundles (handle);
            if (sc != 0) {
                throw new VallezaException (sc,"Failed to approve bundle");
            }

        } finally {
            //clean up new bundles and results
            gm.cleanup (handle);
            gm.close (handle);
        }
    }

    /**
     * State is loaded once per project name, from <stateDir>/<name>.state or from <name>.state in
     * the working directory. A missing or unreadable file gives a fresh state holding only the
     * name. Nothing happens while name is null.
     */
    private void loadState ()
    {
        log.entering (cn,"loadState");

        if (name == null) {
            return;
        }

        // A state loaded for another name is replaced, so calling setName between calls switches
        // state files.
        if (state != null && name.equals (state.get ("name"))) {
            log.fine ("state already loaded");
            return;
        }
        state = null;

        if (stateDir != null) {
            File sd = new File (stateDir);
            if (!sd.exists()) {
                sd.mkdirs ();
            }
            stateFile = stateDir+File.separator+name+".state";
        } else {
            stateFile = name+".state";
        }

        File f = new File (stateFile);
        if (f.exists()) {
            try {
                FileInputStream fis = new FileInputStream (f);
                ObjectInputStream ois = new ObjectInputStream (fis);

                Object o = ois.readObject();
                // Any other object found in the file is ignored, and a fresh state is used.
                if (o instanceof Hashtable) {
                    state = (Hashtable<String,Object>)o;
                }

                ois.close();
                fis.close();
            } catch (Exception e) {
                log.severe ("Exception while loading state: "+e);
            }

            log.finest ("loaded state = "+state);
        }

        if (state == null) {
            state = new Hashtable<String,Object> ();
            state.put ("name", name);
        }
    }

    /**
     * Writes the whole state table and overwrites the file. Failures are only logged, so execute
     * continues.
     */
    private void saveState ()
    {
        log.entering (cn,"saveState");

        if (state == null) {
            return;
        }

        if (stateFile == null) {
            log.severe ("Unable to save state, stateFile is null");
            return;
        }

        log.finest ("saving state = "+state);

        File f = new File (stateFile);
        try {
            FileOutputStream fos = new FileOutputStream (f);
            ObjectOutputStream oos = new ObjectOutputStream (fos);

            oos.writeObject (state);

            oos.close();
            fos.close();
        } catch (Exception e) {
            log.severe ("Exception while saving state: "+e);
        }
    }

    /**
     * Compares two bundles
     *
     * @return true if bundles have changed, false if no
     */
    private boolean compareState (BundleConfig current, BundleConfig stored)
    {
        log.entering (cn,"compareState");

        boolean res = true;

        log.finer ("compare current = "+current);
        log.finer ("compare stored = "+stored);

        //if both null, no change
        if (current == null && stored == null) {
            // Both missing counts as unchanged. Exactly one missing keeps the result at true,
            // meaning changed.
            res = false;
        } else {    
            if (current != null && stored != null) {
                //if other is null, its already a change so skip
                //auto set here the generated names if current not yet generated
                if (current.name == null && stored.name != null) {
                    // Copying the stored name and version makes an unchanged config equal to the
                    // stored one, so the earlier bundle is reused. Current keeps that name even
                    // when equals then reports a change, and the create step renames it
                    // afterwards.
                    current.name = stored.name;
                }

                if (current.version == null && stored.version != null) {
                    current.version = stored.version;
                }

                res = !current.equals (stored);
            }
        }

        log.finer ("compare result = "+res);

        return res;
    }

    /**
     * Builds the comma list for the Copy extra. Files whose resource is exe are not named in it.
     */
    private String makeCopyStr (Vector<FileState> files)
    {
        //create copy str
        StringBuilder build = new StringBuilder();
        for (FileState fs : files) {
            //skip exe file, detected by resource type
            if (!fs.res.equals ("exe")) {
                if (build.length() > 0) {
                    build.append (",");
                }
                build.append (fs.res);
            }
        }

        return build.toString();
    }

    /**
     * A file with res exe, osname Linux, processor amd64 and path bin/app gives
     * exe;file=Linux/amd64/app;destination=app;osname=Linux;processor=amd64. A non-null resource
     * appends ;resource=<resource>.
     */
    private String makeResStr (Vector<FileState> files, String resource)
    {
        //create external resources
        StringBuilder build = new StringBuilder();
        for (FileState fs : files) {

            if (build.length() > 0) {
                build.append (",");
            }

            build.append (fs.res);
            build.append (";file=");
            build.append (fs.targetName);
            build.append (";destination=");
            build.append (fs.basename);

            if (fs.osname != null && !fs.osname.equals ("")) {
                build.append (";osname=");
                build.append (fs.osname);
            }

            if (fs.processor != null && !fs.processor.equals ("")) {
                build.append (";processor=");
                build.append (fs.processor);
            }

            if (resource != null) {
                build.append (";resource=");
                build.append (resource);
            }
        }

        return build.toString();
    }

    /**
     * Maps each target name to its local path. Files sharing a target name collapse to the last
     * one added.
     */
    private Hashtable<String,String> makeFilesHash (Vector<FileState> files)
    {
        Hashtable<String,String> fh = new Hashtable<String,String> ();

        for (FileState fs : files) {
            fh.put (fs.targetName,fs.name);
        }

        return fh;
    }

    /**
     * SHA1 of the file content as 40 hex characters. On any failure it returns "skipped", the same
     * marker that skipDigest uses.
     */
    private String digestFile (File f)
    {
        String digestStr = "skipped";

        try {
            MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);

            FileInputStream fis = new FileInputStream (f);
            byte [] buf = new byte [4096];
            int r;

            while ((r=fis.read (buf)) > 0) {
                digest.update (buf,0,r);
            }
            fis.close ();

            //get and format as hex
            byte[] hash = digest.digest();
            digestStr = new String (Hex.encodeHex (hash));
        } catch (NoSuchAlgorithmException nsae) {
            log.severe ("Digest Algorithm not available, digesting skipped: "+nsae);
        } catch (IOException ioe) {
            log.severe ("IOException while digesting, digest skipped: "+ioe);
        }

        return digestStr;
    }

    /**
     * The delimiter goes only between elements, and an empty list gives "".
     */
    private String join (String delimeter, List<String> list)
    {
        StringBuilder build = new StringBuilder ();
        for (String str : list) {
            if (build.length() > 0) {
                build.append (delimeter);
            }
            build.append (str);
        }
        return build.toString();
    }

    /**
     * The message is always logged, and printed to stdout only after setMessages(true).
     */
    private void message (String message)
    {
        log.info (message);
        if (messages) {
            System.out.println (message);
        }
    }

    /**
     * Null-tolerant equality: both null are equal, and null against non-null is not.
     */
    private boolean compare (Object a, Object b)
    {
        if (a == null && b != null) {
            return false;
        } else if (a == null && b == null) {
            return true;
        }

        return a.equals (b);
    }

    /**
     * A snapshot of one local file taken at construction. Size, modification time and digest are
     * read at that moment, so later changes to the file are not seen. Only name, digest and
     * lastModified are serialized and compared, so res, target name, osname, processor and length
     * are not restored from state.
     */
    private class FileState implements Serializable
    {
        public static final long serialVersionUID = 3L;

        private String res = null;
        private String name = null;
        private String basename = null;
        private String targetName = null;
        private String osname = null;
        private String processor = null;

        private String digest = null;
        private long lastModified = -1;
        private long length = 0;

        FileState (String name)
        {
            this (null,name,false);
        }

        FileState (String name, boolean skipDigest)
        {
            this (null,name,skipDigest);
        }

        FileState (String res, String name, boolean skipDigest)
        {
            this (res,name,null,null,skipDigest);
        }

        FileState (String res, String name, String osname, String processor, boolean skipDigest)
        {
            this.res = res;
            this.name = name;
            this.osname = osname;
            this.processor = processor;

            process (skipDigest);
        }

        public String toString ()
        {
            return name+" ("+digest+":"+lastModified+")";
        }

        public boolean equals (Object o)
        {
            if (o instanceof FileState) {

                FileState fs = (FileState)o;
              
                // lastModified takes part even when a digest exists, so touching a file without
                // changing its content counts as a change.
                return compare (name,fs.name) && compare (digest,fs.digest) && compare (lastModified,fs.lastModified);
            }

            return false;
        }

        public int hashCode ()
        {
            return name.hashCode() + digest.hashCode();
        }

        /**
         * A missing file keeps lastModified at -1, digest at null and length at 0.
         */
        private void process (boolean skipDigest)
        {
            File f = new File (name);

            basename = f.getName();
            if (f.exists()) {
                lastModified = f.lastModified();
                if (skipDigest) {
                    digest = "skipped";
                } else {
                    digest = digestFile (f);
                }
                length = f.length();
            }

            //use expected directory structure
            targetName = "";
            // The target name is osname/processor/basename with empty parts left out, for example
            // Windows/x86/run.exe or just run.exe.
            if (osname != null && !osname.equals ("")) {
                targetName = osname+"/";

            }
            if (processor != null && !processor.equals ("")) {
                targetName = targetName+processor+"/";
            }
            targetName = targetName+basename;

            // The resource name defaults to the file's base name.
            if (res == null || res.equals ("")) {
                res = basename;
            }
        }

        private void writeObject (ObjectOutputStream out) throws IOException
        {
            // The field order must match readObject. The version number is written but not checked
            // on read.
            out.writeInt (3); //version
            out.writeObject (this.name);
            out.writeObject (this.digest);
            out.writeLong (this.lastModified);
        }

        private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.readInt(); //version
            this.name = (String)in.readObject();
            this.digest = (String)in.readObject();
            this.lastModified = in.readLong();
        }
    }

    /**
     * Settings for one bundle, and the unit stored in the state file. equals covers name, version,
     * resource, files, extras, imports and external resources. desc, skipDigest and copy take no
     * part in it, and skipDigest and copy are not written to state.
     */
    private class BundleConfig implements java.io.Serializable
    {
        public static final long serialVersionUID = 1L;

        private String name = null;
        private String desc = null;
        private String version = null;

        private String resource = null;

        private Vector<FileState> files;
        private Hashtable<String,String> extras;

        private Vector<String> imports = null;
        private Vector<String> extResources = null;

        private boolean skipDigest = false;
        private boolean copy = true;

        BundleConfig ()
        {
            files = new Vector<FileState> ();
            extras = new Hashtable<String,String> ();
        }

        public boolean equals (Object o)
        {
            if (o instanceof BundleConfig) {
                BundleConfig bc = (BundleConfig)o;
                return (compare (name,bc.name) && compare (version,bc.version) &&
                    compare (resource,bc.resource) && compare (files,bc.files) &&
                    compare (extras,bc.extras) && compare (imports,bc.imports) &&
                    compare (extResources,bc.extResources));
            }

            return false;
        }

        public int hashCode ()
        {
            int hash = 0;
            if (name != null) {
                hash+=name.hashCode();
            }
            if (files != null) {
                hash+=files.hashCode();
            }
            if (extras != null) {
                hash+=extras.hashCode();
            }

            return hash;
        }

        public String toString ()
        {
            return name+" ("+files+extras+")";
        }

        private void addImport (String importName)
        {
            if (imports == null) {
                imports = new Vector<String> ();
            }
            // Imports are kept unique. External resources are not, so repeated additions are
            // repeated in the list.
            if (!imports.contains (importName)) {
                imports.add (importName);
            }
        }

        private void addExtRes (String res)
        {
            if (extResources == null) {
                extResources = new Vector<String> ();
            }
            extResources.add (res);
        }

        private void writeObject (ObjectOutputStream out) throws IOException
        {
            out.writeInt (1); //version

            out.writeObject (this.name);
            out.writeObject (this.desc);
            out.writeObject (this.version);
            out.writeObject (this.resource);

            out.writeObject (this.files);
            out.writeObject (this.extras);

            out.writeObject (this.imports);
            out.writeObject (this.extResources);
        }

        private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.readInt(); //version

            this.name = (String)in.readObject();
            this.desc = (String)in.readObject();
            this.version = (String)in.readObject();
            this.resource = (String)in.readObject();

            this.files = (Vector<FileState>)in.readObject();
            this.extras = (Hashtable<String,String>)in.readObject();

            this.imports = (Vector<String>)in.readObject();
            this.extResources = (Vector<String>)in.readObject();
        }
    }
}
