/*
 * Connects a client to the server through XML-RPC calls and plain HTTP(S) file transfers, all tied
 * to one session id. init must run first: it finds the host (through a DNS SRV lookup when none is
 * given) and builds the base and RPC URLs. It then creates the key manager, sets up the XML-RPC
 * client and opens a session by signing a server challenge. execute, get and put then send the
 * session id, as the first call parameter or as a cookie, and end closes the session. Failed
 * attempts are retried up to execMaxRetryCount times, with execRetryDelay between them.
 */
package fi.valleza.user;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.secure.SecureXmlRpcClient;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public class ConnectionWrapper {
	private int crapcounter=0;  
	/**
	 * Also the pause between polls while the server answers 202, and the value a stream download
	 * returns when more data is expected.
	 */
	public final static int DEFAULT_RETRY_DELAY = 10000; // 10 sec
	public final static int MIN_RETRY_DELAY = 100; 
	public final static int MIN_EXEC_RETRY_DELAY = 500; // no point in accepting zero !!
	public final static int DEFAULT_EXEC_RETRY_DELAY = 10000; // 10 sec
	/**
	 * Counts total attempts, so 1 means a single try and no retry.
	 */
	public final static int DEFAULT_EXEC_MAX_RETRY_COUNT = 1; // 1, no retries 
	private int retryDelay=DEFAULT_RETRY_DELAY;
	private int execRetryDelay=DEFAULT_EXEC_RETRY_DELAY;
	private int execMaxRetryCount=DEFAULT_EXEC_MAX_RETRY_COUNT;
    /**
     * When positive it is sent as filestosend on stream downloads; zero or negative leaves the
     * parameter out.
     */
    private int maxResultsInStream=-1;
   
	private String cn;  // class name
	private XmlRpcClient xmlrpc;
	
	/**
	 * Set only on the secure path of init; km then refers to the same object.
	 */
	private SecurityManager sm;  
    private KeyStoreManager km; // the one in use
	
	/**
	 * Base URL with no trailing slash; download and upload paths are appended to it directly.
	 */
	private String url;
	private String rpcUrl;  
    /**
     * Null means no session, and execute, get and put then refuse to run.
     */
    private String sessionId=null;
    private long sessionStart=-1;

	private Logger log;
	private boolean security=true;

	/**
	 * Zero or negative delays keep the defaults, and positive delays below the minimum are raised
	 * to it, so an execRetryDelay of 200 becomes 500. An execMaxRetryCount below 1 becomes 1.
	 */
	public ConnectionWrapper(Logger log, int retryDelay, int execMaxRetryCount, int execRetryDelay, int maxResultsInStream, boolean security) {
		cn = this.getClass().getName();
		this.log = log;
		this.security = security;
		if (retryDelay > 0) {
			this.retryDelay = retryDelay;
			if (this.retryDelay < MIN_RETRY_DELAY) {
				this.retryDelay = MIN_RETRY_DELAY;
			}
		}
		this.execMaxRetryCount = execMaxRetryCount;
		if(this.execMaxRetryCount<1) {
			this.execMaxRetryCount=1;
		}
		if (execRetryDelay > 0) {
			this.execRetryDelay = execRetryDelay;
			if (this.execRetryDelay < MIN_EXEC_RETRY_DELAY) {
				this.execRetryDelay = MIN_EXEC_RETRY_DELAY;
			}
		}
        this.maxResultsInStream=maxResultsInStream;
	}

	/**
	 * Returns 0 on success, or an error code from Support or from a VallezaException. The security
	 * argument chooses the key manager, while initXmlRpc reads the field set by the constructor.
	 */
	public int init(String keystore, String alias, String password, String hostname, int port, String sessionId, long sessionStart, boolean security) {
		log.entering(cn, "init");
		// If the SRV lookup fails, hostname stays null and the check below returns
		// INIT_NO_HOSTNAME.
		if(hostname==null) {
			SRVRecord srv = resolveSrv(); 
			if(srv!=null) {
				hostname=srv.getTarget().toString();
				port=srv.getPort();
			}
		}
		if((hostname==null)||(hostname.equals(""))) {
			log.severe("No server hostname defined.");
			return Support.INIT_NO_HOSTNAME;
		}
		if(!hostname.matches("^http[s]?://.*")) {
			// dns name or ip address, no url prefix yet
			url="https://"+hostname+":"+port;
		} else {
			// url
			url=hostname.replaceFirst("/$","");
		}
	
        rpcUrl=url+ "/rpc/";
        log.finer("XML-RPC URL = "+ rpcUrl);

		if(security) {
			try {
				sm = new SecurityManager(keystore, alias, password, security, log);
				km = sm;
			}
			catch (VallezaException gme) {
				log.severe("Failed initializing SecurityManager:" + gme);
				return gme.getErrorCode();
			}
			catch (Exception e) {
				log.severe("Failed initializing SecurityManager:" + e);
				return Support.ERROR;
			}
		}
		else {
			try {
				km = new KeyStoreManager(keystore, alias, password, security, log);
			}
			catch (VallezaException gme) {
				log.severe("Failed initializing KeyStoreManager:" + gme);
				return gme.getErrorCode();
			}
			catch (Exception e) {
				log.severe("Failed initializing KeyStoreManager:" + e);
				return Support.ERROR;
			}
		}
				
		// Must follow the key manager setup, because the secure path calls
		// sm.setupHttpsURLConnection.
		int r = initXmlRpc();
		if(r!=0) {
			return r;
		}
		
		// session handling....
		
		this.sessionId = sessionId;
		// A session id passed in is reused as is, with no call to the server, and its start time
		// is taken on trust from the caller.
		this.sessionStart = sessionStart;
													
		if(this.sessionId==null) {
			// no sessionId created previously --> call initiateSession
			
			if (!hostname.equals("<none>")) {
				r = initiateSession();
				if (r != 0) {
					return r;
				}
			}
        } 
		
		return 0;
	}

	/**
	 * Logs the session length measured from sessionStart. If the endSession call throws, the
	 * exception propagates before the fields are cleared.
	 */
	public void end() throws Exception {
		if(sessionId!=null) {
			execute("session.endSession", null);
			long sessionEnd=System.currentTimeMillis();
			long l = sessionEnd-sessionStart;
			log.fine("Session ended ("+(l/1000)+" s)");
		}
		sessionId=null;
        sm = null;
        km = null;
	}

	public SecurityManager getSecurityManager() {
		return sm;
	}

    /**
     * In secure mode sm and km are the same object, so either branch gives the manager that signed
     * the session.
     */
    public KeyStoreManager getKeyStoreManager() {
        if(sm!=null) return sm;
        return km;
    }

	public long getSessionStart() {
		return sessionStart;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Works on a copy with the session id inserted first, so params [a, b] are sent as [sid, a, b]
	 * and the caller's vector is left unchanged. A failure whose message ends in "Session not
	 * valid" starts a new session once and retries once. Any other failure, or a second failure,
	 * propagates.
	 */
	public Object execute(String method, Vector params) throws Exception {
		if(sessionId==null) {
			throw new Exception("No session initialized.");
		}
		if(params==null) {
			params = new Vector();
		}
		Vector clone = (Vector) params.clone();
		clone.insertElementAt(sessionId, 0);
		Object ro=null;
		try {
			ro=realExecute(method, clone);
		}
		catch(Exception e) {
			if(e.getMessage()!=null && e.getMessage().endsWith("Session not valid")) {
				log.severe("Session not valid, reinitializing...");
				int r = initiateSession();
				if (r != 0) {
					throw new VallezaException(r, "Session not valid and retry failed");
				}
				
				// Rebuilt because initiateSession replaced sessionId.
				clone = (Vector) params.clone();
				clone.insertElementAt(sessionId, 0);
				ro = realExecute(method, clone);	
			}
			else {
				throw e;
			}
		}
		return ro;
	}

	public void get(String path, String localFile, Handle handle) throws Exception {
        get(path, localFile, handle, false);
    }

	/**
	 * Holds the handle's download lock for the whole transfer and releases it even on failure.
	 * Returns realget's result, which is 0 or retryDelay for streams.
	 */
	public int get(String path, String localFile, Handle handle, boolean stream) throws Exception {
		try {
			if(handle!=null) { handle.lockDownload(); }
			return realget(path, localFile, handle, stream);
		}
		finally {
			if(handle!=null) { handle.freeDownload(); }
		}
	}

	/**
	 * Polls until the server stops answering 202, then saves a plain file or unpacks a zip stream
	 * into the handle's unzip directory and updates the handle's file lists. Throws "Download
	 * failed!" when no attempt succeeds.
	 */
	private int realget(String path, String localFile, Handle handle, boolean stream) throws Exception {
		log.fine("Downloading from "+path+" to "+localFile);
        boolean intermediate = false;
        // Intermediate data is unpacked into an "im" subdirectory and registered separately. It
        // never touches the result order, the result list or the received count.
        if (path.contains("/intermediate/")) {
            intermediate = true;
        }
		if(sessionId==null) {
			throw new Exception("No session initialized.");
		}

        if (stream) {
            // Parameters are joined with '&'. With 3 files received and maxResultsInStream 10,
            // this adds "&stream=1&filesreceived=3&filestosend=10".
            path += "&stream=1" + "&filesreceived=" + handle.getFilesReceived();
            if(maxResultsInStream>0) {
                path+="&filestosend="+maxResultsInStream;
            }
        }

		URL u = new URL(url + path);
		HttpURLConnection huc = null;
		int responseCode=-1;
		boolean ok=false;

		boolean retry = true;

		int ret = 0;

        String dataDir = null;
        MemoryFile df = null;
        // Plain downloads open a status window entry. A stream whose handle is already done
        // returns 0 without any request.
        if(handle!=null) {
            if (!stream) {
                handle.getStatusWindow().beginDownload(handle);
            } else if(handle.isDone()) {
                return ret;
            }
            dataDir = handle.getUnzipDirectory();
            if (dataDir != null) {
                df = new MemoryFile(dataDir);
                if (df == null || !df.exists()) {
                    if (!df.mkdirs()) {
                        log.severe("Unzip directory creation failed for stream.");
                        throw new Exception("Directory creation failed");
                    }
                }
            }

            if (intermediate) {

                df = new MemoryFile(df,"im");
                if (!df.exists()) {
                    if (!df.mkdirs()) {
                        log.severe("Unzip directory creation failed for intermediate data.");
                        throw new Exception("Directory creation failed");
                    }

                }
                dataDir=df.getAbsolutePath();
            }
        }
		long start=0;

		int tryCount=0;
		boolean retryLoop=true;
		// Stops on success or when retryLoop is cleared. Any code other than 200, 206 or 204
		// clears it, including the -1 left when the connection throws before a code is read.
		while(!ok && retryLoop && tryCount<execMaxRetryCount) {
			tryCount++;
			retry = true;
			if(tryCount>1) {
				log.fine("Waiting "+execRetryDelay+" ms before retry...");
				try { Thread.sleep(execRetryDelay);} catch(InterruptedException ie) {}
				log.fine("retry...");
			}

			try {
				// A 202 means the result is not ready yet. The loop sleeps retryDelay and
				// reconnects, with no limit on the number of polls; X-Ready is only logged.
				while (retry) {  
					start=System.currentTimeMillis();
					huc = (HttpURLConnection)u.openConnection();
                    huc.setReadTimeout(60000);
                    huc.setConnectTimeout(30000);
                    // The session travels as a cookie here, not as a call parameter.
                    huc.setRequestProperty("Cookie", "sessionid=" + sessionId);
					
					responseCode = huc.getResponseCode();
					if (responseCode == 202) {
						String ready = huc.getHeaderField("X-Ready");
						if(ready==null) {
							ready = "n/a";
						}
						log.finer("Server returned ACCEPTED, ready = " + ready + ", retrying later...");
						huc.disconnect();
						try { Thread.sleep(retryDelay);} catch(InterruptedException ie) {}
					}
					else {
						log.finer("Server returned "+responseCode);
						retry = false;
					}
				}
			}
			catch (Exception e) {
				log.severe("download failed. (URL="+u.toString()+"), Exception: "+e);
			}

			InputStream is=null;

			if (huc != null && (responseCode == 200 || responseCode == 206)) {  // 200 OK or 206 Partial Content

                long total = 0;
				long contentLength = -1;
				boolean complete = false;

				try {
					
					contentLength=huc.getContentLength();

					log.finer("Downloading " + contentLength +" bytes...");

                    String now = null;
                    String before = null;
                    Vector<String> filelist = null;      //if not received via ObjectInputStream, then ordered using this
                    Vector<String> newFiles = null;      //files received, ignoring any files from earlier batches
                    is = huc.getInputStream();
					
					if (stream) { // unpack to dir
                        log.finest("Downloading as stream...responseCode=" + responseCode + ", total=" + total);

                        if (!intermediate) {
                            // The handle's order list is passed in and extended in place by
                            // handleZip from the zip's "filelist" entry.
                            filelist = handle.getResultOrderList();
                        }

                        newFiles = new Vector<String>();
                        total += handleZip(is, dataDir, filelist, newFiles);

                        // Without an order list, the unpacked files are registered in the order
                        // they arrived.
                        if(filelist == null || filelist.size() == 0) { //no order list, use the order of arrival
                            for (String fn:newFiles) {
                                MemoryFile of = new MemoryFile(fn);
                                if(of.exists()) {
                                    if(intermediate) {
                                        handle.addIntermediateFile(of.getAbsolutePath());
                                    } else {
                                        handle.addUnzipFile(of.getAbsolutePath());
                                    }
                                }
                             }
                        }
                        before = huc.getHeaderField("FilesBefore");
                        now = huc.getHeaderField("FilesIncluded");
                        String close = huc.getHeaderField("ClosePartial");
                        log.finest("Headers: " + huc.getHeaderFields());
                        // ClosePartial "1" or a full 200 response returns 0. Any other partial
                        // response returns retryDelay.
                        if (close != null && close.equals("1")) {
                            ret = 0;
                        } else {
                            ret = retryDelay;
                        }
                        if (responseCode == 200) {
                            ret = 0;  
                        }
                    } else {//not stream
						// A plain download writes only on 200, and a 206 leaves total at 0.
						if(responseCode == 200) {
                            log.finest("Downloading as file...responseCode=" + responseCode + ", total=" + total);
							total += writeToFile(is, localFile, handle, contentLength);
						}
					}
                    // Cleared for plain downloads and for ordered streams, because the full
                    // ordered list is added again below. Arrival-order streams keep earlier files
                    // and append to them.
                    if (handle!=null && !intermediate && (!stream || (filelist != null && filelist.size() > 0))) {
                        handle.clearUnzipFiles(); //clear old because we have a new set of files
                    }
                    // Adds every file in the list, earlier batches included, in list order,
                    // skipping those not on disk.
                    if (filelist != null && filelist.size() > 0) { //results were ordered by filelist
						for(String fn : filelist) {
                            MemoryFile of = new MemoryFile(dataDir +MemoryFile.separator+fn);
                            if(of.exists()) {
                                handle.addUnzipFile(of.getAbsolutePath());
                            }
                        }
                        handle.setResultFile("streamed");
					}
                    if(!intermediate && newFiles!=null && newFiles.size()>0) {
                        for(String fn : newFiles) {
                            handle.addNewStreamedFile(fn);
                        }
                    }

                    // The received count is FilesBefore plus the number of files unpacked, or
                    // FilesIncluded when none were unpacked. With FilesBefore 5, FilesIncluded 3
                    // and 2 files unpacked, it becomes 7.
                    if(!intermediate && now != null && before != null) { //set amount of received files
						int nowint=Integer.parseInt(now);
                        if(newFiles!=null && newFiles.size()>0) {
                            nowint = newFiles.size();
                        }
						handle.setFilesReceived(Integer.parseInt(before)+nowint);
						log.finest("Got " + nowint + " results");
					}
					complete = true;
				}
				catch(IOException ioe) {
					log.severe("download failed. Exception: "+ioe);
				}

				try { if(is!=null) { is.close(); } } catch(IOException ioe) { }
								
				long end=System.currentTimeMillis();
				log.finer("Downloaded " + total + " bytes ("+(end-start)+" ms)");

				// a stream counts unzipped bytes, so only a plain file is held to its length
				if(!complete || (!stream && contentLength != total && contentLength!=-1)) {
					log.severe("did not receive correct amount of bytes.");
				}
				else {
					ok=true;
				}
			}
			else {
				// 204 No Content counts as success with nothing written.
				if(responseCode==204){
					ok=true;
				}
				else {
					log.severe("server replied with response code: "+responseCode);
					retryLoop=false;
				}
			}
			
			if(huc!=null) huc.disconnect();
		}  

		// Plain downloads only, matching the beginDownload call above.
		if (handle != null && !stream) {
			handle.getStatusWindow().endDownload(handle);	
		}
        
		if(!ok) {
			throw new Exception("Download failed!");
		}
		else {
			return ret;
		}
	}

    /**
     * Reads the zip one entry at a time. Directories are created and the "filelist" entry is
     * merged into filelist; every other entry is written under dataDir and its path is added to
     * newFiles. Returns the total uncompressed bytes of the written files.
     */
    private long handleZip(InputStream is, String dataDir, Vector<String> filelist, Vector<String> newFiles) throws Exception {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry ze = null;
        byte[] buffer = new byte[65536];
        long total=0;
        while ((ze = zis.getNextEntry()) != null) {
            //separately add zip directories, because
            //empty directories are not otherwise created
            if (ze.isDirectory()) {
                MemoryFile d = new MemoryFile(entryPath(dataDir, ze.getName()));
                log.finest("creating dir " + d.getAbsolutePath());
                // A failure to create a directory aborts the whole unpack.
                if(!d.mkdir()) {
                    throw new Exception("directory creation failed");
                }
                continue;
            }
            if (ze.getName().equals("filelist")) { //serialized list giving the order of the result files
                log.finest("importing filelist");
                ObjectInputStream ois = ResultManagerImpl.filelistInputStream(zis);
                Vector<String> newfilelist = null;
                try {
                    newfilelist = (Vector) ois.readObject();
                    // Names already present from earlier batches are dropped first, so the list
                    // never repeats them. A read failure is only logged, and the unpack continues.
                    newfilelist.removeAll(filelist); //remove files received in earlier batches
                    filelist.addAll(newfilelist);
                    log.finest("filelist contains " + filelist.size() + " items");
                } catch (Throwable t) {
                    log.severe("Error in reading filelist: " + t);
                    log.severe("The order of the files may be wrong");
                }
                continue;
            }
            //result file
            MemoryFile of = new MemoryFile(entryPath(dataDir, ze.getName()));
            log.finest("creating file " + of.getAbsolutePath());
            MemoryFileOutputStream fos = new MemoryFileOutputStream(of);

            BufferedOutputStream bos = new BufferedOutputStream(fos,65536);

            int count;

            // The zip stream returns only the current entry's bytes, then end of data.
            while ((count = zis.read(buffer, 0, buffer.length)) > 0) {
                bos.write(buffer, 0, count);
                total += count;
            }
            bos.flush();
            bos.close();
            newFiles.add(of.getAbsolutePath());
        }

        zis.closeEntry();
        zis.close();
        return total;
    }

    /**
     * Joins name to dataDir and normalises both paths; a name that resolves outside dataDir
     * throws. With base /d, "a/../b" gives /d/b and passes, while "../x" gives /x and is rejected.
     */
    static String entryPath(String dataDir, String name) throws Exception {
        String path = dataDir + MemoryFile.separator + name;
        Path base = Paths.get(String.valueOf(dataDir)).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new Exception("Zip entry outside of unzip directory: " + name);
        }
        return path;
    }

    /**
     * Reports progress only when there is a handle and a positive length, checking for cancel
     * after each 64 KiB chunk. On cancel the partial file is closed and an exception is thrown.
     */
    private long writeToFile(InputStream is, String localFile, Handle handle, long length) throws Exception {
        OutputStream os=new BufferedOutputStream(new MemoryFileOutputStream(localFile));
        byte[] buf = new byte[65536];
        long total = 0;
        int r;
        boolean cancel = false;
        while((r=is.read(buf,0,buf.length))>0) {
            os.write(buf, 0, r);
            total += r;
            if (null != handle && length > 0) {
                handle.updateDownload(total, length);
                if (handle.downloadCancelled()) {
                    log.warning("Downlod cancelled");
                    cancel = true;
                    break;
                }
            }
        }
        os.flush();
        os.close();
        if(cancel) {
            throw new Exception("Download cancelled!");
        }
        return total;
    }
        
	/**
	 * Throws at once without a session, with a bad URL or when the local file is missing.
	 * Otherwise it tries up to execMaxRetryCount times and rethrows the last failure after closing
	 * the status window entry.
	 */
	public void put(String localFile, String path, Handle handle) throws Exception {
		log.fine("Uploading from " + localFile + " to " + path);

		if (sessionId==null) {
			throw new Exception("No session initialized.");
		}
		
		URL u=null;
		try { 
			u = new URL(url+path); 
		}
		catch(MalformedURLException mue) {
			log.severe("Upload failed, invalid URL. Exception: "+mue);
			throw mue;
		}

		MemoryFile file = new MemoryFile(localFile);
		if(!file.exists()) {
			log.severe("FileUploader, upload failed. File missing "+file.getAbsolutePath());
			throw new FileNotFoundException("File missing: "+localFile);
		}

		HttpURLConnection huc = null;
		InputStream is=null;

        int responseCode=-1;

        if (handle != null) {
            // Clears any earlier cancel so it cannot stop this upload.
            handle.setUploadCancelled(false);
            handle.getStatusWindow().beginUpload(handle);
        }
        
        Exception e=null;

		int tryCount=0;
		boolean ok=false;
		while(!ok && tryCount<execMaxRetryCount) {
			tryCount++;
			if(tryCount>1) {
				log.fine("Waiting "+execRetryDelay+" ms before retry...");
				try { Thread.sleep(execRetryDelay);} catch(InterruptedException ie) {}
				log.fine("retry...");
			}

			e=null;

			OutputStream os=null;
			try {

				huc = (HttpURLConnection)u.openConnection();
                huc.setReadTimeout(60000);
                huc.setConnectTimeout(30000);

                huc.setRequestMethod("PUT");
                huc.setRequestProperty("Cookie", "sessionid=" + sessionId);
                huc.setDoOutput(true);
                huc.setRequestProperty("Connection", "close");

                long length = file.length();
		
				log.finest("upload length = "+length);

				boolean isChunked=false;
				// Fixed-length mode takes an int, so files larger than Integer.MAX_VALUE are sent
				// in 64 KiB chunks.
				if(length>Integer.MAX_VALUE) {
					isChunked=true;
					log.fine("using chunked mode");
					huc.setChunkedStreamingMode(65536); // 64k
				}
				else {
					huc.setFixedLengthStreamingMode((int)length);
				}

				os = huc.getOutputStream();

				is = new MemoryFileInputStream(file);

				byte[] buf = new byte[65536];
				long total = 0;
				int r;

				boolean cancel=false;
				long t0=System.currentTimeMillis();
				while((r=is.read(buf,0,buf.length))>0) {
					os.write(buf, 0, r);

					if(isChunked) {
						os.flush(); // works only with chunked mode
					}

					total += r;
                    if (null != handle) {
                        handle.updateUpload(total, length);
                        if (handle.uploadCancelled()) {
                            log.warning("Upload cancelled");
                            cancel = true;
                            break;
                        }
                    }
				}
				os.flush();
				long t1=System.currentTimeMillis();
				long dt=t1-t0;
				log.fine("Uploaded " + total + " bytes in "+dt+" ms");
				// Skipped when dt is 0 to avoid dividing by zero. For example, 2,000,000 bytes in
				// 500 ms logs 4,000,000 bytes/s.
				if(dt>0) {
					log.fine("speed: "+((1000*total)/dt)+" bytes/s");
				}

				responseCode = huc.getResponseCode();
				log.finer("responseCode == "+responseCode);

				// Checked before the cancel flag, so a server error is reported ahead of a cancel.
				if(responseCode!=200) {
					throw new Exception("Upload failed: "+responseCode+":"+huc.getResponseMessage());
				}

				if (cancel) {
					throw new Exception("Upload cancelled");
				}

				ok=true;
			}
			catch(Exception failure) {
				log.severe("FileUploader, upload failed. Exception: "+failure);
				e = failure;
			}
			finally {
				if(is!=null) is.close();
				if(os!=null) { try { os.flush(); os.close(); } catch(Exception i) { } }
				if(huc!=null) huc.disconnect();
			}
		}
		if (handle != null) {
            StatusWindow sw = handle.getStatusWindow();
			sw.endUpload(handle);	
		}		
		// Only the last attempt's failure is thrown.
		if(e!=null) { throw e; }
		log.fine("Upload finished.");
	}

	/**
	 * Returns 0, Support.ERROR when HTTPS setup fails, or INIT_XMLRPC_FAILED. The secure path
	 * configures HTTPS through sm before creating the secure client.
	 */
	private int initXmlRpc() {
		log.entering(cn, "initXmlRpc");
		if(security) {
			try {
				sm.setupHttpsURLConnection();
			}
			catch(Exception e) {
				log.severe("Unable to set up HTTPS: "+e);
				log.fine(Arrays.toString(e.getStackTrace()));
				return Support.ERROR;
			}
		}

		try {
			if(security) {
				xmlrpc=new SecureXmlRpcClient(rpcUrl);
			}
			else {
				xmlrpc = new XmlRpcClient(rpcUrl);
			}
		}
		catch (Exception e) {
			log.severe("XML-RPC init failed: "+e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return Support.INIT_XMLRPC_FAILED;
		}
		return 0;
	}

	/**
	 * First clears the session, so a failure leaves none. Then it asks for an id, signs it with km
	 * and sends the id with the signature. The session is kept only if the reply is "ok"; a
	 * VallezaException yields its own code, such as UNKNOWN_HOST.
	 */
	private int initiateSession() {
		log.entering(cn, "initiateSession");
		this.sessionId = null;
		try {
			log.finer("calling session.getSessionId");

			Vector params = new Vector();
			String sessionId = (String)realExecute("session.getSessionId", params);

			log.fine("got sessionId = "+sessionId);

			if (sessionId==null) {
				throw new Exception("Got null sessionId");
			}
			
			Vector signature = km.makeSignature(sessionId);

			params.clear();
			params.add(sessionId);
			// Sent as [id, s1, s2, …], with the signature's elements after the id.
			params.addAll(signature);

			log.finer("calling session.initiateSession");
			
			String result = (String)realExecute("session.initiateSession", params);
			
			// A null reply throws here and is caught below as INIT_ACCESS_FAILED.
			if (result.equals("ok")) {
				log.fine("Access OK");
				this.sessionId=sessionId;
				this.sessionStart=System.currentTimeMillis();
			} else {
				log.severe("InitiateSession failed: " + result);
				return Support.INIT_ACCESS_FAILED;
			}

			return 0;
		}
		catch (VallezaException gme) {
			return gme.getErrorCode();
		}
		catch (Exception e) {
			log.severe("Failed initiating session: " + e);
			log.fine(Arrays.toString(e.getStackTrace()));
			return Support.INIT_ACCESS_FAILED;
		}
	}
	
	/**
	 * Retries only host, connect, timeout and socket errors, wrapping them in a VallezaException
	 * with a Support code. An Exception returned by the server, or any other exception, propagates
	 * at once. A null result repeats without delay until the attempts run out, then returns null.
	 */
	private Object realExecute(String method, Vector params) throws Exception {
		if(xmlrpc==null) {
			throw new Exception("XML-RPC not initialized");
		}

		Object o=null;
		Exception e=null;

		int tryCount=0;
		while(o==null && tryCount<execMaxRetryCount) {
			tryCount++;

			// The pause comes only after a failed attempt. With 3 attempts, two connect failures
			// and then a success sleep twice.
			if(e!=null) {
				log.fine("Waiting "+execRetryDelay+" ms before retry...");
				try { Thread.sleep(execRetryDelay);} catch(InterruptedException ie) {}
				log.fine("retry...");
			}

			e=null;
			o=null;

			try {
				long startTime=System.currentTimeMillis();

				o = xmlrpc.execute(method, params);

				long endTime=System.currentTimeMillis();
				log.finest("execute of \""+method+"\" took "+(endTime-startTime)+" ms");

				if (o instanceof Exception) {
					e = (Exception) o;
					log.finer("Exception from xmlrpc.execute: " +e);
					throw e;
				}

			}
			catch (UnknownHostException uhe) {
				log.severe("Unknown host: " + uhe);
				log.fine(Arrays.toString(uhe.getStackTrace()));
				e = new VallezaException(Support.UNKNOWN_HOST ,uhe);
			}
			catch (ConnectException ce) {
				log.severe("Connection to the server failed: " + ce);
				log.fine(Arrays.toString(ce.getStackTrace()));
				e = new VallezaException(Support.CONNECTION_FAILED ,ce);
			}
			catch (SocketTimeoutException ste) {
				log.severe("Socket timeout: " + ste);
				log.fine(Arrays.toString(ste.getStackTrace()));
				e = new VallezaException(Support.CONNECTION_FAILED ,ste);
			}
			catch (SocketException se) {
				log.severe("Socket exception: " + se);
				log.fine(Arrays.toString(se.getStackTrace()));
				e = new VallezaException(Support.CONNECTION_FAILED, se);
			}
		}

		if(e!=null) {
			throw e;
		}
		return o;
	}

    /**
     * Uses only the first record returned. Returns null when the lookup fails or the first record
     * is not an SRV record, logging the reason.
     */
    private SRVRecord resolveSrv() {
        SRVRecord ret=null;
        try {
            Lookup lookup = new Lookup("_tgsmgmt._tcp",Type.SRV);
            Record[] recs = lookup.run();
            if((recs==null)||(recs.length<=0)) {
                throw new Exception("SRV record not found.");
            }
            Record rec = recs[0];
            if(rec instanceof SRVRecord) {
				SRVRecord srv=(SRVRecord)rec;
				int port = srv.getPort();
				String host = srv.getTarget().toString();
				log.info("Resolved SRV record to: "+host+":"+port);
				ret=srv;
	        }
        }
        catch(Exception e) {
            log.severe("Unable to resolve SRV record for Valleza Server: "+e);
            log.finest(Arrays.toString(e.getStackTrace()));
        }
        return ret;
    }

}
