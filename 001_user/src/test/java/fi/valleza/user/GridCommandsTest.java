/*
 * Runs the CLI's grid commands, mostly one JVM per g.cli call, against a grid that setUp starts
 * fresh for each test over plain HTTP. setUp also writes calc.sh, which most peach runs use. Each
 * test checks the exit code, the printed text, the result files written under g.dir, and in one
 * case the grid's bundles table. readRunsSeveralCommandsInOneSession instead feeds several
 * commands to a single read-mode JVM.
 */
package fi.valleza.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The CLI's grid commands against the grid stand-in, over plain HTTP. */
public class GridCommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GridFixture g;

    @Before
    public void setUp() throws Exception {
        g = new GridFixture(tmp.getRoot(), false);
        // calc.sh writes "value" and ten times its first argument to out.txt, so the argument 3
        // gives "value 30".
        g.script("calc.sh", "echo \"value $(( $1 * 10 ))\" > out.txt");
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /**
     * testSession works without init. init writes session.store in g.dir and unload deletes it.
     * After a wrong password is appended, the settings carry that value, so init exits with 1 and
     * a keystore error.
     */
    @Test
    public void sessionCommands() throws Exception {
        CliRunner r = g.cli(null, "testSession");
        assertTrue(r.out, r.out.contains("testSession returned 0"));
        assertEquals(r.err, 0, g.cli(null, "init").exit);
        assertTrue(new File(g.dir, "session.store").exists());
        r = g.cli(null, "testSession");
        assertTrue(r.out, r.out.contains("testSession returned 0"));
        assertEquals(0, g.cli(null, "unload").exit);
        assertFalse(new File(g.dir, "session.store").exists());

        Files.write(g.settings.toPath(), "password=wrong\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        r = g.cli(null, "init");
        assertEquals(1, r.exit);
        assertTrue(r.err, r.err.contains("Error with the keystore"));
    }

    /**
     * The appended log level keeps the console to SEVERE only, so the absence of "SEVERE" in
     * stderr shows that no errors were logged. peachvector 1 2 3 gives three jobs, each with
     * %P(peachparam) replaced by its value. Outputs are named output_<project>_<job>, so job 3 of
     * project 1 writes output_1_3 with "value 30".
     */
    @Test
    public void peachReturnsEachJobsResult() throws Exception {
        Files.write(g.settings.toPath(), "consoleloglevel=SEVERE\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        CliRunner r = g.cli(null, "peach", "command=calc.sh", "outputfiles=output;file=out.txt", "peachvector=1 2 3",
                "parameters=%P(peachparam)", "calc.sh");
        assertEquals(r.err, 0, r.exit);
        // the streamed results arrive whole, with the length that the server gives
        assertFalse(r.err, r.err.contains("SEVERE"));
        assertEquals("value 10", g.read("output/output_1_1"));
        assertEquals("value 20", g.read("output/output_1_2"));
        assertEquals("value 30", g.read("output/output_1_3"));
    }

    /**
     * check.sh exits with 3 for "bad", and its stderr text is printed with the exit code. The good
     * job's output is still saved, but the failed job gets no output file.
     */
    @Test
    public void failingJobIsAnErrorNotAResult() throws Exception {
        g.script("check.sh", "[ \"$1\" = bad ] && { echo \"bad input\" >&2; exit 3; }\necho \"ok $1\" > out.txt");
        CliRunner r = g.cli(null, "peach", "command=check.sh", "outputfiles=output;file=out.txt", "peachvector=a bad",
                "parameters=%P(peachparam)", "check.sh");
        assertTrue(r.out, r.out.contains("Exit code 3: bad input"));
        assertEquals("ok a", g.read("output/output_1_1"));
        assertFalse(new File(g.dir, "output/output_1_2").exists());
    }

    /**
     * Each job gets one of the jobinputfiles under the name input.txt, while data.txt goes to
     * every job. So job 1 prints "1 I1 D" and job 2 prints "2 I2 D".
     */
    @Test
    public void peachWithJobCountInputFilesAndDataFiles() throws Exception {
        g.script("join.sh", "echo \"$1 $(cat $2) $(cat data.txt)\" > out.txt");
        Files.write(new File(g.dir, "data.txt").toPath(), "D".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(g.dir, "in1.txt").toPath(), "I1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(g.dir, "in2.txt").toPath(), "I2".getBytes(StandardCharsets.UTF_8));
        CliRunner r = g.cli(null, "peach", "command=join.sh", "outputfiles=output;file=out.txt",
                "jobinputfiles=in1.txt in2.txt", "jobinputfilenames=input.txt", "parameters=%P(jobidx) input.txt",
                "join.sh", "data.txt");
        assertEquals(r.err, 0, r.exit);
        assertEquals("1 I1 D", g.read("output/output_1_1"));
        assertEquals("2 I2 D", g.read("output/output_1_2"));

        // detached, then the results fetched by project id
        r = g.cli(null, "peach", "command=join.sh", "outputfiles=output;file=out.txt", "jobs=2", "detach=true",
                "parameters=%P(jobidx) data.txt", "join.sh", "data.txt");
        assertEquals(r.err, 0, r.exit);
        assertFalse(new File(g.dir, "output/output_2_1").exists());
        r = g.cli(null, "peach", "projectid=2");
        assertEquals(r.err, 0, r.exit);
        assertEquals("2 D D", g.read("output/output_2_2"));
    }

    @Test
    public void bundleAndProjectCommands() throws Exception {
        // a bundle's folders stay in the job's folder
        new File(g.dir, "exe/sub").mkdirs();
        Files.write(new File(g.dir, "exe/sub/n.txt").toPath(), "10".getBytes(StandardCharsets.UTF_8));
        g.script("exe/calc.sh", "echo \"value $(( $1 * $(cat sub/n.txt) ))\" > out.txt");
        CliRunner r = g.cli(null, "createBundle", "bundlename={user}.calc", "yes=true", "copy=true", "trimpath=exe/",
                "Executable=%I(calc.sh)", "Parameters=%P(jobidx)", "OutputFiles=output;file=out.txt", "exe");
        assertEquals(r.err, 0, r.exit);
        r = g.cli(null, "createProject", "bundlename={user}.calc", "jobs=2");
        assertTrue(r.out, r.out.contains("Project 1 created"));
        assertEquals(0, g.cli(null, "waitCompletion", "1").exit);
        // A project id the grid doesn't know still reports done, rather than waiting.
        assertTrue(g.cli(null, "waitCompletion", "999").out.contains("Project 999 done"));
        r = g.cli(null, "download", "dir=dl", "1");
        assertEquals(r.err, 0, r.exit);
        r = g.cli(null, "unzip", "dir=res", "file=dl/project1");
        // (1L << 32) + 2 is 4294967298, the result file name checked for job 2 of project 1. Job
        // 1's name is 4294967297.
        assertEquals("value 20", g.read("res/" + ((1L << 32) + 2) + ".data"));
        r = g.cli(null, "download+unzip", "1");
        assertTrue(r.out, r.out.contains(((1L << 32) + 1) + ".data"));

        r = g.cli(null, "createProject", "bundlename=nonexistent", "jobs=1");
        assertEquals(1, r.exit);

        // Each bundle command is used once: signed creation, local jar then signing with upload,
        // and local jars uploaded in one call. Uploading a missing jar exits with 1. The loop then
        // expects exactly one bundles row per name.
        Files.write(new File(g.dir, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, g.cli(null, "createSignedBundle", "bundlename=signed.one", "a.txt").exit);
        assertEquals(0, g.cli(null, "createBundle", "bundlename=local.two", "output=two.jar", "yes=true", "a.txt").exit);
        assertEquals(0, g.cli(null, "signBundles", "upload=true", "two.jar").exit);
        assertTrue(new File(g.dir, "two_signed.jar").exists());
        assertEquals(0, g.cli(null, "createBundle", "bundlename=local.three", "output=three.jar", "yes=true", "a.txt").exit);
        assertEquals(0, g.cli(null, "createBundle", "bundlename=local.four", "output=four.jar", "yes=true", "a.txt").exit);
        assertEquals(0, g.cli(null, "uploadBundles", "three.jar", "four.jar").exit);
        assertEquals(1, g.cli(null, "uploadBundles", "missing.jar").exit);
        for (String name : new String[] { "signed.one", "local.two", "local.three", "local.four" }) {
            assertEquals(1, g.grid.store().query("SELECT * FROM bundles WHERE name=?", name).size());
        }
    }

    /**
     * One JVM reads init, peach, testSession and unload from stdin. Quoted values keep their
     * spaces, so peachvector gives two jobs, and job 2 writes "value 50". unload leaves no
     * session.store behind.
     */
    @Test
    public void readRunsSeveralCommandsInOneSession() throws Exception {
        CliRunner r = g.cli("init\npeach command=calc.sh outputfiles=\"output;file=out.txt\" peachvector=\"4 5\""
                + " parameters=%P(peachparam) calc.sh\ntestSession\nunload\n", "read");
        assertEquals(r.err, 0, r.exit);
        assertEquals("value 50", g.read("output/output_1_2"));
        assertTrue(r.out, r.out.contains("testSession returned 0"));
        assertFalse(new File(g.dir, "session.store").exists());
    }
}
