/*
 * Exposes Peach objects through plain int handles so callers can work with them by number alone.
 * get creates a Peach through the manager, stores it under the next counter value and returns that
 * value; every other method looks the handle up and forwards its arguments to the Peach method of
 * the same name. An unknown handle turns setters into no-ops and makes queries return a neutral
 * value of -1, null or false instead of throwing. Many setters match tokens that PeachParser
 * handles, and execute, nextFile and done match the calls PeachParser makes on its own Peach.
 */
package fi.valleza.user;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

public class PeachWrapper {
    /**
     * Maps each handle to its Peach; Hashtable synchronises every get and put, and rejects null
     * keys and values.
     */
    private Hashtable<Integer, Peach> peachHandleStore = null;
    /**
     * Next handle to hand out; it starts at 0, so 0 is a valid handle and -1 stays free as the
     * failure value.
     */
    private int peachIndex = 0;
    /**
     * Used by get to create each Peach and, through support(), to log.
     */
    private VallezaManager gm;

    /**
     * The store starts empty, so no handle is valid until get returns one.
     */
    public PeachWrapper(VallezaManager gm) {
        this.gm = gm;
        peachHandleStore = new Hashtable<>();
    }

    /**
     * Creates a Peach by passing null as its name.
     */
    public int get() {
        return get(null);
    }

    /**
     * The number is reserved under the lock before the Peach is built, so concurrent callers get
     * distinct handles even though creation runs outside the lock. If newPeach throws, the error
     * is logged and -1 returned; the reserved number is never reused, so handles can have gaps,
     * e.g. a failure while holding 3 makes the next successful call return 4.
     */
    public int get(String name) {
        int peachhandle = 0;
        synchronized(this) {
            peachhandle = peachIndex++;
        }
        try {
            Peach p = gm.newPeach(name);
            // Stored only after newPeach succeeds, so a failed get leaves no entry under its
            // reserved number.
            peachHandleStore.put(peachhandle, p);
            gm.support().log(Level.FINE, "PeachWrapper returning handle "+peachhandle);
            return peachhandle;
        } catch(Exception e) {
            gm.support().log(Level.SEVERE, "Exception while creating PeachWrapper " + e);
            return -1;
        }
    }

