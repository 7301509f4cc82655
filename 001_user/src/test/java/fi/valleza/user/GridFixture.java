/*
 * Builds a working environment in one directory: a user keystore, a GridStandIn server started
 * in-process, and a settings file that points the SDK at that server. With security on, a server
 * key pair is generated and its certificate is imported into the user keystore before the server
 * starts, so the client can verify the server over HTTPS. Both manager() and cli() read the same
 * settings file, so lines that tests append to it change what later calls see. stop() must be
 * called to shut the server down.
 */
package fi.valleza.user;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import fi.valleza.grid.standin.GridStandIn;

/**
 * Test helper: the grid stand-in started in-process on a free loopback port, and a user
 * keystore and settings file in dir that point at it.
 */
public class GridFixture {
    public final File dir;
    public final GridStandIn grid;
    public final File settings;

    public GridFixture(File dir, boolean security) throws Exception {
        this.dir = dir;
        CliRunner.keystore(dir, "user.jks", "user", "secret1");
        Map<String, String> s = new HashMap<String, String>();
        // Port 0 lets the server take any free port; the real port is read through grid.getPort()
        // after start().
        s.put("port", "0");
        s.put("data", new File(dir, "griddata").getPath());
        if (security) {
            // the server's own key, named for its host; its certificate is trusted by the user's keystore
            File server = new File(dir, "server.jks");
            new fi.valleza.grid.security.keytool.Keytool().generate(server.getPath(), "serverpw", "server",
                    "CN=localhost", "server", System.currentTimeMillis(), 30);
            // The user keystore must already exist (created above) because trust loads it and
            // rewrites it in place.
            trust(new File(dir, "user.jks"), "secret1", server, "serverpw");
            s.put("security", "true");
            s.put("keystore", server.getPath());
            s.put("password", "serverpw");
        }
        grid = new GridStandIn(s);
        grid.start();
        // With security the host is the bare name localhost, matching the certificate's
        // CN=localhost; without it the host is a full http URL that carries the chosen port.
        settings = CliRunner.settings(dir, "user.jks", "user", "secret1",
                security ? "localhost" : "http://127.0.0.1:" + grid.getPort(), grid.getPort(), security);
        // The append comes after settings() has written the file, so stderr=true is added to
        // whatever settings() produced.
        Files.write(settings.toPath(), "stderr=true\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
    }

    /**
     * Copies the certificate under alias "server" into the user keystore as "gridserver" and saves
     * the keystore with its own password; both loads finish and close their streams before the
     * FileOutputStream truncates the user file.
     */
    private static void trust(File userJks, String pw, File serverJks, String serverPw) throws Exception {
        KeyStore server = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(serverJks)) {
            server.load(in, serverPw.toCharArray());
        }
        KeyStore user = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(userJks)) {
            user.load(in, pw.toCharArray());
        }
        user.setCertificateEntry("gridserver", server.getCertificate("server"));
        try (OutputStream out = new FileOutputStream(userJks)) {
            user.store(out, pw.toCharArray());
        }
    }

    /** A VallezaManager initialized from this settings file. */
    public VallezaManager manager() {
        VallezaManager tm = VallezaManagerFactory.getVallezaManager();
        // A nonzero status from initFile becomes an exception rather than a half-initialised
        // manager.
        if (tm.initFile(settings.getPath()) != 0) {
            throw new IllegalStateException("init failed");
        }
        return tm;
    }

    /** Runs the CLI with this settings file. */
    public CliRunner cli(String stdin, String... args) throws Exception {
        // Puts "-c <settings>" in front of the caller's arguments, so cli(null, "peach", "jobs=2")
        // runs [-c, settings, peach, jobs=2].
        String[] all = new String[args.length + 2];
        all[0] = "-c";
        all[1] = settings.getPath();
        System.arraycopy(args, 0, all, 2, args.length);
        return CliRunner.run(dir, stdin, all);
    }

    /** Writes an executable shell script. */
    public File script(String name, String body) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        // Marked executable so the CLI can run the script by name.
        f.setExecutable(true);
        return f;
    }

    public String read(String path) throws Exception {
        // Trimmed so the trailing newline from echo does not affect comparisons.
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8).trim();
    }

    public void stop() {
        grid.stop();
    }
}
