package fi.valleza.user;

import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Each method sends one semaphore call through the shared connection; failures are logged and
 * rethrown unchanged, so callers see the original exception.
 */
public class SemaphoreManagerImpl extends Base implements SemaphoreManager {
  /**
   * Creates a semaphore manager using the shared connection data
   *
   * @param common Shared connection data used for server calls
   * @param log Logger initialized by GridManager
   */
  SemaphoreManagerImpl(Common common, Logger log) {
    super(common, log);
  }

  /**
   * List semaphores on server
   *
   * This method will list all current semaphores from grid management server.
   *
   * @return A Vector with all semaphores in the server's format
   *
   * @throws Exception If listing fails
   */
  @Override
  public Vector list() throws Exception {
    Vector params = new Vector();
    try {
      // A response that is not a Vector throws ClassCastException inside the try, so it is logged
      // and rethrown like a server error.
      return (Vector) conn().execute("semaphore.list", params);
    } catch (Exception e) {
      log.severe("Exception while listing semaphores: " + e);
      log.finest(Arrays.toString(e.getStackTrace()));
      throw e;
    }
  }

  /**
   * Add new semaphore
   *
   * This method will add a new semaphore to grid management server
   *
   * @param name Name of semaphore
   * @param maxval Size of the semaphore
   * @param expiry Expiration time for semaphore in seconds
   *
   * @throws Exception If adding fails
   */
  @Override
  public void add(String name, int maxval, int expiry) throws Exception{
    Vector params = new Vector();
    // Arguments are positional: name, size, then expiration seconds. The ints are autoboxed to
    // Integer.
    params.add(name);
    params.add(maxval);
    params.add(expiry);
    try {
      conn().execute("semaphore.add", params);
    } catch (Exception e) {
      log.severe("Exception while adding semaphore '" + name + "': " + e);
      log.finest(Arrays.toString(e.getStackTrace()));
      throw e;
    }
  }

  /**
   * Remove existing semaphore
   *
   * This method will remove an existing semaphore with given name
   *
   * @param name Name of semaphore to be remove
   *
   * @throws Exception on removing fail
   */
  @Override
  public void remove(String name) throws Exception{
    Vector params = new Vector();
    params.add(name);
    try {
      conn().execute("semaphore.remove", params);
    } catch (Exception e) {
      log.severe("Exception while removing semaphore '" + name + "': " + e);
      log.finest(Arrays.toString(e.getStackTrace()));
      throw e;
    }
  }
}
