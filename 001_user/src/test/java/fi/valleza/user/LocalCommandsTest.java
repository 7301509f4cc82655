package fi.valleza.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The CLI's commands that need no grid server (hostname=<none>). */
public class LocalCommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private File settings;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        CliRunner.keystore(dir, "user.jks", "user", "secret1");
        settings = CliRunner.settings(dir, "user.jks", "user", "secret1", "<none>", 25001, true);
    }

    @Test
    public void readModeSplitsEachLineIntoArguments() throws Exception {
        // the last line needs no newline
        CliRunner r = CliRunner.run(dir, "download dir=\"my dir\" 12 # note\nunzip a\\ b \\\n 7\nsay hi",
                "--readdebug", "-c", settings.getPath(), "read");
        assertTrue(r.out, r.out.contains("argVector = [download, dir=my dir, 12]"));
        assertTrue(r.out, r.out.contains("argVector = [unzip, a b, 7]"));
        assertTrue(r.out, r.out.contains("argVector = [say, hi]"));
    }

    @Test
    public void checkConfigExpandsMacros() throws Exception {
        // {inidir} is the settings file's directory, and a later key may use an earlier one: mydir
        // is dir/data, so logdir is dir/data/logs.
        Files.write(settings.toPath(), "mydir={inidir}/data\nlogdir={mydir}/logs\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        CliRunner r = CliRunner.run(dir, null, "-c", settings.getPath(), "checkConfig");
        assertEquals(r.err, 0, r.exit);
        // The relative keystore name from the settings file comes out resolved against the
        // settings directory.
        assertTrue(r.out, r.out.contains("keystore = " + dir.getPath() + File.separator + "user.jks"));
        assertTrue(r.out, r.out.contains("logdir = " + dir.getPath() + File.separator + "data" + File.separator + "logs"));

        // an environment variable as it is written
        Files.write(settings.toPath(), "stdoutdir={HOME}/out\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        Configuration env = new Configuration();
        env.readFile(settings.getPath());
        // HOME is not a settings key, so its value is taken from the environment.
        assertEquals(System.getenv("HOME") + "/out", env.getStdoutDir());

        Configuration c = new Configuration();
        Files.write(settings.toPath(), "tempdir={nosuchkey}\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        try {
            c.readFile(settings.getPath());
            throw new AssertionError("an unknown macro must fail");
        } catch (VallezaException e) {
            // An unknown macro makes readFile throw a VallezaException with code -115.
            assertEquals(-115, e.getErrorCode());
        }
    }

    @Test
    public void unzipExtractsAResultFile() throws Exception {
        File zip = new File(dir, "result.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("4294967297.data"));
            zos.write("one".getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("4294967298.data"));
            zos.write("two".getBytes(StandardCharsets.UTF_8));
        }
        File out = new File(dir, "out");
        // Both entries must be extracted with their contents intact, and the extracted names must
        // be printed.
        CliRunner r = CliRunner.run(dir, null, "-c", settings.getPath(), "unzip", "file=" + zip.getPath(),
                "dir=" + out.getPath());
        assertEquals(r.err, 0, r.exit);
        assertEquals("one", new String(Files.readAllBytes(new File(out, "4294967297.data").toPath()), StandardCharsets.UTF_8));
        assertEquals("two", new String(Files.readAllBytes(new File(out, "4294967298.data").toPath()), StandardCharsets.UTF_8));
        assertTrue(r.out, r.out.contains("4294967298.data"));
    }

    @Test
    public void createBundleWritesASignedJar() throws Exception {
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        new File(dir, "d").mkdir();
        Files.write(new File(dir, "d/b.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // The bundle gets a.txt and the folder d, so two non-META-INF entries are expected: a.txt
        // and d/b.txt.
        CliRunner r = CliRunner.run(dir, null, "-c", settings.getPath(), "createBundle", "bundlename=test.bundle",
                "output=x.jar", "yes=true", "a.txt", "d");
        assertEquals(r.err, 0, r.exit);
        // The jar is opened with verification on, so reading an entry checks its digest, and
        // getCodeSigners is set only after the entry has been read in full.
        try (JarFile jf = new JarFile(new File(dir, "x.jar"), true)) {
            assertEquals("test.bundle", jf.getManifest().getMainAttributes().getValue("Bundle-Name"));
            int files = 0;
            for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
                JarEntry je = e.nextElement();
                // The manifest and signature files are skipped; only content entries are counted
                // and checked.
                if (je.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jf.getInputStream(je)) {
                    in.readAllBytes(); // verifies the digest
                }
                assertNotNull(je.getName() + " is not signed", je.getCodeSigners());
                files++;
            }
            assertEquals(2, files);
        }
    }

    @Test
    public void changePasswordOfTheKeystore() throws Exception {
        File ks = new File(dir, "user.jks");
        byte[] before = Files.readAllBytes(ks.toPath());
        CliRunner r = CliRunner.run(dir, null, "-c", settings.getPath(), "changepassword", "oldpassword=wrong",
                "newpassword=secret2", "change=keystore");
        // A wrong old password must give exit 1 and an error, and must leave the keystore bytes
        // unchanged.
        assertEquals(1, r.exit);
        assertTrue(r.err, r.err.contains("Error in changing password in local keystore"));
        assertArrayEquals(before, Files.readAllBytes(ks.toPath()));

        r = CliRunner.run(dir, null, "-c", settings.getPath(), "changepassword", "oldpassword=secret1",
                "newpassword=secret2", "change=keystore");
        assertEquals(r.err, 0, r.exit);
        // Reloading with secret2 and reading the "user" key with secret2 shows that both the store
        // password and the key password changed.
        KeyStore k = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(ks)) {
            k.load(in, "secret2".toCharArray());
        }
        assertNotNull(k.getKey("user", "secret2".toCharArray()));
    }
}
