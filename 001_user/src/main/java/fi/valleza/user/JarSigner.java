/*
 * Produces a signed copy of a jar with the private key and certificate chain of the
 * KeyStoreManager's alias, using the JDK's jdk.security.jarsigner API. When a manifest is given,
 * the jar is first rewritten into a temporary file carrying that manifest, and that file is signed
 * instead. The temporary file is deleted whether signing succeeds or fails.
 */
package fi.valleza.user;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Signs jar files with the key of the keystore in use (manifest, .SF and signature block).
 */
public class JarSigner {
	/**
	 * Its keystore field is read directly, so the keystore must already be loaded before any
	 * signing.
	 */
	private final KeyStoreManager km;
	private final Logger log;

	public JarSigner(KeyStoreManager km, Logger log, Common common) {
		this.km = km;
		this.log = log;
	}

	/**
	 * Writes outfile as infile signed.
	 */
	public void signJar(String infile, String outfile) throws Exception {
		signJar(infile, outfile, null);
	}

	/**
	 * Writes outfile as infile signed, with the given manifest in place of the jar's own.
	 */
	public void signJar(String infile, String outfile, Manifest mf) throws Exception {
		File in = new File(infile);
		File tmp = null;
		if (mf != null) {
			// The temporary jar goes into the output file's directory, so that directory must
			// exist and be writable.
			tmp = File.createTempFile("unsigned", ".jar", new File(outfile).getAbsoluteFile().getParentFile());
			replaceManifest(in, tmp, mf);
			in = tmp;
		}
		try {
			String alias = km.getAlias();
			// The key is opened with the keystore password, so both must be the same.
			PrivateKey key = (PrivateKey) km.keystore.getKey(alias, km.getPassword().toCharArray());
			CertPath cp = CertificateFactory.getInstance("X.509")
					.generateCertPath(Arrays.asList(km.keystore.getCertificateChain(alias)));
			jdk.security.jarsigner.JarSigner signer = new jdk.security.jarsigner.JarSigner.Builder(key, cp).build();
			try (ZipFile zf = new ZipFile(in); OutputStream out = new FileOutputStream(outfile)) {
				signer.sign(zf, out);
			}
			log.finer("Signed " + infile + " into " + outfile);
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	private static void replaceManifest(File in, File out, Manifest mf) throws Exception {
		try (JarFile jf = new JarFile(in); JarOutputStream jos = new JarOutputStream(new FileOutputStream(out), mf)) {
			byte[] buf = new byte[8192];
			for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
				JarEntry je = e.nextElement();
				// JarOutputStream has already written mf as the first entry, so copying the old
				// manifest too would add a second entry with the same name.
				if (je.getName().equalsIgnoreCase(JarFile.MANIFEST_NAME)) {
					continue;
				}
				// The entry carries only the name, so each file is compressed again with the
				// stream's defaults.
				jos.putNextEntry(new ZipEntry(je.getName()));
				try (InputStream is = jf.getInputStream(je)) {
					int n;
					while ((n = is.read(buf)) > 0) {
						jos.write(buf, 0, n);
					}
				}
				jos.closeEntry();
			}
		}
	}
}
