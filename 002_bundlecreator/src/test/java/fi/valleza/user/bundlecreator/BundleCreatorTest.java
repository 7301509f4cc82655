/*
 * Tests the bundle creator without a window in two ways. The first runs BundleCreator's command
 * line through CliRunner against a GridFixture in a temporary folder, then checks the grid's
 * bundles table and the jars written. The second drives FileTableModel directly to check how the
 * trim and prepend paths rewrite the bundle path column. The fixture is stopped in a finally
 * block, so a failed assertion still shuts it down.
 */
package fi.valleza.user.bundlecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fi.valleza.user.CliRunner;
import fi.valleza.user.GridFixture;

/** The bundle creator's logic without a window. */
public class BundleCreatorTest {
    /**
     * Gives each test a fresh folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void headlessCreationUploadsAModuleBundle() throws Exception {
        GridFixture g = new GridFixture(tmp.getRoot(), false);
        try {
            File dir = new File(g.dir, "mod");
            new File(dir, "lib").mkdirs();
            Files.write(new File(dir, "lib/My.pm").toPath(), "1;".getBytes());
            CliRunner r = CliRunner.java(g.dir, BundleCreator.class.getName(), "-template", "Perl Module", "-version", "mymod",
                    "-platform", "linux", "-folder", dir.getPath(), "-ini", g.settings.getPath());
            // Passing r.err as the message shows the run's error output when the exit code is not
            // 0.
            assertEquals(r.err, 0, r.exit);
            // Exactly one row shows that this first run, which had no -bundlefile, uploaded its
            // bundle.
            List<Map<String, Object>> rows = g.grid.store().query("SELECT name, file FROM bundles");
            assertEquals(1, rows.size());
            try (JarFile jf = new JarFile((String) rows.get(0).get("file"), true)) {
                String exports = jf.getManifest().getMainAttributes().getValue("Export-Package");
                // The header itself is the failure message, so a wrong export list is printed in
                // full.
                assertTrue(exports, exports.contains("perl.admin.module."));
                assertTrue(jf.stream().anyMatch(e -> e.getName().endsWith("mod/lib/My.pm")));
            }

            // a bundle file given: the jar is written locally and nothing is uploaded
            r = CliRunner.java(g.dir, BundleCreator.class.getName(), "-template", "Perl Module", "-version", "local",
                    "-folder", dir.getPath(), "-ini", g.settings.getPath(), "-bundlefile", "local.jar");
            assertEquals(r.err, 0, r.exit);
            // The jar is expected in g.dir, where the relative name local.jar was resolved.
            assertTrue(new File(g.dir, "local.jar").isFile());
            // The count is still 1 from the first run, which proves the -bundlefile run uploaded
            // nothing.
            assertEquals(1, g.grid.store().query("SELECT name FROM bundles").size());

            // an R runtime for Linux finds its R folder through the rdir resource
            r = CliRunner.java(g.dir, BundleCreator.class.getName(), "-template", "R Runtime", "-version", "v1",
                    "-platform", "linux", "-folder", dir.getPath(), "-ini", g.settings.getPath(), "-bundlefile", "r.jar");
            assertEquals(r.err, 0, r.exit);
            try (JarFile jf = new JarFile(new File(g.dir, "r.jar"))) {
                assertEquals("rdir;resource=r;file=r", jf.getManifest().getMainAttributes().getValue("ExternalResources"));
            }
        } finally {
            g.stop();
        }
    }

    @Test
    public void trimAndPrependMapTheBundlePaths() {
        FileTableModel m = new FileTableModel();
        m.addFile("/data/a.txt", 3);
        m.addFile("/data/sub/b.txt", 4);
        m.addFile("/other/c.txt", 5);
        m.setTrimPath("/data/");
        m.setPrependPath("lib");
        // Worked numbers: "/data/a.txt" minus the trim "/data/" gives "a.txt", then "lib" plus the
        // separator is prepended.
        assertEquals("lib" + File.separator + "a.txt", m.getValueAt(0, 1));
        assertEquals("lib" + File.separator + "sub/b.txt", m.getValueAt(1, 1));
        // A path that does not start with the trim value is kept whole, giving "lib//other/c.txt"
        // on Unix.
        assertEquals("lib" + File.separator + "/other/c.txt", m.getValueAt(2, 1));
        // An unusable trim value such as "([" leaves every path untrimmed instead of throwing.
        m.setTrimPath("([");
        assertEquals("lib" + File.separator + "/data/a.txt", m.getValueAt(0, 1));
        // The rows to delete are given highest index first. Removing a.txt (3) and c.txt (5) from
        // the total of 12 leaves b.txt's 4 as the total length.
        m.deleteRows(new int[] { 2, 0 });
        assertEquals(1, m.getRowCount());
        assertEquals(4, m.getTotalLength());
    }
}
