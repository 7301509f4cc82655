package fi.valleza.user;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.DescendingVisitor;
import org.apache.bcel.classfile.EmptyVisitor;
import org.apache.bcel.classfile.JavaClass;
import org.apache.commons.codec.binary.Base64;

/**
 * Implementation of the <tt>ExecutorService</tt> interface for utilizing Valleza resources or the local machine.
 * 
 * @param <T>   Generic parameter type to return from tasks.
 */
public class VallezaExecutorService<T> extends Thread implements ExecutorService {
	private int id;
	private static int nextId=0;
	private boolean running=false;
	private boolean local=false;
	private int numberOfThreads=2;
    private boolean stream=true;
	private ExecutorService es=null;
	private BlockingQueue<FutureTask<T>> queue=null;
    private List<Callable> callables=null;
    private List<VallezaFutureTask> futures=null;
    private List<File> files;
    private List<File> classFiles=null;
    private List<File> jarFiles=null;
	private int steps=1;
	private Peach peach=null;
	private VallezaManager tm=null;
	private String description=null;
	private boolean doUnload=false;
	private VallezaExecutorServiceCallback<T> callback=null;
	private Object statusLock=new Object();
	
	public VallezaExecutorService() {
		super("VallezaExecutorService-"+nextId);
		id=nextId;
		nextId++;
		
		callables=new Vector<Callable>();
		futures=new Vector<VallezaFutureTask>();
		files=new Vector<File>();
		classFiles=new Vector<File>();
		jarFiles=new Vector<File>();
	}
	
	/**
	 * Constructs an instance of <tt>VallezaExecutorService</tt> with a description.
	 * 
	 * @param description Project description.
	 */
	public VallezaExecutorService(String description) {
		this();
		this.description=description;
	}
	
	/**
	 * Constructs an instance of <tt>VallezaExecutorService</tt> with a <tt>VallezaManager</tt> instance containing a
	 * valid configuration and a description for the project.
	 * 
	 * @param tm			Configured <tt>VallezaManager</tt> instance
	 * @param description	Project description.
	 */
	public VallezaExecutorService(VallezaManager tm,String description) {
		this(description);
		this.tm=tm;
	}
	
	/**
	 * Registers a <tt>BlockingQueue</tt> to here results are placed
	 * after task completion.
	 * 
	 * @param queue    Register queue.
	 */
	public void registerQueue(BlockingQueue queue) {
		this.queue=queue;
	}
	
	/**
	 * Registers and interface containing a callback.
	 * 
	 * @param callback		Interface containing callback methods.
	 */
	public void registerCallback(VallezaExecutorServiceCallback<T> callback) {
		this.callback=callback;
	}
	
	/**
	 * Executor is a local executor that will use given number of threads for
	 * executing tasks.
	 * 
	 * @param numberOfThreads  Number of threads.
	 */
	public void setLocal(int numberOfThreads) {
		local=true;
		this.numberOfThreads=numberOfThreads;
	}
	
	/**
	 * Sets a Valleza executor for executing tasks.
	 */
	public void setValleza() {
		local=false;
	}
    
    /**
     * <code>setStream</code> enables or disables streaming of the job results as the jobs 
     * complete in the {@link Space}.
     * 
     * @param stream   <code>true</code> for enabling streaming, otherwise streaming is disabled.
     */
    public void setStream(boolean stream) {
    	this.stream=stream;
    }
    
    /**
     * How many tasks will be put to a job. If tasks take more than a minute
     * to execute 1 is a good value. If there small tasks, 10 is a good value.
     * 
     * @param steps   Steps.
     */
	public void setSteps(int steps) {
		this.steps=steps;
	}

	/**
	 * Adds a class file to be uploaded to Valleza when using the Valleza executor.
	 * 
	 * @param file		Absolute path and file name.
	 */
	public void addClassFile(String file) {
		addClassFile(new File(file));
	}
	
