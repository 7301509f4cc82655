/*
 * STAND-IN for the worker's core as a job sees it: the port that VALLEZA_ICPORT names, speaking
 * the commands of workerutils' VallezaConn (big-endian, replies start with a short ack). Each
 * running job gets its own port on 127.0.0.1, so the port tells which job calls; the jobs of a
 * project share their mailboxes, groups and barrier.
 */
package fi.valleza.grid.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class WorkerPort {
    private static final short ACK = 0;

    /** What the jobs of one project share. */
    private static class Project {
        final LinkedList<int[]> headers = new LinkedList<int[]>(); // {to, from, group?} per message
        final LinkedList<byte[]> bodies = new LinkedList<byte[]>();
        final Map<String, TreeSet<Integer>> groups = new TreeMap<String, TreeSet<Integer>>();
        int arrived;
        int generation;
    }

    private final GridStandIn grid;
    private final Map<Integer, Project> projects = new ConcurrentHashMap<Integer, Project>();
    private final Map<Long, ServerSocket> sockets = new ConcurrentHashMap<Long, ServerSocket>();

    WorkerPort(GridStandIn grid) {
        this.grid = grid;
    }

    /** Opens the port of a job that starts; returns it. */
    int open(int pid, int idx) throws IOException {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        sockets.put(Rpc.fullJobId(pid, idx), ss);
        projects.computeIfAbsent(pid, k -> new Project());
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Thread c = new Thread(() -> serve(pid, idx, s), "icport-" + pid + "-" + idx);
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "icport-" + pid + "-" + idx);
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /** Closes the port of a job that ended. */
    void close(int pid, int idx) {
        ServerSocket ss = sockets.remove(Rpc.fullJobId(pid, idx));
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static String group(DataInputStream in) throws IOException {
        byte[] b = new byte[in.read()];
        in.readFully(b);
        return new String(b, StandardCharsets.US_ASCII);
    }

    private static String shortString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.US_ASCII);
    }

    private int jobCount(int pid) throws Exception {
        return ((Number) grid.store.one("SELECT COUNT(*) n FROM jobs WHERE projectid=?", pid).get("n")).intValue();
    }

    private void serve(int pid, int idx, Socket s) {
        Project p = projects.get(pid);
        try (Socket sock = s;
                DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()))) {
            int cmd = in.readShort() & 0xffff;
            switch (cmd) {
            case 0x100: { // INIT: wait until every job of the project has started
                int timeout = in.readInt();
                long end = System.currentTimeMillis() + timeout;
                boolean ok = false;
                while (System.currentTimeMillis() < end) {
                    if (((Number) grid.store.one("SELECT COUNT(*) n FROM jobs WHERE projectid=? AND status=0", pid)
                            .get("n")).intValue() == 0) {
                        ok = true;
                        break;
                    }
                    Thread.sleep(100);
                }
                out.writeShort(ACK);
                out.writeShort(ok ? 0 : 0x00FF);
                break;
            }
            case 0x101: // SEND to a job
                put(p, in.readInt(), idx, null, body(in));
                break;
            case 0x205: { // SEND within a group, to the group's job id
                int to = in.readInt();
                String g = group(in);
                put(p, member(p, g, to), idx, g, body(in));
                break;
            }
            case 0x102: // RECEIVE from any job
            case 0x103: // RECEIVE from a job
            case 0x206: { // RECEIVE within a group
                int from = cmd == 0x102 ? 0 : in.readInt();
                String g = cmd == 0x206 ? group(in) : null;
                Object[] m = take(p, idx, g == null ? from : (from == 0 ? 0 : member(p, g, from)), g);
                int sender = (Integer) m[0];
                out.writeShort(ACK);
                out.writeInt(g == null ? sender : memberId(p, g, sender));
                byte[] b = (byte[]) m[1];
                out.writeInt(b.length);
                out.write(b);
                break;
            }
            case 0x104: { // WAIT_FOR_OTHERS: a barrier of all the project's jobs
                int n = jobCount(pid);
                synchronized (p) {
                    int gen = p.generation;
                    if (++p.arrived >= n) {
                        p.arrived = 0;
                        p.generation++;
                        p.notifyAll();
                    }
                    while (gen == p.generation) {
                        p.wait();
                    }
                }
                out.writeShort(ACK);
                out.writeShort(0);
                break;
            }
            case 0x2: // JOBID
                out.writeShort(ACK);
                out.writeInt(idx);
                break;
            case 0x3: // JOBCOUNT
                out.writeShort(ACK);
                out.writeInt(jobCount(pid));
                break;
            case 0x201: // register to a group
            case 0x202: { // unregister
                String g = group(in);
                synchronized (p) {
                    TreeSet<Integer> members = p.groups.computeIfAbsent(g, k -> new TreeSet<Integer>());
                    if (cmd == 0x201) {
                        members.add(idx);
                    } else {
                        members.remove(idx);
                    }
                    p.notifyAll();
                }
                out.writeShort(ACK);
                break;
            }
            case 0x203: { // JOBID within a group
                String g = group(in);
                out.writeShort(ACK);
                out.writeInt(memberId(p, g, idx));
                break;
            }
            case 0x204: { // JOBCOUNT of a group
                String g = group(in);
                int n;
                synchronized (p) {
                    n = p.groups.getOrDefault(g, new TreeSet<Integer>()).size();
                }
                out.writeShort(ACK);
                out.writeInt(n);
                break;
            }
            case 0x2101: { // COMMAND on this job's worker
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                String result;
                try {
                    Object client = grid.store.one("SELECT clientid FROM jobs WHERE projectid=? AND jobidx=?", pid, idx).get("clientid");
                    result = grid.rpc.admin.workerCommand((Integer) client, new String(b, StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    result = "Result: ERROR: " + e.getMessage() + "\n";
                }
                byte[] r = result.getBytes(StandardCharsets.UTF_8);
                out.writeShort(ACK);
                out.writeInt(r.length);
                out.write(r);
                break;
            }
            case 0x5101: // set a project parameter
            case 0x5103: {
                int target = cmd == 0x5103 ? in.readInt() : pid;
                String name = shortString(in);
                String value = shortString(in);
                grid.store.update("MERGE INTO params (projectid, jobidx, name, val) VALUES (?,0,?,?)", target, name, value);
                out.writeShort(ACK);
                break;
            }
            case 0x5102: // get a project parameter
            case 0x5104: {
                int target = cmd == 0x5104 ? in.readInt() : pid;
                String value = grid.rpc.params(target, 0).getOrDefault(shortString(in), "");
                byte[] b = value.getBytes(StandardCharsets.US_ASCII);
                out.writeShort(ACK);
                out.writeInt(b.length);
                out.write(b);
                break;
            }
            case 0x5105: // job counts
            case 0x5106: {
                int[] counts = grid.rpc.jobCounts(cmd == 0x5106 ? in.readInt() : pid);
                out.writeShort(ACK);
                out.writeInt(counts[0] + counts[1] + counts[2] + counts[3]);
                out.writeInt(counts[JobRunner.WAITING]);
                out.writeInt(counts[JobRunner.WORKING]);
                out.writeInt(counts[JobRunner.READY]);
                break;
            }
            case 0x5107: // active jobs
            case 0x5108: {
                int target = cmd == 0x5108 ? in.readInt() : pid;
                List<Map<String, Object>> rows = grid.store.query("SELECT jobidx FROM jobs WHERE projectid=? AND status=? ORDER BY jobidx",
                        target, JobRunner.WORKING);
                out.writeShort(ACK);
                out.writeInt(rows.size());
                for (Map<String, Object> r : rows) {
                    out.writeInt((Integer) r.get("jobidx"));
                }
                break;
            }
            case 0x5109: { // active projects of the same owner
                List<Map<String, Object>> rows = grid.store.query("SELECT projectid FROM projects WHERE status=1 AND owner="
                        + "(SELECT owner FROM projects WHERE projectid=?) ORDER BY projectid", pid);
                out.writeShort(ACK);
                out.writeInt(rows.size());
                for (Map<String, Object> r : rows) {
                    out.writeInt((Integer) r.get("projectid"));
                }
                break;
            }
            case 0x2002: { // intermediate data: the named file of the job becomes an intermediate result
                String name = shortString(in);
                File src = new File(grid.runner.workDir(pid, idx), name);
                File dir = new File(grid.dataDir, "intermediate" + File.separator + pid);
                dir.mkdirs();
                synchronized (this) {
                    int n = ((Number) grid.store.one("SELECT COUNT(*) n FROM intermediate WHERE projectid=?", pid).get("n")).intValue();
                    String unique = Rpc.fullJobId(pid, idx) + "_" + (n + 1) + "_" + src.getName();
                    File dest = new File(dir, unique);
                    Files.copy(src.toPath(), dest.toPath());
                    grid.store.update("INSERT INTO intermediate (projectid, jobidx, name, path) VALUES (?,?,?,?)", pid, idx,
                            unique, dest.getPath());
                }
                break;
            }
            default:
                throw new IOException("Unknown command 0x" + Integer.toHexString(cmd));
            }
            out.flush();
        } catch (Exception e) {
            System.err.println("worker port of job " + pid + "/" + idx + ": " + e);
        }
    }

    private static byte[] body(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    /** The job index of a group's member id (1-based, in job order). */
    private static int member(Project p, String g, int id) throws InterruptedException {
        synchronized (p) {
            while (true) {
                TreeSet<Integer> members = p.groups.get(g);
                if (members != null && members.size() >= id) {
                    return new ArrayList<Integer>(members).get(id - 1);
                }
                p.wait();
            }
        }
    }

    private static int memberId(Project p, String g, int idx) {
        synchronized (p) {
            TreeSet<Integer> members = p.groups.get(g);
            return members == null ? 0 : new ArrayList<Integer>(members).indexOf(idx) + 1;
        }
    }

    private static void put(Project p, int to, int from, String g, byte[] data) {
        synchronized (p) {
            p.headers.add(new int[] { to, from, g == null ? 0 : g.hashCode() });
            p.bodies.add(data);
            p.notifyAll();
        }
    }

    /** Waits for a message to job idx (from a given job, or 0 for any); returns {from, data}. */
    private static Object[] take(Project p, int idx, int from, String g) throws InterruptedException {
        synchronized (p) {
            while (true) {
                Iterator<int[]> h = p.headers.iterator();
                Iterator<byte[]> b = p.bodies.iterator();
                while (h.hasNext()) {
                    int[] m = h.next();
                    byte[] data = b.next();
                    if (m[0] == idx && (from == 0 || m[1] == from) && m[2] == (g == null ? 0 : g.hashCode())) {
                        h.remove();
                        b.remove();
                        return new Object[] { m[1], data };
                    }
                }
                p.wait();
            }
        }
    }
}
