package fi.valleza.user.workerutils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

public class VallezaConn {

    /**
     * Selects which request commToCore builds; each constant has its own switch branch, and in
     * four of them a non-null group picks a different command code.
     */
    private enum CommandMode {
        INIT,
        SEND,
        RECEIVE,
        WAIT_FOR_OTHERS,
        COMMAND,
        JOBCOUNT,
        JOBID,
        REGISTER_GROUP,
        UNREGISTER_GROUP
    }
    /**
     * Stays -1 until the first call that reads VALLEZA_ICPORT; after that every request reuses the
     * parsed value, and a non-numeric variable makes Integer.parseInt throw NumberFormatException.
     */
    private int port = -1;

    /**
     *
     * Receive data from Valleza job
     *
     * @param jobid - sender of the data
     * @return received data
     */
    public <T> T receiveDataFromJob(int jobid) {
        // A null group makes commToCore send the request without a group name.
        return receiveDataFromJob(jobid, null);
    }

    /**
     *
     * Receive data from Valleza job
     *
     * @param jobid - sender of the data
     * @param group - name of the jobgroup
     * @return received data
     */
    public <T> T receiveDataFromJob(int jobid, String group) {
        // Blocks until the service replies with a serialized object; with no group, jobid 0 sends
        // a request that carries no job id. The cast to T is unchecked, so a type mismatch shows
        // up as ClassCastException where the caller assigns the result.
        return commToCore(CommandMode.RECEIVE, jobid, 0, group);
    }

    /**
     *
     * Send data to Valleza job
     *
     * @param jobid - receipient of the data
     * @param data - data to be sent
     */
    public <T> void sendDataToJob(int jobid, T data) {
        sendDataToJob(jobid, data, null);
    }

    /**
     *
     * Send data to Valleza job
     *
     * @param jobid - receipient of the data
     * @param data - data to be sent
     * @param group - name of the jobgroup
     *
     */
    public <T> void sendDataToJob(int jobid, T data, String group) {
        // data must be Serializable, otherwise writeObject throws and commToCore rethrows it as
        // RuntimeException; the call returns once the bytes are flushed and does not wait for a
        // reply.
        commToCore(CommandMode.SEND, jobid, data, group);
    }

    /**
     * Checked variant of the barrier: a status other than 0, or a null result when VALLEZA_ICPORT
     * is unset, becomes an Exception.
     */
    public void waitForOthers() throws Exception {
        Short result = commToCore(CommandMode.WAIT_FOR_OTHERS, 0);
        if (result == null || result.shortValue() != 0) {
            throw new Exception("Error waiting for other jobs");
        }
    }

    /**
     * Broadcast on the default group under a shorter name.
     */
    public <T> T cloudBc(int jobid, T data) {
        return synchronizeDataFromJob(jobid, data);
    }

    public <T> T synchronizeDataFromJob(int jobid, T data) {
        return synchronizeDataFromJob(jobid, data, null);
    }

    /**
     * Broadcasts data from job jobid to every job in the group over a binary tree rooted at job 1,
     * where job i has children 2i and 2i+1; every member must call it, and each one returns the
     * broadcast value.
     */
    public <T> T synchronizeDataFromJob(int jobid, T data, String group) {
        int myJobId = getJobId(group);
        int jobcount = getJobCount(group);
        // The source first relays its value to the root, and job 1 waits for it; all other jobs
        // skip this step.
        if (myJobId == jobid) {
            sendDataToJob(1, data, group);
        } else if (myJobId == 1) {
            data = receiveDataFromJob(jobid, group);
        }
        // Each job above 1 takes the value from its parent floor(id/2), so the data passed in by
        // non-source jobs is replaced; for example, jobs 4 and 5 both receive from job 2.
        if (myJobId > 1) {
            data = receiveDataFromJob((int) (myJobId / 2.0), group);
        }
        // Forwards to the children that exist. With jobcount 5, job 2 sees 5/2.0 = 2.5, so it
        // sends to 4 and, because 2.5 > 2, also to 5; job 3 sees 1.67 and sends nothing. Integer
        // division would give 5/2 = 2 and would skip child 5.
        if ((double) jobcount / myJobId >= 2.0) {
            sendDataToJob(myJobId * 2, data, group);
            if ((double) jobcount / myJobId > 2.0) {
                sendDataToJob(myJobId * 2 + 1, data, group);
            }
        }
        return data;
    }

