package fi.valleza.user;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

/**
 * Answers the Kerberos requests of a project's jobs. Each request (a null token starts a new
 * one) is answered with a GSS-API token made from the user's Kerberos credentials; the token
 * goes back to the job as a post parameter. A daemon thread that ends when interrupted.
 */
public class KerberosAuthenticator extends Thread {
	private final Logger log;
	private final LinkedBlockingQueue<Object[]> requests = new LinkedBlockingQueue<Object[]>();
	private final Map<Long, GSSContext> contexts = new HashMap<Long, GSSContext>();

	public KerberosAuthenticator(Logger log) {
		this.log = log;
		setDaemon(true);
		setName("KerberosAuthenticator");
	}

	/**
	 * Queue a request of a job.
	 * @param jobid the full job id
	 * @param token Base64 token from the job, null for a new request
	 * @param h the handle of the job's project
	 */
	public void addRequest(long jobid, String token, Handle h) {
		requests.add(new Object[] { jobid, token, h });
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				Object[] r = requests.take();
				answer((Long) r[0], (String) r[1], (Handle) r[2]);
			}
		} catch (InterruptedException e) {
			// stopped
		}
		for (GSSContext c : contexts.values()) {
			try {
				c.dispose();
			} catch (GSSException e) {
				// ignore
			}
		}
	}

	private void answer(long jobid, String token, Handle h) {
		try {
			GSSContext ctx = contexts.get(jobid);
			if (token == null || ctx == null) {
				if (ctx != null) {
					ctx.dispose();
				}
				GSSManager manager = GSSManager.getInstance();
				// the host part of the setting, which may be a URL such as http://host:port
				String host = h.getVallezaManager().getConfiguration().getHostname()
						.replaceFirst("^http[s]?://([^:/]*).*$", "$1");
				GSSName server = manager.createName("host@" + host, GSSName.NT_HOSTBASED_SERVICE);
				// credentials from the user's ticket cache too, unless the program has set this itself
				System.getProperties().putIfAbsent("javax.security.auth.useSubjectCredsOnly", "false");
				ctx = manager.createContext(server, null, null, GSSContext.DEFAULT_LIFETIME);
				ctx.requestCredDeleg(true);
				ctx.requestMutualAuth(true);
				contexts.put(jobid, ctx);
			}
			byte[] in = token == null ? new byte[0] : Base64.getDecoder().decode(token);
			byte[] out = ctx.initSecContext(in, 0, in.length);
			if (ctx.isEstablished()) {
				contexts.remove(jobid);
			}
			if (out != null) {
				String data = "kerberostoken;value=\"" + Base64.getEncoder().encodeToString(out) + "\"";
				h.getVallezaManager().projectManager().sendJobPostParameter(h.getId(), jobid, data);
			}
		} catch (Exception e) {
			contexts.remove(jobid);
			log.severe("Unable to answer the Kerberos request of job " + jobid + ": " + e);
		}
	}
}
