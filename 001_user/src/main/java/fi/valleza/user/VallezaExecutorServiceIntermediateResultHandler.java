package fi.valleza.user;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Class containing methods for handling incoming results.
 */
public class VallezaExecutorServiceIntermediateResultHandler implements IntermediateResultHandler {
    private VallezaExecutorService tes=null;
    private VallezaExecutorServiceCallback callback=null;
    
    /**
     * Constructor for <tt>VallezaExecutorServiceIntermediateResultHandler</tt>.
     * 
     * @param tes       Honorable <tt>VallezaExecutorService</tt> instance.
     * @param callback  User defined <tt>VallezaExecutorServiceCallback</tt> instance.
     */
	public VallezaExecutorServiceIntermediateResultHandler(VallezaExecutorService tes,VallezaExecutorServiceCallback callback) {
		this.tes=tes;
		this.callback=callback;
	}

	/**
	 * Handles a file containing a serialized instance of an <tt>Object</tt>.
	 * 
	 * @param filename  File containing serialized <tt>Object</tt>
	 */
	public void handle(String filename) {
		File f=new File(filename);
		try (ObjectInputStream ois=new ObjectInputStream(new FileInputStream(f))) {
			long jobid=ois.readLong();
			Object o=ois.readObject();
			
			this.callback.intermediateDataReceived(tes,jobid,o);
		} catch (Exception e) {
			System.err.print("Exception in handle: "+e);
			e.printStackTrace();
		}
	}
}
