// In the default package: the executor service ships the tasks' class files to the jobs flat,
// beside the job, so that the job's class path finds them.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fi.valleza.user.CliRunner;
import fi.valleza.user.GridFixture;
import fi.valleza.user.VallezaExecutorCompletionService;
import fi.valleza.user.VallezaExecutorService;
import fi.valleza.user.VallezaExecutorServiceCallback;
import fi.valleza.user.VallezaFutureTask;
import fi.valleza.user.VallezaManager;
import fi.valleza.user.workerutils.VallezaConn;

/** VallezaExecutorService: tasks run in the grid stand-in's jobs, and locally. */
public class ExecutorServiceTest {
    /**
     * TemporaryFolder makes a new root before each test and deletes it afterwards, so settings,
     * session and output files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GridFixture g;
    private VallezaManager tm;

    /**
     * Every test gets its own grid from GridFixture and a manager taken from it. The tests that
     * build a VallezaExecutorService with a manager pass this one.
     */
    @Before
    public void setUp() throws Exception {
        g = new GridFixture(tmp.getRoot(), false);
        tm = g.manager();
    }

    /**
     * Runs in the reverse order of setUp: the manager is unloaded first, and the grid it talks to
     * is stopped after that.
     */
    @After
    public void tearDown() {
        tm.unload(true, true);
        g.stop();
    }

    /** Collects what the callbacks hand over. */
    static class Collector implements VallezaExecutorServiceCallback<Integer> {
        final List<Integer> results = Collections.synchronizedList(new ArrayList<Integer>());
        final List<Object> intermediate = Collections.synchronizedList(new ArrayList<Object>());
        volatile String end;
        final boolean im;
        int answerBytes; // when set, the answer is a byte array this long, else the data times 100

        Collector(boolean im) {
            this.im = im;
        }

        /**
         * If get throws, null is added in place of a value, so results.size() still counts every
         * completed task, including those that failed.
         */
        public void taskCompleted(VallezaFutureTask<Integer> task) {
            try {
                results.add(task.get());
            } catch (Exception e) {
                results.add(null);
            }
        }

        public void projectCompleted(VallezaExecutorService<Integer> tes) {
            end = "completed";
        }

        public void projectFailed(VallezaExecutorService<Integer> tes) {
            end = "failed";
        }

        /**
         * Records the job's data and replies to that same job. With answerBytes at 0 the reply is
         * the data times 100, so AskMasterTask(7) sends 7 and gets 700 back.
         */
        public void intermediateDataReceived(VallezaExecutorService<Integer> tes, long jobid, Object data) {
            intermediate.add(data);
            tes.sendIMData(jobid, answerBytes > 0 ? new byte[answerBytes] : (Object) ((Integer) data * 100)); // the job waits for it
        }

        /**
         * Returns the constructor's flag. Only intermediateDataBothWays builds its collectors with
         * true.
         */
        public boolean intermediateEnabled() {
            return im;
        }
    }

