/*
 * Tests processing services called through proxies from registerProxy, and the dbtest command,
 * against a GridStandIn server. setUp appends a "math" service to the settings before it creates
 * the manager: its driver is the code location of GridStandIn, its class is ServiceDriver and its
 * functions come from java.lang.Math. Each proxy takes a Control that sets logging or error
 * catching and holds the log or the caught error afterwards.
 */
package fi.valleza.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fi.valleza.grid.standin.GridStandIn;
import fi.valleza.user.ps.Control;

/** Processing services through VallezaProxy, and dbtest, against the grid stand-in. */
public class ServicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GridFixture g;
    private VallezaManager tm;

    /** The service's functions: the driver calls them on the worker. */
    public interface MathService {
        double[] sqrt(double[] values);

        double max(double a, double b);
    }

    @Before
    public void setUp() throws Exception {
        g = new GridFixture(tmp.getRoot(), false);
        // The path of the jar or folder that GridStandIn was loaded from becomes the service
        // driver.
        String driver = new java.io.File(GridStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Files.write(g.settings.toPath(), ("conf.math.driver=" + driver + "\nconf.math.class=fi.valleza.grid.standin.ServiceDriver\n"
                + "conf.math.functions=java.lang.Math\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
        tm = g.manager();
    }

    @After
    public void tearDown() {
        tm.unload(true, true);
        g.stop();
    }

    @Test
    public void proxyRunsTheCallsOnTheGrid() throws Exception {
        Control c = new Control();
        c.setLogging(true);
        MathService math = tm.registerProxy("math", MathService.class, c);
        // The array is handled element by element, so {1, 4, 9} gives {1, 2, 3}; with logging on,
        // getLog(3) holds the line for 9.0.
        assertArrayEquals(new double[] { 1, 2, 3 }, math.sqrt(new double[] { 1, 4, 9 }), 1e-9);
        assertEquals("sqrt[9.0] = 3.0", c.getLog(3));
        assertEquals(7.0, math.max(7, 2), 1e-9);

        // an iteration's error fails the call, or is kept in the control when errors are caught
        Control catching = new Control();
        catching.setCatchErrors(true);
        BadService bad = tm.registerProxy("math", BadService.class, catching);
        // Math has no sqrt that takes a String, so the call fails with NoSuchMethodException; with
        // errors caught it returns null and the error stays in the Control.
        assertEquals(null, bad.sqrt("x"));
        assertTrue(catching.getError().message, catching.getError().message.contains("NoSuchMethodException"));
        // a failed iteration leaves its element of a primitive array at the default
        assertArrayEquals(new double[] { 2, 0 }, bad.sqrt(new Object[] { 4.0, "x" }), 1e-9);
        try {
            // Without catching, the failure surfaces as the cause of an
            // UndeclaredThrowableException, since the interface method declares no checked
            // exception.
            tm.<BadService>registerProxy("math", BadService.class, new Control()).sqrt("x");
            throw new AssertionError("the error must fail the call");
        } catch (java.lang.reflect.UndeclaredThrowableException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("NoSuchMethodException"));
        }
    }

    public interface BadService {
        Double sqrt(String notANumber);

        double[] sqrt(Object[] values);
    }

    @Test
    public void dbtestRunsOnTheServersDatabase() throws Exception {
        Vector<Object> params = new Vector<Object>();
        params.add("admin");
        @SuppressWarnings("unchecked")
        Vector<Hashtable<String, Object>> rows = (Vector<Hashtable<String, Object>>) tm.dbtest()
                .executeCmd("SELECT login, isadmin FROM users WHERE login=?", params);
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).get("isadmin"));
        params.clear();
        // With no placeholders the parameter list is emptied; the UPDATE returns its row count,
        // expected to be 2 workers.
        assertEquals(2, tm.dbtest().executeCmd("UPDATE workers SET usablecpus=4", params));
    }
}