	/**
	 * Adds a class file to be uploaded to Valleza when using the Valleza executor.
	 * The same file is added only once.
	 * 
	 * @param file		<tt>File</tt> object pointing into a file.
	 */
	public void addClassFile(File file) {
		if (!classFiles.contains(file)) {
			classFiles.add(file);
		}
	}

    
	/**
	 * Adds a JAR file to be uploaded to Valleza and added to the class path of the jobs
	 * when using the Valleza executor.
	 * 
	 * @param file		Absolute path and file name.
	 */
	public void addJarFile(String file) {
		addJarFile(new File(file));
	}
	
	/**
	 * Adds a JAR file to be uploaded to Valleza and added to the class path of the jobs
	 * when using the Valleza executor.
	 * 
	 * @param file		<tt>File</tt> object pointing into a file.
	 */
	public void addJarFile(File file) {
		jarFiles.add(file);
	}

	/**
	 * Returns the Peach instance associated with this <tt>VallezaExecutorService</tt>.
	 * In case the peach has not been created, it is created.
	 * 
	 * @return Peach instance.
	 * @throws Exception  Exception thrown if an error occured when creating the peach.
	 */
	public Peach getPeach() throws Exception {
		if (peach==null) {
			if (tm==null) {
				tm=VallezaManagerFactory.getVallezaManager();
				tm.initFile();
				doUnload=true;
			}
			peach=tm.newPeach(this.description);
		}
		return peach;
	}
	
	//ExecutorService methods
	
