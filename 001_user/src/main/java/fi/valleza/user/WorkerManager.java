package fi.valleza.user;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Workers can be started and stopped singly or in batches. startWorker and stopWorker take one ID,
 * while startWorkers and stopWorkers take a Vector of IDs.
 */
public interface WorkerManager {

    public void startWorker(int id) throws Exception;

    public void startWorkers(Vector<Integer> id) throws Exception;

    public void stopWorkers(Vector<Integer> id) throws Exception;

    public void stopWorker(int id) throws Exception;

    /**
     * Sends a named command to one worker, chosen by its ID, and returns a String. The
     * VallezaManager example prints this result after calling command(1, "RESTART").
     */
    public String command(int id, String cmdName) throws Exception;

    /**
     * The row layout depends on the overload. The field list below differs from the one given
     * after getWorkers().
     */
    public Vector<Hashtable<String, String>> getWorkers(boolean mini) throws Exception;
    /*
      <int> ID            - Worker ID
      <String> hostname     - Worker name
      <String> sessiontype  - RUNNING/STOPPED/TRANSITION
      <String> sessionstart - Last session start time
      <String> lastupdt     - Last contact time
      <String> id             - ID
       <String> serialnumber   - "Hardware serial number"
      <String> username     - Worker group path
      <String> workerstatus - ONLINE(RUNNING), OFFLINE(STOPPED)
    */


    public Vector<Hashtable<String, String>> getWorkers() throws Exception;
    /*
      <int> ID            - Worker ID
      <String> hostname     - Worker name
      <String> sessiontype  - RUNNING/STOPPED/TRANSITION
      <String> workergroup  - Worker group path
    */


    public Vector<Hashtable<String, String>> getWorkerGroups() throws Exception;
    /*
      <String> ID                 - WorkerGroup's ID
      <String> workergroup_name   - WorkerGroup's complete path
      <String> workers            - number of workers
    */

    public Vector<Hashtable<String, String>> getGroupWorkers(String groupName) throws Exception;
    /*
      <String> ID             - Worker's ID
      <String> hostname       - Worker's host name
      <String> sessiontype    - Worker's session type
      <String> lastupdt       - date&time of last contact
    */

    public Vector<Hashtable<String, String>> getPolicyGroups() throws Exception;
/*
  <String> ID                 - PolicyGroup's ID
  <String> groupname          - PolicyGroup's name
  <String> owner              - PolicyGroup's owner
  <String> description        - PolicyGroup's description
*/

    public void assignPolicyGroup(int workerId, int policyGroupId) throws Exception;
    /* Assign a worker to a policy group */

    public  void addWorkerNote(int workerId, String note) throws Exception;

    /**
     * Counterpart of addWorkerNote(), keyed by the same workerId.
     */
    public Vector<Hashtable<String, String>> getWorkerNotes(int workerId, int maxNotes) throws Exception ;

}
