/*
 * Exercises the SDK's Java API against an in-process GridStandIn server without security: peaches
 * built from Peach objects or from argument lists, bundle reuse, the Bundle and Project objects,
 * handle callbacks, error lookup, the ManagementImpl facade, explicit init and plugins. setUp
 * starts the fixture, writes calc.sh and initialises a manager from the settings file; tearDown
 * unloads that manager before it stops the server. Many checks read the server's own tables
 * through g.grid.store().query to see which bundles, projects and jobs the calls created.
 */
package fi.valleza.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fi.valleza.user.oo.Bundle;
import fi.valleza.user.oo.OOFactory;
import fi.valleza.user.oo.Project;

/** The SDK's Java API against the grid stand-in. */
public class JavaApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GridFixture g;
    private VallezaManager tm;

    @Before
    public void setUp() throws Exception {
        g = new GridFixture(tmp.getRoot(), false);
        // calc.sh writes its first two arguments to out.txt and echoes "said $1" to stdout; when
        // its second argument is "bad" it prints "broken" to stderr and exits with 2, otherwise it
        // exits with 0.
        g.script("calc.sh", "echo \"$1 $2\" > out.txt\necho \"said $1\"\n[ \"$2\" = bad ] && { echo broken >&2; exit 2; }\nexit 0");
        tm = g.manager();
    }

    @After
    public void tearDown() {
        tm.unload(true, true);
        g.stop();
    }

    /**
     * Parameters "%P(jobidx) %P(word)" become calc.sh's $1 and $2, so job 1 with the word "a"
     * writes "1 a" to out.txt, which is collected as the output file.
     */
    private Peach calcPeach(String name) throws Exception {
        Peach p = tm.newPeach(name);
        p.setStateDir(g.dir.getPath());
        p.addExeFile(new File(g.dir, "calc.sh").getPath());
        p.putExeExtras("Parameters", "%P(jobidx) %P(word)");
        p.addOutputFile("output;file=out.txt");
        return p;
    }

    /**
     * Reads files from nextFile until it returns null, then calls done(); the contents are sorted
     * so that the checks do not depend on the order in which files arrive.
     */
    private List<String> results(Peach p) throws Exception {
        List<String> out = new ArrayList<String>();
        String f;
        while ((f = p.nextFile()) != null) {
            out.add(new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.UTF_8).trim());
        }
        p.done();
        Collections.sort(out);
        return out;
    }

    /**
     * Each job gets a table with one key, "word", which feeds %P(word) in calcPeach.
     */
    private static Vector<Hashtable<String, String>> words(String... words) {
        Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
        for (String w : words) {
            Hashtable<String, String> h = new Hashtable<String, String>();
            h.put("word", w);
            v.add(h);
        }
        return v;
    }

    private int bundles() throws Exception {
        // Counts rows in the server's bundles table, showing how many bundles the peaches
        // uploaded.
        return g.grid.store().query("SELECT * FROM bundles").size();
    }

    @Test
    public void peachWithJobParametersReusesUnchangedBundles() throws Exception {
        Peach p = calcPeach("words");
        p.setJobParams(words("a", "b"));
        p.execute();
        // Two parameter sets give two jobs: jobidx 1 with "a" and jobidx 2 with "b".
        assertEquals(java.util.Arrays.asList("1 a", "2 b"), results(p));
        int before = bundles();

        p = calcPeach("words");
        p.setJobParams(words("c"));
        p.execute();
        assertEquals(Collections.singletonList("1 c"), results(p));
        // Same name and executable as the first run, so only the changed job-parameter bundle is
        // expected to be uploaded.
        assertEquals("only a new parameter bundle", before + 1, bundles());

        p = calcPeach("bundlesonly");
        // With zero jobs the peach only uploads bundles; the count is expected to rise by two over
        // the second run, and no project with this name may appear.
        p.setJobs(0);
        p.execute();
        p.done();
        assertEquals(before + 3, bundles());
        assertTrue(g.grid.store().query("SELECT * FROM projects WHERE description LIKE '%bundlesonly%'").isEmpty());
    }

    @Test
    public void peachWithJobInputFilesOnly() throws Exception {
        // Since no Parameters extra is set, the expected result "input.txt" shows the job file's
        // name reaching the script as its only argument.
        g.script("args.sh", "echo \"$*\" > out.txt");
        Files.write(new File(g.dir, "in.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Peach p = tm.newPeach("inputs");
        p.setStateDir(g.dir.getPath());
        p.addExeFile(new File(g.dir, "args.sh").getPath());
        p.addOutputFile("output;file=out.txt");
        // The job file is copied from in.txt and given the name input.txt for the job.
        p.setJobFileNames("input.txt");
        p.addJobFile(new File(g.dir, "in.txt").getPath());
        p.setJobs(1);
        p.execute();
        assertEquals(Collections.singletonList("input.txt"), results(p));
    }

    @Test
    public void peachFromArguments() throws Exception {
        // The argument form nests lists between keywords, files…endfiles and extras…endextras,
        // inside exe…endexe, and returns a handle for peachNextFile; with jobs 2 and "%P(jobidx)
        // x" the results are "1 x" and "2 x".
        int h = tm.peach("name", "parsed", "exe", "files", "exe", new File(g.dir, "calc.sh").getPath(), "", "", "endfiles",
                "extras", "Parameters", "%P(jobidx) x", "OutputFiles", "output;file=out.txt", "endextras", "endexe",
                "jobs", "2");
        List<String> out = new ArrayList<String>();
        String f;
        while ((f = tm.peachNextFile(h)) != null) {
            out.add(new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.UTF_8).trim());
        }
        Collections.sort(out);
        assertEquals(java.util.Arrays.asList("1 x", "2 x"), out);
    }

    @Test
    public void objectsAndCallbacks() throws Exception {
        Peach p = calcPeach("exe");
        // A zero-job run only uploads calc.sh's bundle, whose name is then taken from the first
        // bundle row.
        p.setJobs(0);
        p.execute();
        p.done();
        String exe = (String) g.grid.store().query("SELECT name FROM bundles ORDER BY bundleid").get(0).get("name");

        OOFactory oo = new OOFactory(tm);
        Bundle b = oo.getBundle();
        b.attach(exe);
        assertTrue(b.getId() > 0);
        Project pr = oo.getProject();
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("jobs", "2");
        params.put("word", "oo");
        // The params table carries the job count ("jobs"=2) and the word that each job receives.
        pr.create(4, "oo project", b, params);
        pr.start();
        pr.waitCompletion();
        assertTrue(pr.isCompleted());
        assertTrue(pr.getUsedCpuTime() >= 0);
        int id = pr.getId();
        // Both jobs must reach status 2 in the server's jobs table before the project is removed.
        assertEquals(2, g.grid.store().query("SELECT * FROM jobs WHERE projectid=? AND status=2", id).size());
        pr.remove();
        assertTrue(g.grid.store().query("SELECT * FROM projects WHERE projectid=?", id).isEmpty());

        // callbacks of a project's handle: status changes and streamed results
        p = calcPeach("callbacks");
        // Stream mode is set before execute so that results arrive while the project runs.
        p.setStream(true);
        p.setJobParams(words("x", "y"));
        p.execute();
        // The synchronized list guards against callbacks that arrive on other threads.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        for (final Handle.HandleCallbackType type : new Handle.HandleCallbackType[] { Handle.HandleCallbackType.ProjectStatus,
                Handle.HandleCallbackType.Result }) {
            // One callback per type on the peach's project handle; 0 means the registration
            // succeeded.
            assertEquals(0, tm.projectManager().registerHandleCallback(p.getProjectHandle(), type, new HandleCallback() {
                public void event(Handle handle) {
                    events.add(type + " " + handle.getReady());
                }
            }));
        }
        assertEquals(2, results(p).size());
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("ProjectStatus")));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("Result")));

        // a status change callback sees the counts of the poll that changed the status
        events.clear();
        int h = tm.open();
        tm.projectManager().registerHandleCallback(h, Handle.HandleCallbackType.ProjectStatus,
                handle -> events.add(handle.getReady() + "/" + handle.getTotalJobs()));
        // An update that brings the total to 3 and ready to 2 must reach the callback as "2/3", so
        // the callback sees the counts of the same poll.
        tm.getHandle(h).update(0, 3, 3, 2, 0, 0, 1, 1, 0L, 0L);
        assertEquals(Collections.singletonList("2/3"), events);
    }

    @Test
    public void errorsAndOutputOfJobs() throws Exception {
        // Settings are read at init, so the manager is unloaded and made again for stdoutfile to
        // take effect.
        Files.write(g.settings.toPath(), ("stdoutfile={inidir}/out.log\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        tm.unload(true, true);
        tm = g.manager();
        Peach p = calcPeach("errors");
        p.setJobParams(words("good", "bad"));
        // Allowing partial results keeps the failing "bad" job from failing the peach, leaving
        // only "1 good".
        p.setAllowPartial(true);
        p.execute();
        assertEquals(Collections.singletonList("1 good"), results(p));

        ProjectManager pm = tm.projectManager();
        int h = tm.open();
        // A fresh handle is bound to the peach's project to query its errors.
        pm.setProjectId(h, p.getProjectId());
        assertEquals(0, pm.getErrors(h));
        assertEquals(0, pm.parseErrors(h));
        long[] ids = pm.getErrorJobIds(h);
        // Error job ids pack the project id into the high 32 bits and the job index into the low
        // bits: project 5, job 2 gives 21474836482.
        assertArrayEquals(new long[] { ((long) p.getProjectId() << 32) + 2 }, ids);
        // The message joins the exit code with the script's stderr text.
        assertTrue(pm.getJobErrorMessage(h, ids[0], 0), pm.getJobErrorMessage(h, ids[0], 0).contains("Exit code 2: broken"));
        String log = new String(Files.readAllBytes(new File(g.dir, "out.log").toPath()), StandardCharsets.UTF_8);
        // {inidir} puts out.log in the settings directory, and the stdout of both jobs, including
        // the failed one, is collected there.
        assertTrue(log, log.contains("said 1") && log.contains("said 2"));
    }

    @Test
    public void facade() throws Exception {
        // The facade returns integer status codes, 0 on success, and works through handles from
        // open().
        ManagementInterface mi = new ManagementImpl();
        assertEquals(0, mi.initFile(g.settings.getPath()));
        try {
            Peach p = calcPeach("facade");
            p.setJobs(0);
            p.execute();
            p.done();
            String exe = (String) g.grid.store().query("SELECT name FROM bundles ORDER BY bundleid").get(0).get("name");
            int h = mi.open();
            assertEquals(0, mi.useBundle(h, exe));
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("jobs", "1");
            params.put("word", "flat");
            assertEquals(0, mi.createProject(h, 4, "facade", params));
            // Wait, download and unzip must run in this order before getResultFiles lists the
            // extracted files.
            assertEquals(0, mi.waitCompletion(h));
            assertEquals(0, mi.downloadResult(h));
            assertEquals(0, mi.unzip(h));
            String[] files = mi.getResultFiles(h);
            assertEquals(1, files.length);
            assertEquals("1 flat", new String(Files.readAllBytes(new File(files[0]).toPath()), StandardCharsets.UTF_8).trim());

            // an archive that lists no folder entries
            File zip = new File(g.dir, "nested.zip");
            try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
                zos.putNextEntry(new ZipEntry("a/b/c.txt"));
                zos.write('c');
            }
            assertEquals(0, mi.unzipFile(zip.getPath(), new File(g.dir, "nested").getPath(), null));
            assertTrue(new File(g.dir, "nested/a/b/c.txt").isFile());
        } finally {
            mi.unload(true, true);
        }
    }

    @Test
    public void explicitInitKeepsLogAndTransferSettings() throws Exception {
        // the facade's overload that takes the log file count before its size; an unknown level is the default
        ManagementInterface mi = new ManagementImpl();
        File log = new File(g.dir, "api.log");
        // The 1 and 100000 come back as the log file count and size in the checks below.
        assertEquals(0, mi.init(new File(g.dir, "user.jks").getPath(), "user", "secret1", "http://127.0.0.1:" + g.grid.getPort(),
                g.grid.getPort(), new File(g.dir, "tmp").getPath(), log.getPath(), 1, 100000, "INFO", "quiet", true, null, null,
                null, null, null, null, 1000, 10000, null, true, false));
        try {
            Configuration conf = mi.getConfiguration();
            // The log file is created during init.
            assertTrue(log.exists());
            assertEquals(100000, conf.getLogFileSize());
            assertEquals(1, conf.getLogFileCount());
            assertTrue(conf.getStderr());
            assertTrue(conf.getStreamMode());
        } finally {
            mi.unload(true, true);
        }
    }

    @Test
    public void plugins() throws Exception {
        // TestPlugin is found by its class name before any plugin jar is registered.
        assertNotNull(tm.getPlugin(TestPlugin.class.getName()));
        File jar = new File(g.dir, "plugin.jar");
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
            jos.putNextEntry(new ZipEntry("plugin.desc"));
            // The descriptor gives the plugin class and its name; registerPlugin returns that
            // name.
            jos.write("# a test plugin\nclass=fi.valleza.user.TestPlugin\nname=hello\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("hello", tm.registerPlugin(jar.getPath()));
        assertNotNull(tm.getPlugin("hello"));

        // plugin.greet.location ties the name greet to the jar, so the CLI's --plugin greet passes
        // "wave" and its options to the plugin.
        Files.write(g.settings.toPath(), ("plugin.greet.location=" + jar.getPath() + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        CliRunner r = g.cli(null, "--plugin", "greet", "wave", "times=2");
        assertTrue(r.out + r.err, r.out.contains("plugin got wave {times=2}"));
    }
}
