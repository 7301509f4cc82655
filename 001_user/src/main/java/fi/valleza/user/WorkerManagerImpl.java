/*
 * Turns worker operations into remote calls named "worker.*" on the connection from the inherited
 * conn(), packing the arguments by position into an untyped Vector. Starting or stopping one
 * worker wraps the id in a one-element Vector and hands it to the batch method, so single and
 * batch requests make the same remote call. List queries return the remote Vector of Hashtables.
 * Worker and group-member rows are first passed through renameColumns. Notes arrive as one text
 * block, which is split into rows here. No state of its own is kept; connection and logger come
 * from Base.
 */
package fi.valleza.user;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * 
 * Internal implementation of {@link WorkerManager}. Use though
 * {@link VallezaManager}.
 * 
 */
public class WorkerManagerImpl extends Base implements WorkerManager {

    /**
     * Package-private, so instances are made inside fi.valleza.user. Each method makes one remote
     * call on conn(). On failure it logs the exception at severe and its stack trace at finest,
     * then rethrows the same exception.
     */
    WorkerManagerImpl(Common common, Logger log) {
        super(common, log);
    }

    /**
     * Wraps the id in a one-element Vector so one worker goes through the same
     * "worker.startWorkers" call as a batch; errors are logged in startWorkers, not here.
     */
    public void startWorker(int workerId) throws Exception {
        Vector<Integer> workerIds = new Vector<Integer>();
        workerIds.add(workerId);
        
        startWorkers(workerIds);
    }