    /**
     * Target 0 gives the full concatenated list to every job.
     */
    public <T> List<T> cloudCat(T data) {
        return cloudCat(data, 0, null);
    }

    public <T> List<T> cloudCat(T data, int target) {
        return cloudCat(data, target, null);
    }

    public <T> List<T> cloudCat(T data, int target, String group) {
        return binaryTreeCat(data, target, group);
    }

    /**
     * Wraps each job's value in a one-element list and reduces with concatenation. A job always
     * puts its own list before the one it receives from a higher id, so the final list is in
     * ascending job-id order, for example [d1, d2, d3, d4] for four jobs.
     */
    public <T> List<T> binaryTreeCat(T data, int target, String group) {
        List<T> list = new Vector<T>();
        list.add(data);

        // Declared as a local class so it can use the method's T; it builds a new Vector each time
        // and leaves both inputs unchanged.
        class CatFunc implements Func<List<T>> {
            @Override
            public List<T> op(List<T> a, List<T> b) {
                List<T> c = new Vector<T>();
                c.addAll(a);
                c.addAll(b);
                return c;
            }
        }
        return binaryTreeOperation(new CatFunc(), list, target, group);
    }

    /**
     * Target 0 gives the reduced value to every job.
     */
    public <T> T cloudOp(Func<T> func, T data) {
        return cloudOp(func, data, 0, null);
    }

    public <T> T cloudOp(Func<T> func, T data, int target) {
        return cloudOp(func, data, target, null);
    }

    public <T> T cloudOp(Func<T> func, T data, int target, String group) {
        return binaryTreeOperation(func, data, target, group);
    }

