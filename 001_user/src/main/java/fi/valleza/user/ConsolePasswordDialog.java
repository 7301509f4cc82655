/*
 * Asks for a keystore password on the terminal. It prefers System.console's hidden input, found
 * through reflection, and otherwise reads a plain line from standard input; it returns null if
 * nothing is read.
 */
package fi.valleza.user;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class ConsolePasswordDialog implements PasswordDialog {
       
	@Override
	public String getPassword(String keystore, String alias) {
        String prompt = "Enter password";
        if(alias!=null)
            prompt += " for alias "+alias+" in";
        else
            prompt += " for";

        prompt += " "+keystore+": ";
        String password=null;
		try {
			// With no console, console() returns null and con.getClass() throws a
			// NullPointerException, which leads to the fallback below.
			Method m = java.lang.System.class.getMethod("console", (Class[])null);
			Object con = m.invoke(null, (Object[])null);
			Method rp = con.getClass().getMethod("readPassword", String.class, Object[].class);
			// The "%s" format prints the prompt literally, even if it contains '%'.
			char[] pwd = (char[])rp.invoke(con, "%s", new Object[] { prompt });
			if(pwd!=null) {
				password = new String(pwd);
			}
		}
		catch(Exception nsme) {
			// no console available, read the password from standard input
			System.out.print(prompt);

			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			try { password =br.readLine(); } catch(Exception e) { System.err.println("Exception while reading password: "+e); }
			
			if(password==null) { System.err.println("null password."); }
		}
		
		return password;
	}
}