    /**
     * Squares 1, 2 and 3 in jobs. The futures list keeps submit order, so index 0 is 1 and index 2
     * is 9. take() hands futures back in the order they finish, so only their sum is checked: 1 +
     * 4 + 9 = 14.
     */
    @Test
    public void tasksRunInJobs() throws Exception {
        VallezaExecutorService<Integer> es = new VallezaExecutorService<Integer>(tm, "squares");
        Collector c = new Collector(false);
        es.registerCallback(c);
        // Submitting through the completion service, rather than to es itself, queues each future
        // as it finishes so that take() can return it.
        VallezaExecutorCompletionService<Integer, Integer> cs = new VallezaExecutorCompletionService<Integer, Integer>(es);
        List<Future<Integer>> futures = new ArrayList<Future<Integer>>();
        for (int i = 1; i <= 3; i++) {
            futures.add(cs.submit(new SquareTask(i)));
        }
        // All tasks are submitted before start. The assertions that follow read the futures and
        // the callback's state right after join, without any waiting of their own.
        es.start();
        es.join();
        assertEquals(Integer.valueOf(1), futures.get(0).get());
        assertEquals(Integer.valueOf(9), futures.get(2).get());
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += cs.take().get();
        }
        assertEquals(14, sum);
        assertEquals(3, c.results.size());
        assertEquals("completed", c.end);
    }

    /**
     * An anonymous Callable isn't Serializable, so it can't be shipped to a job. Its future must
     * throw ExecutionException, and the project must end with projectFailed.
     */
    @Test
    public void aTaskThatCannotBeSentFailsItsFuture() throws Exception {
        VallezaExecutorService<Integer> es = new VallezaExecutorService<Integer>(tm, "unsent");
        Collector c = new Collector(false);
        es.registerCallback(c);
        Future<Integer> f = es.submit(new Callable<Integer>() { // not Serializable
            public Integer call() {
                return 1;
            }
        });
        es.start();
        es.join();
        try {
            // The timeout makes a future that never completes show up as a TimeoutException, so
            // the test doesn't hang.
            f.get(10, TimeUnit.SECONDS);
            // Reached only when get returns a value, which means the unsendable task ran after
            // all.
            throw new AssertionError("the task was never run");
        } catch (java.util.concurrent.ExecutionException e) {
            assertEquals("failed", c.end);
        }
    }

    /**
     * First round: the job sends 7 and returns the master's reply, 700. Second round: the reply is
     * a 409,600-byte array, and the task returns its length.
     */
    @Test
    public void intermediateDataBothWays() throws Exception {
        VallezaExecutorService<Integer> es = new VallezaExecutorService<Integer>(tm, "im");
        Collector c = new Collector(true);
        es.registerCallback(c);
        Future<Integer> f = es.submit(new AskMasterTask(7));
        es.start();
        es.join();
        assertEquals(Collections.singletonList((Object) 7), c.intermediate);
        assertEquals(Integer.valueOf(700), f.get());

        // an answer over 256 KB goes to the job as a bundle
        es = new VallezaExecutorService<Integer>(tm, "im");
        c = new Collector(true);
        c.answerBytes = 400 * 1024;
        es.registerCallback(c);
        f = es.submit(new AskMasterTask(8));
        es.start();
        es.join();
        assertEquals(Integer.valueOf(400 * 1024), f.get());
    }

    /**
     * NoManagerMain runs in its own JVM with g.dir as its working folder. It squares 6, so the
     * test expects "result 36". The message joins stdout and stderr so that a failure shows both.
     */
    @Test
    public void serviceWithoutManagerReadsTheSettingsFile() throws Exception {
        CliRunner r = CliRunner.java(g.dir, "NoManagerMain");
        assertTrue(r.out + r.err, r.out.contains("result 36"));
    }

    /**
     * Four jobs in one project. For job i the expected string is i:4:10:hello:[1, 2, 3, 4], then
     * the "even" group count (2 for ids 2 and 4, "-" for odd ids), then 42, then the total 4. The
     * sum 10 is 1+2+3+4. Comparing future i-1 with job id i expects job ids to follow submit
     * order.
     */
    @Test
    public void jobsTalkThroughTheWorkerPort() throws Exception {
        VallezaExecutorService<String> es = new VallezaExecutorService<String>(tm, "interconnect");
        List<Future<String>> futures = new ArrayList<Future<String>>();
        for (int i = 0; i < 4; i++) {
            futures.add(es.submit(new ConnTask()));
        }
        es.start();
        es.join();
        for (int i = 1; i <= 4; i++) {
            // id:count:sum:broadcast:gathered:group count:parameter:total
            assertEquals(i + ":4:10:hello:[1, 2, 3, 4]:" + (i % 2 == 0 ? "2" : "-") + ":42:4", futures.get(i - 1).get());
        }
    }

    /**
     * After setLocal(2), the task still returns 25, but the grid's store has no rows in projects,
     * so the task was never sent to the grid as a project.
     */
    @Test
    public void localMode() throws Exception {
        VallezaExecutorService<Integer> es = new VallezaExecutorService<Integer>(tm, "local");
        es.setLocal(2);
        Future<Integer> f = es.submit(new SquareTask(5));
        es.start();
        es.join();
        assertEquals(Integer.valueOf(25), f.get());
        assertTrue(g.grid.store().query("SELECT * FROM projects").isEmpty());
    }
}

