package fi.valleza.user.ps;

import java.util.List;
import java.util.Vector;

/** 
 * Can hold any number of named objects, kept as parallel lists of field names and values.
 * Values can be retrieved with the <code>get()</code> method and recast from the returned
 * Object to their respective types.
 */
public class GenericStruct extends Struct {

    /**
     * Parallel lists: index i of fields names the value at index i of values. Every change must
     * touch both lists together.
     */
    Vector<String> fields = new Vector<String>();
    Vector<Object> values = new Vector<Object>();

    protected List<String> getFields() { return fields; }
    
    public String[] getFieldNames() {
        return fields.toArray( new String[0] );
    }

    public Object[] getValues() {
        return values.toArray();
    }
    
    /** Returns the object stored by the structure based on the field name passed.
     * 
     * @param id name of the field wanted
     * @return the object stored in the field, or <code>null</code> if not found
     */
    public Object get( String id ) {
        // indexOf() returns the first match. With a duplicate name, a value added later is never
        // returned by get().
        int idx = fields.indexOf( id );
        if ( idx == -1 ) return null;
        return values.get( idx );
    }

    /** 
     * Will simply add the field specified. No checking is performed to see if the field already was present.
     * 
     * @param fieldName Name of field to add
     */
    protected void setField( String fieldName, Object value ) throws Exception {
        // Duplicates are appended rather than replaced.
        fields.add( fieldName );
        values.add( value );
    }

    protected Object getField( String fieldName ) {
        return get( fieldName );
    }
}
