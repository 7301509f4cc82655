package fi.valleza.user;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Valleza Software Toolkit includes a ResultManager for the retrieval and
 * management of results.
 */
class ResultManagerImpl extends Base implements ResultManager {

    ResultManagerImpl(Common c, Logger log) {
        super(c, log);
    }

    /**
     * Enable streaming of results from partial projects.
     *
     * @param handle         the handle to the project
     * @param streamResults  a boolean value, tells if we enable streaming
     * @return zero on success, negative on error
     */
    public int setStreamResults(int handle, boolean streamResults) {
        log.entering(cn, "setStreamResults");
        if (!initialized()) return Support.NO_INIT;
        Handle h = handleStore().get(handle);
        if (h == null) return Support.HANDLE_NOT_FOUND;
        h.setStreamResults(streamResults);
        return 0;
    }

    /**
     * Enable the use of intermediate results.
     *
     * @param handle                     the handle to the project
     * @param useIntermediateResults     a boolean value, tells if we enable intermediate results
     * @return zero on success, negative on error
     */
    public int setUseIntermediateResults(int handle, boolean useIntermediateResults) {
        log.entering(cn, "setUseIntermediateResults");
        if (!initialized()) return Support.NO_INIT;
        Handle h = handleStore().get(handle);
        if (h == null) return Support.HANDLE_NOT_FOUND;
        h.setUseIntermediateResults(useIntermediateResults);
        return 0;
    }

    /**
     * Get intermediate filenames.
     *
     * @param handle      the handle to the project
     * @return array of results
     */
    public String[] getNewIntermediateResultFilenames(int handle) {
        log.entering(cn, "getNewIntermediateResultFilenames");
        if (!initialized()) return null;
        Handle h = handleStore().get(handle);
        if (h == null) return null;
        int projectId = h.getProjectId();
        if (projectId < 0) return null;

        Vector params = new Vector();
        params.add(projectId);

        String[] results = new String[0];
        try {
            log.fine("call getNewIntermediateResultFilenames (" + projectId + ")");
            String method = "project.getIntermediateResultFilenames";
            Vector<String> preresults = (Vector)conn().execute(method, params);
            results = preresults.toArray(results);
        } catch (Exception e) {
            log.severe("getNewIntermediateResultFilenames failed: " + e);
            log.fine(Arrays.toString(e.getStackTrace()));
        }

        return results;
    }

    /**
     * Downloads the zipped results from the project after project has completed.
     * Same as calling downloadResult(handle, false).
     *
     * @param handle the handle to the project
     * @return 0 if results were downloaded succesfully, error code otherwise
     * @see #downloadResult(int, boolean)
     */
    public int downloadResult(int handle) {
        return downloadResult(handle, false);
    }

    /**
     * Downloads the zipped results from the project after project has completed.
     * Same as calling downloadResult(handle, allowPartial, false).
     * @see #downloadResult(int, boolean, boolean)
     */
    public int downloadResult(int handle, boolean allowPartial) {
        return downloadResult(handle, allowPartial, false);
    }

