/*
 * STAND-IN for the grid server: the plain HTTP downloads of results, intermediate results,
 * errors, stdout and stderr.
 */
package fi.valleza.grid.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;

public class Results {
    private final GridStandIn grid;
    private final Store db;

    Results(GridStandIn grid) {
        this.grid = grid;
        this.db = grid.store;
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Sessions.Session s = grid.session(ex);
            if (s == null) {
                GridStandIn.send(ex, 403, null);
                return;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            int pid = Integer.parseInt(q.getOrDefault("projectid", "-1"));
            if (db.one("SELECT projectid FROM projects WHERE projectid=?", pid) == null) {
                GridStandIn.send(ex, 404, null);
                return;
            }
            switch (path) {
            case "/result/":
                result(ex, pid, q);
                break;
            case "/intermediate/":
                intermediate(ex, pid);
                break;
            case "/errors/":
            case "/stdout/":
            case "/stderr/":
                messages(ex, pid, path.substring(1, path.length() - 1), q.get("since"));
                break;
            default:
                GridStandIn.send(ex, path.equals("/messages/") ? 204 : 404, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GridStandIn.send(ex, 500, null);
        }
    }

    private void result(HttpExchange ex, int pid, Map<String, String> q) throws Exception {
        Map<String, Object> pr = db.one("SELECT allcreated FROM projects WHERE projectid=?", pid);
        int open = ((Number) db.one("SELECT COUNT(*) n FROM jobs WHERE projectid=? AND status<2", pid).get("n")).intValue();
        boolean done = open == 0 && (Integer) pr.get("allcreated") == 1;
        List<Map<String, Object>> ready = db.query("SELECT jobidx, result FROM jobs WHERE projectid=? AND status=2"
                + " AND result IS NOT NULL ORDER BY ended, jobidx", pid);
        boolean stream = "1".equals(q.get("stream"));
        if (!stream) {
            if (!done && !"1".equals(q.get("partial"))) {
                ex.getResponseHeaders().set("X-Ready", Integer.toString(ready.size()));
                GridStandIn.send(ex, 202, null);
                return;
            }
            GridStandIn.send(ex, 200, zip(pid, ready));
            return;
        }
        int from = Integer.parseInt(q.getOrDefault("filesreceived", "0"));
        int max = Integer.parseInt(q.getOrDefault("filestosend", "-1"));
        int to = ready.size();
        if (max > 0) {
            to = Math.min(to, from + max);
        }
        if (from >= to) {
            GridStandIn.send(ex, 204, null);
            return;
        }
        boolean last = done && to == ready.size();
        ex.getResponseHeaders().set("FilesBefore", Integer.toString(from));
        ex.getResponseHeaders().set("FilesIncluded", Integer.toString(to - from));
        if (last) {
            ex.getResponseHeaders().set("ClosePartial", "1");
        }
        GridStandIn.send(ex, last ? 200 : 206, zip(pid, ready.subList(from, to)));
    }

    /** A zip of job results, <fullJobId>.data each, with a filelist entry in job order. */
    private byte[] zip(int pid, List<Map<String, Object>> jobs) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Vector<String> names = new Vector<String>();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map<String, Object> j : jobs) {
                String name = Rpc.fullJobId(pid, (Integer) j.get("jobidx")) + ".data";
                zos.putNextEntry(new ZipEntry(name));
                Files.copy(new File((String) j.get("result")).toPath(), zos);
                zos.closeEntry();
                names.add(name);
            }
            zos.putNextEntry(new ZipEntry("filelist"));
            ObjectOutputStream oos = new ObjectOutputStream(zos);
            oos.writeObject(names);
            oos.flush();
            zos.closeEntry();
        }
        return bos.toByteArray();
    }

    private void intermediate(HttpExchange ex, int pid) throws Exception {
        List<Map<String, Object>> files = db.query("SELECT imid, name, path FROM intermediate WHERE projectid=? AND sent=0"
                + " ORDER BY imid", pid);
        if (files.isEmpty()) {
            GridStandIn.send(ex, 204, null);
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map<String, Object> f : files) {
                zos.putNextEntry(new ZipEntry((String) f.get("name")));
                Files.copy(new File((String) f.get("path")).toPath(), zos);
                zos.closeEntry();
                db.update("UPDATE intermediate SET sent=1 WHERE imid=?", f.get("imid"));
            }
        }
        GridStandIn.send(ex, 200, bos.toByteArray());
    }

    /** Text escaped for XML, without the control characters that XML 1.0 can't hold. */
    static String xml(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default:
                if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /** Errors (all, or since a time), stdout and stderr (those not sent yet) as XML; 204 when none. */
    private void messages(HttpExchange ex, int pid, String kind, String since) throws Exception {
        List<Map<String, Object>> rows;
        if (kind.equals("errors")) {
            Timestamp t = since == null ? new Timestamp(0) : Timestamp.valueOf(since.replace('T', ' '));
            rows = db.query("SELECT * FROM messages WHERE projectid=? AND kind=? AND created>? ORDER BY jobidx, msgid",
                    pid, kind, t);
        } else {
            rows = db.query("SELECT * FROM messages WHERE projectid=? AND kind=? AND sent=0 ORDER BY jobidx, msgid", pid, kind);
        }
        if (rows.isEmpty()) {
            GridStandIn.send(ex, 204, null);
            return;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append('<').append(kind).append(" projectid=\"").append(pid).append("\">\n");
        Integer job = null;
        for (Map<String, Object> r : rows) {
            int idx = (Integer) r.get("jobidx");
            if (job == null || job != idx) {
                if (job != null) {
                    sb.append("</job>\n");
                }
                job = idx;
                sb.append("<job jobid=\"").append(Rpc.fullJobId(pid, idx)).append("\">\n");
            }
            sb.append("<msg clientid=\"").append(Rpc.str(r.get("clientid"))).append("\" time=\"")
                    .append(Rpc.time(r.get("created"))).append("\">").append(xml((String) r.get("text"))).append("</msg>\n");
            db.update("UPDATE messages SET sent=1 WHERE msgid=?", r.get("msgid"));
        }
        sb.append("</job>\n</").append(kind).append(">\n");
        GridStandIn.send(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
