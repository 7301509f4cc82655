/*
 * STAND-IN for the grid's workers: runs each job on this machine the way a worker would. It
 * follows the project's bundle and its imports, copies out the resources for this OS, builds
 * the command line from the bundle headers, runs it in a fresh work folder and records the
 * job's result, stdout, stderr and errors.
 */
package fi.valleza.grid.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JobRunner {
    static final int WAITING = 0, WORKING = 1, READY = 2, CANCELLED = 3;
    private static final Pattern MACRO = Pattern.compile("%([PIOLCBF])\\(([^()%]*)\\)");

    private final GridStandIn grid;
    private final Store db;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "job");
        t.setDaemon(true);
        return t;
    });
    private final Map<Long, Process> running = new ConcurrentHashMap<Long, Process>();
    /** Unpacked bundles by id; a bundle's jar never changes under its id. */
    private final Map<Integer, Bundle> bundleCache = new ConcurrentHashMap<Integer, Bundle>();
    private int nextWorker = 0;

    JobRunner(GridStandIn grid) {
        this.grid = grid;
        this.db = grid.store;
    }

    void shutdown() {
        for (Process p : running.values()) {
            p.destroyForcibly();
        }
        pool.shutdownNow();
    }

    File workDir(int pid, int jobidx) {
        return new File(grid.dataDir, "work" + File.separator + pid + File.separator + jobidx);
    }

    void deleteFiles(int pid) {
        delete(new File(grid.dataDir, "work" + File.separator + pid));
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Starts the waiting jobs of every project, as workers come online. */
    synchronized void scheduleAll() throws Exception {
        for (Map<String, Object> pr : db.query("SELECT projectid FROM projects WHERE started=1 AND status=1")) {
            schedule((Integer) pr.get("projectid"));
        }
    }

    /**
     * Starts the waiting jobs of a started, running project on the online workers (those of the
     * worker group that the project parameter valleza_worker_group names); with no worker they wait.
     */
    synchronized void schedule(int pid) throws Exception {
        Map<String, Object> pr = db.one("SELECT started, status FROM projects WHERE projectid=?", pid);
        if (pr == null || (Integer) pr.get("started") != 1 || (Integer) pr.get("status") != 1) {
            return;
        }
        String group = grid.rpc.params(pid, 0).get("valleza_worker_group");
        List<Map<String, Object>> workers = group == null
                ? db.query("SELECT clientid FROM workers WHERE status=1 ORDER BY clientid")
                : db.query("SELECT w.clientid FROM workers w JOIN groupworkers gw ON gw.clientid=w.clientid JOIN workergroups g"
                        + " ON g.groupid=gw.groupid WHERE w.status=1 AND g.name=? ORDER BY w.clientid", group);
        if (workers.isEmpty()) {
            return;
        }
        for (Map<String, Object> j : db.query("SELECT jobidx FROM jobs WHERE projectid=? AND status=? ORDER BY jobidx",
                pid, WAITING)) {
            int idx = (Integer) j.get("jobidx");
            Object client = workers.get(nextWorker++ % workers.size()).get("clientid");
            db.update("UPDATE jobs SET status=?, started=?, clientid=? WHERE projectid=? AND jobidx=?", WORKING,
                    Rpc.now(), client, pid, idx);
            pool.submit(() -> run(pid, idx));
        }
    }

    /** Stops the running jobs of a project; they count as cancelled. */
    void stop(int pid) {
        for (Map.Entry<Long, Process> e : running.entrySet()) {
            if ((int) (e.getKey() >> 32) == pid) {
                e.getValue().destroyForcibly();
            }
        }
    }

    /** A job command: "stop" or "kill" ends the job. */
    String command(long jobid, String cmd) {
        Process p = running.get(jobid);
        if (p != null && (cmd.equalsIgnoreCase("stop") || cmd.equalsIgnoreCase("kill"))) {
            p.destroyForcibly();
        }
        return "ok";
    }

    /** A post parameter to a running job: name;value="..." with macros, e.g. a %F(...) file. */
    void postParameter(long jobid, String data) throws Exception {
        int pid = (int) (jobid >> 32);
        int idx = (int) (jobid & 0xffffffffL);
        Map<String, String> item = parseItem(data);
        String value = item.getOrDefault("value", "");
        new Job(pid, idx).expand(value);
    }

    private void run(int pid, int idx) {
        long id = Rpc.fullJobId(pid, idx);
        Job job = new Job(pid, idx);
        int status = CANCELLED;
        String error = null;
        try {
            error = job.execute(id);
            status = error == null ? READY : CANCELLED;
        } catch (Throwable t) {
            error = "Job failed on the worker: " + t;
        } finally {
            running.remove(id);
            grid.workerPort.close(pid, idx);
        }
        try {
            db.update("UPDATE jobs SET status=?, ended=?, errormsg=?, result=?, exitcode=?, cputime=? WHERE projectid=? AND jobidx=?",
                    status, Rpc.now(), error, job.result, job.exitCode, job.cpuMillis, pid, idx);
            if (error != null) {
                message(pid, idx, "errors", error);
            }
            // the CPU time counts against the owner's quotas
            db.update("UPDATE quotas SET dailyused=dailyused+?, weeklyused=weeklyused+?, monthlyused=monthlyused+?,"
                    + " totalused=totalused+? WHERE login=(SELECT owner FROM projects WHERE projectid=?)", job.cpuMillis / 1000,
                    job.cpuMillis / 1000, job.cpuMillis / 1000, job.cpuMillis / 1000, pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void message(int pid, int idx, String kind, String text) throws Exception {
        Object client = db.one("SELECT clientid FROM jobs WHERE projectid=? AND jobidx=?", pid, idx).get("clientid");
        db.update("INSERT INTO messages (projectid, jobidx, kind, clientid, created, text) VALUES (?,?,?,?,?,?)", pid,
                idx, kind, client, Rpc.now(), text);
    }

    /* ---------------- headers ---------------- */

    /** Splits a header list on commas outside quotes. */
    static List<String> splitList(String s) {
        List<String> out = new ArrayList<String>();
        if (s == null) {
            return out;
        }
        StringBuilder cur = new StringBuilder();
        boolean quote = false;
        for (char c : s.toCharArray()) {
            if (c == '"') {
                quote = !quote;
            }
            if (c == ',' && !quote) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString().trim());
        return out;
    }

    /** name;key=value;key="value" as a map, the name under "". */
    static Map<String, String> parseItem(String item) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        List<String> parts = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quote = false;
        for (char c : item.toCharArray()) {
            if (c == '"') {
                quote = !quote;
                continue;
            }
            if (c == ';' && !quote) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        m.put("", parts.get(0).trim());
        for (int i = 1; i < parts.size(); i++) {
            String p = parts.get(i);
            int eq = p.indexOf('=');
            if (eq > 0) {
                m.put(p.substring(0, eq).trim().toLowerCase(), p.substring(eq + 1));
            }
        }
        return m;
    }

    /** Whether an item's osname and processor fit this machine. */
    static boolean forThisMachine(Map<String, String> item) {
        String os = item.get("osname");
        if (os != null && !os.isEmpty() && !System.getProperty("os.name").toLowerCase().startsWith(os.toLowerCase())) {
            return false;
        }
        String cpu = item.get("processor");
        if (cpu != null && !cpu.isEmpty()) {
            String arch = System.getProperty("os.arch").toLowerCase().replace("x86_64", "amd64");
            return arch.equals(cpu.toLowerCase().replace("x86_64", "amd64"));
        }
        return true;
    }

    /** Splits a command line on blanks, honouring double quotes. */
    static List<String> splitCommand(String s) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quote = false;
        boolean any = false;
        for (char c : s.toCharArray()) {
            if (c == '"') {
                quote = !quote;
                any = true;
            } else if (Character.isWhitespace(c) && !quote) {
                if (any) {
                    out.add(cur.toString());
                }
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (any) {
            out.add(cur.toString());
        }
        return out;
    }

    /** The bundle of a bundles row, unpacked and read once. */
    Bundle bundle(Map<String, Object> row) throws IOException {
        Bundle b = bundleCache.get((Integer) row.get("bundleid"));
        if (b == null) {
            b = new Bundle(row);
            bundleCache.put(b.id, b);
        }
        return b;
    }

    /** A bundle unpacked once into the cache, with its manifest. */
    class Bundle {
        final int id;
        final String name;
        final Attributes attrs;
        final File dir;

        Bundle(Map<String, Object> row) throws IOException {
            id = (Integer) row.get("bundleid");
            name = (String) row.get("name");
            dir = new File(grid.dataDir, "cache" + File.separator + id);
            try (JarFile jf = new JarFile((String) row.get("file"))) {
                attrs = jf.getManifest().getMainAttributes();
                synchronized (JobRunner.this) {
                    if (!dir.isDirectory()) {
                        File tmp = new File(dir.getPath() + ".tmp");
                        for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
                            JarEntry je = e.nextElement();
                            File f = new File(tmp, je.getName());
                            if (je.isDirectory()) {
                                continue;
                            }
                            f.getParentFile().mkdirs();
                            try (InputStream in = jf.getInputStream(je)) {
                                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                        tmp.mkdirs();
                        Files.move(tmp.toPath(), dir.toPath());
                    }
                }
            }
        }

        String header(String key) {
            String v = attrs.getValue(key);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }
    }

    /** One job's run. */
    class Job {
        final int pid;
        final int idx;
        final File work;
        final List<Bundle> bundles = new ArrayList<Bundle>();
        final Map<String, List<File>> resources = new LinkedHashMap<String, List<File>>();
        final Map<String, String> copied = new LinkedHashMap<String, String>();
        Map<String, String> jobParams;
        Map<String, String> projectParams;
        String result;
        Integer exitCode;
        long cpuMillis;

        Job(int pid, int idx) {
            this.pid = pid;
            this.idx = idx;
            this.work = workDir(pid, idx);
        }

        private void load() throws Exception {
            if (jobParams != null) {
                return;
            }
            projectParams = grid.rpc.params(pid, 0);
            jobParams = grid.rpc.params(pid, idx);
            Map<String, Object> pr = db.one("SELECT p.bundleid, b.owner FROM projects p JOIN bundles b ON b.bundleid=p.bundleid"
                    + " WHERE p.projectid=?", pid);
            if (pr == null) {
                throw new Exception("The project's bundle no longer exists");
            }
            addBundle(db.one("SELECT * FROM bundles WHERE bundleid=?", pr.get("bundleid")));
            for (int i = 0; i < bundles.size(); i++) {
                for (String imp : splitList(bundles.get(i).header("Import-Package"))) {
                    if (imp.isEmpty()) {
                        continue;
                    }
                    Map<String, String> item = parseItem(imp);
                    Map<String, Object> row = findBundle(item.get(""), item.get("specification-version"));
                    if (row == null) {
                        throw new Exception("Imported bundle not found: " + imp);
                    }
                    addBundle(row);
                }
            }
        }

        private void addBundle(Map<String, Object> row) throws IOException {
            for (Bundle b : bundles) {
                if (b.id == (Integer) row.get("bundleid")) {
                    return;
                }
            }
            bundles.add(bundle(row));
        }

        private Map<String, Object> findBundle(String name, String version) throws Exception {
            for (Map<String, Object> row : db.query("SELECT * FROM bundles ORDER BY bundleid DESC")) {
                Bundle b = bundle(row);
                for (String exp : splitList(b.header("Export-Package"))) {
                    Map<String, String> e = parseItem(exp);
                    if (e.get("").equals(name) && (version == null || version.equals(e.get("specification-version")))) {
                        return row;
                    }
                }
            }
            if (version != null) {
                return db.one("SELECT * FROM bundles WHERE name=? AND version=? ORDER BY bundleid DESC", name, version);
            }
            return db.one("SELECT * FROM bundles WHERE name=? ORDER BY bundleid DESC", name);
        }

        private Bundle offering(String resource) {
            for (Bundle b : bundles) {
                for (String r : splitList(b.header("Resources"))) {
                    if (r.equals(resource)) {
                        return b;
                    }
                }
            }
            return null;
        }

        /** Resolves the resources of all bundles and copies those named in Copy. */
        private void resolveResources() throws Exception {
            List<String> copy = new ArrayList<String>();
            for (Bundle b : bundles) {
                for (String header : new String[] { "InternalResources", "ExternalResources" }) {
                    for (String it : splitList(b.header(header))) {
                        if (it.isEmpty()) {
                            continue;
                        }
                        Map<String, String> item = parseItem(it);
                        if (!forThisMachine(item)) {
                            continue;
                        }
                        Bundle from = b;
                        if (item.get("resource") != null && offering(item.get("resource")) != null) {
                            from = offering(item.get("resource"));
                        }
                        File src = item.get("file") == null ? from.dir : new File(from.dir, item.get("file"));
                        if (!src.exists() && item.get("file") != null && new File(b.dir, item.get("file")).exists()) {
                            src = new File(b.dir, item.get("file"));
                        }
                        resources.computeIfAbsent(item.get(""), k -> new ArrayList<File>()).add(src);
                        String dest = item.get("destination");
                        // a bundle's file keeps its path in the bundle, as a worker unpacks it
                        copiedName.put(src, dest != null ? dest : item.getOrDefault("file", src.getName()));
                    }
                }
                copy.addAll(splitList(b.header("Copy")));
            }
            for (String res : copy) {
                List<File> files = resources.get(res);
                if (files == null) {
                    continue;
                }
                for (File src : files) {
                    File dest = new File(work, copiedName.get(src));
                    copyTree(src, dest);
                    copied.put(res, copiedName.get(src));
                }
            }
        }

        private final Map<File, String> copiedName = new LinkedHashMap<File, String>();

        private void copyTree(File src, File dest) throws IOException {
            if (src.isDirectory()) {
                File[] children = src.listFiles();
                for (File c : children == null ? new File[0] : children) {
                    copyTree(c, new File(dest, c.getName()));
                }
            } else if (src.exists()) {
                dest.getParentFile().mkdirs();
                Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                dest.setExecutable(true);
            }
        }

        private String param(String key) {
            if (key.equals("jobidx")) {
                return Integer.toString(idx);
            }
            if (key.equals("projectid")) {
                return Integer.toString(pid);
            }
            if (key.equals("jobid")) {
                return Long.toString(Rpc.fullJobId(pid, idx));
            }
            String v = jobParams.get(key);
            return v != null ? v : projectParams.getOrDefault(key, "");
        }

        private Map<String, String> outputs() {
            Map<String, String> out = new LinkedHashMap<String, String>();
            for (Bundle b : bundles) {
                for (String it : splitList(b.header("OutputFiles"))) {
                    if (!it.isEmpty()) {
                        Map<String, String> item = parseItem(it);
                        out.putIfAbsent(item.get(""), it);
                    }
                }
            }
            return out;
        }

        /** Expands the job macros of a string, innermost first. */
        String expand(String s) throws Exception {
            load();
            work.mkdirs();
            Matcher m;
            while ((m = MACRO.matcher(s)).find()) {
                s = s.substring(0, m.start()) + macro(m.group(1), m.group(2)) + s.substring(m.end());
            }
            return s;
        }

        private String macro(String kind, String arg) throws Exception {
            switch (kind) {
            case "P":
                return param(arg);
            case "O": {
                String it = outputs().get(arg);
                return it == null ? arg : parseItem(it).getOrDefault("file", arg);
            }
            case "I": {
                if (copied.containsKey(arg)) {
                    return copied.get(arg);
                }
                List<File> f = resources.get(arg);
                return f == null ? arg : f.get(0).getAbsolutePath();
            }
            case "L": {
                List<File> f = resources.get(arg);
                return f == null ? new File(work, arg).getAbsolutePath() : f.get(0).getAbsolutePath();
            }
            case "C": {
                String[] a = arg.split(",");
                return a.length > 1 && a[1].trim().equals("PROPGET") ? System.getProperty(a[0].trim(), "") : a[0];
            }
            case "B": {
                Map<String, String> item = parseItem(arg);
                Map<String, Object> row = findBundle(item.get("bundle").replace("{user}", owner()), null);
                if (row == null) {
                    throw new Exception("Bundle not found: " + item.get("bundle"));
                }
                String dest = item.getOrDefault("dest", item.get(""));
                copyTree(new File(bundle(row).dir, item.get("file")), new File(work, dest));
                return dest;
            }
            case "F": {
                Map<String, String> item = parseItem(arg);
                String key = item.get("").substring(item.get("").indexOf('=') + 1);
                byte[] data = "true".equals(item.get("b64")) ? Base64.getMimeDecoder().decode(key)
                        : key.getBytes(StandardCharsets.UTF_8);
                File f = new File(work, item.getOrDefault("file", "postdata"));
                Files.write(f.toPath(), data);
                return item.getOrDefault("file", "postdata");
            }
            default:
                return arg;
            }
        }

        private String owner() throws Exception {
            return (String) db.one("SELECT owner FROM projects WHERE projectid=?", pid).get("owner");
        }

        private String executable(Bundle exe) throws Exception {
            String value = exe.header("Executable");
            for (String it : splitList(value)) {
                Map<String, String> item = parseItem(it);
                if (forThisMachine(item)) {
                    String path = expand(item.get(""));
                    if (path.matches(".*(jre[/\\\\]bin[/\\\\]java(\\.exe)?|Commands/java)")) {
                        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                    }
                    File f = new File(path).isAbsolute() ? new File(path) : new File(work, path);
                    f.setExecutable(true);
                    return f.getAbsolutePath();
                }
            }
            throw new Exception("No executable for " + System.getProperty("os.name") + " in: " + value);
        }

        /** Runs the job; returns null when it is ready, else the error. */
        String execute(long id) throws Exception {
            delete(work);
            load();
            work.mkdirs();
            resolveResources();
            Bundle exe = null;
            for (Bundle b : bundles) {
                if (b.header("Executable") != null) {
                    exe = b;
                    break;
                }
            }
            if (exe == null) {
                return "No executable in the project's bundles";
            }
            List<String> cmd = new ArrayList<String>();
            cmd.add(executable(exe));
            String params = bundles.get(0).header("Parameters") != null ? bundles.get(0).header("Parameters")
                    : exe.header("Parameters");
            if (params != null) {
                cmd.addAll(splitCommand(expand(params)));
            }
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(work);
            Map<String, String> env = pb.environment();
            for (Bundle b : new Bundle[] { exe, bundles.get(0) }) {
                for (String it : splitList(b.header("Environment"))) {
                    if (it.isEmpty()) {
                        continue;
                    }
                    Map<String, String> item = parseItem(it);
                    String v = expand(item.getOrDefault("value", ""));
                    if ("true".equals(item.get("appenddefault")) && env.get(item.get("")) != null) {
                        v = v + File.pathSeparator + env.get(item.get(""));
                    }
                    env.put(item.get(""), v);
                }
            }
            env.put("VALLEZA_JOBID", Long.toString(id));
            env.put("VALLEZA_ICPORT", Integer.toString(grid.workerPort.open(pid, idx)));
            File out = new File(work, ".stdout");
            File err = new File(work, ".stderr");
            pb.redirectOutput(out).redirectError(err);
            long start = System.currentTimeMillis();
            Process p = pb.start();
            running.put(id, p);
            exitCode = p.waitFor();
            cpuMillis = Math.max(1, System.currentTimeMillis() - start);
            String stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            String stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
            if (!stdout.isEmpty()) {
                message(pid, idx, "stdout", stdout);
            }
            if (!stderr.isEmpty()) {
                message(pid, idx, "stderr", stderr);
            }
            String missing = null;
            for (String it : outputs().values()) {
                Map<String, String> item = parseItem(it);
                File f = new File(work, item.getOrDefault("file", item.get("")));
                if (f.isFile()) {
                    if (result == null) {
                        result = f.getAbsolutePath();
                    }
                } else if (!"true".equals(item.get("optional")) && !"1".equals(item.get("optional")) && missing == null) {
                    missing = f.getName();
                }
            }
            if (exitCode != 0) {
                return "Exit code " + exitCode + (stderr.isEmpty() ? "" : ": " + stderr.trim());
            }
            if (missing != null) {
                return "Output file " + missing + " was not written" + (stderr.isEmpty() ? "" : ": " + stderr.trim());
            }
            return null;
        }
    }
}
