package fi.valleza.user;

/**
 * Valleza Software Toolkit includes a ResultManager for the retrieval and
 * management of results.
 */
public interface ResultManager {

    /**
     * Enable streaming of results from partial projects.
     *
     * @param handle         the handle to the project
     * @param streamResults  a boolean value, tells if we enable streaming
     * @return zero on success, negative on error
     */
    int setStreamResults(int handle, boolean streamResults);

    /**
     * Enable using of intermediate results.
     *
     * @param handle                    the handle to the project
     * @param useIntermediateResults    a boolean value, tells if we enable intermediate results
     * @return zero on success, negative on error
     */
    int setUseIntermediateResults(int handle, boolean useIntermediateResults);

    /**
     * Downloads the zipped results from the project after project has completed.
     *
     * @param handle the handle to the project
     * @return 0 if results were downloaded successfully, error code otherwise
     * @see Common#RETRIEVE_RESULT_SUCCESS
     * @see Common#RETRIEVE_RESULT_ABORT
     * @see Common#RETRIEVE_RESULT_FAILED
     */
    int downloadResult(int handle);

    /**
     * Downloads the zipped results from the project after project has completed.
     *
     * @param handle       the handle to the project
     * @param allowPartial should partial results be allowed
     * @return 0 if results were downloaded successfully, error code otherwise
     * @see Common#RETRIEVE_RESULT_SUCCESS
     * @see Common#RETRIEVE_RESULT_ABORT
     * @see Common#RETRIEVE_RESULT_FAILED
     * @see #downloadResult(int, boolean, boolean)
     */
    int downloadResult(int handle, boolean allowPartial);

    /**
     * Downloads the results from the project after project has completed. The retrieved results will be stored to a directory
     * specified with the setDownloadDir method. After retrieving it's possible to call getResultFile to get the path
     * and filename of the zip-file containing the results or the unzip method to unpack the zip file.
     *
     * @param handle       the handle to the project
     * @param allowPartial should partial results be allowed
     * @param streamedOnly download the results as a stream
     * @return 0 if results were downloaded successfully, error code otherwise
     * @see Common#RETRIEVE_RESULT_SUCCESS
     * @see Common#RETRIEVE_RESULT_ABORT
     * @see Common#RETRIEVE_RESULT_FAILED
     * @see #downloadResult(int)
     * @see #downloadResult(int, boolean)
     * @see #setDownloadDir(int, String)
     * @see #getResultFile(int)
     * @see #unzip(int)
     */
    int downloadResult(int handle, boolean allowPartial, boolean streamedOnly);

    /**
     * Return a path and filename to file containing the zipped results.
     *
     * @param handle the handle to the project
     * @return path and filename or null if not available
     */
    String getResultFile(int handle);

    /**
     * Unzip the result file.
     *
     * @param handle the handle to the project
     * @return 0 on success, negative error code otherwise
     */
    int unzip(int handle);

    /**
     * Return the path to directory containing the unzipped files.
     *
     * @param handle the handle to the project
     * @return the path
     */
    String getResultDirectory(int handle);

    /**
     * Returns an array containing file names of the retrieved files.
     *
     * @param handle the handle to the project
     * @return Complete paths to result files
     */
    String[] getResultFiles(int handle);

    /**
     * Returns an array containing new streamed file names since last call to the method.
     *
     * @param handle the handle to the project
     * @return file names
     */
    String[] getNewStreamedResultFiles(int handle);

    /**
     * Returns an array containing new intermediate file names since last call to the method.
     *
     * @param handle the handle to the project
     * @return file names
     */
    String[] getNewIntermediateResultFiles(int handle);

    /**
     * Returns the intermediate result file names of the project from the server.
     *
     * @param handle the handle to the project
     * @return file names
     */
    String[] getNewIntermediateResultFilenames(int handle);

    /**
     * Returns an array containing all retrieved streamed files since downloadResult.
     *
     * @param handle the handle to the project
     * @return file names
     */
    String[] getStreamedResultFiles(int handle);

    /**
     * Returns the filename of a streamed file.
     *
     * @param handle the handle to the project
     * @return full path and filename
     */
    String getStreamedResultFileName(int handle, int index);

    /**
     * Returns the number of streamed result files.
     *
     * @param handle the handle to the project
     * @return number of files
     */
    int getStreamedResultFilesCount(int handle);

    /**
     * Returns the file name of a result file that has been unpacked.
     *
     * @param handle the handle to the project
     * @return full path and filename
     */
    String getResultFileName(int handle, int index);

    /**
     * Returns the number of files in the result zip-file.
     *
     * @param handle the handle to the project
     * @return number of files
     */
    int getResultFileCount(int handle);

    /**
     * Set's the directory on the local filesystem the result files will be downloaded to. The directory
     * is created to the path if needed.
     *
     * @param handle    the handle to the project
     * @param directory full path to the directory
     * @return return value
     */
    int setDownloadDir(int handle, String directory);

    /**
     * Set's the directory on the local filesystem the result files will be unzipped to. The directory
     * is created to the path if needed.
     *
     * @param handle    the handle to the project
     * @param directory full path to the directory
     * @return return value
     */
    int setUnzipDir(int handle, String directory);

    /**
     * Sets the path to a result zip-file. Result file can be set directly using this method or indirectly
     * using downloadResult. Result file can be unzipped.
     *
     * @param handle the handle to the project
     * @param file   the path to the file
     * @return zero on success, -3 if handle not found from store
     */
    int setResultFile(int handle, String file);

    /**
     * Returns the number of files that was downloaded from the server.
     *
     * @param handle the handle to the project
     * @return int
     */
    int getFilesReceived(int handle);

    /**
     * Set the number of files downloaded from the server.
     * @param handle      the handle to the project
     * @param filesCount  number of file received
     */
    int setFilesReceived(int handle, int filesCount);

    /**
     * Set the allowPartial parameter for a handle
     * @param handle      the handle to the project
     * @param allowPartial on/off
     */
    int setAllowPartial(int handle, boolean allowPartial);
}
