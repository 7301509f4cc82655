/*
 * STAND-IN for the grid server: the administration calls (users, keys, workers, reports,
 * semaphores, server commands).
 */
package fi.valleza.grid.standin;

import java.util.Vector;

public class AdminRpc {
    private final Rpc rpc;
    private final Store db;

    AdminRpc(Rpc rpc) {
        this.rpc = rpc;
        this.db = rpc.db;
    }

    Object execute(Sessions.Session s, String method, Vector p) throws Exception {
        switch (method) {
        case "worker.getWorkers":
            return Rpc.structs(db.query("SELECT clientid, status, alias, DATEDIFF('SECOND', started, CURRENT_TIMESTAMP) uptime,"
                    + " CASE WHEN status=1 THEN 'true' ELSE 'false' END isonline, usablecpus FROM workers ORDER BY clientid"));
        default:
            throw new NoSuchMethodException(method);
        }
    }
}
