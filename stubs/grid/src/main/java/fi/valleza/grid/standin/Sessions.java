/*
 * STAND-IN for the grid server: the signed-in sessions.
 */
package fi.valleza.grid.standin;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Sessions {
    static class Session {
        final String sid;
        volatile String login;

        Session(String sid) {
            this.sid = sid;
        }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Session> pending = new ConcurrentHashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();

    /** A new session id, signed in only after initiateSession. */
    String newId() {
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        pending.put(sid, new Session(sid));
        return sid;
    }

    /** Signs the pending session in as login. */
    boolean activate(String sid, String login) {
        Session s = pending.remove(sid);
        if (s == null) {
            return false;
        }
        s.login = login;
        sessions.put(sid, s);
        return true;
    }

    Session get(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    void end(String sid) {
        sessions.remove(sid);
    }
}
