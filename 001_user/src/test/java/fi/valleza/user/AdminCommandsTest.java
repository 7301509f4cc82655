/*
 * Tests the CLI's admin commands, each run in a separate JVM against a grid that setUp starts
 * fresh for every test. Most tests go through admin(), which sends one read-mode session on stdin:
 * init, each line prefixed with "admin ", then unload. Many commands therefore share one JVM and
 * one sign-in. Each test checks the printed stdout and stderr text, then reads the grid's database
 * through db() to confirm what the commands changed. A few tests call g.cli or CliRunner.run
 * directly when a command must run on its own or under another user's settings.
 */
package fi.valleza.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fi.valleza.grid.security.keytool.Keytool;

/** The CLI's admin commands against the grid stand-in, several per run through read mode. */
public class AdminCommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GridFixture g;

    @Before
    public void setUp() throws Exception {
        g = new GridFixture(tmp.getRoot(), false);
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /**
     * For example, admin("stopworker 2") sends "init\nadmin stopworker 2\nunload\n" with the
     * argument "read". The accounts test expects the error from one line and output from the lines
     * after it, so a failing line doesn't end the session.
     */
    private CliRunner admin(String... lines) throws Exception {
        StringBuilder sb = new StringBuilder("init\n");
        for (String l : lines) {
            sb.append("admin ").append(l).append('\n');
        }
        return g.cli(sb.append("unload\n").toString(), "read");
    }

    /**
     * Reads the grid's store directly, with args as the query's parameters, so that checks don't
     * depend on how the CLI formats its output.
     */
    private List<Map<String, Object>> db(String sql, Object... args) throws Exception {
        return g.grid.store().query(sql, args);
    }

    /**
     * Covers a user's whole life: created, changed, grouped, given quotas, removed, then listed.
     * Removal leaves bob's row in users with isdeleted 1 and the last password pw2, and it deletes
     * his usergroups rows. The plain listusers omits bob, while showdeleted=true with a login
     * filter still finds him.
     */
    @Test
    public void accounts() throws Exception {
        CliRunner r = admin("createuser login=bob name=\"Bob B\" password=pw1 isguest=true",
                "userinfo login=bob",
                "setpassword login=bob password=pw2",
                "assigngroup login=bob group=\"All Workers\"",
                "listgroupusers group=\"All Workers\" headers=false",
                "listusergroups login=bob",
                "setquotas login=bob daily=0 total=50",
                "getquotas login=bob onlyexceeded=true",
                "unassigngroup login=bob group=\"All Workers\"",
                "removeuser login=bob",
                "listusers columns=login,isdeleted separator=; headers=false",
                "listusers showdeleted=true filter=login=bob columns=login,username",
                "createuser name=nologin password=x",
                "userinfo login=bob color=red");
        assertTrue(r.out, r.out.contains("username=Bob B"));
        assertTrue(r.out, r.out.contains("isguest=1"));
        assertTrue(r.out, r.out.matches("(?s).*admin\\s*\\|\\s*Administrator.*bob\\s*\\|\\s*Bob B.*"));
        assertTrue(r.out, r.out.contains("All Workers | 1"));
        assertTrue(r.out, r.out.matches("(?s).*\\nbob\\s*\\|\\s*0\\s*\\|\\s*-1\\s*\\|\\s*1\\s*\\|\\s*0\\s*\\|\\s*0.*"));
        assertTrue(r.out, r.out.contains("User bob removed"));
        // The separator=; option turns the column gap into ";", so the admin row reads "admin;0".
        assertTrue(r.out, r.out.contains("admin;0") && !r.out.contains("bob;"));
        assertTrue(r.out, r.out.matches("(?s).*login\\s*\\|\\s*username\\s*\\nbob\\s*\\|\\s*Bob B.*"));
        assertTrue(r.err, r.err.contains("login and name must be specified"));
        assertTrue(r.err, r.err.contains("The following parameters are unsupported: color"));
        Map<String, Object> bob = db("SELECT * FROM users WHERE login='bob'").get(0);
        assertEquals("pw2", bob.get("password"));
        assertEquals(1, bob.get("isdeleted"));
        assertTrue(db("SELECT * FROM usergroups WHERE login='bob'").isEmpty());

        // A second session: quotas are reset for admin, and getquotas with no login lists every
        // user, including the admin row checked below.
        r = admin("resetquotas login=admin", "getquotas");
        assertTrue(r.out, r.out.matches("(?s).*\\nadmin\\s*\\|\\s*0\\s*\\|\\s*-1.*"));
    }

    /**
     * A CA keystore is made first, then adduser uses it to write carol.jks and index.xml. The
     * second adduser is rejected for the "<" and ">" in its DN, before any bad.jks is written. The
     * listing shows the DN as it was stored, without the space after the comma.
     */
    @Test
    public void keysAndAddUser() throws Exception {
        File ca = new File(g.dir, "ca.jks");
        new Keytool().generate(ca.getPath(), "capw", "admin", "CN=Grid CA", "ca", System.currentTimeMillis(), 30);
        CliRunner r = admin("adduser adminkeystore=ca.jks adminpass=capw index=index.xml userkeystore=carol.jks"
                + " login=carol username=Carol userpass=cpw dn=\"CN=Carol C, O=Org\"",
                "listuserkeys login=carol",
                "adduser adminkeystore=ca.jks adminpass=capw userkeystore=bad.jks login=x username=X userpass=p dn=\"CN=<x>\"");
        assertTrue(r.out, r.out.matches("(?s).*carol\\s*\\|\\s*1\\s*\\|\\s*CN=Carol C,O=Org.*"));
        assertTrue(r.err, r.err.contains("Invalid characters in DN"));
        assertTrue(new File(g.dir, "index.xml").exists());
        assertFalse(new File(g.dir, "bad.jks").exists());

        // the new user signs in with the keystore it got, under its own login
        new File(g.dir, "carol").mkdirs();
        // Carol's settings live in her own folder, so "../carol.jks" becomes {inidir}/../carol.jks
        // and points at the keystore that adduser wrote in g.dir.
        File carol = CliRunner.settings(new File(g.dir, "carol"), "../carol.jks", "carol", "cpw",
                "http://127.0.0.1:" + g.grid.getPort(), 0, false);
        // A successful sign-in sets carol's lastseen. The admin command that follows is refused,
        // because carol isn't an admin.
        r = CliRunner.run(g.dir, null, "-c", carol.getPath(), "testSession");
        assertTrue(r.out, r.out.contains("testSession returned 0"));
        assertNotNull(db("SELECT lastseen FROM users WHERE login='carol'").get(0).get("lastseen"));
        r = CliRunner.run(g.dir, null, "-c", carol.getPath(), "admin", "listusers");
        assertTrue(r.err, r.err.contains("access denied: carol"));

        // an untrusted key and a removed account can't sign in
        admin("setkeytrust login=carol dn=\"CN=Carol C, O=Org\" trust=false");
        r = CliRunner.run(g.dir, null, "-c", carol.getPath(), "testSession");
        assertFalse(r.out, r.out.contains("testSession returned 0"));
        admin("setkeytrust login=carol dn=\"CN=Carol C, O=Org\" trust=true", "removeuser login=carol");
        r = CliRunner.run(g.dir, null, "-c", carol.getPath(), "testSession");
        assertFalse(r.out, r.out.contains("testSession returned 0"));

        // a second key: added, assigned, trusted, unassigned
        CliRunner.keystore(g.dir, "dave.jks", "dave", "dpw");
        // The key added by addkey has no owner yet, so the listing shows an empty login before
        // ";CN=dave test". Assigning a missing DN and unassigning from a user who doesn't hold the
        // key both fail. The final unassign leaves the userkeys row in place with a null login.
        r = admin("addkey keystore=dave.jks password=dpw",
                "listuserkeys columns=login,dn headers=false separator=;",
                "assignkey login=carol dn=\"CN=dave test\"",
                "setkeytrust login=carol dn=\"CN=dave test\" trust=true",
                "listuserkeys columns=login,trusted,dn headers=false",
                "assignkey login=carol dn=\"CN=nobody\"",
                "unassignkey login=admin dn=\"CN=dave test\"",
                "unassignkey login=carol dn=\"CN=dave test\"");
        assertTrue(r.out, r.out.contains("\n;CN=dave test\n"));
        assertTrue(r.out, r.out.matches("(?s).*carol\\s*\\|\\s*1\\s*\\|\\s*CN=dave test.*"));
        assertTrue(r.err, r.err.contains("No key CN=nobody") && r.err.contains("admin holds no key CN=dave test"));
        assertEquals(null, db("SELECT login FROM userkeys WHERE dn='CN=dave test'").get(0).get("login"));
    }

    @Test
    public void changePasswordOfAccountAndKeystore() throws Exception {
        // the account's password is admin, the keystore's secret1: changing both rolls the account back
        CliRunner r = g.cli(null, "changepassword", "oldpassword=admin", "newpassword=n1", "change=both");
        // Exit code 1 together with the "Restored" message shows the account change was rolled
        // back. The users row still holds admin.
        assertEquals(1, r.exit);
        assertTrue(r.out, r.out.contains("Restored password in Valleza GUI"));
        assertEquals("admin", db("SELECT password FROM users WHERE login='admin'").get(0).get("password"));

        // change=gui changes only the account's password, which now matches the keystore's
        // secret1. The next call passes no change= argument.
        r = g.cli(null, "changepassword", "oldpassword=admin", "newpassword=secret1", "change=gui");
        assertEquals(r.err, 0, r.exit);
        r = g.cli(null, "changepassword", "oldpassword=secret1", "newpassword=secret2");
        assertEquals(r.err, 0, r.exit);
        assertEquals("secret2", db("SELECT password FROM users WHERE login='admin'").get(0).get("password"));
        // sessionCommands appends a password line the same way, so this line makes the next CLI
        // run read secret2 from the settings. That run then expects its wrong old password to be
        // refused.
        java.nio.file.Files.write(g.settings.toPath(), "password=secret2\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        r = g.cli(null, "changepassword", "oldpassword=wrong", "newpassword=x", "change=gui");
        assertTrue(r.err, r.err.contains("Old password is wrong"));
    }

    /**
     * While worker 2 is stopped the listing shows it as "2:0". After startworker its status column
     * holds 1. command calls toString on worker 1's Listener, execute runs echo on worker 1, and
     * servercommand calls the server's DatabaseServiceHandler, first adding a policy rule and then
     * reading it back.
     */
    @Test
    public void workers() throws Exception {
        CliRunner r = admin("stopworker 2",
                "listworkers columns=workerid,status headers=false separator=:",
                "startworker 2",
                "addworkernote workerid=1 note=\"disk replaced\"",
                "listworkernotes 1 columns=note headers=false",
                "listworkergroups headers=false",
                "listgroupworkers group=\"All Workers\" headers=false",
                "command 1 framework call fi.valleza.grid.interconnection.client.Listener toString",
                "execute 1 echo hello there",
                "servercommand framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler addPolicyRule r 'a rule'",
                "servercommand framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler getPolicyRules");
        assertTrue(r.out, r.out.contains("2:0"));
        assertEquals(1, db("SELECT status FROM workers WHERE clientid=2").get(0).get("status"));
        assertTrue(r.out, r.out.contains("disk replaced"));
        assertTrue(r.out, r.out.matches("(?s).*1\\s*\\|\\s*All Workers.*"));
        assertTrue(r.out, r.out.matches("(?s).*2\\s*\\|\\s*worker2.*"));
        assertTrue(r.out, r.out.contains("Listener[127.0.1.1:" + g.grid.getPort() + "]"));
        assertTrue(r.out, r.out.contains("Result: hello there"));
        assertTrue(r.out, r.out.contains("Result: [{ruleid=1, rule=r, description=a rule}]"));
    }

    /**
     * The report's :login parameter is filled from login=admin, and the report id is the last
     * argument. After setreport the same id counts the two workers, printed alone as "2" with
     * headers=false. A second addsemaphore with the same name leaves size 5 in the listing, and
     * size=many is refused as not an integer.
     */
    @Test
    public void reportsAndSemaphores() throws Exception {
        CliRunner r = admin("addreport query=\"SELECT login, isadmin FROM users WHERE login=:login\" description=one",
                "listreports headers=false",
                "report login=admin 1",
                "report xml=true login=admin 1",
                "setreport reportid=1 query=\"SELECT COUNT(*) n FROM workers\" description=count",
                "report headers=false 1",
                "report 7",
                "addsemaphore name=lic size=3 expiration=60",
                "addsemaphore name=lic size=5 expiration=60",
                "addsemaphore name=lic2 size=many",
                "listsemaphores columns=name,size,expiration headers=false");
        assertTrue(r.out, r.out.contains("login;isadmin\nadmin;1"));
        assertTrue(r.out, r.out.contains("<row><login>admin</login><isadmin>1</isadmin></row>"));
        assertTrue(r.out, r.out.contains("\n2\n"));
        assertTrue(r.err, r.err.contains("No report 7"));
        assertTrue(r.out, r.out.matches("(?s).*lic\\s*\\|\\s*5\\s*\\|\\s*60.*"));
        assertTrue(r.err, r.err.contains("size must be integer"));

        // Removal runs in a separate session, and the tables are then read directly to show that
        // both rows are gone.
        admin("removereport reportid=1", "removesemaphore name=lic");
        assertTrue(db("SELECT * FROM reports").isEmpty());
        assertTrue(db("SELECT * FROM semaphores").isEmpty());
    }

    /**
     * configureic is run with worker 2 stopped. The group 'IC Group 1' then has two groupworkers
     * rows. A second run stops when it finds that setup. forceclean=true removes the setup and
     * builds it again, leaving exactly one group by that name.
     */
    @Test
    public void configureInterconnectGroups() throws Exception {
        g.cli(null, "admin", "stopworker", "2");
        CliRunner r = g.cli(null, "admin", "configureic");
        assertTrue(r.out + r.err, r.out.contains("Following Worker Groups were able to process interconnect Jobs:\n'IC Group 1'"));
        assertEquals(2, db("SELECT * FROM groupworkers gw JOIN workergroups g ON g.groupid=gw.groupid WHERE g.name='IC Group 1'").size());
        r = g.cli(null, "admin", "configureic");
        assertTrue(r.out, r.out.contains("Cannot continue, existing configuration found!"));
        r = g.cli(null, "admin", "configureic", "forceclean=true");
        assertTrue(r.out, r.out.contains("removing all previous interconnect configurations..Done"));
        assertEquals(1, db("SELECT * FROM workergroups WHERE name='IC Group 1'").size());
    }
}