/**
 * Serializable, so it can be shipped to a job. call returns v squared, for example 5 gives 25.
 */
class SquareTask implements Callable<Integer>, Serializable {
    private static final long serialVersionUID = 1L;
    private final int v;

    SquareTask(int v) {
        this.v = v;
    }

    public Integer call() {
        return v * v;
    }
}

/**
 * The reduction handed to cloudOp. Summing the job ids 1 to 4 gives 10.
 */
class AddFunc implements fi.valleza.user.workerutils.Func<Integer> {
    public Integer op(Integer a, Integer b) {
        return a + b;
    }
}

/** Uses VallezaConn's calls between the jobs of one project. */
class ConnTask implements Callable<String>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * initInterconnection comes before every other VallezaConn call. waitForOthers follows the
     * group registration and job 1's setProjectParameter, so the group count and the parameter
     * read after it are expected to include every job's writes.
     */
    public String call() throws Exception {
        VallezaConn conn = new VallezaConn();
        conn.initInterconnection(30000);
        int id = conn.getJobId();
        int n = conn.getJobCount();
        int sum = conn.cloudOp(new AddFunc(), id);
        // Only job 1 passes "hello"; the others pass null. The test expects every job to return
        // "hello".
        String bc = conn.cloudBc(1, id == 1 ? "hello" : null);
        // Gathers each job's id. The test expects [1, 2, 3, 4] in every job.
        List<Integer> all = conn.cloudCat(id);
        if (id % 2 == 0) {
            conn.registerToGroup("even");
        }
        if (id == 1) {
            conn.setProjectParameter("answer", "42");
        }
        conn.waitForOthers();
        String group = id % 2 == 0 ? Integer.toString(conn.getJobCount("even")) : "-";
        int total = conn.getProjectJobCounts().getTotal();
        return id + ":" + n + ":" + sum + ":" + bc + ":" + all + ":" + group + ":" + conn.getProjectParameter("answer") + ":" + total;
    }
}

/** Sends its value to the master as intermediate data and returns the master's answer. */
class AskMasterTask implements Callable<Integer>, Serializable {
    private static final long serialVersionUID = 1L;
    private final int v;

    AskMasterTask(int v) {
        this.v = v;
    }

    /**
     * Sends v to the master, then blocks in loadIMData until the reply arrives or 60000 passes. A
     * byte array reply is returned as its length; any other reply is cast to Integer.
     */
    public Integer call() {
        VallezaConn conn = new VallezaConn();
        conn.sendIMData(v);
        Object answer = conn.loadIMData(60000);
        return answer instanceof byte[] ? ((byte[]) answer).length : (Integer) answer;
    }
}

/** An executor service made without a manager: it reads valleza_settings.ini in the working folder. */
class NoManagerMain {
    /**
     * Built without a manager, so the service takes its settings from the file in the working
     * folder. System.exit ends the JVM once the result is printed, whatever threads the service
     * has left running, and the parent then sees the process end.
     */
    public static void main(String[] args) throws Exception {
        VallezaExecutorService<Integer> es = new VallezaExecutorService<Integer>("nomanager");
        Future<Integer> f = es.submit(new SquareTask(6));
        es.start();
        es.join();
        System.out.println("result " + f.get(60, TimeUnit.SECONDS));
        System.exit(0);
    }
}
