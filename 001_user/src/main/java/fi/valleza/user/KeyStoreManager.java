package fi.valleza.user;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Loads the user's keystore (JKS) and signs with the key of its alias.
 */
public class KeyStoreManager {
    protected String cn = this.getClass().getName();
    protected Logger log;
    protected boolean security;
    protected KeyStore keystore;
    protected String password;
    private String keystoreFile;
    private String alias;

    /**
     * @param keystoreFile keystore file name
     * @param alias alias of the key; null means the first key entry
     * @param password password of the keystore and its key
     * @param security whether secure connections are used
     * @param log logger
     * @throws Exception when the keystore can't be loaded (VallezaException with the status code)
     */
    public KeyStoreManager(String keystoreFile, String alias, String password, boolean security, Logger log) throws Exception {
        this.keystoreFile = keystoreFile;
        this.alias = alias;
        this.password = password;
        this.security = security;
        this.log = log;
        // A subclass initializes itself at the end of its own constructor.
        if (getClass() == KeyStoreManager.class) {
            init(log);
        }
    }

    /**
     * Loads the keystore.
     * @param log logger
     * @throws Exception when the keystore can't be loaded
     */
    public void init(Logger log) throws Exception {
        loadKeystore();
    }

    /**
     * Loads the keystore file and checks the alias.
     * @throws Exception VallezaException -113 file not found, -112 alias or password wrong,
     * -102 other failures
     */
    public void loadKeystore() throws Exception {
        if (keystoreFile == null || !new File(keystoreFile).isFile()) {
            throw new VallezaException(Support.INIT_KEYSTORE_NOT_FOUND, "Keystore file not found: " + keystoreFile);
        }
        if (password == null) {
            throw new VallezaException(Support.INIT_KEYSTORE_ERROR, "No keystore password");
        }
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("JKS");
        } catch (Exception e) {
            throw new VallezaException(Support.INIT_KEYSTORE_FAILED, e);
        }
        try (InputStream in = new FileInputStream(keystoreFile)) {
            ks.load(in, password.toCharArray());
        } catch (java.io.IOException e) {
            // a wrong password shows as an IOException of the load
            throw new VallezaException(Support.INIT_KEYSTORE_ERROR, "Failed loading keystore " + keystoreFile + ": " + e.getMessage());
        } catch (Exception e) {
            throw new VallezaException(Support.INIT_KEYSTORE_FAILED, e);
        }
        if (alias == null) {
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                String a = e.nextElement();
                if (ks.isKeyEntry(a)) {
                    alias = a;
                    break;
                }
            }
        }
        if (alias == null || !ks.isKeyEntry(alias)) {
            throw new VallezaException(Support.INIT_KEYSTORE_ERROR, "No key entry '" + alias + "' in keystore " + keystoreFile);
        }
        try {
            ks.getKey(alias, password.toCharArray());
        } catch (Exception e) {
            throw new VallezaException(Support.INIT_KEYSTORE_ERROR, "Unable to read key '" + alias + "': " + e.getMessage());
        }
        keystore = ks;
        log.fine("Keystore " + keystoreFile + " loaded, alias " + alias);
        Certificate[] chain = ks.getCertificateChain(alias);
        if (chain != null) {
            for (int i = 0; i < chain.length; i++) {
                if (chain[i] instanceof X509Certificate) {
                    logCertInfo(i, (X509Certificate) chain[i]);
                }
            }
        }
    }

    /**
     * Logs the main fields of a certificate at FINER.
     * @param index position in the chain
     * @param cert the certificate
     */
    public void logCertInfo(int index, X509Certificate cert) {
        log.finer("Certificate " + index + ": subject=" + cert.getSubjectX500Principal()
                + ", issuer=" + cert.getIssuerX500Principal()
                + ", valid " + cert.getNotBefore() + " - " + cert.getNotAfter()
                + ", serial=" + cert.getSerialNumber());
    }

    /**
     * Signs the session id with the alias's private key.
     * @param sessionId the session id
     * @return the signature (byte[]) and the encoded certificate path (byte[])
     * @throws Exception on a signing failure
     */
    public Vector makeSignature(String sessionId) throws Exception {
        PrivateKey key = (PrivateKey) keystore.getKey(alias, password.toCharArray());
        Signature sig = Signature.getInstance("SHA256with" + key.getAlgorithm());
        sig.initSign(key);
        sig.update(sessionId.getBytes("UTF-8"));
        CertPath cp = CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(keystore.getCertificateChain(alias)));
        Vector v = new Vector();
        v.add(sig.sign());
        v.add(cp.getEncoded());
        return v;
    }

    public X509Certificate getCert() {
        try {
            return (X509Certificate) keystore.getCertificate(alias);
        } catch (java.security.KeyStoreException e) {
            return null;
        }
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public String getAlias() {
        return alias == null ? "" : alias;
    }

    public String getPassword() {
        return password;
    }
}
