package fi.valleza.user;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * This class is used to override HostnameVerifier functionality. It defers
 * to the platform's default hostname verification.
 */
class CustomHostnameVerifier implements HostnameVerifier {

	private static final HostnameVerifier PLATFORM_VERIFIER= HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String hostname, SSLSession session) {
		return PLATFORM_VERIFIER.verify(hostname, session);
	}
}
