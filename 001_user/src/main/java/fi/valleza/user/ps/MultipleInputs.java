/*
 * Collects values in an insertion-ordered Vector so they are passed to a function together, not
 * iterated over one by one. Values come from the varargs constructor or from add and addAll calls,
 * which return this so they can be chained. Duplicates and nulls are kept as given.
 */
package fi.valleza.user.ps;

import java.util.List;
import java.util.Vector;

/**
 * An input object for inputting multiple objects into a function
 * simultaneously rather than being iterated over.
 * 
 */
public class MultipleInputs<T> {

    Vector<T> inputs = new Vector<T>();

    public MultipleInputs() {}
    
    @SuppressWarnings("unchecked")
	public MultipleInputs( T... inputs ) {
        // A null varargs array leaves the list empty instead of throwing.
        if ( inputs != null ) {
            for ( T input : inputs )
                this.inputs.add( input );
        }
    }
    
    @SuppressWarnings("unchecked")
	public MultipleInputs add( T input ) {
        inputs.add( input );
        return this;
    }
    
    @SuppressWarnings("unchecked")
	public MultipleInputs addAll( T[] inputs ) {
        for ( T input : inputs ) 
            this.inputs.add( input );
        return this;
    }
    
    @SuppressWarnings("unchecked")
	public MultipleInputs addAll( List<T> inputs ) {
        this.inputs.addAll( inputs );
        return this;
    }
    
    public int size() { return inputs.size(); }

    /**
     * Returns the backing Vector itself, so changes made through it alter this object.
     */
    protected Vector<T> getAll() { return inputs; }
    protected T get( int index ) { return inputs.get( index ); }
    protected T[] toArray() { return (T[])inputs.toArray(); }
}
