/*
 * Sends a test command to the remote "dbtest.executeCmd" call and turns its Base64 text reply into
 * a raw byte stream or a deserialized object; the shorter overloads target service "db" and always
 * deserialize.
 */
package fi.valleza.user;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Vector;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

/**
 * Database test class
 */
public class DBTest extends Base {
	public DBTest(Common common, Logger log) {
		super(common, log);
	}
	
	public Object executeCmd(String service, String cmd, Vector cmdParams) throws Exception {
		return executeCmd(service, cmd, cmdParams, true);
	}
	
	/**
	 * Throws before any remote call unless initialized(); an empty reply yields null even when
	 * object is false.
	 */
	public Object executeCmd(String service, String cmd, Vector cmdParams, boolean object) throws Exception {
		if (!this.initialized()) throw new Exception("NOT INITIALIZED");

		Vector params= new Vector();
		params.add(service);
		params.add(cmd);
		params.add(cmdParams);
		String prer= (String) conn().execute("dbtest.executeCmd", params);
		Object r= null;
		if ("".equals(prer)) r= null;
		else {
			byte[] b= Base64.decode(prer);
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			// Returns the decoded bytes unread when object is false.
			if (!object) return bis;
			ObjectInputStream ois= new ObjectInputStream(bis);
			r= ois.readObject();
		}

		return r;
	}

	public Object executeCmd(String cmd, Vector cmdParams) throws Exception {
		return executeCmd("db", cmd, cmdParams);
	}
}