    /**
     * Downloads the results from the project after project has completed. The retrieved results will be stored to a directory
     * specified with the setDownloadDir method. After retrieving it's possible to call getResultFile to get the path
     * and filename of the zip-file containing the results or the unzip method to unpack the zip file.
     *
     * @param handle the handle to the project
     * @return 0 if results were downloaded succesfully, error code otherwise
     * @see Common#RETRIEVE_RESULT_SUCCESS
     * @see Common#RETRIEVE_RESULT_ABORT
     * @see Common#RETRIEVE_RESULT_FAILED
     * @see #downloadResult(int)
     * @see #downloadResult(int, boolean)
     * @see #setDownloadDir(int, String)
     * @see #getResultFile(int)
     * @see #unzip(int)
     */
    public int downloadResult(int handle, boolean allowPartial, boolean streamOnly) {
        log.entering(cn, "downloadResult");
        if (!initialized()) return Support.NO_INIT;
        Handle h = handleStore().get(handle);
        if (h == null) return Support.HANDLE_NOT_FOUND;

        if (h.getStreamResults() && h.isDone()) {
            // streamed results are a special case, do nothing and just set the generic result file
            h.setResultFile("streamed");
            return 0;
        }

        int projectId = h.getProjectId();
        if (projectId < 0) return Support.DOWNLOAD_NO_PROJECT;

        String directory = h.getDownloadDir();
        if (directory == null) return Support.DOWNLOAD_NO_DIR;

        log.finer("directory = " + directory);
        MemoryFile dir = new MemoryFile(directory);
        log.finest("exists = " + dir.exists());

        if ((dir == null) || (!(dir.exists() || dir.mkdirs()))) {
            log.severe("Result download directory creation failed.");
            return Support.DOWNLOAD_NO_DIR;
        }

        // set query string parts to request partial results if needed
        String path = "/result/?projectid=" + projectId;
        if (allowPartial || h.getAllowPartial()) path += "&partial=1";

        String to = directory + MemoryFile.separator + "project" + projectId;

        log.finer("downloading from server "+path+" to "+to);

        boolean s = false;
        long sleep = 0;
        try {
            h.setResultFile(to);
            s = h.getStreamResults() || streamOnly;

            do {
                if (sleep>0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException ee) {
                    }
                }

                sleep = conn().get(path, to, h, s);

                // partial downloads are not retried
                if (allowPartial) sleep = 0;
            } while (sleep>0);

            log.info("Result downloaded to "+to);
            return 0;
        } catch (Exception e) {
            if (s && allowPartial) {
                Vector f = h.getStreamedFiles();
                if ((f != null) && (f.size()>0)) {
                    h.setResultFile("streamed");
                    return 0;
                }
            }
            h.setResultFile(null);
            log.severe("Exception getting file: " + e);
            log.fine(Arrays.toString(e.getStackTrace()));
            return Support.DOWNLOAD_FAILED;
        }
    }

    /**
     * Rezip streamed results.
     * Does the rezip on demand from the files that were streamed.
     */
    private String rezip(Handle h) {
        log.entering(cn, "rezip");
        int projectId = h.getProjectId();
        if (projectId == -1) {
            log.severe("ReZipping results failed, projectis is -1.");
            return null;
        }

        String directory = h.getDownloadDir();
        if (directory == null) {
            log.severe("ReZipping results failed, downloadDir=null.");
            return null;
        }

        MemoryFile dir = new MemoryFile(directory);
        if ((dir == null) || (!(dir.exists() || dir.mkdirs()))) {
            log.severe("Result download directory creation failed.");
            return null;
        }

        // set the filename for download destination
        String f = directory + MemoryFile.separator + "project" + projectId;

        Vector unzipped = h.getUnzipFiles();
        if ((unzipped==null) || unzipped.size() == 0) {
            log.severe("ReZipping results failed, unzipFiles="+unzipped);
            return null;
        }

        Vector<String> files = new Vector<String>(unzipped);
        try (ZipOutputStream zos = new ZipOutputStream(new MemoryFileOutputStream(f))) {
            zos.setLevel(ZipOutputStream.STORED);

            for (int i=0; i<files.size(); i++) {
                String filename = files.get(i);
                MemoryFile file = new MemoryFile(filename);
                ZipEntry ze = new ZipEntry(file.getName());
                zos.putNextEntry(ze);
                byte[] buffer = new byte[65535];
                int count = 0;
                try (MemoryFileInputStream fis = new MemoryFileInputStream(file)) {
                    while ((count = fis.read(buffer)) > 0) zos.write(buffer, 0, count);
                }
            }

            zos.finish();
            zos.flush();
            return f;
        } catch (Exception e) {
            log.severe("ReZipping results failed: " + e);
            return null;
        }
    }

    /**
     * Return a path and filename to file containing the zipped results.
     *
     * @param handle the handle to the project
     * @return path and filename or null if not available
     */
    public String getResultFile(int handle) {
        log.entering(cn, "getResultFile");

        if (!initialized()) return null;
        Handle h = handleStore().get(handle);
        if (h == null) return null;

        String fn = h.getResultFile();
        if ((fn != null) && fn.equals("streamed")) {
            // streamed results create the zip only when requested
            return rezip(h);
        } else {
            return fn;
        }
    }

    /**
     * Unzip the file.
     * If the zip contains an entry called filelist, the unzipped file listing of the handle is taken from it.
     *
     * @param handle the handle to the project
     * @return 0 on success, negative error code otherwise
     */
    public int unzip(int handle) {
        log.entering(cn, "unzip");
        if (!initialized()) return Support.NO_INIT;
        Handle h = handleStore().get(handle);
        if (h == null) return Support.HANDLE_NOT_FOUND;

        String dataDir = h.getUnzipDirectory();
        String rf = h.getResultFile();
        if (rf == null) return Support.UNZIP_NO_RESULT;
        if (rf.equals("streamed")) return 0; // streamed results have nothing to unzip

        MemoryFile f = new MemoryFile(rf);
        MemoryFile df = new MemoryFile(dataDir);
        if ((df == null) || (!(df.exists() || df.mkdirs()))) {
            log.severe("Unzip directory creation failed.");
            return Support.UNZIP_ERROR;
        }

        ZipInputStream zi;
        try {
            zi = new ZipInputStream(new BufferedInputStream(new MemoryFileInputStream(f)));
        } catch (Exception e) {
            log.severe("Exception while opening result zip: " + e);
            return Support.UNZIP_ERROR;
        }

        h.getStatusWindow().beginUnzip(h);

        int fileCount = 0;
        try {
            ZipEntry ze = null;
            h.clearUnzipFiles();
            byte[] buf = new byte[40960];
            boolean addFiles = true;
            Vector<String> filelist = null;

            while ((ze = zi.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    MemoryFile d = new MemoryFile(ConnectionWrapper.entryPath(dataDir, ze.getName()));
                    log.finest("creating dir " + d.getAbsolutePath());
                    if (!d.mkdir()) {
                        log.severe("directory creation failed");
                        h.getStatusWindow().endUnzip(h);
                        zi.close();
                        return Support.UNZIP_ERROR;
                    }
                } else {
                    if (ze.getName().equals("filelist")) {
                        addFiles = false; // we have filelist and should created the names from that
                        h.clearUnzipFiles();
                        ObjectInputStream ois = filelistInputStream(zi);
                        filelist = (Vector<String>)ois.readObject();
                        // the filelist entry is not counted as an unzipped file
                        continue;
                    } else {
                        MemoryFile of = new MemoryFile(ConnectionWrapper.entryPath(dataDir, ze.getName()));
                        log.finest("creating file " + of.getAbsolutePath());
                        try (MemoryFileOutputStream fos = new MemoryFileOutputStream(of)) {
                            int l;
                            while ((l = zi.read(buf, 0, buf.length)) > 0) {
                                fos.write(buf, 0, l);
                            }
                        }
                        if (addFiles) h.addUnzipFile(of.getAbsolutePath());
                    }
                }
                fileCount++;
                h.updateUnzip(fileCount);
            }

            if (!addFiles && (filelist != null)) {
                // add the files named in filelist, fail on a missing one
                Iterator i = filelist.iterator();
                while (i.hasNext()) {
                    String fn = (String)i.next();
                    MemoryFile of = new MemoryFile(dataDir + MemoryFile.separator + fn);
                    if (of.exists()) {
                        h.addUnzipFile(of.getAbsolutePath());
                    } else {
                        log.severe("missing file in result zip "+fn);
                        zi.close();
                        return Support.UNZIP_ERROR;
                    }
                }
            }

            log.info("Unzipped files to " + dataDir);
            h.getStatusWindow().endUnzip(h);

        } catch (Exception e) {
            log.severe("Exception while unzipping result: " + e);
            if (zi != null) try {
                zi.close();
            } catch (IOException ee) {
            }
            return Support.UNZIP_ERROR;
        }

        try {
            zi.close();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Opens an object stream for reading the filelist entry, which holds a Vector of Strings.
     */
    static ObjectInputStream filelistInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals("java.util.Vector") && !name.equals("[Ljava.lang.Object;")
                        && !name.equals("java.lang.String")) {
                    throw new InvalidClassException(name, "unexpected class in filelist");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Return the path to directory containing the unzipped files.
     *
     * @param handle the handle to the project
     * @return the path
     */
    public String getResultDirectory(int handle) {
        log.entering(cn, "getResultDirectory");
        if (!initialized()) return null;
        Handle h = handleStore().get(handle);
        if (h == null) return null;
        return h.getUnzipDirectory();
    }

    /**
     * Returns an array containing file names of the retrieved files.
     *
     * @param handle the handle to the project
     * @return Complete paths to result files
     */
    public String[] getResultFiles(int handle) {
        log.entering(cn, "getResultFiles");
        if (!initialized()) return null;
        Handle h = handleStore().get(handle);
        if (h == null) return null;

        String[] array = null;
        Vector<String> files = h.getUnzipFiles();
        if (files != null) {
            array = new String[files.size()];
            array = files.toArray(array);
            log.finest("returning " + array.length + " filenames");
        }
        return array;
    }

    /**
     * Returns an array containing new streamed file names since last call to the method.
     *
     * @param handle the handle to the project
     * @return file names
     */
    public String[] getNewStreamedResultFiles(int handle) {
        log.entering(cn, "getNewStreamedResultFiles");
        if (!initialized()) return null;
        Handle h = handleStore().get(handle);
        if (h == null) return null;

        String[] array = null;
        Vector<String> files = h.getNewStreamedFiles();
        if (files != null) {
            array = new String[files.size()];
            array = files.toArray(array);
        }
        return array;
    }

    /**
     * Returns an array containing new intermediate file names since last call to the method.
     *
     * @param handle the handle to the project
     * @return file names
     */
    public String[] getNewIntermediateResultFiles(int handle) {
        log.entering(cn, "getNewIntermediateResultFiles");
        if (!initialized()) return null;
        Handle h = handleStore().get(handle);
        if (h == null) return null;

        String[] array = null;
        Vector<String> files = h.getNewIntermediateFiles();
        if (files != null) {
            array = new String[files.size()];
            array = files.toArray(array);
        }
        return array;
    }

    /**
     * Returns an array containing all retrieved streamed files since downloadResult.
     *
     * @param handle the handle to the project
     * @return file names
     */
    public String[] getStreamedResultFiles(int handle) {
        log.entering(cn, "getStreamedResultFiles");
        if (!initialized()) return null;
        Handle h = handleStore().get(handle);
        if (h == null) return null;

        String[] array = null;
        Vector<String> files = h.getStreamedFiles();
        if (files != null) {
            array = new String[files.size()];
            array = files.toArray(array);
        }
        return array;
    }

    /**
     * Returns the filename of a streamed file.
     *
     * @param handle the handle to the project
     * @return full path and filename
     */
    public String getStreamedResultFileName(int handle, int index) {
        return (getStreamedResultFiles(handle))[index];
    }

    /**
     * Returns the number of streamed result files.
     *
     * @param handle the handle to the project
     * @return number of files
     */
    public int getStreamedResultFilesCount(int handle) {
        String[] files = getStreamedResultFiles(handle);
        if (files == null) return 0;
        else return files.length;
    }

    /**
     * Returns the file name of a result file that has been unpacked.
     *
     * @param handle the handle to the project
     * @return full path and filename
     */
    public String getResultFileName(int handle, int index) {
        return (getResultFiles(handle))[index];
    }

    /**
     * Returns the number of files in the result zip-file.
     *
     * @param handle the handle to the project
     * @return number of files
     */
    public int getResultFileCount(int handle) {
        if (!initialized()) return 0;
        Handle h = handleStore().get(handle);
        if (h == null) return 0;
        return h.getFilesSize();
    }

    /**
     * Set's the directory on the local filesystem the results files will be downloaded to. The directory
     * is created to the path if needed.
     *
     * @param handle    the handle to the project
     * @param directory full path to the directory
     * @return return value
     */
    public int setDownloadDir(int handle, String directory) {
        log.entering(cn, "setDownloadDir");
        if (!initialized()) return Support.NO_INIT;
        Handle h = handleStore().get(handle);
        if (h == null) return Support.HANDLE_NOT_FOUND;
        h.setDownloadDir(directory);
        return 0;
    }

    /**
     * Set's the directory on the local filesystem the result files will be unzipped to. The directory
     * is created to the path if needed.
     *
     * @param handle    the handle to the project
     * @param directory full path to the directory
     * @return return value
     */
    public int setUnzipDir(int handle, String directory) {
        log.entering(cn, "setUnzipDir");
        if (!initialized()) return Support.NO_INIT;
        Handle h = handleStore().get(handle);
        if (h == null) return Support.HANDLE_NOT_FOUND;
        h.setUnzipDirectory(directory);
        return 0;
    }

    /**
     * Sets the path to a result zip-file. Result file can be set directly using this method or indirectly
     * using downloadResult. Result file can be unzipped.
     *
     * @param handle the handle to the project
     * @param file   the path to the file
     * @return zero on success, -3 if handle not found from store
     */
    public int setResultFile(int handle, String file) {
        log.entering(cn, "setResultFile");
        if (!initialized()) return Support.NO_INIT;
        Handle h = handleStore().get(handle);
        if (h == null) return Support.HANDLE_NOT_FOUND;
        h.setResultFile(file);
        return 0;
    }

    /**
     * Returns the number of files that was downloaded from the server.
     *
     * @param handle the handle to the project
     * @return int
     */
    public int getFilesReceived(int handle) {
        log.entering(cn, "getFilesReceived");
        if (!initialized()) return Support.NO_INIT;
        Handle h = handleStore().get(handle);
        if (h == null) return Support.HANDLE_NOT_FOUND;
        return h.getFilesReceived();
    }

    /**
     * Set the number of files downloaded from the server.
     * @param handle      the handle to the project
     * @param count       number of file received
     */
    public int setFilesReceived(int handle, int count) {
        log.entering(cn, "setFilesReceived");
        if (!initialized()) return Support.NO_INIT;
        Handle h = handleStore().get(handle);
        if (h == null) return Support.HANDLE_NOT_FOUND;
        h.setFilesReceived(count);
        return 0;
    }

    /**
     * Set the allowPartial parameter for a handle
     * @param handle      the handle to the project
     * @param allowPartial on/off
     */
    public int setAllowPartial(int handle, boolean allowPartial) {
        log.entering(cn, "setAllowPartial");
        if (!initialized()) return Support.NO_INIT;
        Handle h = handleStore().get(handle);
        if (h == null) return Support.HANDLE_NOT_FOUND;
        h.setAllowPartial(allowPartial);
        return 0;
    }
}
