/*
 * Starts the CLI, or any main class, as a child JVM using the running JVM's java binary and class
 * path, with dir as its working folder. VALLEZA_SESSION_STORE points at session.store inside dir,
 * so each test's session file stays in its own folder. Two threads copy the child's stdout and
 * stderr while stdin is written and closed. The exit code and the output are returned once the
 * process ends, within 300 seconds. keystore and settings write the files that a signed-in CLI run
 * needs.
 */
package fi.valleza.user;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import fi.valleza.grid.security.keytool.Keytool;

/**
 * Test helper: runs the CLI as a user runs it (its own JVM, since it ends with System.exit),
 * and makes keystores and settings files.
 */
public class CliRunner {
    public int exit;
    public String out;
    public String err;

    /** Runs java fi.valleza.user.CLI args in dir, with stdin given (or none). */
    public static CliRunner run(File dir, String stdin, String... args) throws Exception {
        return java(dir, stdin, "fi.valleza.user.CLI", args);
    }

    /** Runs a program's main class in its own JVM, with the test class path. */
    public static CliRunner java(File dir, String mainClass, String... args) throws Exception {
        return java(dir, null, mainClass, args);
    }

    private static CliRunner java(File dir, String stdin, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        for (String a : args) {
            cmd.add(a);
        }
        // Starts the child, then drains stdout and stderr on their own threads, so a child that
        // writes a lot can't block on a full pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        pb.environment().put("VALLEZA_SESSION_STORE", new File(dir, "session.store").getAbsolutePath());
        Process p = pb.start();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        Thread t1 = pump(p.getInputStream(), o);
        Thread t2 = pump(p.getErrorStream(), e);
        // stdin is closed even when nothing was written, so a child reading it, as read mode does,
        // sees end of input and doesn't wait.
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
            }
        }
        // After 300 seconds the child is killed and the call throws, naming the command.
        if (!p.waitFor(300, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new Exception("CLI did not end: " + cmd);
        }
        // Joining the pump threads after the exit makes sure all output has been copied before it
        // is turned into strings.
        t1.join();
        t2.join();
        CliRunner r = new CliRunner();
        r.exit = p.exitValue();
        r.out = o.toString("UTF-8");
        r.err = e.toString("UTF-8");
        return r;
    }

    /**
     * Copies until end of stream. If an exception stops the copy, the thread ends quietly and
     * whatever was copied stays in out.
     */
    private static Thread pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (Exception ex) {
                // ended
            }
        });
        t.start();
        return t;
    }

    /** Makes a JKS keystore with a self-signed key, as admin adduser's first step does. */
    public static File keystore(File dir, String name, String alias, String password) throws Exception {
        File ks = new File(dir, name);
        // The DN is "CN=" plus the alias plus " test", so the alias dave gives "CN=dave test", the
        // DN that AdminCommandsTest looks for.
        new Keytool().generate(ks.getPath(), password, alias, "CN=" + alias + " test", "developer",
                System.currentTimeMillis(), 30);
        return ks;
    }

    /** Writes valleza_settings.ini in dir from the shipped template. */
    public static File settings(File dir, String keystore, String alias, String password, String hostname,
            int port, boolean security) throws Exception {
        String t;
        // The template is read from the class path. Each replaceFirst with (?m) rewrites the first
        // line that starts with its key. A key with no such line leaves the text unchanged.
        // Keystore and tempdir are given a {inidir}/ prefix, so relative paths are taken from the
        // folder that holds the file.
        try (InputStream in = CliRunner.class.getClassLoader().getResourceAsStream("valleza_settings.ini.template")) {
            t = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        t = t.replaceFirst("(?m)^keystore=.*$", "keystore={inidir}/" + keystore)
                .replaceFirst("(?m)^alias=.*$", "alias=" + alias)
                .replaceFirst("(?m)^password=.*$", "password=" + password)
                .replaceFirst("(?m)^hostname=.*$", java.util.regex.Matcher.quoteReplacement("hostname=" + hostname))
                .replaceFirst("(?m)^port=.*$", "port=" + port)
                .replaceFirst("(?m)^security=.*$", "security=" + security)
                .replaceFirst("(?m)^tempdir=.*$", "tempdir={inidir}/tmp");
        File f = new File(dir, "valleza_settings.ini");
        Files.write(f.toPath(), t.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
