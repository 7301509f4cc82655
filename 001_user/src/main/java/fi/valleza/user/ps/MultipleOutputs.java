package fi.valleza.user.ps;

import java.util.Vector;

/** 
 * An output object used when multiple outputs from a parallel function would be returned to the client.
 * 
 */
public abstract class MultipleOutputs<T> {
    
    public Vector<T> outputs = new Vector<T>();

    /**
     * Passes the output to <code>handle()</code> and then stores it.
     * 
     * @param output the output to add
     */
    public void add( T output ) { 
        // handle() runs before storing, so it sees outputs without this element. If handle()
        // throws, the output is not stored.
        handle( output ); 
        outputs.add( output );
    }

    /**
     * Called from within the add() method of this class.
     * @param object the output being added
     */
    public abstract void handle( T object );
    
    public Vector<T> getAll() { return outputs; }
    public T get( int index ) { return outputs.get( index ); }
    public int size() { return outputs.size(); }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Numbering starts at 1 for display, while get() is 0-based.
        int id = 1;
        for ( T output : outputs ) {
            sb.append( "Output " + (id++) + ":\n" );
            sb.append( output.toString() + "\n" );
        }
        return sb.toString();
    }

    public Object[] toArray() { return outputs.toArray(); }
    public T[] toArray( T[] a ) { return outputs.toArray( a ); }
}