    /**
     * Reduces every job's data to job 1 in about log2(jobcount) rounds, then hands out the result
     * by target: 0 broadcasts it to all jobs, 1 keeps it only on job 1, and any other id delivers
     * it only to that job. Jobs that get no result return null, and all members must call with the
     * same func and target.
     */
    public <T> T binaryTreeOperation(Func<T> func, T data, int target, String group) {
        int jobid = getJobId(group);
        int jobcount = getJobCount(group);

        // div is the size of the span of jobs merged after the current round (2, 4, 8, ...), and
        // rem is the position within a span of the job that sends in that round.
        int div = 1;
        int rem = 0;
        T result = null;
        while (div < jobcount) {
            div *= 2;
            // The partner distance is rem-1 = div/2: in round div=4, rem is 3, so job 3 sends to
            // dest 1 and job 1 receives from src 3.
            rem = div / 2 + 1;

            int dest = jobid - rem + 1;
            int src = jobid + rem - 1;
            // For div=2, rem is 2, which is 0 mod 2, so it is set to 0 to make jobid % div == rem
            // match the even senders; this also raises the bound in the next test to jobcount+1.
            if (rem == 2) {
                rem = 0;
            }

            // A job receives only when it starts a span (jobid % div == 1) and its partner src =
            // jobid+rem-1 is at most jobcount. The jobid == jobcount test covers round div=2,
            // where that raised bound would let the last job in. Trace with 3 jobs: in round 2,
            // job 2 sends to 1 and job 3 waits; in round 4, job 3 sends to 1.
            if ((jobid == jobcount) || !(jobid <= (jobcount - (rem - 1))) || !(jobid % div == 1)) {
                // Only the job at a span's midpoint sends; every other job does nothing this
                // round.
                if (jobid % div == rem) {
                    sendDataToJob(dest, data, group);
                }
            } else {
                // The job's own data is the left operand and the higher-id partner's data is the
                // right, so values reach func in job-id order. The result matches a left-to-right
                // fold only when func is associative.
                data = func.op(data, this.<T>receiveDataFromJob(src, group));
            }
        }

        // After the rounds only job 1 holds the full reduction; the partial values left on other
        // jobs are dropped.
        if (jobid == 1) {
            result = data;
        } else {
            result = null;
        }

        // Sends the result down the same heap tree as synchronizeDataFromJob: each job above 1
        // receives from floor(jobid/2) and forwards to 2*jobid and 2*jobid+1 when those ids are at
        // most jobcount.
        if (target == 0) {
            if (jobid > 1) {
                int src = jobid / 2;
                result = this.<T>receiveDataFromJob(src, group);
            }
            // Integer division is enough for the first child (5/2 = 2 >= 2), but the second child
            // needs the double test: 5/2.0 = 2.5 > 2 sends to job 5, while 4/2.0 = 2 does not.
            if (jobcount / jobid >= 2) {
                sendDataToJob(jobid * 2, result, group);
                if ((double) jobcount / jobid > 2) {
                    sendDataToJob(jobid * 2 + 1, result, group);
                }
            }
        } else if (target == 1) {
            if (jobid > 1) {
                result = null;
            }
        } else {
            // Any other target uses a single point-to-point send from job 1, which keeps null
            // itself, so only the target job ends up with the value.
            if (jobid == 1) {
                sendDataToJob(target, result, group);
                result = null;
            } else if (jobid == target) {
                result = this.<T>receiveDataFromJob(1, group);
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     *
     * Get total number of jobs
     *
     * @return total number of jobs
     */
    public int getJobCount() {
        return getJobCount(null);
    }

    /**
     *
     * Get size of jobgroup
     *
     * @param group - name of the job group
     * @return size of the jobgroup
     */
    public int getJobCount(String group) {
        // A non-null group sends the group-specific request, which includes the group name; null
        // uses the group-less command.
        return commToCore(CommandMode.JOBCOUNT, 0, 0, group);
    }

    /**
     *
     * Get the current jobs ID
     *
     * @return jobs ID
     */
    public int getJobId() {
        return getJobId(null);
    }

    /**
     *
     * Get the current jobs ID within a certain job group
     *
     * @param group - name of the job group
     * @return jobs ID
     */
    public int getJobId(String group) {
        // The tree methods treat id 1 as the root and compute children up to getJobCount, so they
        // rely on ids running from 1 to the job count.
        return commToCore(CommandMode.JOBID, 0, 0, group);
    }

    /**
     *
     * Register the calling job to a group with a certain name
     *
     * @param group - user-defined name of the job group
     * 
     */
    public void registerToGroup(String group) {
        // group must be non-null; commToCore reads its length directly, so a null group is
        // rethrown as RuntimeException.
        commToCore(CommandMode.REGISTER_GROUP, 0, 0, group);
    }

    /**
     *
     * Unregister the calling job from the group
     *
     * @param group - user-defined name of the job group
     * 
     */
    public void unregisterFromGroup(String group) {
        commToCore(CommandMode.UNREGISTER_GROUP, 0, 0, group);
    }

    /**
     *
     * Execute interconnection command given as String. This is a special command triggering a vector
     * of special actions. This is usually not needed by simple Valleza applications.
     *
     * See Valleza documentation for details.
     * 
     * @param cmd - Command string to be executed
     * @return result of the command
     */
    public String executeCmd(String cmd) {
        // The explicit type arguments bind both T and TResult to String; the command goes out with
        // an int length, and the reply is decoded with the platform default charset.
        return this.<String, String>commToCore(CommandMode.COMMAND, 0, cmd);
    }

    /**
     *
     * Set a project parameter with the given name to the given value.
     * This effects the running project.
     *
     * @param param - name of the parameter
     * @param value - value of the parameter
     *
     */
    public void setProjectParameter(String param, String value) throws Exception {
        setProjectParameter(param, value, 0);
    }

    /**
     *
     * Set a running project parameter with the given name to the given value.
     *
     * This effects the running project specified by projectId.
     *
     * @param param - name of the parameter
     * @param value - value of the parameter
     * @param projectId - id of the project
     *
     */
    public void setProjectParameter(String param, String value, int projectId) throws Exception {
        // Unlike commToCore, a missing VALLEZA_ICPORT is reported here as a checked Exception
        // rather than as a null result.
        if (port == -1) {
            String portStr = System.getenv("VALLEZA_ICPORT");
            if (portStr == null) {
                throw new Exception("No Valleza communication channel available");
            }
            port = Integer.parseInt(portStr);
        }
        Socket socket = null;
        Exception failure = null;
        try {
            socket = new Socket("127.0.0.1", port);
            socket.setTcpNoDelay(true);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            //cmd
            if (projectId > 0) {
                dos.writeShort(0x5103);
                //projectid
                dos.writeInt(projectId);
            } else {
                dos.writeShort(0x5101);
            }
            // Each string is sent as a short length from String.length() followed by its ASCII
            // bytes, so the length matches the byte count only for ASCII text.
            dos.writeShort(param.length());
            dos.write(param.getBytes("ASCII"));
            dos.writeShort(value.length());
            dos.write(value.getBytes("ASCII"));
            dos.flush();
            // The acknowledgement is read and discarded; the read makes the call wait until the
            // service answers.
            dis.readShort();
        } catch (Exception e) {
            System.err.println("Exception in setProjectParameter: " + e);
            e.printStackTrace();
            // The failure is kept until the socket is closed and then rethrown unchanged.
            failure = e;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            System.err.println("Exception in setProjectParameter, failed to close socket: " + e);
            e.printStackTrace();
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     *
     * Get the value of a project parameter with the given name.
     *
     * @param param - name of the parameter
     *
     */
    public String getProjectParameter(String param) throws Exception {
        return getProjectParameter(param, 0);
    }

    /**
     *
     * Get the value of a running project parameter with the given name.
     *
     * @param param - name of the parameter
     * @param projectId - id of the project
     *
     */
    public String getProjectParameter(String param, int projectId) throws Exception {
        // Only a missing VALLEZA_ICPORT throws; an I/O error while talking to the service is
        // logged, and the method returns null.
        if (port == -1) {
            String portStr = System.getenv("VALLEZA_ICPORT");
            if (portStr == null) {
                throw new Exception("No Valleza communication channel available");
            }
            port = Integer.parseInt(portStr);
        }
        Socket socket = null;
        String retstr = null;
        try {
            socket = new Socket("127.0.0.1", port);
            socket.setTcpNoDelay(true);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            //cmd
            if (projectId > 0) {
                dos.writeShort(0x5104);
                //projectid
                dos.writeInt(projectId);
            } else {
                dos.writeShort(0x5102);
            }
            dos.writeShort(param.length());
            dos.write(param.getBytes("ASCII"));
            dos.flush();
            dis.readShort();
            // After the acknowledgement the reply is an int byte count and that many bytes, which
            // are decoded with the platform default charset.
            int reslen = dis.readInt();
            byte[] buf = new byte[reslen];
            dis.readFully(buf, 0, reslen);
            retstr = new String(buf);
        } catch (Exception e) {
            System.err.println("Exception in getProjectParameter: " + e);
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            System.err.println("Exception in getProjectParameter, failed to close socket: " + e);
            e.printStackTrace();
        }
        return retstr;
    }

    /**
     *
     * Get current job counts.
     *
     */
    public JobInfo getProjectJobCounts() throws Exception {
        return getProjectJobCounts(0);
    }

    /**
     *
     * Get job counts of a running project.
     *
     * @param projectId - id of the project
     *
     */
    public JobInfo getProjectJobCounts(int projectId) throws Exception {
        // A missing VALLEZA_ICPORT throws, while other errors are logged and leave null, or a
        // partly filled JobInfo if the failure happens during the reads.
        if (port == -1) {
            String portStr = System.getenv("VALLEZA_ICPORT");
            if (portStr == null) {
                throw new Exception("No Valleza communication channel available");
            }
            port = Integer.parseInt(portStr);
        }
        Socket socket = null;
        JobInfo jobs = null;
        try {
            socket = new Socket("127.0.0.1", port);
            socket.setTcpNoDelay(true);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            //cmd
            if (projectId > 0) {
                dos.writeShort(0x5106);
                //projectid
                dos.writeInt(projectId);
            } else {
                dos.writeShort(0x5105);
            }
            dos.flush();
            dis.readShort();
            // After the acknowledgement the reply is four ints, read in the order total, waiting,
            // working, ready.
            jobs = new JobInfo();
            jobs.setTotal(dis.readInt());
            jobs.setWaiting(dis.readInt());
            jobs.setWorking(dis.readInt());
            jobs.setReady(dis.readInt());
        } catch (Exception e) {
            System.err.println("Exception in getProjectJobCounts: " + e);
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            System.err.println("Exception in getProjectJobCounts, failed to close socket: " + e);
            e.printStackTrace();
        }
        return jobs;
    }

    /**
     *
     * Get list of running jobs.
     *
     */
    public List<Integer> getActiveJobs() throws Exception {
        return getActiveJobs(0);
    }

    /**
     *
     * Get running jobs of a running project.
     *
     * @param projectId - id of the project
     *
     */
    public List<Integer> getActiveJobs(int projectId) throws Exception {
        if (port == -1) {
            String portStr = System.getenv("VALLEZA_ICPORT");
            if (portStr == null) {
                throw new Exception("No Valleza communication channel available");
            }
            port = Integer.parseInt(portStr);
        }
        Socket socket = null;
        List<Integer> jobs = null;
        try {
            socket = new Socket("127.0.0.1", port);
            socket.setTcpNoDelay(true);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            //cmd
            if (projectId > 0) {
                dos.writeShort(0x5108);
                //projectid
                dos.writeInt(projectId);
            } else {
                dos.writeShort(0x5107);
            }
            dos.flush();
            dis.readShort();
            jobs = new Vector<Integer>();
            // The reply is an int count followed by that many int job ids, added to the list in
            // the order received.
            int jobcount = dis.readInt();
            for (int i = 0; i < jobcount; i++) {
                jobs.add(dis.readInt());
            }
        } catch (Exception e) {
            System.err.println("Exception in getActiveJobs: " + e);
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            System.err.println("Exception in getActiveJobs, failed to close socket: " + e);
            e.printStackTrace();
        }
        return jobs;
    }

    /**
     *
     * Get list of running projects.
     *
     */
    public List<Integer> getActiveProjects() throws Exception {
        if (port == -1) {
            String portStr = System.getenv("VALLEZA_ICPORT");
            if (portStr == null) {
                throw new Exception("No Valleza communication channel available");
            }
            port = Integer.parseInt(portStr);
        }
        Socket socket = null;
        List<Integer> pids = null;
        try {
            socket = new Socket("127.0.0.1", port);
            socket.setTcpNoDelay(true);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            //cmd
            dos.writeShort(0x5109);
            dos.flush();
            // The list is created before the reply is read, so a failure during the reads returns
            // the ids read so far, while a failure to connect returns null.
            pids = new Vector<Integer>();
            dis.readShort();
            int pidcount = dis.readInt();
            for (int i = 0; i < pidcount; i++) {
                pids.add(dis.readInt());
            }
        } catch (Exception e) {
            System.err.println("Exception in getActiveProjects: " + e);
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            System.err.println("Exception in getActiveProjects, failed to close socket: " + e);
            e.printStackTrace();
        }
        return pids;
    }

    /**
     *
     * Initialize interconnection. Blocks until all jobs in the group are running or waits until the timeout
     * occurs.
     *
     * The default timeout = 30000 ms
     *
     * @param timeoutMs - timeout in milliseconds
     */
    public void initInterconnection(int timeoutMs) {
        // Zero or any negative timeout becomes 30000 ms; ICTest passes -1 to get this default.
        if (timeoutMs <= 0) {
            timeoutMs = 30000;
        }
        // A timeout answer makes commToCore throw, which reaches the caller as RuntimeException;
        // if VALLEZA_ICPORT is unset, nothing is sent and the call returns quietly.
        commToCore(CommandMode.INIT, 0, timeoutMs);
    }

    /**
     *
     * Send output data from an Infinite Mapper job
     *
     * @param data - data to be sent
     */
    public void sendIMData(Object data) {
        // Returns without doing anything when VALLEZA_ICPORT or VALLEZA_JOBID is unset; later
        // errors are only logged.
        if (port == -1) {
            String portStr = System.getenv("VALLEZA_ICPORT");
            if (portStr == null) {
                return;
            }
            port = Integer.parseInt(portStr);
        }
        String jobidStr = System.getenv("VALLEZA_JOBID");
        if (jobidStr == null) {
            return;
        }
        long jobid = Long.parseLong(jobidStr);

        Socket socket = null;
        try {
            // The payload goes through a fixed file in the working directory, with the job id
            // first and then the object; only the file name is sent over the socket, and each call
            // overwrites the file.
            String filename = "valleza.outdata";
            File file = new File(filename);
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeLong(jobid);
            oos.writeObject(data);
            oos.close();
            // The file is closed before connecting, so it is complete by the time the service is
            // given its name.
            socket = new Socket("127.0.0.1", port);
            socket.setTcpNoDelay(true);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            //cmd
            dos.writeShort(0x2002);
            byte[] buf = filename.getBytes("ASCII");
            dos.writeShort(buf.length);
            dos.write(buf);
            dos.flush();
        } catch (Exception e) {
            System.err.println("Exception in sendIMData: " + e);
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            System.err.println("Exception in sendIMData, failed to close socket: " + e);
            e.printStackTrace();
        }
    }

    /**
     *
     * Load data sent with sendIMData() and return the object. Blocks until
     * the data arrives.
     *
     */
    public Object loadIMData() {
        return loadIMData(-1);
    }

    /**
     *
     * Load data sent with sendIMData() and return the object. Blocks until
     * the data arrives.
     *
     * @param timeoutMs - time the method will wait for the input data.
     *                    -1 = wait without timeout.
     */
    public Object loadIMData(long timeoutMs) {
        // Polls for the input file every 100 ms; after a successful read the file is deleted, so a
        // later call waits for new data.
        File file = new File("valleza_iminputdata.dat");
        long t0 = System.currentTimeMillis();
        // Two failed reads end the loop, with a 1000 ms sleep after each, so a corrupt or partly
        // written file gives null after about 2 s.
        int retries = 2;
        Object obj = null;
        // -1 waits with no limit; any other value is compared with the elapsed time, so 0 or
        // another negative value skips the loop and returns null at once.
        while (retries > 0 && (timeoutMs == -1 || (System.currentTimeMillis() - t0 < timeoutMs))) {
            if (file.exists()) {
                try {
                    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
                    obj = ois.readObject();
                    ois.close();
                    file.delete();
                    retries = 0;
                } catch (Exception e) {
                    System.err.println("E: " + e);
                    e.printStackTrace();
                    retries--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                }
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }
        }
        return obj;
    }

    /**
     * Shorthands that pass null for the missing data and group.
     */
    private <T, TResult> TResult commToCore(CommandMode mode, int jobid) {
        return commToCore(mode, jobid, null, null);
    }

    private <T, TResult> TResult commToCore(CommandMode mode, int jobid, T data) {
        return commToCore(mode, jobid, data, null);
    }

    /**
     * Sends one request on a fresh socket, and the TResult type is inferred at each call site
     * through unchecked casts. It returns null when VALLEZA_ICPORT is unset or the mode sets no
     * result, and any exception is rethrown after the socket is closed.
     */
    @SuppressWarnings("unchecked")
    private <T, TResult> TResult commToCore(CommandMode mode, int jobid, T data, String group) {
        TResult result = null;
        // Unset VALLEZA_ICPORT returns null without opening a connection.
        if (port == -1) {
            String portStr = System.getenv("VALLEZA_ICPORT");
            if (portStr == null) {
                return null;
            }
            port = Integer.parseInt(portStr);
        }

        Socket socket = null;
        Exception failure = null;
        try {
            socket = new Socket("127.0.0.1", port);
            socket.setTcpNoDelay(true);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            int len = 0;
            byte[] buf = null;
            ByteArrayInputStream bais = null;
            ObjectInputStream ois = null;
            ByteArrayOutputStream baos = null;
            ObjectOutputStream oos = null;
            int datalen = 0;

            switch (mode) {
            case RECEIVE:
                // Group requests send the group-name length as a single byte, since
                // DataOutputStream.write(int) writes only the low 8 bits, followed by the ASCII
                // name.
                if (group != null) {
                    dos.writeShort(0x206);
                    dos.writeInt(jobid);
                    len = group.length();
                    dos.write(len);
                    dos.write(group.getBytes("ASCII"));
                } else if (jobid == 0) {
                    //cmd
                    dos.writeShort(0x102);
                } else {
                    //cmd
                    dos.writeShort(0x103);
                    //jobid
                    dos.writeInt(jobid);
                }
                // The reply is an acknowledgement, the sender's id (which overwrites the jobid
                // parameter and is not returned), then an int length and that many bytes of
                // serialized object.
                dos.flush();
                //ack
                dis.readShort();
                //jobid
                jobid = dis.readInt();
                //datalen
                datalen = dis.readInt();
                //data
                buf = new byte[datalen];
                dis.readFully(buf, 0, datalen);
                bais = new ByteArrayInputStream(buf);
                ois = new ObjectInputStream(bais);
                // Unchecked cast; the object's real type is checked only where the caller uses it.
                result = (TResult) ois.readObject();
                ois.close();
                bais.close();
                break;
            case SEND:
                if (group != null) {
                    dos.writeShort(0x205);
                    dos.writeInt(jobid);
                    len = group.length();
                    dos.write(len);
                    dos.write(group.getBytes("ASCII"));
                } else {
                    //cmd
                    dos.writeShort(0x101);
                    //jobid
                    dos.writeInt(jobid);
                }
                // Serializing into memory first gives the exact byte count, which is written
                // before the bytes.
                baos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(baos);
                oos.writeObject(data);
                oos.close();
                buf = baos.toByteArray();
                dos.writeInt(buf.length);
                dos.write(buf);
                // SEND reads no reply, so the call returns as soon as the bytes are flushed.
                dos.flush();
                break;
            case WAIT_FOR_OTHERS:
                //cmd
                dos.writeShort(0x104);
                dos.flush();
                dis.readShort();
                short status = dis.readShort();
                // Boxed into Short so that waitForOthers, where TResult is inferred as Short, can
                // compare it.
                result = (TResult) ((Short) status);
                break;
            case INIT:
                //cmd
                dos.writeShort(0x100);
                //timeout
                dos.writeInt(((Integer) data).intValue());
                dos.flush();
                //ack
                dis.readShort();
                short response = dis.readShort();
                // 0x00FF is treated as the timeout answer; any other value counts as success.
                if (response == 0x00FF) {
                    throw new Exception("Error in initializing interconnection. Timeout.");
                }
                break;
            case JOBCOUNT:
                if (group != null) {
                    dos.writeShort(0x204);
                    len = group.length();
                    dos.write(len);
                    dos.write(group.getBytes("ASCII"));
                } else {
                    //cmd
                    dos.writeShort(0x3);
                }
                dos.flush();
                //ack
                dis.readShort();
                //jobcount
                int jobcount = dis.readInt();
                result = (TResult) ((Integer) jobcount);
                break;
            case JOBID:
                if (group != null) {
                    dos.writeShort(0x203);
                    len = group.length();
                    dos.write(len);
                    dos.write(group.getBytes("ASCII"));
                } else {
                    //cmd
                    dos.writeShort(0x2);
                }
                dos.flush();
                //ack
                dis.readShort();
                //jobid
                jobid = dis.readInt();
                result = (TResult) ((Integer) jobid);
                break;
            case REGISTER_GROUP:
                //cmd
                dos.writeShort(0x201);
                // REGISTER_GROUP and UNREGISTER_GROUP always need a group name; a null one throws
                // and is rethrown as RuntimeException.
                len = group.length();
                dos.write(len);
                dos.write(group.getBytes("ASCII"));
                dos.flush();
                //ack
                dis.readShort();
                break;
            case UNREGISTER_GROUP:
                //cmd
                dos.writeShort(0x202);
                len = group.length();
                dos.write(len);
                dos.write(group.getBytes("ASCII"));
                dos.flush();
                //ack
                dis.readShort();
                break;
            case COMMAND:
                dos.writeShort(0x2101);
                // The command length is sent as a full int, unlike the one-byte group-name length.
                String cmd = data.toString();
                int clen = cmd.length();
                dos.writeInt(clen);
                dos.write(cmd.getBytes("ASCII"));
                dos.flush();
                dis.readShort();
                int reslen = dis.readInt();
                buf = new byte[reslen];
                dis.readFully(buf, 0, reslen);
                result = (TResult) new String(buf);
                break;
            }
            // Closing the streams also closes the socket, so the later socket.close() has nothing
            // left to do.
            dis.close();
            dos.close();
        } catch (Exception e) {
            System.err.println("Exception in commToCore: " + e);
            e.printStackTrace();
            failure = e;
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            System.err.println("Exception in commToCore, failed to close socket: " + e);
            e.printStackTrace();
        }
        // the caller gets the failure, not a null result that looks like an answer
        if (failure != null) {
            throw new RuntimeException("Exception in commToCore: " + failure, failure);
        }
        // null here also covers SEND, INIT, REGISTER_GROUP and UNREGISTER_GROUP, which set no
        // result.
        return result;
    }
}
