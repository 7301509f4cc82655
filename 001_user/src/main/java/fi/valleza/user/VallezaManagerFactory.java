package fi.valleza.user;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Factory class for getting references to <code>VallezaManager</code>. This class enables user to work with several servers
 * simultaneously. User can now create multiple <code>VallezaManager</code> objects that connect to different servers. Each object acts as
 * separate connection instance.
 * 
 * Each call to <code>VallezaManagerFactory.getVallezaManager()</code> method creates one instance of <code>VallezaManager</code>. User
 * can then initialize each instance with different credentials. Each <code>VallezaManager</code> instance is completely independent from
 * each other and can be used to access different server. Please note that you need to call <code>init()</code> and <code>open()</code>
 * methods for each <code>VallezaManager</code> instance separately.
 * 
 * <code>VallezaManagerFactory.unloadAll()</code> method can be used to unload all active <code>VallezaManager</code> instances created by
 * the factory. A session of an instance can be stored with <code>VallezaManager.storeSession()</code> and recreated later by calling
 * <code>VallezaManager.loadSession()</code> for each instance.
 * 
 * <pre>
 * import fi.valleza.user.*;
 * public class test2 {
 *  public static void main(String[] args) throws Exception {
 *   VallezaManager tm1 = VallezaManagerFactory.getVallezaManager();
 *   tm1.init(&quot;xxxxx&quot;, &quot;xxxxx&quot;, &quot;xxxxx.xx&quot;, &quot;/&quot;, 443, &quot;&quot;, &quot;&quot;, 10000, 10000, &quot;&quot;, &quot;&quot;);
 *   if (tm1.open() == 0) {
 *    String rc = tm1.workerManager().command(1, &quot;RESTART&quot;);
 *    System.out.println(&quot;GT1 TM2_workerManager().command() returned: &quot; + rc);
 *    tm1.close(0);
 *   }
 *   VallezaManager tm2 = VallezaManagerFactory.getVallezaManager();
 *   tm2.init(&quot;xxxxx&quot;, &quot;xxxxx&quot;, &quot;xxxxx.xx&quot;, &quot;/&quot;, 443, &quot;&quot;, &quot;&quot;, 10000, 10000, &quot;&quot;, &quot;&quot;);
 *   if (tm2.open() == 0) {
 *    String rc = tm2.workerManager().command(2, &quot;RESTART&quot;);
 *    System.out.println(&quot;GT2 TM2_workerManager().command() returned: &quot; + rc);
 *    tm2.close(0);
 *   }
 *   VallezaManagerFactory.unloadAll(true, true); // Unloads both VallezaManager instances
 *  }
 * }
 * </pre>
 */

public final class VallezaManagerFactory {

    /**
     * Defaults to true. It is read and set only through isCleanup() and setCleanup(), which,
     * unlike the rest of the class, are not synchronized.
     */
    private static boolean cleanup = true;
    /**
     * Stays null until the first getVallezaManager(). While it is null, getActive() returns an
     * empty list.
     */
    private static Vector<VallezaManager> active = null;
    /**
     * Only ever incremented, so every instance gets a new number and logger names are never
     * reused, even after remove().
     */
    private static int counter = 0;

    /**
     * The class holds only static members and is never instantiated.
     */
    private VallezaManagerFactory() {
    }

    /**
     * Returns reference to <code>VallezaManager</code> instance.
     * 
     * @return returns instance of <code>VallezaManager()</code>.
     * 
     */
    
    public synchronized static VallezaManager getVallezaManager() {
        if (active == null) {
            active = new Vector<VallezaManager>();
        }
        counter++;
        // Logger.getLogger returns the same Logger for the same name, so the counter suffix keeps
        // each instance's logging separate. The first instance logs to "fi.valleza.user.logger-1".
        Logger log = Logger.getLogger("fi.valleza.user.logger-" + counter);
        // Each instance gets its own Common, which keeps instances independent as the class
        // documentation describes.
        Common common = new Common();
        VallezaManager gm = new VallezaManagerImpl(common, log);
        // Registered here so unloadAll() can reach it. It stays in the list until remove() is
        // called for it.
        active.add(gm);
        return gm;
    }
    
    /**
     * Returns currently active <code>VallezaManager</code> created by factory.
     * 
     * @return <code>VallezaManager</code> references currently active created by factory.
     */
    
    public synchronized static Vector<VallezaManager> getActive() {
        if (active == null) {
            return new Vector<VallezaManager>();
        }
        // Returns a shallow copy. Callers can change the list without touching the registry, but
        // the VallezaManager objects themselves are shared.
        return (Vector<VallezaManager>)active.clone();
    }

    /**
     * Unloads and optionally cleans up all active <code>VallezaManager</code> instances created by factory.
     * 
     * @param removeTempDir <code>boolean</code>, true -> temp dirs are also removed.
     * @param recursive <code>boolean</code>, passed on to <code>VallezaManager.unload()</code>.
     */
    
    public synchronized static void unloadAll(boolean removeTempDir, boolean recursive) {
        // Loops over a copy so the loop is not disturbed if an unload() removes entries from
        // active through remove(). remove() takes the same class lock, which this thread already
        // holds, and Java monitors are reentrant.
        Vector<VallezaManager> list = getActive();
        for (VallezaManager gm : list) {
            gm.unload(removeTempDir, recursive);
        }
    }
    
    /**
     * Package-private, so instances can take themselves out of the registry. Uses the same class
     * lock as getVallezaManager() and unloadAll().
     */
    static synchronized void remove(VallezaManager gm) {
        active.remove(gm);
    }

    public static String findConffile() {
        return Configuration.findConfFile();
    }

    public static boolean isCleanup() {
        return cleanup;
    }

    public static void setCleanup(boolean cleanup) {
        VallezaManagerFactory.cleanup = cleanup;
    }

}
