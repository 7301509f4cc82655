package fi.valleza.user;

import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Each method issues one server call and rethrows any failure after logging it at SEVERE, with the
 * stack trace at FINEST.
 */
public class ServerManagerImpl extends Base implements ServerManager {
  /**
   * Creates a server manager using the shared connection data
   *
   * @param common Shared connection data used for server calls
   * @param log Logger initialized by GridManager
   */
  ServerManagerImpl(Common common, Logger log) {
    super(common, log);
  }

  /**
   * Execute command on the server.
   *
   * @param cmd  Command to execute
   *
   * @return The response from server
   * @throws Exception
   */
  @Override
  public String command(String cmd) throws Exception {
    Vector params = new Vector();
    params.add(cmd);

    try {
      log.finest("Executing server command '" + cmd + "'");
      // A non-String response throws ClassCastException inside the try and is handled like a
      // server failure; a null response is returned as null.
      String resp = (String) conn().execute("server.command", params);
      log.finest("Got command response from server: '" + resp + "'");
      return resp;
    } catch (Exception e) {
      log.severe("Exception while executing command: " + e);
      log.finest(Arrays.toString(e.getStackTrace()));
      throw e;
    }

  }

  /**
   * Close server command session
   * @throws Exception
   */
  @Override
  public void closeCommandSession() throws Exception {
    Vector params = new Vector();

    try {
      conn().execute("server.closeCommandSession", params);
      log.finest("Closed server command session");
    } catch (Exception e) {
      log.severe("Exception while executing closeCommandSession: " + e);
      log.finest(Arrays.toString(e.getStackTrace()));
      throw e;
    }
  }

  /**
   * Create server command session
   * @throws Exception
   */
  @Override
  public void createCommandSession() throws Exception {
    Vector params = new Vector();

    try {
      conn().execute("server.createCommandSession", params);
      log.finest("Created server command session");
    } catch (Exception e) {
      log.severe("Exception while executing createCommandSession: " + e);
      log.finest(Arrays.toString(e.getStackTrace()));
      throw e;
    }
  }

  /**
   * Read from server command session.
   *
   * @return String containing response if any was available
   *         or an empty string.
   *
   * @throws Exception
   */
  @Override
  public String readFromCommandSession() throws Exception {
    Vector params = new Vector();

    try {
      // Cast as in command(); an empty string from the server means no output was pending.
      String resp = (String) conn().execute("server.readFromCommandSession", params);
      log.finest("Read from command session: '" + resp + "'");
      return resp;
    } catch (Exception e) {
      log.severe("Exception while executing readFromCommandSession: " + e);
      log.finest(Arrays.toString(e.getStackTrace()));
      throw e;
    }

  }

  /**
   * Write data to server command session
   * @param data Data to write
   * @throws Exception
   */
  @Override
  public void writeToCommandSession(String data) throws Exception {
    Vector params = new Vector();
    params.add(data);

    try {
      // Logged before the call, so the data appears in the log even when the write fails.
      log.finest("Writing to command session: '" + data + "'");
      conn().execute("server.writeToCommandSession", params);
    } catch (Exception e) {
      log.severe("Exception while executing writeToCommandSession: " + e);
      log.finest(Arrays.toString(e.getStackTrace()));
      throw e;
    }
  }
}
