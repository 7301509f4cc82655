package fi.valleza.user.ps;

import fi.valleza.user.Peach;
import fi.valleza.user.VallezaManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A registered processing service. Each call runs the named function of the service on the
 * grid as a Peach: the call's {@link ParamStruct} goes to every job as the file paramstruct.dat,
 * the service's driver runs it for the job's iteration and writes a {@link ResultStruct}.
 * <p>
 * An array argument is the Peach vector: job i gets its element i in place of the array
 * ({@link #PARAM}); a {@link MultipleInputs} argument is spread into several arguments;
 * a {@link MultipleOutputs} argument receives each iteration's result.
 * <p>
 * Settings, <code>conf.&lt;service&gt;.&lt;key&gt;</code> in valleza_settings.ini:
 * <code>driver</code> the driver jar, <code>class</code> its main class (called with the
 * parameter file, the job index, the output file and the <code>functions</code> setting),
 * <code>priority</code>. An iteration's error fails the call unless the control catches errors.
 */
public class VallezaProxy implements InvocationHandler {

    /** Placeholder of the Peach vector element in the parameters. */
    private static final String PARAM = "<param>";

    private final VallezaManager gm;
    private final String service;
    private final Control control;
    private final Hashtable<String, String> conf;

    private VallezaProxy( VallezaManager gm, String service, Control control ) throws Exception {
        this.gm = gm;
        this.service = service;
        this.control = control == null ? new Control() : control;
        Hashtable<String, String> c = gm.getConf( service );
        this.conf = c == null ? new Hashtable<String, String>() : c;
        if ( conf.get( "driver" ) == null || conf.get( "class" ) == null )
            throw new Exception( "Processing service '" + service + "': conf." + service
                    + ".driver and conf." + service + ".class must be set" );
    }

    /** Registers the processing service. */
    public static VallezaProxy register( VallezaManager gm, String service ) throws Exception {
        return register( gm, service, null );
    }

    /** Registers the processing service with the given execution control. */
    public static VallezaProxy register( VallezaManager gm, String service, Control c ) throws Exception {
        return new VallezaProxy( gm, service, c );
    }

    /** Registers the processing service and returns it typed as the interface. */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static <T> T register( VallezaManager gm, String service, Class interf, Control c ) throws Exception {
        VallezaProxy p = register( gm, service, c );
        return (T) Proxy.newProxyInstance( interf.getClassLoader(), new Class[] { interf }, p );
    }

    public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
        if ( method.getDeclaringClass() == Object.class )
            return method.invoke( this, args );
        return call( method.getName(), method.getReturnType(), args == null ? new Object[0] : args );
    }

    /**
     * Runs a function of the service.
     *
     * @param funcname the function
     * @param returnType the result's type: an array type gives all iterations' results
     * @param args the arguments
     * @return the result of the first iteration, or all of them for an array return type
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public Object call( String funcname, Class returnType, Object... args ) throws Exception {
        ParamStruct ps = new ParamStruct();
        ps.funcname = funcname;
        ps.VallezaLogging = control.isLogging();
        ps.VallezaCatchErrors = control.isCatchErrors();
        Vector<Cell> params = new Vector<Cell>();
        MultipleOutputs outputs = null;
        for ( Object a : args ) {
            if ( a instanceof MultipleOutputs ) {
                outputs = (MultipleOutputs) a;
            } else if ( a instanceof MultipleInputs ) {
                for ( Object o : ( (MultipleInputs) a ).getAll() )
                    params.add( new Cell( o ) );
            } else if ( a != null && a.getClass().isArray() && ps.peachvector == null ) {
                ps.peachvector = a;
                ps.maxidx = Array.getLength( a );
                params.add( new Cell( PARAM ) );
            } else {
                params.add( new Cell( a ) );
            }
        }
        ps.params = params.toArray( new Cell[0] );

        File paramFile = File.createTempFile( "paramstruct", ".dat" );
        try {
            // the driver gets the cells' values, so it needs no SDK classes
            Hashtable<String, Object> fields = new Hashtable<String, Object>();
            for ( String f : ps.getFieldNames() ) {
                if ( ps.getField( f ) != null )
                    fields.put( f, ps.getField( f ) );
            }
            Object[] values = new Object[ps.params.length];
            for ( int i = 0; i < values.length; i++ )
                values[i] = ps.params[i].get();
            fields.put( "params", values );
            try ( ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( paramFile ) ) ) {
                oos.writeObject( fields );
            }
            Object[] results = run( paramFile, ps.maxidx );
            if ( control.isError() && !control.isCatchErrors() )
                throw new Exception( "Processing service '" + service + "': " + control.getError().message );
            if ( outputs != null ) {
                for ( Object r : results )
                    outputs.add( r );
            }
            if ( returnType != null && returnType.isArray() ) {
                Object arr = Array.newInstance( returnType.getComponentType(), results.length );
                // a failed iteration's null leaves the element at its default
                for ( int i = 0; i < results.length; i++ )
                    if ( results[i] != null )
                        Array.set( arr, i, results[i] );
                return arr;
            }
            return results.length > 0 ? results[0] : null;
        } finally {
            paramFile.delete();
        }
    }

    private Object[] run( File paramFile, int jobs ) throws Exception {
        File driver = new File( conf.get( "driver" ) );
        Peach peach = gm.newPeach( service );
        peach.setJavaExecutable();
        peach.addExeFile( "driver", driver.getCanonicalPath() );
        peach.putExeExtras( "Environment", "CLASSPATH;value=\"" + driver.getName() + "\";appenddefault=true" );
        peach.putExeExtras( "Parameters", conf.get( "class" ) + " paramstruct.dat %P(jobidx) %O(output) "
                + conf.getOrDefault( "functions", "" ) );
        peach.addParamFile( paramFile.getCanonicalPath(), "paramstruct.dat" );
        if ( conf.get( "priority" ) != null )
            peach.setPriority( conf.get( "priority" ) );
        if ( control.isDetached() )
            peach.setProjectId( control.getProjectId() );
        peach.setJobs( jobs );
        if ( peach.execute() != 0 )
            throw new Exception( "Processing service '" + service + "' failed: " + peach.getLastErrorMessage() );
        control.errors.clear();
        control.logs.clear();
        Object[] results = new Object[jobs];
        String file;
        while ( ( file = peach.nextFile() ) != null ) {
            Hashtable<String, Object> r;
            try ( ObjectInputStream ois = new ObjectInputStream( new FileInputStream( file ) ) ) {
                r = (Hashtable<String, Object>) ois.readObject();
            }
            int idx = (Integer) r.get( "jobidx" );
            ResultStruct rs = new ResultStruct();
            rs.VallezaLog = (String) r.get( "VallezaLog" );
            rs.VallezaResult = r.get( "VallezaResult" );
            if ( rs.VallezaLog != null )
                control.logs.put( idx, rs.VallezaLog );
            if ( r.get( "VallezaException" ) != null ) {
                rs.VallezaException = new ErrorStruct();
                rs.VallezaException.message = (String) r.get( "VallezaException" );
                rs.VallezaException.identifier = (String) r.get( "identifier" );
                control.errors.put( idx, rs.VallezaException );
            }
            if ( idx >= 1 && idx <= jobs )
                results[idx - 1] = rs.VallezaResult;
        }
        peach.done();
        return results;
    }
}
