package fi.valleza.user;

import java.util.Vector;

/**
 * Semaphores are addressed by name only, so add and remove rely on names being unique on the
 * server; expiration applies to locks and is given in seconds.
 */
public interface SemaphoreManager {

    /**
     * List all current semaphores
     *
     * This method lists all the current semaphores on the server.
     *
     * @return Vector containing the data structure representing
     *         all the semaphores on the server
     *
     * @throws Exception On exception from the server call
     */
    public Vector list() throws Exception;

    /**
     * Add a new semaphore
     *
     * This method will add a new semaphore with given name, size and expiration
     * time in seconds.
     *
     * @param name Name of semaphore (unique)
     * @param max Size of the semaphore
     * @param expiration Expiration time for locks in seconds
     *
     * @throws Exception On exception from the server call
     */
    public void add(String name, int max, int expiration) throws Exception;

    /**
     * Remove existing semaphore
     *
     * This method will remove an existing semaphore with given name from the server.
     *
     * @param name Name of semaphore (unique)
     *
     * @throws Exception On exception from the server call
     */
    public void remove(String name) throws Exception;
}
