/*
 * STAND-IN for the grid server. The real server commands worker machines and is not rebuilt:
 * this plain program answers the SDK's calls (XML-RPC at /rpc/, uploads and downloads over
 * HTTP or HTTPS), keeps its state in an embedded H2 database and runs each job itself, as a
 * worker would, on this machine. It listens on 127.0.0.1 only.
 *
 * Usage: java -jar grid-standin.jar [port=25001] [data=<folder>] [workers=2]
 *        [security=true keystore=<server.jks> password=<pw>]
 * The admin account is admin (password admin).
 */
package fi.valleza.grid.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GridStandIn {
    final Map<String, String> settings;
    final Store store;
    final File dataDir;
    final Sessions sessions = new Sessions();
    final JobRunner runner;
    final Rpc rpc;
    final Results results;
    final WorkerPort workerPort;
    private HttpServer http;

    public GridStandIn(Map<String, String> settings) throws Exception {
        this.settings = settings;
        String data = settings.get("data");
        if (data == null) {
            dataDir = Files.createTempDirectory("grid-standin").toFile();
        } else {
            dataDir = new File(data);
            dataDir.mkdirs();
        }
        store = new Store(data);
        runner = new JobRunner(this);
        rpc = new Rpc(this);
        results = new Results(this);
        workerPort = new WorkerPort(this);
        rpc.initState(Integer.parseInt(settings.getOrDefault("workers", "2")));
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free port. */
    public void start() throws Exception {
        int port = Integer.parseInt(settings.getOrDefault("port", "25001"));
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (Boolean.parseBoolean(settings.getOrDefault("security", "false"))) {
            HttpsServer s = HttpsServer.create(addr, 50);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            http = s;
        } else {
            http = HttpServer.create(addr, 50);
        }
        XmlRpcServer xmlrpc = new XmlRpcServer();
        xmlrpc.addHandler("$default", rpc);
        http.createContext("/rpc/", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                byte[] out = xmlrpc.execute(in);
                ex.getResponseHeaders().set("Content-Type", "text/xml");
                send(ex, 200, out);
            }
        });
        http.createContext("/tmp/", this::upload);
        http.createContext("/", results::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    private SSLContext sslContext() throws Exception {
        char[] pw = settings.getOrDefault("password", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(settings.get("keystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }


    /** The stand-in's database, for looking at its state. */
    public Store store() {
        return store;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        runner.shutdown();
    }

    /** Sends a response with its Content-Length. */
    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        // HTTP/1.1: a request that asks to close its connection gets an answer that says so
        if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) {
            ex.getResponseHeaders().set("Connection", "close");
        }
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** The session of a plain HTTP request (Cookie: sessionid=...), or null. */
    Sessions.Session session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                part = part.trim();
                if (part.startsWith("sessionid=")) {
                    return sessions.get(part.substring(10));
                }
            }
        }
        return null;
    }

    /** The folder of a session's uploads. */
    File uploadDir(String login) {
        return new File(dataDir, "uploads" + File.separator + login);
    }

    /** PUT /tmp/<dir>/<name>: stores an upload. */
    private void upload(HttpExchange ex) throws IOException {
        Sessions.Session s = session(ex);
        if (s == null || !ex.getRequestMethod().equals("PUT")) {
            send(ex, s == null ? 403 : 405, null);
            return;
        }
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(5), "UTF-8");
        File f = new File(uploadDir(s.login), path);
        f.getParentFile().mkdirs();
        try (InputStream in = ex.getRequestBody()) {
            Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        send(ex, 200, null);
    }

    /** Reads key=value arguments. */
    static Map<String, String> parse(String[] args) {
        Map<String, String> m = new HashMap<String, String>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("expected key=value: " + a);
            }
            m.put(a.substring(0, eq).toLowerCase(), a.substring(eq + 1));
        }
        return m;
    }

    public static void main(String[] args) throws Exception {
        GridStandIn g = new GridStandIn(parse(args));
        g.start();
        System.out.println("Grid stand-in listening on 127.0.0.1:" + g.getPort() + " ("
                + (Boolean.parseBoolean(g.settings.getOrDefault("security", "false")) ? "https" : "http")
                + "), data in " + g.dataDir);
    }
}
