package fi.valleza.user;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Class to handle security related operations required
 * to communicate with the Valleza grid server.
 */
class SecurityManager extends KeyStoreManager implements X509TrustManager {

    /** Default algorithm used for SSL connections */
    public static final String SECURE_ALGORITHM = KeyManagerFactory.getDefaultAlgorithm();

    /** Security Protocol used */
    public static final String SECURE_PROTOCOL = "TLS";

    /**
     * Initialize a new SecurityManager.
     *
     * @param keystore The filename of the keystore file
     * @param alias The alias or identifier for the security context
     * @param password The password used to access the keystore
     * @param security Specifies whether secure connections should be used
     * @param log The Logger object for the connection
     * @throws Exception If the keystore could not be loaded due to invalid
     * filename, password or other reasons
     */
    public SecurityManager(String keystore, String alias, String password, boolean security, Logger log) throws Exception {
        // The class name stored next is used as the source class in the log.entering calls of the
        // trust methods below.
        super(keystore, alias, password, security, log);
        this.cn = this.getClass().getName();
        this.init(log);
    }

    /**
     * Initializes the Security Manager and loads the keystore.
     * @param log The Logger object used for logging everything
     * @throws Exception If the keystore or keystore password is not valid
     */
    @Override
    public void init(Logger log) throws Exception {
        log.finest("Initializing Security Manager, security=" + security);
        if (security) {
            // Security.addProvider returns -1 without change when a provider of the same name is
            // already installed, so several managers register Bouncy Castle only once. It is
            // appended at the lowest priority, so JDK providers still win for algorithms both
            // supply.
            Security.addProvider(new BouncyCastleProvider());
        }

        // Runs after the provider is added, so a keystore type supplied only by Bouncy Castle can
        // be loaded when security is on.
        this.loadKeystore();
    }

    /**
     * Sets up the SSLSocketFactory required to communicate with the server.
     * 
     * @throws Exception If the SSLSocketFactory could not be initialized.
     */
    public void setupHttpsURLConnection() throws Exception {
        // Without security the JVM-wide HTTPS defaults are left untouched.
        if (this.security) {
            SSLSocketFactory socketFactory = this.getSSLSocketFactory();
            // These defaults apply to every HttpsURLConnection created afterwards in this JVM, not
            // only to connections to the grid server.
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(new CustomHostnameVerifier());
        }
    }

    /**
     * Returns any accepted certificate issuers
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        log.entering(cn, "getAcceptedIssuers");
        return null;
    }

    /**
     * Checks whether client is trusted
     *
     * @param certs Client certificates
     * @param authType Authentication protocol
     * @throws CertificateException
     */
    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        log.entering(cn, "checkClientTrusted");
    }

    /**
     * Checks whether server is trusted
     *
     * @param certs Server certificates
     * @param authType Authentication protocol
     * @throws CertificateException
     */
    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        log.entering(cn, "checkServerTrusted");
        log.finer("Server Certificate Chain:");
        // An expired certificate anywhere in the chain ends the check here with
        // CertificateExpiredException, before any trust manager is consulted.
        for (int i = 0; i < certs.length; i++) {
            X509Certificate cert = certs[i];
            logCertInfo(i, cert);
            try {
                certs[i].checkValidity();
            } catch (CertificateNotYetValidException f) { }
        }

        CertificateException failure = null;
        // Trust managers are tried in order, keystore-based first, then the platform defaults; the
        // first one that accepts the chain ends the check.
        for (X509TrustManager tm : serverTrustManagers()) {
            try {
                tm.checkServerTrusted(certs, authType);
                return;
            } catch (CertificateException e) {
                failure = e;
            }
        }
        // Only the last failure is rethrown; an empty list gives a generic exception.
        throw failure != null ? failure : new CertificateException("No trust manager available");
    }

    /**
     * Returns the trust managers used to verify the server certificate chain:
     * one based on the loaded keystore and one based on the platform defaults.
     */
    private List<X509TrustManager> serverTrustManagers() throws CertificateException {
        List<X509TrustManager> result = new ArrayList<>();
        try {
            // A null keystore is skipped because passing null to TrustManagerFactory.init selects
            // the platform default trust store, which the next line adds anyway.
            if (this.keystore != null) {
                addX509TrustManagers(result, this.keystore);
            }
            addX509TrustManagers(result, null);
        } catch (GeneralSecurityException e) {
            // Setup errors are wrapped because CertificateException is the only checked type
            // checkServerTrusted may throw.
            throw new CertificateException(e);
        }
        return result;
    }

    private static void addX509TrustManagers(List<X509TrustManager> result, KeyStore ks) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                result.add((X509TrustManager) tm);
            }
        }
    }

    /**
     * Returns the KeyManager used by the JSSE. Uses the keystore and the
     * keyStorePassword contained in this class.
     *
     * @throws Exception If an error occurs getting the KeyManager.
     */
    private KeyManager[] getKeyManagers() throws Exception {
        // The same password unlocks the keystore and its private keys; a null password throws
        // NullPointerException here.
        char[] keyStorePasswordCharArray = this.password.toCharArray();
        KeyManager[] keyManagers = null;

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(SECURE_ALGORITHM);
        kmf.init(this.keystore, keyStorePasswordCharArray);
        keyManagers = kmf.getKeyManagers();

        return keyManagers;
    }

    /**
     * Creates and returns the SSLSocketFactory required to connect to the Valleza server.
     *
     * @throws Exception
     */
    private SSLSocketFactory getSSLSocketFactory() throws Exception {

        TrustManager[] trustManagers = null;
        KeyManager[] keyManagers = null;

        try {
            keyManagers = this.getKeyManagers();
        } catch (Exception e) {
            log.severe("Exception while getting KeyManagers: " + e);
            // Rethrown after logging so setupHttpsURLConnection fails before it changes the JVM
            // defaults.
            throw e;
        }

        // This object is the only trust manager, so checkServerTrusted above decides every
        // handshake made through this factory.
        trustManagers = new TrustManager[]{this};

        SSLContext sslCtx = SSLContext.getInstance(SECURE_PROTOCOL);
        // A null SecureRandom makes JSSE use its default source.
        sslCtx.init(keyManagers, trustManagers, null);
        return sslCtx.getSocketFactory();
    }
}