	@Override
	public void execute(Runnable runnable) {
		//runs the task directly in the calling thread
		runnable.run();
	}
	
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		long ms=TimeUnit.MILLISECONDS.convert(timeout, unit);
		join(ms);
		return isTerminated();
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) {
		return null;
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
		return null;
	}

	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> task) {
		return null;
	}

	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
		return null;
	}

	@Override
	public boolean isShutdown() {
		return !running;
	}

	@Override
	public boolean isTerminated() {
		return !isAlive();
	}

	@Override
	public void shutdown() {
		if (es!=null) {
			es.shutdown();
		}
		running=false;
	}

	@Override
	public List<Runnable> shutdownNow() {
		if (es!=null) {
			es.shutdownNow();
		}
		running=false;
		return null;
	}


	@Override
	public <T> VallezaFutureTask<T> submit(Callable<T> task) {
		VallezaFutureTask<T> f=new VallezaFutureTask<T>(task);
		callables.add(task);
		futures.add(f);
		return f;
	}

	@Override
	public Future<?> submit(Runnable task) {
		return null;
	}

	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		return null;
	}
	
	//Thread methods
	
	/**
	 * Executes tasks on Valleza or local resources.
	 */
	public void run() {
		running=true;
		if (local) {
			runLocal();
		} else {
			runValleza();
		}
		synchronized (statusLock) {
			statusLock.notifyAll();
		}
		running=false;
	}
	
	/**
	 * Method for reporting back to the master in intermediate mode.
	 * 
	 * @param jobid  Job id.
	 * @param data   Data to return.
	 */
	public void sendIMData(long jobid, Object data) {
		try {
			//Use Base64 encoding if data file is smaller than 256 KB. Otherwise pass reference to a bundle
			
			//Serialize passed object into a file
			File f=new File("valleza_iminputdata.dat");
			ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(data);
			oos.close();
			
			//Use Base64 is filesize is smaller than 256 KB
			int size=(int)f.length();
			String command;
			if (size<(1024*256)) {
				byte[] buf=new byte[size];
				FileInputStream fis=new FileInputStream(f);
				fis.read(buf);
				fis.close();
				//Convert to base64
				String b64data=new String(Base64.encodeBase64(buf));
				command="inputdata;value=\"%F(key="+b64data+";file=valleza_iminputdata.dat;fromparam=false;b64=true)\"";
			} else {
				//Create a bundle and send a reference
				Random rand=new Random();
				String bundleName="valleza_{user}_inputdata_"+System.currentTimeMillis()+"_"+rand.nextDouble();
				int handle=peach.getProjectHandle();
			    
				Hashtable<String,String> files=new Hashtable<String,String>();
				files.put("valleza_iminputdata.dat", "valleza_iminputdata.dat");
				
			    BundleManager bm=tm.bundleManager();
			    bm.createSignedBundle(handle, bundleName, bundleName, "0.0.1", "", "", "", "",
			        "", "", "", null, files);
			    bundleName=bm.getLastCreatedBundleName(handle);
			    if (bm.uploadBundle(handle)!=0 || bm.approveUploadedBundles(handle)!=0) {
			        throw new Exception("failed to upload the data bundle "+bundleName);
			    }
				command="inputdata;value=\"%B(data;bundle="+bundleName+";file=valleza_iminputdata.dat;dest=valleza_iminputdata.dat)\"";
			}
			
			tm.projectManager().sendJobPostParameter(jobid, command);
		} catch (Exception e) {
			System.err.println("Exception while sending IM data:"+e);
			e.printStackTrace();
		}
	}
	
	private void runLocal() {
		if (es==null) {
			es=Executors.newFixedThreadPool(numberOfThreads);
		}
	
		for (FutureTask ft : futures) {
			es.submit(ft);
		}
		
		//Add futures to the queue (if one exists)
		if (queue!=null) {
            for (FutureTask ft : futures) {
            	try {
            		ft.get(); //wait for futures to complete
                	queue.add(ft); //returns always true
            	} catch (Exception e) {
        			System.err.println("E: "+e);
        			e.printStackTrace();
            	}
            }
		}
	}
	
	/**
	 * Runs the given callables on Valleza. First the class files that the callables
	 * depend on are added, then the callables are serialized into job input files.
	 */
	private void runValleza() {
		try {
			//Walk through callable to also get dependencies...
			processCallables();
			
			//Creates tm from the settings file when no manager was given; serialize needs it
			peach=this.getPeach();

			//Serialize given data into files.
			serialize();

			Vector<String> classPath=new Vector<String>();

			//Always add the worker utilities
			URL jarLocation=VallezaManagerFactory.class.getProtectionDomain().getCodeSource().getLocation();
			File jarDirF=new File(jarLocation.getPath()).getParentFile();
			String jarDir=jarDirF.getAbsolutePath();
			//Undo URL encoding of spaces in the path
			jarDir=jarDir.replace("%20", " ");
			String twujar=jarDir+File.separator+"techilaworkerutils.jar";
			peach.addExeFile("twujar", twujar);
			classPath.add("techilaworkerutils.jar");
			
			//Add dependency JAR files and files required to support them
			for (File jf : jarFiles) {
				peach.addExeFile(jf.getName(), jf.getCanonicalPath());
				classPath.add(jf.getName());
			}

			//Add dependency class files, they are found from the work directory
			for (File cf : classFiles) {
			    peach.addExeFile(cf.getName(), cf.getCanonicalPath());
			}

			classPath.add("."); //place work directory also to class path
			
			String classPathStr=join(classPath,"%C(path.separator,PROPGET)");

			peach.putExeExtras("Environment","CLASSPATH;value=\""+classPathStr+"\";appenddefault=true");
			peach.putExeExtras("Parameters","fi.valleza.user.workerutils.VallezaExecutor %P(jobidx) %O(output)");

			peach.setJavaExecutable();
			
			int fileCount=0;
			for (File f : files) {
				peach.addJobFile(f.getCanonicalPath());
				fileCount++;
			}

			peach.setJobFileNames("peachinputdata.dat");
			peach.setJobs(fileCount);
			peach.setStream(stream);
			
			//Create an instance of the VallezaExecutorServiceIntermediateResultHandler class 
			//and register it to Peach
			if (this.callback!=null && this.callback.intermediateEnabled()) {
				VallezaExecutorServiceIntermediateResultHandler tesirh=new
					VallezaExecutorServiceIntermediateResultHandler(this,callback);
				peach.setIntermediateResultHandler(tesirh);
			}
			
			peach.execute();

			String file;
			while (running && (file=peach.nextFile())!=null) {
				try (FileInputStream fis=new FileInputStream(file);
						ObjectInputStream ois=new ObjectInputStream(fis)) {
					//results are read as objects and cast to T one by one
					int startIndex=ois.readInt();
					List<Object> ol=(List<Object>)ois.readObject();
					int index=startIndex;
					for (Object o : ol) {
						T result=(T)o;
						VallezaFutureTask<T> task=futures.get(index);
						task.setIndex(index);
						task.setResult(result);
						if (queue!=null) {
							queue.add(task);
						}
						if (callback!=null) {
							callback.taskCompleted(task);
						}
						index++;
					}
				} catch (Exception e) {
					System.err.println("E2: "+e);
					e.printStackTrace();
				}
			}
			
			//Mark un-completed futures as failed
			for (VallezaFutureTask<T> task : futures) {
				if (!task.isDone()) {
					task.fail(new Exception("task did not complete"));
					if (queue!=null) {
						queue.add(task);
					}
				}
			}
			
			Handle ph=tm.getHandle(peach.getProjectHandle());
			
			if (callback!=null) {
				if (ph.isFailed()) {
					callback.projectFailed(this);
				} else {
					callback.projectCompleted(this);
				}
			}
			
			peach.done();
		} catch (Exception e) {
			e.printStackTrace();
			//Fail the futures that the run did not complete, so that nobody waits for them
			for (VallezaFutureTask<T> task : futures) {
				if (!task.isDone()) {
					task.fail(e);
					if (queue!=null) {
						queue.add(task);
					}
				}
			}
			if (callback!=null) {
				callback.projectFailed(this);
			}
			return;
		} finally {
			unload();
		}
	}
	
	private void unload() {
		peach=null;
		if (doUnload) {
			tm.unload(true,true);
			tm=null;
		}
	}
	
	private String join(List<String> list,String sep) {
		String str="";
		for (String elem : list) {
			if (!str.isEmpty()) {
				str+=sep;
			}
			str+=elem;
		}
		return str;
	}
	
	private void serialize() throws Exception {
        int cindex=0;
		int jobIndex=1; //indexing of jobs is set here..
        
        //create separate files for each job, each holding up to steps callables
		while (cindex<callables.size()) {
			int startIndex=cindex;
			List<Callable> clist=new Vector<Callable>();
			int ji=0;
			while (cindex<callables.size() && ji<steps) {
				Callable callable=callables.get(cindex);
				if (!(callable instanceof Serializable)) {
					throw new Exception("object not serializable");
				}
				clist.add(callable);
				cindex++;
				ji++;
			}
			
			File d=new File(tm.getTempDir()+File.separator+"tes-"+id);
			d.mkdirs();
			
			File f=new File(d.getAbsolutePath()+File.separator+"peachdata-"+jobIndex);
			FileOutputStream fos=new MemoryFileOutputStream(f);
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeInt(startIndex); //write first the starting index
			oos.writeInt(this.steps); //then write the number of steps (used when results are returned)
			oos.writeObject(clist);
			oos.close();
			fos.close();
			files.add(f);
			jobIndex++;
		}
	}
	
	/**
	 * Collects the class files that the class of the first callable refers to.
	 */
	private void processCallables() {
		Callable cal=callables.get(0);
		try {
			Class c=cal.getClass();
			JavaClass javaClass=Repository.lookupClass(c);
			
			DependencyEmitter visitor=new DependencyEmitter(javaClass);
			DescendingVisitor classWalker=new DescendingVisitor(javaClass,visitor);
			classWalker.visit();
		} catch (Exception e) {
			System.err.println("E: "+e);
		}
	}
	
	private class DependencyEmitter extends EmptyVisitor {
		private JavaClass javaClass;
		
		public DependencyEmitter(JavaClass javaClass) {
			this.javaClass=javaClass;
		}
		
		public void visitConstantClass(ConstantClass obj) {
			ConstantPool cp=javaClass.getConstantPool();
			String bytes=obj.getBytes(cp);
			String className=bytes; //by default
			if (className.startsWith("java") || className.startsWith("fi/valleza/user/workerutils")) {
				//Java and worker utility classes are skipped
			} else {
				try {
					String resourcePath="/"+className.replace('.', '/')+".class";
					//constant pool names use '/' as separator, Class.forName expects '.'
					Class c=Class.forName(className.replace('/', '.'));
					
					URL classURL=c.getResource(resourcePath);
					
					File file = new File(classURL.toURI());
					String cf=file.getCanonicalPath();
					
					addClassFile(cf);
				} catch (Exception e) {
					System.err.println("E: "+e);
					e.printStackTrace();
				}
			}
		}
	}

}
