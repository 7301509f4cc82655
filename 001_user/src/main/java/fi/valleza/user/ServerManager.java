package fi.valleza.user;

/**
 * A command session is created, written to and read from, then closed; readFromCommandSession
 * returns an empty string when no output is available, so callers poll it.
 */
public interface ServerManager {

    /**
     * Execute command on the server.
     *
     * @param cmd Command to execute
     * @return String containing execute response
     * @throws Exception If execution failed
     */
    public String command(String cmd) throws Exception;

    /**
     * Close server command session
     * @throws Exception If session closing failed
     */
    public void closeCommandSession() throws Exception;

    /**
     * Create server command session
     * @throws Exception If session creation failed
     */
    public void createCommandSession() throws Exception;

    /**
     * Read from server command session.
     *
     * @return String containing response if any was available
     *         or an empty string.
     *
     * @throws Exception If reading from session failed
     */
    public String readFromCommandSession() throws Exception;

    /**
     * Write data to server command session
     * @param data Data to write
     * @throws Exception If writing to server session failed
     */
    public void writeToCommandSession(String data) throws Exception;

}