    public void startWorkers(Vector<Integer> workerIds) throws Exception {
        Vector params = new Vector();
        // The whole id Vector is added as a single element, so the remote call gets one list
        // argument rather than one argument per id; an empty Vector still makes the call.
        params.add(workerIds);
        try {
            conn().execute("worker.startWorkers", params);
        } catch (Exception e) {
            log.severe("Exception while starting worker: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    /**
     * Mirrors startWorker: one id becomes a one-element batch for "worker.stopWorkers".
     */
    public void stopWorker(int workerId) throws Exception {
        Vector<Integer> workerIds = new Vector<Integer>();
        workerIds.add(workerId);
        
        stopWorkers(workerIds);
    }

    public void stopWorkers(Vector<Integer> workerIds) throws Exception {
        Vector params = new Vector();
        params.add(workerIds);
        try {
            conn().execute("worker.stopWorkers", params);
        } catch (Exception e) {
            log.severe("Exception while stopping worker: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    /**
     * Sends the worker id and command text as two positional arguments and casts the reply to
     * String; a reply of another type raises ClassCastException, which is logged and rethrown like
     * a remote failure.
     */
    public String command(int workerId, String cmd) throws Exception {
        Vector params = new Vector();
        params.add(workerId);
        params.add(cmd);
        try {
            return (String)conn().execute("worker.command", params);
        } catch (Exception e) {
            log.severe("Exception while executing command: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    /**
     * Same as getWorkers(false), which sends no argument at all.
     */
    public Vector<Hashtable<String, String>> getWorkers() throws Exception{
        return getWorkers(false);
    }
    
    public Vector<Hashtable<String, String>> getWorkers(boolean onlineOnly) throws Exception {
        Vector params = new Vector();
        
        // Only true is sent; false leaves params empty, so the remote side gets no flag rather
        // than an explicit false.
        if(onlineOnly)
            params.add(onlineOnly);
        
        try {
            Vector<Hashtable<String, String>> l = (Vector<Hashtable<String, String>>)conn().execute("worker.getWorkers",
                    params);
            // The rows are passed through renameColumns twice, first for "clientid"/"workerid" and
            // then for "result"/"benchmark", and the same Vector object is returned.
            this.renameColumns(l, "clientid", "workerid");
            this.renameColumns(l, "result", "benchmark");
            return l;
        } catch (Exception e) {
            log.severe("Exception while executing getWorkers: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }
    
    public void addWorkerNote(int workerId, String note) throws Exception {
        Vector params = new Vector();
        params.add(workerId);
        params.add(note);
        try {
            conn().execute("worker.addWorkerNote", params);
        } catch (Exception e) {
            log.severe("Exception while adding worker note: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }
    public Vector<Hashtable<String, String>> getWorkerNotes(int workerId, int limit) throws Exception {
        Vector params = new Vector();
        params.add(workerId);
        params.add(limit);
        try {
            // The reply is one String with one note per line; each non-empty line becomes one
            // Hashtable, because StringTokenizer skips the empty token between consecutive
            // newlines.
            String notes = (String)conn().execute("worker.getWorkerNotes", params);
            Vector<Hashtable<String, String>> noteVector = new Vector<Hashtable<String, String>>();
            StringTokenizer st = new StringTokenizer(notes, "\n");
            while (st.hasMoreTokens()) {
                Hashtable<String, String> note = new Hashtable<String, String>();
                // Every entry carries the requested id as "workerid", even a line with no other
                // fields.
                note.put("workerid", Integer.toString(workerId));
                String row = st.nextToken();
                // Splits on spaces: the first token is "date", the second is "time" with every
                // ".0:" removed, and the rest are rejoined with single spaces as "note". Example:
                // "d1 t1.0: disk  full" gives date "d1", time "t1", note "disk full". A line with
                // one token has no time or note key; a line with two tokens gets an empty note.
                StringTokenizer st2 = new StringTokenizer(row, " ");
                if (st2.hasMoreTokens()) {
                    note.put("date", st2.nextToken());
                    if (st2.hasMoreTokens()) {
                        note.put("time", st2.nextToken().replace(".0:", ""));
                        StringBuilder msg = new StringBuilder();
                        while (st2.hasMoreTokens()) {
                            if (msg.length() > 0) {
                                msg.append(" ");
                            }
                            msg.append(st2.nextToken());
                        }
                        note.put("note", msg.toString());
                    }
                }
                noteVector.add(note);
            }
            return noteVector;
        } catch (Exception e) {
            log.severe("Exception while getting worker notes: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    /**
     * Sends no arguments and returns the rows without renaming, unlike getWorkers.
     */
    public Vector<Hashtable<String, String>> getWorkerGroups() throws Exception {
        Vector params = new Vector();

        try {
            Vector<Hashtable<String, String>> l = (Vector<Hashtable<String, String>>)conn().execute("worker.getWorkerGroups",
                    params);

            return l;
        } catch (Exception e) {
            log.severe("Exception while executing getWorkerGroups: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    public Vector<Hashtable<String, String>> getGroupWorkers(String groupName) throws Exception {
        Vector params = new Vector();
        params.add(groupName);

        try {
            Vector<Hashtable<String, String>> l = (Vector<Hashtable<String, String>>)conn().execute("worker.getGroupWorkers",
                    params);
            // Only the "clientid" renaming is applied here, not the "result" one that getWorkers
            // also does.
            this.renameColumns(l, "clientid", "workerid");
            return l;
        } catch (Exception e) {
            log.severe("Exception while executing getGroupWorkers: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    public Vector<Hashtable<String, String>> getPolicyGroups() throws Exception {
        Vector params = new Vector();

        try {
            // Sends no arguments; the reply is returned unchanged.
            Vector<Hashtable<String, String>> l = (Vector<Hashtable<String, String>>)conn().execute("worker.getPolicyGroups",
                    params);

            return l;
        } catch (Exception e) {
            log.severe("Exception while executing getPolicyGroups: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }
    
    public void assignPolicyGroup(int policyGroupId, int workerGroupId) throws Exception{
        Vector params = new Vector();
        // The order matters: policy group id first, worker group id second; the remote result is
        // discarded.
        params.add(policyGroupId);
        params.add(workerGroupId);
        try {
            conn().execute("worker.assignPolicyGroup", params);
        } catch (Exception e) {
            log.severe("Exception while executing assignPolicyGroup: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        
    }
}
