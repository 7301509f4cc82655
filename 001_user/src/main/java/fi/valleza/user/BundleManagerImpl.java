package fi.valleza.user;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Implementation of bundle management.
 */

class BundleManagerImpl extends Base implements BundleManager {

  /**
   * This prefix starts the names generated when createBundle gets no bundle name.
   */
  private static final String AUTO_BUNDLE_NAME_PREFIX = "b";

  BundleManagerImpl(Common common, Logger log) {
    super(common, log);
  }
  

  @Override
  public int createBundle(int handle, 
                          String bundlePrefix, 
                          String bundleName, 
                          String bundleDescription, 
                          String bundleVersion, 
                          String imports, 
                          String exports, 
                          String category, 
                          String resources,
                          String executor,
                          String[] extraLines, 
                          String[] files) {
    log.entering(cn, "createBundle");
    Vector<String> extra = null;
    // A null or empty array leaves extra null, and the main overload then sends an empty list.
    if (extraLines != null && extraLines.length > 0) {
      extra = new Vector<String>();
      for (int i=0; i<extraLines.length; i++) {
        extra.add(extraLines[i]);
      }
    }
    Hashtable<String,String> fileList = null;
    try {
      // A file list that cannot be parsed returns -1 before anything is uploaded.
      fileList = paramSplitter(files, true);
    } catch (Exception e) {
      log.severe("Exception in parsing file list: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      return Support.ERROR;
    }
    return createBundle(handle, bundlePrefix, bundleName, bundleDescription, 
                bundleVersion, imports, exports, category, 
                resources, executor, extra, fileList);
  }

  /**
   * Creates a new bundle on the server. The given files are first
   * transferred to the server.
   * 
   * @param handle User handle
   * @param bundlePrefix Prefix of the bundle
   * @param bundleName Name of Bundle, a random name is generated 
   * if bundleName is null or empty string.
   * @param bundleDescription Description of the bundle
   * @param bundleVersion Version of the bundle
   * @param imports Import-line for the bundle
   * @param exports Export-line for the bundle
   * @param category Category of the bundle
   * @param resources Resources-line for the bundle
   * @param executor Executor class for the jobs
   * @param extraLines Extra lines in the format key: value
   * @param files Hashtable mapping file names in the bundle to local files
   * @return 0 if creation was successful, otherwise an error code is returned
   */
  @Override
  public int createBundle(int handle, 
                          String bundlePrefix, 
                          String bundleName, 
                          String bundleDescription, 
                          String bundleVersion, 
                          String imports, 
                          String exports, 
                          String category, 
                          String resources,
                          String executor,
                          Vector<String> extraLines, 
                          Hashtable<String, String> files) {
    log.entering(cn, "createBundle");

    if (!initialized()) {
      return Support.NO_INIT;
    }

    Handle h = handleStore().get(handle);
    if (h == null) {
      return Support.HANDLE_NOT_FOUND;
    }

    Vector<String> fileList = new Vector<String>();
    if (files != null) {
      try {
        Enumeration<String> fileNames = files.keys();
        while (fileNames.hasMoreElements()) {
          String filename = fileNames.nextElement();
          String localFile = files.get(filename);
          // Files go under "/tmp/<handle name>/<name in bundle>". The server then receives the
          // handle name and the bundle-side names in fileList, so these must stay consistent. A
          // failed put returns -202, and files already sent are not removed here.
          conn().put(localFile, "/tmp/"+h.getName()+"/"+filename, h);
          fileList.add(filename);
        }
      } catch (Exception e) {
        log.severe("Exception while putting file: " + e);
        log.fine(Arrays.toString(e.getStackTrace()));
        return Support.BUNDLE_UPLOAD_FAILED;
      }
    }
    
    // create bundle name if empty
    if (bundleName == null || bundleName.equals("")) {
      // Generated names look like "b_<millis>_<n>" with n from 0 to 1000000, e.g.
      // "b_<millis>_48213". They contain no macros.
      String random = Long.toString(Math.round(Math.random()*1000000));
      bundleName = AUTO_BUNDLE_NAME_PREFIX +"_"+System.currentTimeMillis()+"_"+random;
    }

    // expand "{...}" tags in parameters
    bundlePrefix = macroExpand(bundlePrefix);
    bundleName = macroExpand(bundleName);
    // The name is already final here, including a generated one, so {bundlename} gets it. Each
    // field is expanded separately, so {random} and {timestamp} can differ between fields.
    imports = macroExpand(imports, bundleName, bundleVersion);
    exports = macroExpand(exports, bundleName, bundleVersion);
    category = macroExpand(category, bundleName, bundleVersion);
    resources = macroExpand(resources, bundleName, bundleVersion);
    executor = macroExpand(executor, bundleName, bundleVersion);
    
    try {
      // check if all parameters are valid
      if (bundleDescription == null) {
        bundleDescription = "";
      }
      if (imports == null) {
        imports = "";
      } else {
        // Turns the "name:x.y.z" version shorthand into a header attribute. For example,
        // "foo.bar:1.2.0" becomes "foo.bar;specification-version=1.2.0". Only three-part numeric
        // versions are rewritten.
        imports = imports.replaceAll(":([0-9]+[.][0-9]+[.][0-9]+)", ";specification-version=$1"); 
      }
      if (exports == null) {
        exports = "";
      }
      if (resources == null) {
        resources = "";
      }
      
      // Compose parameter vector
      Vector params = new Vector();
      params.add(bundlePrefix);
      params.add(bundleName);
      params.add(bundleDescription);
      params.add(bundleVersion);
      params.add(imports);
      params.add(exports);
      params.add(category);
      params.add(resources);
      params.add(executor);
      
      // An empty list is sent instead of null, since base XML-RPC has no null value.
      if (extraLines == null) {
        extraLines = new Vector<String>();
      }
      params.add(extraLines);
      params.add(h.getName());
      params.add(fileList);
      
      log.finest("Creating bundle with parameters " + params);
      int bundleId = ((Integer)conn().execute("bundle.createBundle", params)).intValue();
      // The new id is stored before the name is fetched. If the name lookup fails, the handle
      // already points at the new bundle but keeps its previous bundle name.
      h.setBundleId(bundleId);
      log.fine("bundle created, id = " + bundleId);
    } catch (Exception e) {
      log.severe("Exception while executing createBundle: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      // A VallezaException carries its own error code, which is returned instead of the generic
      // -203.
      if (e instanceof VallezaException) {
        return ((VallezaException)e).getErrorCode();
      }
      return Support.BUNDLE_CREATE_FAILED;
    }
    // The name is taken from the server rather than from the local bundleName, so the handle holds
    // the name the server stored.
    try {
      Vector params = new Vector();
      params.add(Integer.valueOf(h.getBundleId()));
      String bname = (String)conn().execute("bundle.getBundleName", params);
      h.setBundle(bname);
      h.setLastCreatedBundle(bname);
      log.fine("bundle name = " + bname);
    } catch (Exception e) {
      log.severe("Exception while fetching bundle name: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      if (e instanceof VallezaException) {
        return ((VallezaException)e).getErrorCode();
      }
      return Support.ERROR;
    }
    log.info("Bundle \""+h.getBundle()+"\" created" + 
        ", id = "+h.getBundleId());
      
    return 0;
  }
  

  /**
   * Creates a new bundle on the server. The given files are first
   * transferred to the server.
   * 
   * @param handle User handle
   * @param bundlePrefix Prefix of the bundle
   * @param bundleName Name of Bundle, a random name is generated 
   * if bundleName is null or empty string.
   * @param bundleDescription Description of the bundle
   * @param bundleVersion Version of the bundle
   * @param imports Import-line for the bundle
   * @param exports Export-line for the bundle
   * @param category Category of the bundle
   * @param resources Resources-line for the bundle
   * @param executor Executor class for the jobs
   * @param extraLines Hashtable of extra lines, converted to the format key: value
   * @param files Hashtable mapping file names in the bundle to local files
   * @return 0 if creation was successful, otherwise an error code is returned
   */
  @Override
  public int createBundle(int handle, 
                          String bundlePrefix, 
                          String bundleName, 
                          String bundleDescription, 
                          String bundleVersion, 
                          String imports, 
                          String exports, 
                          String category, 
                          String resources,
                          String executor,
                          Hashtable<String, String> extraLines, 
                          Hashtable<String, String> files) {
    // Each entry becomes "name: value". The order follows Hashtable enumeration, not insertion
    // order.
    Vector<String> extraLineVector = new Vector<String>();
    if (extraLines != null) {
      Enumeration<String> names = extraLines.keys();
      while (names.hasMoreElements()) {
        String name = names.nextElement();
        String value = extraLines.get(name);
        extraLineVector.add(name + ": " + value);
      }
    }
    return createBundle(handle, bundlePrefix, bundleName, bundleDescription, 
        bundleVersion, imports, exports, category, 
        resources, executor, extraLineVector, files);
  }
  
  /**
   * This function creates a signed bundle file (jar) from the 
   * given parameters
   * 
   * @param handle User handle
   * @param bundleName Name of Bundle
   * @param bundleDescription Description of the bundle
   * @param bundleVersion Version of the bundle
   * @param imports Import-line for the bundle
   * @param exports Export-line for the bundle
   * @param natives Native-line for the bundle
   * @param category Category of the bundle
   * @param resources Resources-line for the bundle
   * @param activator Bundle-activator class for the bundle
   * @param executor Bundle-executor class for the jobs (optional)
   * @param extraLines Extra lines in the format key: value
   * @param files List of files to be added to the bundle
   * @return 0 if creation was successful, otherwise an error code is returned
   */
  @Override
  public int createSignedBundle(int handle, 
                          String bundleName, 
                          String bundleDescription, 
                          String bundleVersion, 
                          String imports, 
                          String exports, 
                          String natives,
                          String category, 
                          String resources, 
                          String activator, 
                          String executor,
                          String[] extraLines, 
                          String[] files) {
    return createSignedBundle(handle, bundleName, bundleDescription, 
            bundleVersion, imports, exports, natives, category, 
            resources, activator, executor, extraLines, files, null);
  }
  
  /**
   * This function creates a signed bundle file (jar) from the 
   * given parameters
   * 
   * @param handle User handle
   * @param bundleName Name of Bundle
   * @param bundleDescription Description of the bundle
   * @param bundleVersion Version of the bundle
   * @param imports Import-line for the bundle
   * @param exports Export-line for the bundle
   * @param natives Native-line for the bundle
   * @param category Category of the bundle
   * @param resources Resources-line for the bundle
   * @param activator Bundle-activator class for the bundle
   * @param executor Bundle-executor class for the jobs (optional)
   * @param extras Extra lines in the format key: value
   * @param files List of files to be added to the bundle
   * @param bundleFile Filename for the signed bundle created.
   * @return 0 if creation was successful, otherwise an error code is returned
   */
  @Override
  public int createSignedBundle(int handle, 
                          String bundleName, 
                          String bundleDescription, 
                          String bundleVersion, 
                          String imports, 
                          String exports, 
                          String natives,
                          String category, 
                          String resources, 
                          String activator, 
                          String executor,
                          String[] extras, 
                          String[] files, 
                          String bundleFile) {
    
    Hashtable<String,String> extrasList = null; 
    Hashtable<String,String> fileList;
    try {
      // Both lists must parse. Either failure returns -1 before the handle is checked.
      extrasList = paramSplitter(extras);
      fileList = null;
    } catch (Exception e) {
      log.severe("Exception in parsing extras list: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      return Support.ERROR;
    }
    try {
      fileList = paramSplitter(files, true);
    } catch (Exception e) {
      log.severe("Exception in parsing file list: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      return Support.ERROR;
    }
    return createSignedBundle(handle, bundleName, bundleDescription, 
            bundleVersion, imports, exports, natives, category, 
            resources, activator, executor, extrasList, fileList, bundleFile);
  }
    
  /**
   * This function creates a signed bundle file (jar) from the 
   * given parameters
   * 
   * @param handle User handle
   * @param bundleName Name of Bundle
   * @param bundleDescription Description of the bundle
   * @param bundleVersion Version of the bundle
   * @param imports Import-line for the bundle
   * @param exports Export-line for the bundle
   * @param natives Native-line for the bundle
   * @param category Category of the bundle
   * @param resources Resources-line for the bundle
   * @param activator Bundle-activator class for the bundle
   * @param executor Bundle-executor class for the jobs (optional)
   * @param extras Hashtable of extra lines
   * @param files Hashtable mapping file names in the bundle to local files
   * @return 0 if creation was successful, otherwise an error code is returned
   */
  @Override
  public int createSignedBundle(int handle, 
                          String bundleName, 
                          String bundleDescription, 
                          String bundleVersion, 
                          String imports, 
                          String exports, 
                          String natives,
                          String category, 
                          String resources, 
                          String activator, 
                          String executor,
                          Hashtable<String, String> extras, 
                          Hashtable<String, String> files) {
    
    return createSignedBundle(handle, bundleName, bundleDescription, 
            bundleVersion, imports, exports, natives, category, 
            resources, activator, executor, extras, files, null);
  }
  
  @Override
  public int createSignedBundle(int handle, 
      String bundleName, 
      String bundleDescription, 
      String bundleVersion, 
      String imports, 
      String exports, 
      String natives,
      String category, 
      String resources, 
      String activator, 
      String executor,
      Hashtable<String, String> extras, 
      Hashtable<String, String> files, 
      String bundleFile){
    try {
    Attributes attrs;

    log.entering(cn, "createSignedBundle");

    if (!initialized()) {
      return Support.NO_INIT;
    }

    Handle h = handleStore().get(handle);
    if (h==null) {
      return Support.HANDLE_NOT_FOUND;
    }
    
    // expand "{...}" tags in parameters
    bundleName = macroExpand(bundleName);
    // bundleName is expanded first so that {bundlename} in the remaining fields receives the final
    // name.
    imports = macroExpand(imports, bundleName, bundleVersion);
    exports = macroExpand(exports, bundleName, bundleVersion);
    category = macroExpand(category, bundleName, bundleVersion);
    resources = macroExpand(resources, bundleName, bundleVersion);
    activator = macroExpand(activator, bundleName, bundleVersion);
    executor = macroExpand(executor, bundleName, bundleVersion);
    // This is the same rewrite as in createBundle. Here imports, exports and bundleVersion must
    // not be null, because a null throws and the method returns -1.
    imports = imports.replaceAll(":([0-9]+[.][0-9]+[.][0-9]+)", ";specification-version=$1"); 
    
    // check that the input is valid
    log.fine("bundleName = " + bundleName);
    // Each dot-separated part may contain only letters, digits, spaces, underscores and hyphens.
    // StringTokenizer skips empty parts, so "a..b" passes while "a/b" fails. Any failure here is
    // thrown and ends as -1.
    StringTokenizer nameTokens = new StringTokenizer(bundleName, ".");
    String format = "[A-Za-z0-9 _-]*";
    while (nameTokens.hasMoreTokens()) {
      String part = nameTokens.nextToken();
      if (!part.matches(format)) {
        throw(new Exception("Invalid bundle name '"+bundleName+"', dot separated parts must match "+
                            "format: " + format));
      }
    }
    // The whole string must be three dot-separated digit groups, e.g. "1.0.0". Groups may be
    // empty, so ".." passes, while "1.0" fails.
    format = "[0-9]*[.][0-9]*[.][0-9]*";
    if (!bundleVersion.matches(format)) {
      throw(new Exception("Invalid bundle version '"+bundleVersion+"', must match format:"+format));
    }
    
    // add bundle and version to imports and exports
    if (imports.indexOf(bundleName) == -1) {
      String newImports = bundleName;
      if (imports != null && imports.length() > 0) {
        newImports = newImports +","+imports;
      }
      imports = newImports;
    }
 
    // Exports get the bundle itself with its version first, e.g.
    // "foo;specification-version=1.0.0,bar".
    if (exports.indexOf(bundleName) == -1) {
      String newExports = bundleName+";specification-version="+bundleVersion;
      if (exports.length() > 0) {
        newExports = newExports +","+exports;
      }
      exports = newExports;
    }
    
    // build manifest
    Manifest mf= new Manifest();
    attrs = mf.getMainAttributes();

    Date today = new Date();
    attrs.putValue( Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
    attrs.putValue(Attributes.Name.SIGNATURE_VERSION.toString(), "1.0");
    attrs.putValue("Created-By",
                   System.getProperty("java.version")+
                   " (" +
                   System.getProperty("java.vendor") +
                   ")");
    attrs.putValue("Bundle-Name", bundleName);
    // The symbolic name and the UUID share the form "org.knopflerfish:<name>:<version>".
    attrs.putValue("Bundle-SymbolicName", "org.knopflerfish:" + bundleName + ":" + bundleVersion);
    attrs.putValue("Bundle-Version", bundleVersion);
    attrs.putValue("Bundle-Description", bundleDescription);
    attrs.putValue("Bundle-Vendor", System.getProperty("user.name"));
    attrs.putValue("Bundle-Category", category);
    attrs.putValue("Bundle-UUID", "org.knopflerfish:" + bundleName + ":" + bundleVersion);
    attrs.putValue("Build-Date", today.toString());
    attrs.putValue("Bundle-Classpath", ".,.");

    // Optional headers are left out entirely when null or empty.
    if (imports != null && !imports.equals("")) {
      attrs.putValue("Import-Package", imports);
    }
    if (exports != null && !exports.equals("")) {
      attrs.putValue("Export-Package", exports);
    }
    if (natives != null && !natives.equals("")) {
      attrs.putValue("Bundle-Nativecode", natives);
    }
    if (resources != null && !resources.equals("")) {
      attrs.putValue("Resources", resources);
    }
    if (activator != null && !activator.equals("")) {
      attrs.putValue("Bundle-Activator", activator);
    }
    if (executor != null && !executor.equals("")) {
        attrs.putValue("Executor", executor);
    }
    if (extras != null) {
      Enumeration<String> keys = extras.keys();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        String value = extras.get(key);
        // Line breaks are stripped because a manifest header value must stay on one logical line;
        // a CR or LF would end the header. Values that expand to empty are not written.
        value = value.replaceAll("\n", "");
        value = value.replaceAll("\r", "");
        value = macroExpand(value, bundleName, bundleVersion);
        if (value != null && !value.equals("")) {
          attrs.putValue(key, value);
        }
      }
    }
      
    // add entries for all files
    boolean security = common.getConfiguration().getSecurity(); 
    String jarfilename;
    // Without a bundleFile, the output gets a name "tmp_<millis>_<random>.jar" in the temp
    // directory.
    if (bundleFile == null || bundleFile.equals("")) {
      MemoryFile jartempFile = new MemoryFile(getTempDir(), "tmp_"+
          System.currentTimeMillis()+"_"+
          Math.random()+
          ".jar");
      jarfilename = jartempFile.getAbsolutePath();
    } else {
      jarfilename = bundleFile;
    }
    String filename = null;
    MemoryFile tempFile = null;
    if (security) {
      tempFile = new MemoryFile(getTempDir(), "tmp_"+
                                System.currentTimeMillis()+"_"+
                                Math.random()+
                                ".jar");
      filename = tempFile.getAbsolutePath();
    } else {
      filename = jarfilename;
    }
    log.finer("creating unsigned jar file " + filename);
    MemoryFileOutputStream jfos = new MemoryFileOutputStream(filename);
    BufferedOutputStream bos = new BufferedOutputStream(jfos, 65536);
    // The manifest is written into the jar as soon as this stream is built. The SHA1-Digest
    // sections added to mf in the loop below therefore never reach this unsigned jar; they reach
    // the result only through signJar(filename, jarfilename, mf).
    JarOutputStream jarout = new JarOutputStream(bos, mf);
  
    MessageDigest digest = null; 
    if (security) digest = MessageDigest.getInstance("SHA1"); 

    Map<String,Attributes> entries = mf.getEntries();
    Base64 encoder = new Base64();
    
    long writtenBytes = 0;
    int r;
    if (files != null) {
      // loop through all files 
      byte[] buf = new byte[32768];
      Enumeration<String> fileKeys = files.keys();
      while (fileKeys.hasMoreElements()) {
        // Each entry gets its own Attributes, stored below as that entry's manifest section.
        attrs= new Attributes();
        String fn = fileKeys.nextElement();
        String file = files.get(fn);
        String jeName = fn;
        // Entries with an empty name are skipped, and no file is read for them.
        if ( jeName == null || jeName.equals("")) {
          // ignore empty names...
          continue;
        }
        // Jar entry names use '/', so Windows separators are converted.
        if (System.getProperty("file.separator").equals("\\")) {
          // use slash as file separator internally.
          jeName = jeName.replace('\\', '/');
        }
        JarEntry je = new JarEntry(jeName);
        MemoryFile f = new MemoryFile(file);
        // A directory entry gets no size.
        if (!f.isDirectory()) {
          // setting the size only makes any sense if not creating a directory (a subdir)
          je.setSize(f.length());
        }
      
        jarout.putNextEntry(je);
        try (BufferedInputStream bis = new BufferedInputStream(new MemoryFileInputStream(file), 65536)) {
          while ( (r = bis.read(buf, 0, buf.length)) > 0) {
            if (security) digest.update(buf, 0, r); 
            jarout.write(buf, 0, r);
            writtenBytes += r;
          }
        }
        if (security) {
          // digest() returns the hash and resets the MessageDigest, so each entry's value covers
          // only that file's bytes.
          String sha1Digest = new String(encoder.encode(digest.digest()));
          log.finest("file: "+je.getName()+" SHA1: " + sha1Digest);
          attrs.putValue("SHA1-Digest", sha1Digest); 
        }
        entries.put(je.getName(), attrs); 
      }
    }
    // Closing the JarOutputStream finishes the archive and closes bos and jfos in turn. The two
    // later closes act on streams that are already closed.
    jarout.close();
    bos.close();
    jfos.close();
    log.finest("wrote "+writtenBytes+" bytes");
    
    r = 0;
    if (security) {
      // Signing reads the unsigned temporary jar and writes jarfilename, using the manifest that
      // now holds one SHA1-Digest section per entry. When security is off, r stays 0 and the
      // unsigned jar at jarfilename is the result.
      r = signJar(filename, jarfilename, mf); 
      if (r==0) log.info("Signed Bundle jar created.");
    }
    
    h.addCreatedBundleFile(jarfilename);
    h.setLastCreatedBundle(bundleName);
    // The unsigned temporary jar exists only with security on, and it is deleted only when cleanup
    // is enabled.
    if (VallezaManagerFactory.isCleanup() && tempFile != null) {
      tempFile.delete();      
    }
    return r;
    } catch (Exception e) {
      log.severe("Exception in creating signed bundle: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      return Support.ERROR;
    }
  }
  
  /**
   * Signs a jar file using user's key
   * 
   * @param infile Jar file to be signed. 
   * @param outfile Resulting (signed) jar name
   * @return 0 if successful, otherwise an error code is returned
   */
  @Override
  public int signJar(String infile, String outfile) {
    return signJar(infile, outfile, null);
  }
  
  /**
   * Returns 0 on success, -2 when not initialized and -1 on any signing failure.
   */
  protected int signJar(String infile, String outfile, Manifest mf) {
    log.entering(cn, "signJar");
    if (!initialized()) {
      return Support.NO_INIT;
    }
    try {
      JarSigner js = new JarSigner(conn().getKeyStoreManager(), log, common);
      log.finer("signing jar...");
      if (mf==null) {
        js.signJar(infile, outfile);
      } else {
        js.signJar(infile, outfile, mf);
      }
    } catch (Exception e) {
      log.severe("Exception in signing jar: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      return Support.ERROR;
    }
    log.fine("Jar signed.");
    return 0;
  }
  
  /**
   * Upload the last created bundle file to the server.
   * 
   * @param handle User handle
   * @return 0 if successful, otherwise an error code is returned
   */
  @Override
  public int uploadBundle(int handle) {
    log.entering(cn, "uploadBundle(int)");

    if (!initialized()) {
      return Support.NO_INIT;
    }

    Handle h = handleStore().get(handle);
    if (h==null) {
      return Support.HANDLE_NOT_FOUND;
    }
    
    String bundleFile = h.getLastCreatedBundleFile();
    
    // -701 means no bundle file has been recorded for this handle.
    if (bundleFile == null) {
      return Support.UPLOAD_NO_BUNDLE;
    }    
    
    return uploadBundle(handle, bundleFile);

  }
  
  @Override
  public int uploadBundle(int handle, String bundleFile) {
    String filename;
    String localFile; 
    
    log.entering(cn, "uploadBundle");

    if (!initialized()) {
      return Support.NO_INIT;
    }

    Handle h = handleStore().get(handle);
    if (h==null) {
      return Support.HANDLE_NOT_FOUND;
    }
    
    MemoryFile bf = new MemoryFile(bundleFile);
    localFile = bf.getAbsolutePath();

    // A missing local file gives -702, and a failed transfer gives -703.
    if (!bf.exists()) {
      log.severe("file to be uploaded does not exist: " + localFile);
      return Support.UPLOAD_NO_FILE;
    } 
    filename = bf.getName();
    
    try {
      // Bundles go to "/tmp/bundles-<handle name>/". approveUploadedBundles names the same
      // directory, so the two must change together.
      conn().put(localFile, "/tmp/bundles-"+h.getName()+"/"+filename, h);
      log.info("bundle uploaded.");
    } catch (Exception e) {
      log.severe("Exception while uploading file: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      return Support.UPLOAD_FAILED;
    }

    return 0;
  }
  
  @Override
  public int approveUploadedBundles(int handle) {

    log.entering(cn, "approveUploadedBundles");

    if (!initialized()) {
      log.severe("not initialized.");
      return Support.NO_INIT;
    }

    Handle h = handleStore().get(handle);
    if (h==null) {
      return Support.HANDLE_NOT_FOUND;
    }    

    try {
      Vector params = new Vector();
      // This directory name must match the upload path in uploadBundle, "/tmp/bundles-<handle
      // name>/".
      params.add("bundles-"+h.getName());
      String ret;
      try {
        // try to call asynchronous method
        do {
          ret = (String)conn().execute("bundle.approveFilesAsync", params);
          log.fine("approve returned: "+ret);
          if (ret.equals("wait")) {
            long pollTime = poller().getPollTime();
            log.finest("waiting "+pollTime+" ms...");
            Thread.sleep(pollTime);
          }
        } while (ret.equals("wait"));
      } catch (XmlRpcException xre) {
        // Only a method missing on the server falls back to the synchronous call. Any other
        // XML-RPC error propagates and yields -801.
        if (!xre.getMessage().startsWith("java.lang.NoSuchMethodException")) {
          throw xre;
        }
        log.info("Using old sync approveFiles");
        ret = (String)conn().execute("bundle.approveFiles", params);
        log.fine("approve returned: "+ret);
      }
    } catch (Exception e) {
      log.severe("approveFiles failed: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      if (e instanceof VallezaException) {
        return ((VallezaException)e).getErrorCode();
      }
      return Support.APPROVE_FAILED;
    }

    log.info("Bundles approved.");
    return 0;
  }
  
  /**
   * Uses the bundle given the bundle name.
   * 
   * @param handle User handle
   * @param bundleName Name of the bundle to use
   * @return 0 if opening was successful, otherwise an error code is returned
   */
  @Override
  public int useBundle(int handle, String bundleName) {
    log.entering(cn, "useBundle");

    if (!initialized()) {
      log.severe("not initialized.");
      return Support.NO_INIT;
    }

    Handle h = handleStore().get(handle);
    if (h==null) {
      return Support.HANDLE_NOT_FOUND;
    }
    // The name is stored before the lookup. After a failure, the handle keeps this name together
    // with the returned id, which may be negative.
    h.setBundle(bundleName);
    log.finer("bundleName = " + bundleName);
    try {
      Vector params = new Vector();
      params.add(bundleName);
      int bundleId = ((Integer)conn().execute("bundle.getBundleId", params)).intValue();
      log.finer("got BundleId = " + bundleId);
      h.setBundleId(bundleId);
      // A negative id means the server found no bundle, and this ends in -201.
      if (bundleId < 0) {
        throw(new Exception("No bundle found."));
      }
    } catch (Exception e) {
      log.severe("getBundleId failed: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      if (e instanceof VallezaException) {
        return ((VallezaException)e).getErrorCode();
      }
      return Support.BUNDLE_NOT_FOUND;
    }
    log.info("Using bundle \""+bundleName+"\" id "+h.getBundleId());
    return 0;
  }

  /**
   * Uses the bundle given the bundle prefix and bundle name.
   * 
   * @param handle User handle
   * @param bundlePrefix Prefix of the bundle you want to use
   * @param bundleName Name of the bundle to use
   * @return 0 if opening was successful, otherwise an error code is returned
   */
  @Override
  public int useBundle(int handle, String bundlePrefix, String bundleName) {
    log.entering(cn, "useBundle");

    if (!initialized()) {
      log.severe("not initialized.");
      return Support.NO_INIT;
    }

    Handle h = handleStore().get(handle);
    if (h == null) {
      return Support.HANDLE_NOT_FOUND;
    }
    try {
      Vector params = new Vector();
      params.add(bundlePrefix);
      params.add(bundleName);
      // The bundle name is fetched afterwards from the server, so the handle holds the server's
      // name rather than the given prefix and name.
      int bundleId = ( (Integer) conn().execute("bundle.getBundleId", params)). intValue();
      log.finer("got BundleId = " + bundleId);
      h.setBundleId(bundleId);
      if (bundleId < 0) {
        throw (new Exception("No bundle found."));
      }
    } catch (Exception e) {
      log.severe("getBundleId failed: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      if (e instanceof VallezaException) {
        return ( (VallezaException) e).getErrorCode();
      }
      return Support.BUNDLE_NOT_FOUND;
    }
    try {
      Vector params = new Vector();
      params.add(Integer.valueOf(h.getBundleId()));
      String bname = (String)conn().execute("bundle.getBundleName", params);
      h.setBundle(bname);
      log.fine("bundle name = " + bname);
    } catch (Exception e) {
      log.severe("Exception while fetching bundle name: " + e);
      log.fine(Arrays.toString(e.getStackTrace()));
      if (e instanceof VallezaException) {
        return ( (VallezaException) e).getErrorCode();
      }
      return Support.ERROR;
    }
    
    log.info("Using bundle \"" + h.getBundle() + "\" id "+h.getBundleId());
    return 0;
  }

  /**
   * Check if bundle exists.
   *
   * @param bundleName Name of the bundle to check
   * @return true if bundle exists, false otherwise
   */
  @Override
  public boolean bundleExists(String bundleName) {
    log.entering(cn, "bundleExists");

    if (!initialized()) {
      log.severe("not initialized when bundleExists called");
      return false;
    }

    boolean exists = false;
    try {
      Vector params = new Vector();
      params.add(bundleName);
      exists = ((Boolean)conn().execute("bundle.exists", params)).booleanValue();
      log.fine("bundle \""+bundleName+"\" exists? " + exists);
    } catch (Exception e) {
      // Any failure returns false, which cannot be told apart from a missing bundle.
      log.severe("Exception: " + e);
    }
    return exists;
  }

  /**
   * Check if a given version of a bundle exists.
   *
   * @param bundleName Name of the bundle to check
   * @param bundleVersion Version of the bundle to check
   * @return true if bundle version exists, false otherwise
   */
  @Override
  public boolean bundleVersionExists(String bundleName, String bundleVersion) {
    log.entering(cn, "bundleExistsVersion");

    if (!initialized()) {
      log.severe("not initialized when bundleVersionExists called");
      return false;
    }

    boolean exists = false;
    try {
      Vector params = new Vector();
      params.add(bundleName);
      params.add(bundleVersion);
      exists = ((Boolean)conn().execute("bundle.existsVersion", params)).booleanValue();
      log.fine("bundle \""+bundleName+"\", version \""+bundleVersion+"\" exists? " + exists);
    } catch (Exception e) {
      log.severe("Exception: " + e);
    }
    return exists;
  }

  /**
   * Check if bundle exists.
   *
   * @param bundlePrefix Prefix of the bundle to check
   * @param bundleName Name of the bundle to check
   * @return true if bundle exists, false otherwise
   */
  @Override
  public boolean bundleExists(String bundlePrefix, String bundleName) {
    log.entering(cn, "bundleExists");

    if (!initialized()) {
      log.severe("not initialized when bundleExists called");
      return false;
    }

    boolean exists = false;
    try {
      Vector params = new Vector();
      params.add(bundlePrefix);
      params.add(bundleName);
      exists = ( (Boolean) conn().execute("bundle.exists", params)).booleanValue();
    } catch (Exception e) {
      log.severe("Exception: " + e);
    }
    return exists;
  }
  
  /**
   * Gets the ID number of the bundle
   * 
   * @param handle User handle
   * @return bundleId for this bundle
   */
  @Override
  public int getBundleId(int handle) {
    log.entering(cn, "getBundleId");

    if (!initialized()) {
      log.severe("not initialized.");
      return Support.NO_INIT;
    }

    Handle h = handleStore().get(handle);
    // The error values -2 and -3 share the return value with bundle ids, and a negative id also
    // marks a bundle that was not found.
    if (h==null) {
      return Support.HANDLE_NOT_FOUND;
    }
    
    return h.getBundleId();
  }
  
  /**
   * Arguments are passed to bundle.getBundles by position. On any failure, or when not
   * initialized, an empty list is returned.
   */
  public Vector<Hashtable<String,String>> getBundles(String orderKey,
                                                  boolean desc,
                                                  int limit,
                                                  int offset,
                                                  Vector<String> searchKeys,
                                                  Vector<String> searchValues) {
    if (!initialized()) {
      log.severe("not initialized.");
      return new Vector<Hashtable<String,String>>();
    }
    Vector params = new Vector();
    params.add(orderKey);
    params.add(Boolean.valueOf(desc));
    params.add(Integer.valueOf(limit));
    params.add(Integer.valueOf(offset));
    params.add(searchKeys);
    params.add(searchValues);
    try {
      return (Vector<Hashtable<String,String>>)conn().execute("bundle.getBundles", params);
    } catch (Exception e) {
      log.severe("Exception: " + e);
      return new Vector<Hashtable<String,String>>();
    }
    
  }
  
  public boolean removeBundle(int bundleId) {
    if (!initialized()) {
      log.severe("not initialized.");
      return false;
    }
    Vector params = new Vector();
    params.add(Integer.valueOf(bundleId));
    try {
      // A false result can mean either that the server said no or that the call failed.
      return ((Boolean)conn().execute("bundle.removeBundle", params)).booleanValue();
    } catch (Exception e) {
      log.severe("Exception: " + e);
      return false;
    }
  }
  
  /**
   * Sets the ID number of the bundle
   * 
   * @param handle User handle
   * @param bundleId ID of the bundle.
   * @return 0 if successful, error code otherwise
   */
  @Override
  public int setBundleId(int handle, int bundleId) {
    log.entering(cn, "setBundleId");

    if (!initialized()) {
      log.severe("not initialized.");
      return Support.NO_INIT;
    }

    Handle h = handleStore().get(handle);
    if (h==null) {
      return Support.HANDLE_NOT_FOUND;
    }
    h.setBundleId(bundleId);
    return 0;
  }
  
  /**
   * Gets the name of the last bundle created.
   * 
   * 
   * @param handle User handle
   * @return Name of the last created bundle
   */
  @Override
  public String getLastCreatedBundleName(int handle) {
    log.entering(cn, "getLastCreatedBundleName");

    if (!initialized()) {
      log.severe("not initialized.");
      return "";
    }

    Handle h = handleStore().get(handle);
    if (h==null) {
      return "";
    }
    
    return h.getLastCreatedBundle();
  }

  /**
   * Expands the {user}, {random} and {timestamp} macros in strings.
   * 
   * @param text String to be expanded
   * @return Expanded string or null if text is null.
   */
  private String macroExpand(String text) {
    return macroExpand(text, null, null);
  }
  
  /**
   * Expands the {user}, {random}, {timestamp}, {bundlename} and
   * {bundleversion} macros in strings.
   * 
   * @param text String to be expanded
   * @param bundleName Bundle name to be used in macro expansion
   * @param bundleVersion Bundle version
   * @return Expanded string or null if text is null.
   */
  private String macroExpand(String text, String bundleName, String bundleVersion) {
    if (text == null) {
      return null;
    }
    String ret = text;
    // {user} and {random} are resolved only when present, so the login is not fetched otherwise.
    // One random number serves every {random} in this string, but each call draws a new one.
    if (ret.contains("{user}")) {
      String userLogin = common.getGM().getUserLogin();
      // The replacement is regex replacement text, so a '$' or '\' in the value is interpreted
      // rather than copied.
      ret = ret.replaceAll("\\{user\\}", userLogin);
    }
    if (ret.contains("{random}")) {
      String random = Long.toString(Math.round(Math.random()*1000000));
      ret = ret.replaceAll("\\{random\\}", random);
    }
    ret = ret.replaceAll("\\{timestamp\\}", Long.toString(System.currentTimeMillis()));
    // {bundlename} and {bundleversion} stay as they are when no name or version is given, as in
    // the one-argument form.
    if (bundleName != null) {
      ret = ret.replaceAll("\\{bundlename\\}", bundleName); 
    }
    if (bundleVersion != null) {
      ret = ret.replaceAll("\\{bundleversion\\}", bundleVersion);
    }
    return ret;
  }

}
