/*
 * STAND-IN for the grid server: the XML-RPC calls of the SDK's sessions, bundles, projects and
 * workers. XML-RPC 2.0.1 has no nil and no long: every call returns a value, job ids go as
 * Strings. Administration calls are in AdminRpc.
 */
package fi.valleza.grid.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.xmlrpc.XmlRpcHandler;

public class Rpc implements XmlRpcHandler {
    final GridStandIn grid;
    final Store db;
    final AdminRpc admin;
    /** The admin account that the stand-in holds from the start. */
    static final String ADMIN = "admin";

    Rpc(GridStandIn grid) {
        this.grid = grid;
        this.db = grid.store;
        this.admin = new AdminRpc(this);
    }

    /** One admin account, the worker group All Workers and the local workers, online. */
    void initState(int workers) throws Exception {
        if (db.one("SELECT login FROM users WHERE login=?", ADMIN) == null) {
            db.update("INSERT INTO users (login, username, password, isadmin) VALUES (?,?,?,1)",
                    ADMIN, "Administrator", ADMIN);
        }
        if (db.one("SELECT groupid FROM workergroups WHERE name=?", "All Workers") == null) {
            db.update("INSERT INTO workergroups (name, description) VALUES (?,?)", "All Workers",
                    "Every worker");
        }
        int group = (Integer) db.one("SELECT groupid FROM workergroups WHERE name=?", "All Workers").get("groupid");
        db.update("MERGE INTO usergroups (login, groupid, priority) VALUES (?,?,1)", ADMIN, group);
        for (int i = 1; i <= workers; i++) {
            db.update("MERGE INTO workers (clientid, alias, status, usablecpus, started) VALUES (?,?,1,1,?)", i,
                    "worker" + i, now());
            db.update("MERGE INTO groupworkers (groupid, clientid) VALUES (?,?)", group, i);
        }
    }

