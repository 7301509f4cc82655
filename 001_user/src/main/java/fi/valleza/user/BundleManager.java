package fi.valleza.user;

import java.util.Hashtable;
import java.util.Vector;

/**
 * All parameters between directoryPrefix and jarName are Strings, so a swapped argument still
 * compiles. The positional order is directoryPrefix, version, libDir, architecture, category,
 * description, classpath, mainClass, jarName.
 */
public interface BundleManager {
	/**
	 * Creates a bundle.
	 * @param directoryPrefix The bundle name prefix.
	 * @param version the version of bundle.
	 * @param libDir the directory for dependency libraries.
	 * @param category The category to which this bundle belongs to.
	 * @param architecture The architecture for which this bundle will be used at.
	 * @param description the description for bundle.
	 * @param classpath the classpath for bundle.
	 * @param mainClass the main class of bundle.
	 * @param jarName other name for main JAR.
	 * @param files the list of uses files and directories.
	 * @param dirs the list of uses directories.
	 * @return <b>status</b> task status number.
	 */
	int createBundle(int status, String directoryPrefix, String version, String libDir,
	 				 String architecture, String category, String description,
	 				 String classpath, String mainClass, String jarName, String[] files, String[] dirs );
	/**
	 * Creates a bundle.
	 * @param directoryPrefix The bundle name prefix.
	 * @param version the version of bundle.
	 * @param libDir the directory for dependency libraries.
	 * @param category The category to which this bundle belongs to.
	 * @param architecture The architecture for which this bundle will be used at.
	 * @param description the description for bundle.
	 * @param classpath the classpath for bundle.
	 * @param mainClass the main class of bundle.
	 * @param jarName other name for main JAR.
	 * @param files the list of uses files and directories.
	 * @param dirs the list of uses directories.
	 * @return <b>status</b> task status number.
	 */
	int createBundle(int status, String directoryPrefix, String version, String libDir,
   				 	 String architecture, String category, String description,
   				 	 String classpath, String mainClass, String jarName, Vector<String> files, Hashtable<String, String> dirs );
	/**
	 * Creates a bundle.
	 * @param directoryPrefix The bundle name prefix.
	 * @param version the version of bundle.
	 * @param libDir the directory for dependency libraries.
	 * @param category The category to which this bundle belongs to.
	 * @param architecture The architecture for which this bundle will be used at.
	 * @param description the description for bundle.
	 * @param classpath the classpath for bundle.
	 * @param mainClass the main class of bundle.
	 * @param jarName other name for main JAR.
	 * @param files the list of uses files and directories.
	 * @param dirs the list of uses directories.
	 * @return <b>status</b> task status number.
	 */
	int createBundle( int status, String directoryPrefix, String version, String libDir,
		 	 		 String architecture, String category, String description,
		 	 		 String classpath, String mainClass, String jarName, Hashtable<String, String> files, Hashtable<String, String> dirs );
	/**
	 * Creates a signed bundle.
	 * @param directoryPrefix The bundle name prefix.
	 * @param version the version of bundle.
	 * @param libDir the directory for dependency libraries.
	 * @param category The category to which this bundle belongs to.
	 * @param architecture The architecture for which this bundle will be used at.
	 * @param description the description for bundle.
	 * @param classpath the classpath for bundle.
	 * @param mainClass the main class of bundle.
	 * @param jarName other name for main JAR.
	 * @param keyStore the keystore used for signing the JAR file.
	 * @param files the list of uses files and directories.
	 * @param dirs the list of uses directories.
	 * @return <b>status</b> task status number.
	 */
	int createSignedBundle(int status, String directoryPrefix, String version, String libDir,
						   String architecture, String category, String description,
						   String classpath, String mainClass, String jarName, String keyStore,
						   String[] files, String[] dirs);
	/**
	 * Creates a signed bundle.
	 * @param directoryPrefix The bundle name prefix.
	 * @param version the version of bundle.
	 * @param libDir the directory for dependency libraries.
	 * @param category The category to which this bundle belongs to.
	 * @param architecture The architecture for which this bundle will be used at.
	 * @param description the description for bundle.
	 * @param classpath the classpath for bundle.
	 * @param mainClass the main class of bundle.
	 * @param jarName other name for main JAR.
	 * @param keyStore the keystore used for signing the JAR file.
	 * @param files the list of uses files and directories.
	 * @param dirs the list of uses directories.
	 * @param keyPassword password for JAR signing key.
	 * @return <b>status</b> task status number.
	 */
	int createSignedBundle(int status, String directoryPrefix, String version, String libDir,
						   String architecture, String category, String description,
						   String classpath, String mainClass, String jarName, String keyStore,
						   String[] files, String[] dirs, String keyPassword);
	/**
	 * Creates a signed bundle.
	 * @param directoryPrefix The bundle name prefix.
	 * @param version the version of bundle.
	 * @param libDir the directory for dependency libraries.
	 * @param category The category to which this bundle belongs to.
	 * @param architecture The architecture for which this bundle will be used at.
	 * @param description the description for bundle.
	 * @param classpath the classpath for bundle.
	 * @param mainClass the main class of bundle.
	 * @param jarName other name for main JAR.
	 * @param keyStore the keystore used for signing the JAR file.
	 * @param files the list of uses files and directories.
	 * @param dirs the list of uses directories.
	 * @return <b>status</b> task status number.
	 */
	int createSignedBundle(int status, String directoryPrefix, String version, String libDir,
						   String architecture, String category, String description, String classpath,
						   String mainClass, String jarName, String keyStore,
						   Hashtable<String, String> files, Hashtable<String, String> dirs);
	/**
	 * Creates a signed bundle.
	 * @param directoryPrefix The bundle name prefix.
	 * @param version the version of bundle.
	 * @param libDir the directory for dependency libraries.
	 * @param category The category to which this bundle belongs to.
	 * @param architecture The architecture for which this bundle will be used at.
	 * @param description the description for bundle.
	 * @param classpath the classpath for bundle.
	 * @param mainClass the main class of bundle.
	 * @param jarName other name for main JAR.
	 * @param keyStore the keystore used for signing the JAR file.
	 * @param files the list of uses files and directories.
	 * @param dirs the list of uses directories.
	 * @param keyPassword password for JAR signing key.
	 * @return <b>status</b> task status number.
	 */
	int createSignedBundle(int status, String directoryPrefix, String version, String libDir,
						   String architecture, String category, String description,
						   String classpath, String mainClass, String jarName, String keyStore,
						   Hashtable<String, String> files, Hashtable<String, String> dirs, String keyPassword);
	/**
	 * A convenience method which signs a any JAR file with the key specified.
	 * @param inputJar path and file of the source jar.
	 * @param keyStore the keystore used for signing the JAR file.
	 * @return <b>status</b> task status number.
	 */
	int signJar( String inputJar, String keyStore);
	/**
	 * Uploads the Bundle to a single generic server
	 * @param status task status number.
	 * @return <b>status</b> task status number.
	 */
	int uploadBundle( int status);
	/**
	 * Uploads the Bundle to a specific target generic server.
	 * @param status task status number.
	 * @param target The target of the operation.
	 * @return <b>status</b> task status number.
	 */
	int uploadBundle( int status, String target );
	/**
	 * Approves all the uploaded Bundles.
	 * @param status task status number.
	 * @return <b>status</b> task status number.
	 */
	int approveUploadedBundles( int status );
	/**
	 * Specify the Bundle which should be used in the execution of the job.
	 * @param status task status number.
	 * @param bundleName The name of the bundle
	 * @return <b>status</b> task status number.
	 */
	int useBundle( int status, String bundleName );
	/**
	 * Specify the Bundle which should be used in the execution of the job.
	 * @param status task status number.
	 * @param bundleName The name of the bundle
	 * @param bundleVersion The version of the bundle
	 * @return <b>status</b> task status number.
	 */
	int useBundle( int status, String bundleName, String bundleVersion );
	/**
	 * Checks if a bundle with a provided Name exists.
	 * @param bundleName The name of the bundle
	 * @return true, if the bundle exists otherwise false
	 */
	boolean bundleExists( String bundleName );
	/**
	 * Checks if a bundle with a provided Version exists.
	 * @param bundleName The name of the bundle
	 * @param bundleVersion The version of the bundle
	 * @return true, if the bundle version exists otherwise false
	 */
	boolean bundleVersionExists( String bundleName, String bundleVersion );
	/**
	 * Checks if a bundle with a provided Name and Version exists.
	 * @param bundleName The name of the bundle
	 * @param bundleVersion The version of the bundle
	 * @return true, if the bundle exists otherwise false
	 */
	boolean bundleExists( String bundleName, String bundleVersion );
	/**
	 * Gets the Bundle's ID with the specified handle number of a Handle object.
	 * @param uniqueID The handle ID of the bundle creation method.
	 * @return the unique ID of the new Bundle
	 */
	int getBundleId( int uniqueID );
	/**
	 * Sets the Bundle's ID with the specified handle number of a Handle object.
	 * @param uniqueID The handle ID of the bundle creation method.
	 * @param bundle_id The id number of the new Bundle.
	 * @return <b>status</b> task status number.
	 */
	int setBundleId( int uniqueID, int bundle_id );
	/**
	 * Gets the name of the Bundle created with the specified handle number of a Handle object.
	 * @param uniqueID The handle ID of the bundle creation method.
	 * @return The name of the bundle
	 */
	public String getLastCreatedBundleName( int uniqueID );
}
