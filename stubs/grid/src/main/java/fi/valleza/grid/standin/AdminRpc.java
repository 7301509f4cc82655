/*
 * STAND-IN for the grid server: the administration calls (accounts, keys, quotas, workers and
 * their groups and notes, policy groups and rules, server and worker commands, reports,
 * semaphores), kept in the stand-in's SQL tables. Admin rights are checked as the server would.
 */
package fi.valleza.grid.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdminRpc {
    private static final String WORKERS = "SELECT clientid, clientid workerid, status, alias,"
            + " DATEDIFF('SECOND', started, CURRENT_TIMESTAMP) uptime, 'true' isonline, usablecpus FROM workers";
    private final Rpc rpc;
    private final Store db;
    private final Map<String, StringBuilder> commandSessions = new ConcurrentHashMap<String, StringBuilder>();

    AdminRpc(Rpc rpc) {
        this.rpc = rpc;
        this.db = rpc.db;
    }

    private void requireAdmin(Sessions.Session s) throws Exception {
        Map<String, Object> u = db.one("SELECT isadmin FROM users WHERE login=? AND isdeleted=0", s.login);
        if (u == null || (Integer) u.get("isadmin") != 1) {
            throw new Exception("access denied: " + s.login + " is not an administrator");
        }
    }

    private int groupId(String name) throws Exception {
        Map<String, Object> g = db.one("SELECT groupid FROM workergroups WHERE name=?", name);
        if (g == null) {
            throw new Exception("No worker group " + name);
        }
        return (Integer) g.get("groupid");
    }

    private void requireUser(String login) throws Exception {
        if (db.one("SELECT login FROM users WHERE login=?", login) == null) {
            throw new Exception("No user " + login);
        }
    }

    private static int flag(Object b) {
        return Boolean.TRUE.equals(b) ? 1 : 0;
    }

    Object execute(Sessions.Session s, String method, Vector p) throws Exception {
        switch (method) {
        case "worker.getWorkers":
            return Rpc.structs(db.query(WORKERS + (!p.isEmpty() && Boolean.TRUE.equals(p.get(0)) ? " WHERE status=1" : "")
                    + " ORDER BY clientid"));
        case "user.changePassword": {
            int n = db.update("UPDATE users SET password=? WHERE login=? AND password=?", p.get(1), s.login, p.get(0));
            if (n == 0) {
                throw new Exception("Old password is wrong");
            }
            return "ok";
        }
        default:
            requireAdmin(s);
            return admin(s, method, p);
        }
    }

    private Object admin(Sessions.Session s, String method, Vector p) throws Exception {
        switch (method) {
        /* accounts */
        case "user.getUsers":
            return Rpc.structs(db.query("SELECT userid, login, username, lastseen, isadmin, isguest, isdeleted, expires"
                    + " FROM users ORDER BY userid"));
        case "user.getUserInfo": {
            Map<String, Object> u = db.one("SELECT userid, login, username, lastseen, isadmin, isguest, isdeleted, bundleperm,"
                    + " projectperm, expires FROM users WHERE login=?", p.get(0));
            if (u == null) {
                throw new Exception("No user " + p.get(0));
            }
            return Rpc.struct(u);
        }
        case "user.createUser":
            if (db.one("SELECT login FROM users WHERE login=? AND isdeleted=0", p.get(0)) != null) {
                throw new Exception("User " + p.get(0) + " already exists");
            }
            db.update("DELETE FROM users WHERE login=?", p.get(0));
            db.update("INSERT INTO users (login, username, password, expires, bundleperm, projectperm, isguest, isadmin)"
                    + " VALUES (?,?,?,?,?,?,?,?)", p.get(0), p.get(1), p.get(2),
                    new Timestamp(System.currentTimeMillis() + TimeUnit.DAYS.toMillis((Integer) p.get(3))),
                    flag(p.get(4)), flag(p.get(5)), flag(p.get(6)), flag(p.get(7)));
            return "ok";
        case "user.removeUser":
            requireUser((String) p.get(0));
            db.update("UPDATE users SET isdeleted=1 WHERE login=?", p.get(0));
            return "ok";
        case "user.setPassword":
            requireUser((String) p.get(0));
            db.update("UPDATE users SET password=? WHERE login=?", p.get(1), p.get(0));
            return "ok";
        case "user.addKey": {
            CertPath cp = CertificateFactory.getInstance("X.509").generateCertPath(new ByteArrayInputStream((byte[]) p.get(0)));
            String dn = ((X509Certificate) cp.getCertificates().get(0)).getSubjectX500Principal().getName();
            if (db.one("SELECT keyid FROM userkeys WHERE dn=?", dn) != null) {
                throw new Exception("Key " + dn + " already exists");
            }
            db.update("INSERT INTO userkeys (dn, certpath, added) VALUES (?,?,?)", dn, p.get(0), Rpc.now());
            return "ok";
        }
        case "user.getUserKeys":
            return Rpc.structs(db.query("SELECT k.keyid, COALESCE(u.userid, -1) userid, COALESCE(k.login, '') login,"
                    + " k.trusted, k.dn, k.added FROM userkeys k LEFT JOIN users u ON u.login=k.login ORDER BY k.keyid"));
        case "user.assignKey":
            requireUser((String) p.get(0));
            return keyUpdated(db.update("UPDATE userkeys SET login=? WHERE dn=?", p.get(0), dn((String) p.get(1))), "No key " + p.get(1));
        case "user.unAssignKey":
            return keyUpdated(db.update("UPDATE userkeys SET login=NULL WHERE dn=? AND login=?", dn((String) p.get(1)), p.get(0)),
                    p.get(0) + " holds no key " + p.get(1));
        case "user.setKeyTrust":
            return keyUpdated(db.update("UPDATE userkeys SET trusted=? WHERE dn=? AND login=?", flag(p.get(2)), dn((String) p.get(1)),
                    p.get(0)), p.get(0) + " holds no key " + p.get(1));
        case "user.assignWorkerGroup":
            requireUser((String) p.get(0));
            db.update("MERGE INTO usergroups (login, groupid, priority) VALUES (?,?,1)", p.get(0), groupId((String) p.get(1)));
            return "ok";
        case "user.unAssignWorkerGroup":
            db.update("DELETE FROM usergroups WHERE login=? AND groupid=?", p.get(0), groupId((String) p.get(1)));
            return "ok";
        case "user.getGroupUsers":
            return Rpc.structs(db.query("SELECT u.login, u.username name FROM usergroups ug JOIN users u ON u.login=ug.login"
                    + " WHERE ug.groupid=? ORDER BY u.login", groupId((String) p.get(0))));
        case "user.getUserGroups":
            return Rpc.structs(db.query("SELECT g.groupid, g.name, ug.priority FROM usergroups ug JOIN workergroups g"
                    + " ON g.groupid=ug.groupid WHERE ug.login=? ORDER BY g.name", p.get(0)));
        case "user.getQuotas":
            if (p.isEmpty()) {
                Hashtable<String, Hashtable<String, Object>> all = new Hashtable<String, Hashtable<String, Object>>();
                for (Map<String, Object> u : db.query("SELECT login FROM users WHERE isdeleted=0")) {
                    all.put((String) u.get("login"), quota((String) u.get("login")));
                }
                return all;
            }
            requireUser((String) p.get(0));
            return quota((String) p.get(0));
        case "user.setQuotas": {
            requireUser((String) p.get(0));
            boolean cores = p.size() > 6;
            db.update("MERGE INTO quotas (login) KEY (login) VALUES (?)", p.get(0));
            db.update("UPDATE quotas SET daily=?, weekly=?, monthly=?, total=?, terminate=?" + (cores ? ", cores=?" : "")
                    + " WHERE login=?", cores ? new Object[] { p.get(1), p.get(2), p.get(3), p.get(4), flag(p.get(6)), p.get(5), p.get(0) }
                            : new Object[] { p.get(1), p.get(2), p.get(3), p.get(4), flag(p.get(5)), p.get(0) });
            return "ok";
        }
        case "user.resetQuotas":
            requireUser((String) p.get(0));
            db.update("UPDATE quotas SET dailyused=0, weeklyused=0, monthlyused=0, totalused=0 WHERE login=?", p.get(0));
            return "ok";
        case "user.getFeatures":
            return Rpc.structs(db.query("SELECT feature, val \"value\", description FROM features WHERE login=? ORDER BY feature", p.get(0)));
        case "user.setFeature":
            db.update("MERGE INTO features (login, feature, val, description) VALUES (?,?,?,?)", p.get(0), p.get(1), p.get(2), p.get(3));
            return "ok";
        case "user.removeFeature":
            db.update("DELETE FROM features WHERE login=? AND feature=?", p.get(0), p.get(1));
            return "ok";

        /* workers */
        case "worker.startWorkers":
        case "worker.stopWorkers":
            for (Object id : (Vector) p.get(0)) {
                if (db.update("UPDATE workers SET status=? WHERE clientid=?", method.equals("worker.startWorkers") ? 1 : 0, id) == 0) {
                    throw new Exception("No worker " + id);
                }
            }
            rpc.grid.runner.scheduleAll();
            return "ok";
        case "worker.command":
            return workerCommand((Integer) p.get(0), (String) p.get(1));
        case "worker.addWorkerNote":
            worker((Integer) p.get(0));
            db.update("INSERT INTO notes (clientid, created, note) VALUES (?,?,?)", p.get(0), Rpc.now(), p.get(1));
            return "ok";
        case "worker.getWorkerNotes": {
            int limit = (Integer) p.get(1);
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> n : db.query("SELECT created, note FROM notes WHERE clientid=? ORDER BY noteid DESC LIMIT ?",
                    p.get(0), limit > 0 ? limit : Integer.MAX_VALUE)) {
                sb.append(Rpc.time(n.get("created"))).append(".0: ").append(n.get("note")).append('\n');
            }
            return sb.toString();
        }
        case "worker.getWorkerGroups":
            return Rpc.structs(db.query("SELECT groupid, name, COALESCE(description, '') description FROM workergroups ORDER BY groupid"));
        case "worker.getGroupWorkers":
            return Rpc.structs(db.query("SELECT w.clientid, w.clientid workerid, w.alias FROM groupworkers gw JOIN workers w"
                    + " ON w.clientid=gw.clientid WHERE gw.groupid=? ORDER BY w.clientid", groupId((String) p.get(0))));
        case "worker.getPolicyGroups":
            return Rpc.structs(db.query("SELECT pgroupid, pgroupid groupid, name, COALESCE(description, '') description"
                    + " FROM policygroups ORDER BY pgroupid"));
        case "worker.assignPolicyGroup":
            if (db.one("SELECT pgroupid FROM policygroups WHERE pgroupid=?", p.get(0)) == null
                    || db.one("SELECT groupid FROM workergroups WHERE groupid=?", p.get(1)) == null) {
                throw new Exception("No policy group " + p.get(0) + " or worker group " + p.get(1));
            }
            db.update("MERGE INTO policygroupworkergroups (pgroupid, groupid) VALUES (?,?)", p.get(0), p.get(1));
            return "ok";

        /* server */
        case "server.command":
            return serverCommand((String) p.get(0));
        case "server.createCommandSession":
            commandSessions.put(s.sid, new StringBuilder());
            return "ok";
        case "server.writeToCommandSession":
            commandSessions.computeIfAbsent(s.sid, k -> new StringBuilder()).append(serverCommand((String) p.get(0)));
            return "ok";
        case "server.readFromCommandSession": {
            StringBuilder sb = commandSessions.computeIfAbsent(s.sid, k -> new StringBuilder());
            String out = sb.toString();
            sb.setLength(0);
            return out;
        }
        case "server.closeCommandSession":
            commandSessions.remove(s.sid);
            return "ok";

        /* reports */
        case "report.getReportQueries":
            return Rpc.structs(db.query("SELECT id, description, query FROM reports ORDER BY id"));
        case "report.addReportQuery":
            return Integer.toString(db.update("INSERT INTO reports (query, description) VALUES (?,?)", p.get(0), p.get(1)));
        case "report.setReportQuery":
            if (db.update("UPDATE reports SET query=?, description=? WHERE id=?", p.get(1), p.get(2), p.get(0)) == 0) {
                throw new Exception("No report " + p.get(0));
            }
            return "ok";
        case "report.removeReportQuery":
            if (db.update("DELETE FROM reports WHERE id=?", p.get(0)) == 0) {
                throw new Exception("No report " + p.get(0));
            }
            return "ok";
        case "report.executeReportQuery":
            return report((Integer) p.get(0), (Hashtable) p.get(1), Boolean.TRUE.equals(p.get(2)), Boolean.TRUE.equals(p.get(3)),
                    (String) p.get(4));

        /* semaphores */
        case "semaphore.list":
            return Rpc.structs(db.query("SELECT name, size, isglobal, expiration, reserved, 0 queue FROM semaphores ORDER BY name"));
        case "semaphore.add":
            db.update("MERGE INTO semaphores (name, size, expiration) KEY (name) VALUES (?,?,?)", p.get(0), p.get(1), p.get(2));
            return "ok";
        case "semaphore.remove":
            if (db.update("DELETE FROM semaphores WHERE name=?", p.get(0)) == 0) {
                throw new Exception("No semaphore " + p.get(0));
            }
            return "ok";
        case "dbtest.executeCmd":
            return dbtest(p);
        default:
            throw new NoSuchMethodException(method);
        }
    }

    /** The answer to an update of a key: an error when it found no key. */
    private static String keyUpdated(int rows, String error) throws Exception {
        if (rows == 0) {
            throw new Exception(error);
        }
        return "ok";
    }

    /** The stored form of a DN as the client gives it. */
    private String dn(String dn) {
        return new javax.security.auth.x500.X500Principal(dn).getName();
    }

    private Map<String, Object> worker(int id) throws Exception {
        Map<String, Object> w = db.one("SELECT * FROM workers WHERE clientid=?", id);
        if (w == null) {
            throw new Exception("No worker " + id);
        }
        return w;
    }

    private Hashtable<String, Object> quota(String login) throws Exception {
        Map<String, Object> q = db.one("SELECT * FROM quotas WHERE login=?", login);
        Hashtable<String, Object> h = new Hashtable<String, Object>();
        for (String k : new String[] { "cores", "daily", "weekly", "monthly", "total" }) {
            int v = q == null ? -1 : (Integer) q.get(k);
            h.put("use" + k, v >= 0 ? "1" : "0");
            h.put(k, Integer.toString(v));
            if (!k.equals("cores")) {
                h.put(k + "used", q == null ? "0" : q.get(k + "used").toString());
            }
        }
        h.put("terminate", q != null && (Integer) q.get("terminate") == 1 ? "1" : "0");
        return h;
    }

    /* ---------------- reports ---------------- */

    private static final Pattern NAMED = Pattern.compile("'[^']*'|(?<![:\\w]):([A-Za-z_]\\w*)");

    /** Runs a stored query; :name in it takes the parameter name, bound as a value. */
    private String report(int id, Hashtable params, boolean headers, boolean xml, String sep) throws Exception {
        Map<String, Object> r = db.one("SELECT query FROM reports WHERE id=?", id);
        if (r == null) {
            throw new Exception("No report " + id);
        }
        Matcher m = NAMED.matcher((String) r.get("query"));
        StringBuilder sql = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        while (m.find()) {
            if (m.group(1) == null) {
                m.appendReplacement(sql, Matcher.quoteReplacement(m.group()));
                continue;
            }
            if (!params.containsKey(m.group(1))) {
                throw new Exception("Report parameter missing: " + m.group(1));
            }
            args.add(params.get(m.group(1)));
            m.appendReplacement(sql, "?");
        }
        m.appendTail(sql);
        List<Map<String, Object>> rows;
        List<String> cols = new ArrayList<String>();
        synchronized (db) {
            try (PreparedStatement ps = db.connection().prepareStatement(sql.toString())) {
                for (int i = 0; i < args.size(); i++) {
                    ps.setObject(i + 1, args.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        cols.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
                    }
                    rows = Store.rows(rs);
                }
            }
        }
        StringBuilder out = new StringBuilder();
        if (xml) {
            out.append("<report id=\"").append(id).append("\">\n");
            for (Map<String, Object> row : rows) {
                out.append("<row>");
                for (String c : cols) {
                    out.append('<').append(c).append('>').append(Results.xml(Rpc.str(row.get(c))))
                            .append("</").append(c).append('>');
                }
                out.append("</row>\n");
            }
            return out.append("</report>").toString();
        }
        if (headers) {
            out.append(String.join(sep, cols)).append('\n');
        }
        for (Map<String, Object> row : rows) {
            List<String> v = new ArrayList<String>();
            for (String c : cols) {
                v.add(Rpc.str(row.get(c)));
            }
            out.append(String.join(sep, v)).append('\n');
        }
        return out.toString();
    }

    /* ---------------- commands ---------------- */

    /** Splits a command on blanks; '...' and "..." quote; a ::int suffix is dropped. */
    static List<String> words(String cmd) {
        List<String> out = new ArrayList<String>();
        Matcher m = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)").matcher(cmd);
        while (m.find()) {
            String w = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            out.add(w.endsWith("::int") ? w.substring(0, w.length() - 5) : w);
        }
        return out;
    }

    private static String list(List<Map<String, Object>> rows) {
        StringBuilder sb = new StringBuilder("Result: [");
        for (int i = 0; i < rows.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(rows.get(i).toString());
        }
        return sb.append("]\n").toString();
    }

    String serverCommand(String cmd) throws Exception {
        List<String> w = words(cmd);
        if (w.size() < 4 || !w.get(0).equals("framework") || !w.get(1).equals("call")) {
            throw new Exception("Unknown server command: " + cmd);
        }
        String m = w.get(3);
        try {
            switch (m) {
            case "addGroup":
                db.update("INSERT INTO workergroups (name, description) VALUES (?,?)", w.get(4), w.size() > 5 ? w.get(5) : "");
                break;
            case "removeGroup": {
                int g = groupId(w.get(4));
                db.update("DELETE FROM groupworkers WHERE groupid=?", g);
                db.update("DELETE FROM usergroups WHERE groupid=?", g);
                db.update("DELETE FROM policygroupworkergroups WHERE groupid=?", g);
                db.update("DELETE FROM workergroups WHERE groupid=?", g);
                break;
            }
            case "addGroupClient":
                worker(Integer.parseInt(w.get(5)));
                db.update("MERGE INTO groupworkers (groupid, clientid) VALUES (?,?)", groupId(w.get(4)), Integer.parseInt(w.get(5)));
                break;
            case "addGroupUser":
                requireUser(w.get(5));
                db.update("MERGE INTO usergroups (login, groupid, priority) VALUES (?,?,1)", w.get(5), groupId(w.get(4)));
                break;
            case "addPolicyGroup":
                db.update("INSERT INTO policygroups (name, description, priority) VALUES (?,?,?)", w.get(4), w.get(5),
                        w.size() > 6 ? Integer.parseInt(w.get(6)) : 1);
                break;
            case "removePolicyGroup":
                db.update("DELETE FROM policygrouprules WHERE pgroupid=?", Integer.parseInt(w.get(4)));
                db.update("DELETE FROM policygroupworkergroups WHERE pgroupid=?", Integer.parseInt(w.get(4)));
                db.update("DELETE FROM policygroups WHERE pgroupid=?", Integer.parseInt(w.get(4)));
                break;
            case "getPolicyGroups":
                return list(db.query("SELECT pgroupid, name, description, priority FROM policygroups ORDER BY pgroupid"));
            case "addPolicyRule":
                db.update("INSERT INTO policyrules (rule, description) VALUES (?,?)", w.get(4), w.get(5));
                break;
            case "removePolicyRule":
                db.update("DELETE FROM policygrouprules WHERE ruleid=?", Integer.parseInt(w.get(4)));
                db.update("DELETE FROM policyrules WHERE ruleid=?", Integer.parseInt(w.get(4)));
                break;
            case "getPolicyRules":
                return list(db.query("SELECT ruleid, rule, description FROM policyrules ORDER BY ruleid"));
            case "addPolicyGroupRule":
                db.update("MERGE INTO policygrouprules (pgroupid, ruleid) VALUES (?,?)", Integer.parseInt(w.get(4)),
                        Integer.parseInt(w.get(5)));
                break;
            case "addPolicyGroupWorkerGroup":
                db.update("MERGE INTO policygroupworkergroups (pgroupid, groupid) VALUES (?,?)", Integer.parseInt(w.get(4)),
                        Integer.parseInt(w.get(5)));
                break;
            case "uploadRulesToClients":
                uploaded = true;
                break;
            default:
                throw new Exception("Unknown method " + w.get(2) + " " + m);
            }
        } catch (java.sql.SQLException e) {
            return "Result: ERROR: " + (e.getErrorCode() == 23505 ? "duplicate key value: " : "") + e.getMessage() + "\n";
        }
        return "Result: null\n";
    }

    private volatile boolean uploaded;

    /** The worker's loopback address: each local worker has its own. */
    static String address(int wid) {
        return "127.0.1." + wid;
    }

    /** The workers that the uploaded setNeighbors rules name together with wid. */
    private List<Integer> neighbors(int wid) throws Exception {
        List<Integer> out = new ArrayList<Integer>();
        if (!uploaded) {
            return out;
        }
        for (Map<String, Object> r : db.query("SELECT DISTINCT r.rule FROM policyrules r JOIN policygrouprules pr ON"
                + " pr.ruleid=r.ruleid JOIN policygroupworkergroups pw ON pw.pgroupid=pr.pgroupid JOIN groupworkers gw"
                + " ON gw.groupid=pw.groupid WHERE gw.clientid=?", wid)) {
            Matcher m = Pattern.compile("setNeighbors\\s+([0-9,]+)").matcher((String) r.get("rule"));
            if (m.find()) {
                List<Integer> ids = new ArrayList<Integer>();
                for (String id : m.group(1).split(",")) {
                    ids.add(Integer.parseInt(id));
                }
                if (ids.contains(wid)) {
                    for (Integer id : ids) {
                        if (!out.contains(id)) {
                            out.add(id);
                        }
                    }
                }
            }
        }
        return out;
    }

    String workerCommand(int wid, String cmd) throws Exception {
        worker(wid);
        List<String> w = words(cmd);
        int port = rpc.grid.getPort();
        if (w.size() < 4 || !w.get(0).equals("framework") || !w.get(1).equals("call")) {
            throw new Exception("Unknown worker command: " + cmd);
        }
        switch (w.get(3)) {
        case "addConnections": {
            StringBuilder sb = new StringBuilder("Result: {");
            for (Integer n : neighbors(wid)) {
                sb.append(sb.length() > 9 ? ", " : "").append(n).append('=').append(address(n)).append(':').append(port);
            }
            return sb.append("}\n").toString();
        }
        case "toString": {
            StringBuilder sb = new StringBuilder("Listener[" + address(wid) + ":" + port);
            for (Integer n : neighbors(wid)) {
                if (n != wid) {
                    sb.append(", Socket[addr=/").append(address(n)).append(",port=").append(port).append(",localport=")
                            .append(port).append(']');
                }
            }
            return sb.append("]\n").toString();
        }
        case "executeSystem": {
            List<String> command = new ArrayList<String>();
            for (String part : String.join(" ", w.subList(4, w.size())).split("_")) {
                command.add(part);
            }
            File dir = new File(rpc.grid.dataDir, "worker" + wid);
            dir.mkdirs();
            Process pr = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
            pr.getOutputStream().close();
            String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            pr.waitFor(60, TimeUnit.SECONDS);
            return "Result: " + out + (out.endsWith("\n") ? "" : "\n");
        }
        default:
            throw new Exception("Unknown method " + w.get(2) + " " + w.get(3));
        }
    }

    /* ---------------- dbtest ---------------- */

    /**
     * Runs an SQL command of service "db" on the stand-in's database, the parameters bound to its
     * ?s. Answers "" for no result, else the Base64 of the serialized result: the rows of a query
     * (a Vector of Hashtables) or the update count.
     */
    private Object dbtest(Vector p) throws Exception {
        if (!"db".equals(p.get(0))) {
            throw new Exception("Unknown service " + p.get(0));
        }
        Object result;
        synchronized (db) {
            try (PreparedStatement ps = db.connection().prepareStatement((String) p.get(1))) {
                Vector params = (Vector) p.get(2);
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                if (ps.execute()) {
                    Vector<Hashtable<String, Object>> rows = new Vector<Hashtable<String, Object>>();
                    try (ResultSet rs = ps.getResultSet()) {
                        for (Map<String, Object> r : Store.rows(rs)) {
                            Hashtable<String, Object> h = new Hashtable<String, Object>();
                            for (Map.Entry<String, Object> e : r.entrySet()) {
                                if (e.getValue() != null) {
                                    h.put(e.getKey(), e.getValue() instanceof java.io.Serializable ? e.getValue() : e.getValue().toString());
                                }
                            }
                            rows.add(h);
                        }
                    }
                    result = rows;
                } else {
                    result = ps.getUpdateCount() < 0 ? null : Integer.valueOf(ps.getUpdateCount());
                }
            }
        }
        if (result == null) {
            return "";
        }
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(bos)) {
            oos.writeObject(result);
        }
        return java.util.Base64.getEncoder().encodeToString(bos.toByteArray());
    }
}