    static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    static String time(Object ts) {
        return ts == null ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) ts);
    }

    static String str(Object o) {
        return o == null ? "" : o instanceof Timestamp ? time(o) : o.toString();
    }

    /** A row as a struct of Strings (nulls as ""). */
    static Hashtable<String, String> struct(Map<String, Object> row) {
        Hashtable<String, String> h = new Hashtable<String, String>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            h.put(e.getKey(), str(e.getValue()));
        }
        return h;
    }

    static Vector<Hashtable<String, String>> structs(List<Map<String, Object>> rows) {
        Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
        for (Map<String, Object> r : rows) {
            v.add(struct(r));
        }
        return v;
    }

    public Object execute(String method, Vector params) throws Exception {
        if (method.equals("session.getSessionId")) {
            return grid.sessions.newId();
        }
        if (method.equals("session.initiateSession")) {
            return initiateSession((String) params.get(0), (byte[]) params.get(1), (byte[]) params.get(2));
        }
        Sessions.Session s = params.isEmpty() || !(params.get(0) instanceof String) ? null
                : grid.sessions.get((String) params.get(0));
        if (s == null) {
            throw new Exception("Session not valid");
        }
        Vector p = new Vector(params.subList(1, params.size()));
        db.update("UPDATE users SET lastseen=? WHERE login=?", now(), s.login);
        String group = method.substring(0, method.indexOf('.'));
        String name = method.substring(method.indexOf('.') + 1);
        switch (group) {
        case "session":
            return session(s, name, p);
        case "bundle":
            return bundle(s, name, p);
        case "project":
            return project(s, name, p);
        default:
            return admin.execute(s, method, p);
        }
    }

    private Object initiateSession(String sid, byte[] signature, byte[] certPath) throws Exception {
        CertPath cp = CertificateFactory.getInstance("X.509").generateCertPath(new ByteArrayInputStream(certPath));
        X509Certificate cert = (X509Certificate) cp.getCertificates().get(0);
        Signature sig = Signature.getInstance("SHA256with" + cert.getPublicKey().getAlgorithm());
        sig.initVerify(cert.getPublicKey());
        sig.update(sid.getBytes("UTF-8"));
        if (!sig.verify(signature)) {
            throw new Exception("Signature does not verify");
        }
        cert.checkValidity();
        Map<String, Object> key = db.one("SELECT login, trusted FROM userkeys WHERE dn=? AND login IS NOT NULL",
                cert.getSubjectX500Principal().getName());
        String login = key == null ? ADMIN : (String) key.get("login");
        if (key != null && (Integer) key.get("trusted") != 1) {
            throw new Exception("Access denied: the key " + cert.getSubjectX500Principal().getName() + " is not trusted");
        }
        if (db.one("SELECT login FROM users WHERE login=? AND isdeleted=0", login) == null) {
            throw new Exception("Access denied: the account " + login + " has been removed");
        }
        if (!grid.sessions.activate(sid, login)) {
            throw new Exception("Unknown session id");
        }
        return "ok";
    }

    private Object session(Sessions.Session s, String name, Vector p) throws Exception {
        switch (name) {
        case "handshake":
            Hashtable<String, String> h = new Hashtable<String, String>();
            h.put("login", s.login);
            h.put("createAndStartProject", "true");
            h.put("worker", "worker");
            return h;
        case "getUserLogin":
            return s.login;
        case "testSession":
            return "ok";
        case "endSession":
            grid.sessions.end(s.sid);
            return "ok";
        default:
            throw new NoSuchMethodException("session." + name);
        }
    }

    /* ---------------- bundles ---------------- */

    /** {user} in a bundle name stands for the login. */
    static String expand(String name, Sessions.Session s) {
        return name.replace("{user}", s.login);
    }

    static String fullName(String prefix, String name) {
        return prefix == null || prefix.isEmpty() ? name : prefix + "." + name;
    }

    Map<String, Object> bundleByName(String name) throws Exception {
        return db.one("SELECT * FROM bundles WHERE name=? ORDER BY bundleid DESC", name);
    }

    File bundleFile(int id) {
        File d = new File(grid.dataDir, "bundles");
        d.mkdirs();
        return new File(d, id + ".jar");
    }

    /** Registers a jar as a bundle; a bundle of the same name and version is replaced. */
    int register(File jar, String owner) throws Exception {
        Manifest mf;
        try (JarFile jf = new JarFile(jar, true)) {
            mf = jf.getManifest();
            for (java.util.Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
                JarEntry je = e.nextElement();
                try (java.io.InputStream in = jf.getInputStream(je)) {
                    in.readAllBytes(); // a tampered signed entry throws here
                }
            }
        }
        if (mf == null || mf.getMainAttributes().getValue("Bundle-Name") == null) {
            throw new Exception("Not a bundle: " + jar.getName());
        }
        Attributes a = mf.getMainAttributes();
        String name = a.getValue("Bundle-Name");
        String version = a.getValue("Bundle-Version");
        for (Map<String, Object> old : db.query("SELECT bundleid FROM bundles WHERE name=? AND version=?", name,
                version)) {
            db.update("DELETE FROM bundles WHERE bundleid=?", old.get("bundleid"));
        }
        int id = db.update("INSERT INTO bundles (name, version, description, category, owner, created) VALUES (?,?,?,?,?,?)",
                name, version, a.getValue("Bundle-Description"), a.getValue("Bundle-Category"), owner, now());
        Files.copy(jar.toPath(), bundleFile(id).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        db.update("UPDATE bundles SET file=? WHERE bundleid=?", bundleFile(id).getPath(), id);
        return id;
    }

    private Object bundle(Sessions.Session s, String name, Vector p) throws Exception {
        switch (name) {
        case "approveFiles":
        case "approveFilesAsync": {
            File dir = new File(grid.uploadDir(s.login), (String) p.get(0));
            File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
            if (jars == null || jars.length == 0) {
                throw new Exception("No uploaded bundles in " + p.get(0));
            }
            StringBuilder ids = new StringBuilder();
            for (File jar : jars) {
                ids.append(ids.length() > 0 ? "," : "").append(register(jar, s.login));
                jar.delete();
            }
            return ids.toString();
        }
        case "createBundle":
            return createBundle(s, p);
        case "getBundleName": {
            Map<String, Object> b = db.one("SELECT name FROM bundles WHERE bundleid=?", p.get(0));
            if (b == null) {
                throw new Exception("No bundle " + p.get(0));
            }
            return b.get("name");
        }
        case "getBundleId": {
            String n = p.size() > 1 ? fullName((String) p.get(0), (String) p.get(1)) : (String) p.get(0);
            Map<String, Object> b = bundleByName(expand(n, s));
            return b == null ? -1 : (Integer) b.get("bundleid");
        }
        case "exists": {
            String n = p.size() > 1 ? fullName((String) p.get(0), (String) p.get(1)) : (String) p.get(0);
            return bundleByName(expand(n, s)) != null;
        }
        case "existsVersion":
            return db.one("SELECT bundleid FROM bundles WHERE name=? AND version=?", expand((String) p.get(0), s),
                    p.get(1)) != null;
        case "getBundles":
            return getBundles(p);
        case "removeBundle": {
            int n = db.update("DELETE FROM bundles WHERE bundleid=?", p.get(0));
            bundleFile((Integer) p.get(0)).delete();
            return n > 0;
        }
        default:
            throw new NoSuchMethodException("bundle." + name);
        }
    }

    /** Builds a bundle on the server from uploaded files. */
    private Object createBundle(Sessions.Session s, Vector p) throws Exception {
        String name = expand(fullName((String) p.get(0), (String) p.get(1)), s);
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Bundle-Name", name);
        a.putValue("Bundle-Description", (String) p.get(2));
        a.putValue("Bundle-Version", (String) p.get(3));
        String[] headers = { "Import-Package", "Export-Package", "Bundle-Category", "Resources", "Executor" };
        for (int i = 0; i < headers.length; i++) {
            String v = (String) p.get(4 + i);
            if (v != null && !v.isEmpty()) {
                a.putValue(headers[i], v.replace("{user}", s.login));
            }
        }
        for (Object line : (Vector) p.get(9)) {
            String l = (String) line;
            int c = l.indexOf(':');
            if (c > 0) {
                a.putValue(l.substring(0, c).trim(), l.substring(c + 1).trim());
            }
        }
        File dir = new File(grid.uploadDir(s.login), (String) p.get(10));
        File jar = File.createTempFile("bundle", ".jar", grid.dataDir);
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar), mf)) {
            for (Object f : (Vector) p.get(11)) {
                File src = new File(dir, (String) f);
                jos.putNextEntry(new JarEntry((String) f));
                Files.copy(src.toPath(), jos);
                jos.closeEntry();
            }
        }
        try {
            return register(jar, s.login);
        } finally {
            jar.delete();
        }
    }

    private Object getBundles(Vector p) throws Exception {
        String order = (String) p.get(0);
        if (!order.matches("[a-z]+")) {
            order = "bundleid";
        }
        StringBuilder sql = new StringBuilder(
                "SELECT bundleid, name, version, description, category, owner, created FROM bundles WHERE 1=1");
        Vector keys = (Vector) p.get(4);
        Vector values = (Vector) p.get(5);
        Object[] args = new Object[keys.size() + 2];
        for (int i = 0; i < keys.size(); i++) {
            String k = (String) keys.get(i);
            if (!k.matches("[a-z]+")) {
                throw new Exception("Bad search key " + k);
            }
            sql.append(" AND CAST(").append(k).append(" AS VARCHAR) LIKE ?");
            args[i] = values.get(i);
        }
        sql.append(" ORDER BY ").append(order).append(Boolean.TRUE.equals(p.get(1)) ? " DESC" : " ASC");
        sql.append(" LIMIT ? OFFSET ?");
        int limit = (Integer) p.get(2);
        args[keys.size()] = limit > 0 ? limit : Integer.MAX_VALUE;
        args[keys.size() + 1] = (Integer) p.get(3);
        return structs(db.query(sql.toString(), args));
    }

    /* ---------------- projects ---------------- */

    static long fullJobId(int pid, int jobidx) {
        return (((long) pid) << 32) + jobidx;
    }

    void setParams(int pid, int jobidx, Hashtable params) throws Exception {
        for (Object k : params.keySet()) {
            db.update("MERGE INTO params (projectid, jobidx, name, val) VALUES (?,?,?,?)", pid, jobidx, k,
                    String.valueOf(params.get(k)));
        }
    }

    Hashtable<String, String> params(int pid, int jobidx) throws Exception {
        Hashtable<String, String> h = new Hashtable<String, String>();
        for (Map<String, Object> r : db.query("SELECT name, val FROM params WHERE projectid=? AND jobidx=?", pid,
                jobidx)) {
            h.put((String) r.get("name"), (String) r.get("val"));
        }
        return h;
    }

    private int nextJobIdx(int pid) throws Exception {
        Object max = db.one("SELECT MAX(jobidx) m FROM jobs WHERE projectid=?", pid).get("m");
        return max == null ? 1 : ((Number) max).intValue() + 1;
    }

    private int addJob(int pid, Hashtable params) throws Exception {
        int idx = nextJobIdx(pid);
        db.update("INSERT INTO jobs (projectid, jobidx, status) VALUES (?,?,0)", pid, idx);
        if (params != null) {
            setParams(pid, idx, params);
        }
        return idx;
    }

    private int createProject(Sessions.Session s, int bundleId, int prio, String desc) throws Exception {
        if (db.one("SELECT bundleid FROM bundles WHERE bundleid=?", bundleId) == null) {
            throw new Exception("No bundle " + bundleId);
        }
        return db.update("INSERT INTO projects (bundleid, owner, priority, description, status, created) VALUES (?,?,?,?,1,?)",
                bundleId, s.login, prio, desc, now());
    }

    /** Creates the jobs that the project parameter jobs asks for: all the project's jobs. */
    private void createCountedJobs(int pid) throws Exception {
        String jobs = params(pid, 0).get("jobs");
        int n = jobs == null ? 0 : Integer.parseInt(jobs.trim());
        for (int i = 0; i < n; i++) {
            addJob(pid, null);
        }
        db.update("UPDATE projects SET allcreated=1 WHERE projectid=?", pid);
    }

    private Map<String, Object> project(int pid) throws Exception {
        Map<String, Object> pr = db.one("SELECT * FROM projects WHERE projectid=?", pid);
        if (pr == null) {
            throw new Exception("No project " + pid);
        }
        return pr;
    }

    private Object project(Sessions.Session s, String name, Vector p) throws Exception {
        switch (name) {
        case "createProject":
            return Integer.toString(createProject(s, (Integer) p.get(0), (Integer) p.get(1), (String) p.get(2)));
        case "createAndStartProject": {
            int pid = createProject(s, (Integer) p.get(0), (Integer) p.get(1), (String) p.get(2));
            for (Object h : (Vector) p.get(3)) {
                setParams(pid, 0, (Hashtable) h);
            }
            createCountedJobs(pid);
            db.update("UPDATE projects SET allcreated=1, started=1 WHERE projectid=?", pid);
            grid.runner.schedule(pid);
            return Integer.toString(pid);
        }
        case "setProjectParams": {
            int pid = (Integer) p.get(0);
            project(pid);
            for (Object h : (Vector) p.get(1)) {
                setParams(pid, 0, (Hashtable) h);
            }
            return "ok";
        }
        case "createJobs": {
            int pid = (Integer) p.get(0);
            project(pid);
            if (p.size() > 2) {
                Hashtable common = (Hashtable) p.get(1);
                for (Object job : (Vector) p.get(2)) {
                    Hashtable h = new Hashtable(common);
                    h.putAll((Hashtable) job);
                    addJob(pid, h);
                }
            } else {
                for (Object h : (Vector) p.get(1)) {
                    setParams(pid, 0, (Hashtable) h);
                }
                createCountedJobs(pid);
            }
            grid.runner.schedule(pid);
            return "ok";
        }
        case "createJob": {
            int pid = (Integer) p.get(0);
            project(pid);
            int idx = addJob(pid, (Hashtable) p.get(1));
            grid.runner.schedule(pid);
            return Long.toString(fullJobId(pid, idx));
        }
        case "markAllJobsCreated":
            db.update("UPDATE projects SET allcreated=1 WHERE projectid=?", p.get(0));
            return "ok";
        case "addUserClientsToProject":
        case "modifyPerm":
            project((Integer) p.get(0));
            return "ok";
        case "startProject":
            project((Integer) p.get(0));
            db.update("UPDATE projects SET started=1, status=1 WHERE projectid=?", p.get(0));
            grid.runner.schedule((Integer) p.get(0));
            return "ok";
        case "stopProject":
            project((Integer) p.get(0));
            db.update("UPDATE projects SET status=0 WHERE projectid=?", p.get(0));
            grid.runner.stop((Integer) p.get(0));
            return "ok";
        case "removeProject": {
            int pid = (Integer) p.get(0);
            grid.runner.stop(pid);
            for (String t : new String[] { "projects", "jobs", "params", "messages", "intermediate" }) {
                db.update("DELETE FROM " + t + " WHERE projectid=?", pid);
            }
            grid.runner.deleteFiles(pid);
            return "ok";
        }
        case "getProjectParams":
            project((Integer) p.get(0));
            return params((Integer) p.get(0), 0);
        case "getProjectDescription":
            return str(project((Integer) p.get(0)).get("description"));
        case "getProjectPriority":
            return project((Integer) p.get(0)).get("priority");
        case "setProjectPriority":
            db.update("UPDATE projects SET priority=? WHERE projectid=?", p.get(1), p.get(0));
            return "ok";
        case "getActiveProjects":
            return structs(db.query("SELECT projectid, owner, priority, description, status, created FROM projects"
                    + " WHERE started=1 AND status=1 ORDER BY projectid"));
        case "getWaitingProjects":
            return structs(db.query("SELECT projectid, owner, priority, description, status, created FROM projects"
                    + " WHERE started=0 ORDER BY projectid"));
        case "getJobInfo": {
            long id = Long.parseLong((String) p.get(0));
            Map<String, Object> j = db.one("SELECT * FROM jobs WHERE projectid=? AND jobidx=?", (int) (id >> 32),
                    (int) (id & 0xffffffffL));
            if (j == null) {
                throw new Exception("No job " + id);
            }
            Hashtable<String, String> h = struct(j);
            h.put("jobid", Long.toString(id));
            return h;
        }
        case "getProjectJobsByStatus": {
            Vector<String> v = new Vector<String>();
            for (Map<String, Object> j : db.query("SELECT jobidx FROM jobs WHERE projectid=? AND status=? ORDER BY jobidx",
                    p.get(0), p.get(1))) {
                v.add(Long.toString(fullJobId((Integer) p.get(0), (Integer) j.get("jobidx"))));
            }
            return v;
        }
        case "sendJobCommand":
            return grid.runner.command(Long.parseLong((String) p.get(0)), (String) p.get(1));
        case "sendJobPostParameter": {
            Vector ids = p.get(0) instanceof Vector ? (Vector) p.get(0) : new Vector(java.util.List.of(p.get(0)));
            for (Object id : ids) {
                grid.runner.postParameter(Long.parseLong((String) id), (String) p.get(1));
            }
            return "ok";
        }
        case "getIntermediateResultFilenames": {
            Vector<String> v = new Vector<String>();
            for (Map<String, Object> r : db.query("SELECT name FROM intermediate WHERE projectid=? ORDER BY imid", p.get(0))) {
                v.add((String) r.get("name"));
            }
            return v;
        }
        case "getProjectStatistics":
            return statistics((Integer) p.get(0));
        case "getProjectInfos": {
            Hashtable<String, Hashtable<String, Object>> infos = new Hashtable<String, Hashtable<String, Object>>();
            for (Object pid : (Vector) p.get(0)) {
                Hashtable<String, Object> info = info((Integer) pid);
                if (info == null) {
                    info = new Hashtable<String, Object>();
                    info.put("errormsg", "No project " + pid);
                }
                infos.put(pid.toString(), info);
            }
            return infos;
        }
        default:
            throw new NoSuchMethodException("project." + name);
        }
    }

    /** A project's job counts, indexed by job status. */
    int[] jobCounts(int pid) throws Exception {
        int[] counts = new int[4];
        for (Map<String, Object> r : db.query("SELECT status, COUNT(*) n FROM jobs WHERE projectid=? GROUP BY status", pid)) {
            counts[(Integer) r.get("status")] = ((Number) r.get("n")).intValue();
        }
        return counts;
    }

    private Hashtable<String, Object> info(int pid) throws Exception {
        Map<String, Object> pr = db.one("SELECT * FROM projects WHERE projectid=?", pid);
        if (pr == null) {
            return null;
        }
        int[] counts = jobCounts(pid);
        int total = counts[0] + counts[1] + counts[2] + counts[3];
        Map<String, Object> t = db.one("SELECT SUM(cputime) c, MIN(started) g, MAX(ended) e FROM jobs WHERE projectid=?", pid);
        Hashtable<String, Object> h = new Hashtable<String, Object>();
        h.put("status", pr.get("status"));
        h.put("waiting", Integer.toString(counts[0]));
        h.put("working", Integer.toString(counts[1]));
        h.put("ready", Integer.toString(counts[2]));
        h.put("cancelled", Integer.toString(counts[3]));
        h.put("errors", Integer.toString(counts[3]));
        h.put("jobcount", Integer.toString(total));
        h.put("totaljobs", (Integer) pr.get("allcreated") == 1 ? Integer.toString(total) : "-");
        h.put("cputime", t.get("c") == null ? "-" : Long.toString(((Number) t.get("c")).longValue() / 1000));
        h.put("given", time(t.get("g")));
        h.put("ended", counts[0] + counts[1] == 0 ? time(t.get("e")) : "-");
        for (String kind : new String[] { "stdout", "stderr" }) {
            h.put(kind, db.one("SELECT COUNT(*) n FROM messages WHERE projectid=? AND kind=? AND sent=0", pid, kind)
                    .get("n").toString());
        }
        h.put("messages", "0");
        return h;
    }

    private Hashtable<String, String> statistics(int pid) throws Exception {
        project(pid);
        Map<String, Object> t = db.one("SELECT COUNT(DISTINCT clientid) clients, MIN(cputime) mn, AVG(cputime) av,"
                + " MAX(cputime) mx, SUM(cputime) total, MIN(started) g, MAX(ended) e FROM jobs WHERE projectid=? AND status=2", pid);
        // CPU times in milliseconds, efficiency as a fraction; memory and I/O are not measured
        Hashtable<String, String> h = new Hashtable<String, String>();
        h.put("clientcount", str(t.get("clients")));
        if (t.get("mn") == null) {
            h.put("avgefficiency", "-");
            return h;
        }
        h.put("mincputime", str(t.get("mn")));
        h.put("avgcputime", Long.toString(((Number) t.get("av")).longValue()));
        h.put("maxcputime", str(t.get("mx")));
        long wall = Math.max(1, ((Timestamp) t.get("e")).getTime() - ((Timestamp) t.get("g")).getTime());
        long total = ((Number) t.get("total")).longValue();
        int clients = Math.max(1, ((Number) t.get("clients")).intValue());
        h.put("avgefficiency", Double.toString(Math.min(1.0, (double) total / (wall * clients))));
        for (String k : new String[] { "maxpeakmem", "avgpeakmem", "maxioread", "avgioread", "maxiowrite", "avgiowrite" }) {
            h.put(k, "0");
        }
        return h;
    }
}
