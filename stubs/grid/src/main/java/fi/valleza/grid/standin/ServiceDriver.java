/*
 * STAND-IN for a processing service's driver on a worker (the real one is a host program). This
 * plain driver runs one iteration of a call that VallezaProxy sends: it reads paramstruct.dat,
 * puts the job's element of the Peach vector in place of "<param>", calls the public static
 * method funcname of the functions class (the service's setting conf.<service>.functions) and
 * writes the result struct: VallezaResult, VallezaLog, VallezaException.
 *
 * Usage: java -cp grid-standin.jar fi.valleza.grid.standin.ServiceDriver <paramfile> <jobidx>
 *        <outputfile> <functions class>
 */
package fi.valleza.grid.standin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;

public class ServiceDriver {
    private static final String PARAM = "<param>";

    public static void main(String[] args) throws Exception {
        Hashtable<String, Object> ps;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(args[0]))) {
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> read = (Hashtable<String, Object>) in.readObject();
            ps = read;
        }
        int jobidx = Integer.parseInt(args[1]);
        Object[] params = ((Object[]) ps.get("params")).clone();
        for (int i = 0; i < params.length; i++) {
            if (PARAM.equals(params[i])) {
                params[i] = Array.get(ps.get("peachvector"), jobidx - 1);
            }
        }
        String funcname = (String) ps.get("funcname");
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        result.put("jobidx", jobidx);
        try {
            Method m = find(Class.forName(args[3]), funcname, params);
            Object value = m.invoke(null, params);
            if (value != null) {
                result.put("VallezaResult", value);
            }
            if (Boolean.TRUE.equals(ps.get("VallezaLogging"))) {
                result.put("VallezaLog", funcname + Arrays.deepToString(params) + " = " + value);
            }
        } catch (Exception e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            result.put("VallezaException", String.valueOf(t));
            result.put("identifier", t.getClass().getName());
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(args[2]))) {
            out.writeObject(result);
        }
    }

    /** The public static method of that name whose parameters take the arguments. */
    private static Method find(Class<?> c, String name, Object[] args) throws NoSuchMethodException {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && java.lang.reflect.Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
                return m;
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name + Arrays.deepToString(args));
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
