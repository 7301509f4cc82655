/*
 * STAND-IN: a small working replacement for the grid's own keystore tool, which is outside
 * code that can't be had. It offers only the calls that the CLI makes (changepassword,
 * admin adduser) and does the certificate work with BouncyCastle. Keystores are JKS.
 */
package fi.valleza.grid.security.keytool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class Keytool {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String SIG_ALG = "SHA256withRSA";
    private static int debug = 1;

    public Keytool() {
    }

    /**
     * For the README: java ... Keytool generate &lt;jks&gt; &lt;password&gt; &lt;alias&gt; &lt;dn&gt; [days]
     * makes a keystore with a self-signed key.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 5 || !args[0].equals("generate")) {
            System.err.println("Usage: Keytool generate <jks> <password> <alias> <dn> [days]");
            System.exit(1);
        }
        int days = args.length > 5 ? Integer.parseInt(args[5]) : 365;
        new Keytool().generate(args[1], args[2], args[3], args[4], "developer", System.currentTimeMillis(), days);
    }

    /** 1 for normal output, 2 for debug output. */
    public static void setDebug(int level) {
        debug = level;
    }

    private static void debug(String msg) {
        if (debug > 1) {
            System.out.println("keytool: " + msg);
        }
    }

    private static KeyStore load(String jks, String pw) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(jks)) {
            ks.load(in, pw.toCharArray());
        }
        return ks;
    }

    private static void store(KeyStore ks, String jks, String pw) throws Exception {
        try (OutputStream out = new FileOutputStream(jks)) {
            ks.store(out, pw.toCharArray());
        }
    }

    private static String keyAlias(KeyStore ks, String alias) throws Exception {
        if (alias != null) {
            if (!ks.isKeyEntry(alias)) {
                throw new Exception("No key entry '" + alias + "' in keystore");
            }
            return alias;
        }
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String a = e.nextElement();
            if (ks.isKeyEntry(a)) {
                return a;
            }
        }
        throw new Exception("No key entry in keystore");
    }

    /**
     * Changes the password of the keystore and of the key (one password for both).
     * Throws when the old password is wrong; the keystore is then left as it was.
     */
    public void passwd(String keystore, String alias, String oldPw, String newPw) throws Exception {
        KeyStore ks = load(keystore, oldPw);
        List<String> keys = new ArrayList<String>();
        if (alias != null) {
            keys.add(keyAlias(ks, alias));
        } else {
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                String a = e.nextElement();
                if (ks.isKeyEntry(a)) {
                    keys.add(a);
                }
            }
        }
        for (String a : keys) {
            PrivateKey key = (PrivateKey) ks.getKey(a, oldPw.toCharArray());
            ks.setKeyEntry(a, key, newPw.toCharArray(), ks.getCertificateChain(a));
        }
        store(ks, keystore, newPw);
        debug("password changed in " + keystore);
    }

    /**
     * Creates a new JKS keystore with an RSA key pair and a self-signed certificate whose
     * subject is exactly dn.
     */
    public void generate(String jks, String storePw, String alias, String dn, String usage,
            long startMillis, int validityDays) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        // the subject as the JDK reads dn: BouncyCastle's own parser encodes the RDNs in the written
        // order, which the JDK reads back reversed
        X500Name name = X500Name.getInstance(new javax.security.auth.x500.X500Principal(dn).getEncoded());
        X509Certificate cert = build(name, kp.getPrivate(), name, kp.getPublic(),
                BigInteger.valueOf(startMillis), startMillis, validityDays);
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setKeyEntry(alias, kp.getPrivate(), storePw.toCharArray(), new Certificate[] { cert });
        store(ks, jks, storePw);
        debug("generated key '" + alias + "' (" + dn + ", " + usage + ") in " + jks);
    }

    private static X509Certificate build(X500Name issuer, PrivateKey issuerKey, X500Name subject,
            java.security.PublicKey subjectKey, BigInteger serial, long startMillis, int validityDays) throws Exception {
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, serial,
                new Date(startMillis - 60000L), new Date(startMillis + validityDays * DAY), subject, subjectKey);
        ContentSigner signer = new JcaContentSignerBuilder(SIG_ALG).build(issuerKey);
        return new JcaX509CertificateConverter().getCertificate(b.build(signer));
    }

    /** Writes a PKCS#10 signing request (PEM) for the key of alias. */
    public void gencsr(String jks, String storePw, String alias, String csrFile) throws Exception {
        KeyStore ks = load(jks, storePw);
        alias = keyAlias(ks, alias);
        PrivateKey key = (PrivateKey) ks.getKey(alias, storePw.toCharArray());
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(
                cert.getSubjectX500Principal(), cert.getPublicKey())
                .build(new JcaContentSignerBuilder(SIG_ALG).build(key));
        try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(csrFile))) {
            w.writeObject(csr);
        }
        debug("signing request written to " + csrFile);
    }

    /**
     * Issues a certificate from the request with the CA key, records it in the index file
     * (created if missing) and writes it, followed by the CA certificate, to certFile (PEM).
     */
    public void signcert(String caJks, String caPw, String caAlias, String indexFile, String csrFile,
            String certFile, String usage, int validityDays) throws Exception {
        KeyStore ks = load(caJks, caPw);
        caAlias = keyAlias(ks, caAlias);
        PrivateKey caKey = (PrivateKey) ks.getKey(caAlias, caPw.toCharArray());
        X509Certificate caCert = (X509Certificate) ks.getCertificate(caAlias);
        PKCS10CertificationRequest csr;
        try (Reader r = new FileReader(csrFile); PEMParser p = new PEMParser(r)) {
            csr = (PKCS10CertificationRequest) p.readObject();
        }
        BigInteger serial = nextSerial(indexFile);
        java.security.PublicKey pub = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(csr).getPublicKey();
        X509Certificate cert = build(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), caKey,
                csr.getSubject(), pub, serial, System.currentTimeMillis(), validityDays);
        try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(certFile))) {
            w.writeObject(cert);
            w.writeObject(caCert);
        }
        record(indexFile, serial, cert, usage);
        debug("certificate " + serial + " issued to " + csr.getSubject());
    }

    private static final Pattern SERIAL = Pattern.compile("serial=\"(\\d+)\"");

    private static BigInteger nextSerial(String indexFile) throws Exception {
        BigInteger max = BigInteger.ZERO;
        File f = new File(indexFile);
        if (f.exists()) {
            Matcher m = SERIAL.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            while (m.find()) {
                max = max.max(new BigInteger(m.group(1)));
            }
        }
        return max.add(BigInteger.ONE);
    }

    private static void record(String indexFile, BigInteger serial, X509Certificate cert, String usage) throws Exception {
        File f = new File(indexFile);
        String body = f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "<index>\n</index>\n";
        String line = "  <cert serial=\"" + serial + "\" dn=\"" + xml(cert.getSubjectX500Principal().getName())
                + "\" usage=\"" + xml(usage) + "\" notafter=\"" + cert.getNotAfter().getTime() + "\"/>\n";
        int end = body.lastIndexOf("</index>");
        body = end < 0 ? body + line : body.substring(0, end) + line + body.substring(end);
        Files.write(f.toPath(), body.getBytes("UTF-8"));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Replaces the chain of alias with the signed one read from certFile. */
    public void importTo(String jks, String storePw, String alias, String certFile) throws Exception {
        KeyStore ks = load(jks, storePw);
        alias = keyAlias(ks, alias);
        Collection<? extends Certificate> certs;
        try (InputStream in = new FileInputStream(certFile)) {
            certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        Certificate[] chain = certs.toArray(new Certificate[0]);
        PrivateKey key = (PrivateKey) ks.getKey(alias, storePw.toCharArray());
        ks.setKeyEntry(alias, key, storePw.toCharArray(), chain);
        store(ks, jks, storePw);
        debug("signed certificate imported into " + jks);
    }
}