    public void setStateDir(int peachhandle, String dir) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setStateDir(dir);
    }

    /**
     * The parser's name token reaches this same Peach method.
     */
    public void setName(int peachhandle, String name) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setName(name);
    }

    public void setDescription(int peachhandle, String description) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setDescription(description);
    }

    /**
     * PeachParser's messages, stream and remove tokens reach setMessages, setStream and setRemove
     * with a parsed boolean.
     */
    public void setMessages(int peachhandle, boolean messages) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setMessages(messages);
    }

    public void setPriority(int peachhandle, int priority) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setPriority(priority);
    }

    /**
     * The String overload receives the text unchanged, which is the form the parser's priority
     * token uses; the int overload above takes a number directly.
     */
    public void setPriority(int peachhandle, String priority) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setPriority(priority);
    }

    public void setProjectId(int peachhandle, int projectid) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setProjectId(projectid);
    }

    public void setResultFile(int peachhandle, String resultFile) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setResultFile(resultFile);
    }

    /**
     * Same Peach call as the parser's jobs token, which first runs its value through
     * Integer.parseInt.
     */
    public void setJobs(int peachhandle, int jobs) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setJobs(jobs);
    }

    public void setPeachVector(int peachhandle, Vector<String> peachVector) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setPeachVector(peachVector);
    }

    public void setJobParams(int peachhandle, Vector<Hashtable<String, String>> jobParams) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setJobParams(jobParams);
    }

    public void setAllowPartial(int peachhandle, boolean allowPartial) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setAllowPartial(allowPartial);
    }

    public void setRemove(int peachhandle, boolean remove) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setRemove(remove);
    }

    public void setCleanup(int peachhandle, boolean cleanup) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setCleanup(cleanup);
    }

    public void setClose(int peachhandle, boolean close) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setClose(close);
    }

    public void addSourceFile(int peachhandle, String file) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addSourceFile(file);
    }

    public void putSourceExtras(int peachhandle, String name, String value) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putSourceExtras(name, value);
    }

    /**
     * Returns false both for an unknown handle and when the Peach reports no change, so callers
     * cannot tell those two cases apart.
     */
    public boolean sourcesChanged(int peachhandle) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            return p.sourcesChanged();
        return false;
    }

    public void setExeBundleName(int peachhandle, String name) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setExeBundleName(name);
    }

    public void setExecutable(int peachhandle, String executable) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setExecutable(executable);
    }

    public void setExeSkipDigest(int peachhandle, boolean skipDigest) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setExeSkipDigest(skipDigest);
    }

    public void addExeFile(int peachhandle, String file) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addExeFile(file);
    }

    public void addExeFile(int peachhandle, String res, String file) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addExeFile(res, file);
    }

    public void addExeFile(int peachhandle, String res, String file, String osname) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addExeFile(res, file, osname);
    }

    /**
     * The four addExeFile overloads differ by how many of resource, OS name and processor are
     * given; PeachParser's exe file entries always use this four-argument form.
     */
    public void addExeFile(int peachhandle, String res, String file, String osname, String processor) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addExeFile(res, file, osname, processor);
    }

    public void putExeExtras(int peachhandle, String name, String value) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putExeExtras(name, value);
    }

    public void putAllExeExtras(int peachhandle, Map<String,String> extras) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putAllExeExtras(extras);
    }

    /**
     * Takes one name per call, whereas the parser spends two tokens for each import.
     */
    public void addExeImport(int peachhandle, String importName) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addExeImport(importName);
    }

    public void addOutputFile(int peachhandle, String def) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addOutputFile(def);
    }

    /**
     * The no-argument form is the one the parser's databundle keyword triggers; the overload below
     * also hands a name to the Peach.
     */
    public void newDataBundle(int peachhandle) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.newDataBundle();
    }

    public void newDataBundle(int peachhandle, String name) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.newDataBundle(name);
    }

    public void setDataSkipDigest(int peachhandle, boolean skipDigest) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setDataSkipDigest(skipDigest);
    }

    public void addDataFile(int peachhandle, String file) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addDataFile(file);
    }

    /**
     * The WithDir variants pass the directory as its own argument rather than joined to the file
     * name.
     */
    public void addDataFileWithDir(int peachhandle, String dir, String file) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addDataFileWithDir(dir, file);
    }

    public void putDataExtras(int peachhandle, String name, String value) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putDataExtras(name, value);
    }

    public void putAllDataExtras(int peachhandle, Map<String,String> extras) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putAllDataExtras(extras);
    }

    public void setDataCopy(int peachhandle, boolean copy) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setDataCopy(copy);
    }

    public void setJobSkipDigest(int peachhandle, boolean skipDigest) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setJobSkipDigest(skipDigest);
    }

    public void setJobFileNames(int peachhandle, String ... names) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setJobFileNames(names);
    }

    /**
     * The varargs array goes to the Peach as one array, so several files can be added in one call;
     * the parser adds one file per token.
     */
    public void addJobFile(int peachhandle, String ... files) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addJobFile(files);
    }

    public void addJobFileWithDir(int peachhandle, String dir, String ... files) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addJobFileWithDir(dir, files);
    }

    public void putJobExtras(int peachhandle, String name, String value) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putJobExtras(name, value);
    }

    public void putAllJobExtras(int peachhandle, Map<String,String> extras) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putAllJobExtras(extras);
    }

    public void setParamSkipDigest(int peachhandle, boolean skipDigest) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setParamSkipDigest(skipDigest);
    }

    public void addParamFile(int peachhandle, String file) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addParamFile(file);
    }

    public void addParamFileWithDir(int peachhandle, String dir, String file) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addParamFileWithDir(dir, file);
    }

    /**
     * Also passes a target name, which the two-argument forms do not.
     */
    public void addParamFile(int peachhandle, String file, String targetName) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addParamFile(file, targetName);
    }

    public void putParamExtras(int peachhandle, String name, String value) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putParamExtras(name, value);
    }

    public void putAllParamExtras(int peachhandle, Map<String,String> extras) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putAllParamExtras(extras);
    }

    public void addParamExternalResource(int peachhandle, String res) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.addParamExternalResource(res);
    }

    public void setParamCopy(int peachhandle, boolean copy) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setParamCopy(copy);
    }

    /**
     * Equivalent to one name/value pair inside the parser's projectparameters block;
     * putAllProjectParams below takes a whole map instead.
     */
    public void putProjectParam(int peachhandle, String name, String value) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putProjectParam(name, value);
    }

    public void putAllProjectParams(int peachhandle, Map<String,String> params) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.putAllProjectParams(params);
    }

    public void setStream(int peachhandle, boolean stream) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setStream(stream);
    }

    /**
     * The handler is handed to the Peach; this class keeps no reference to it.
     */
    public void setIntermediateResultHandler(int peachhandle, IntermediateResultHandler irh) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.setIntermediateResultHandler(irh);
    }

    /**
     * Returns the Peach's own result on success. Any exception, checked or runtime, is caught,
     * logged at SEVERE with its stack trace flattened by Arrays.toString, and turned into -1, the
     * same value returned for an unknown handle.
     */
    public int execute(int peachhandle) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null) {
            try {
                return p.execute();
            } catch(Exception e) {
                gm.support().log(Level.SEVERE, "Exception in peach_execute: "+e+" from "+ Arrays.toString(e.getStackTrace()));
                return -1;
            }
        }
        return -1;
    }

    /**
     * null for an unknown handle; otherwise whatever the Peach yields as its next file.
     */
    public String nextFile(int peachhandle) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            return p.nextFile();
        return null;
    }

    /**
     * Leaves the handle in the store, so later calls with it still reach the same Peach.
     */
    public void done(int peachhandle) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.done();
    }

    /**
     * -1 when the handle is unknown, as with getProjectId below.
     */
    public int getProjectHandle(int peachhandle) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            return p.getProjectHandle();
        return -1;
    }

    public int getProjectId(int peachhandle) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            return p.getProjectId();
        return -1;
    }

    /**
     * null when the handle is unknown.
     */
    public String getLastErrorMessage(int peachhandle) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            return p.getLastErrorMessage();
        return null;
    }

    /**
     * The int is forwarded unchanged; an unknown handle makes this a no-op like the setters.
     */
    public void postProcessed(int peachhandle, int post) {
        Peach p = peachHandleStore.get(peachhandle);
        if(p != null)
            p.postProcessed(post);
    }
}
