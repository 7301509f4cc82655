package fi.valleza.user.ps;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

/**
 * Represents a named set of values. By default the fields are taken from the
 * public fields of the object.
 * <p>
 * If you need a dynamic set of named values, use {@link GenericStruct GenericStruct}.
 * 
 * @see GenericStruct
 * @see ObjectStruct
 */
public abstract class Struct {

    /**
     * Class.getFields() returns public fields, including inherited ones, in no guaranteed order.
     */
    protected List<String> getFields() {
        Field[] fields = this.getClass().getFields();
        List<String> fieldNames = new Vector<String>();
        for ( Field f : fields )
            fieldNames.add( f.getName() );
        return fieldNames;
    }
    
    public String[] getFieldNames() {
        return getFields().toArray( new String[0] );
    }

    /**
     * Adapts the value's shape to the field's. A one-element array put into a scalar field stores
     * its element, e.g. {5} becomes 5. A longer array is stored as-is only in an Object field and
     * throws for any other scalar field. A scalar put into an array field is wrapped in a
     * one-element array of the field's element type, e.g. Integer 5 becomes int[]{5}. value
     * must not be null, since getClass() is called on it.
     */
    protected void setField( String fieldName, Object value ) throws Exception {
        Field f = this.getClass().getField( fieldName );
        f.setAccessible( true );
        if ( !f.getType().isArray() ) {
            if ( value.getClass().isArray() ) {
                
                // Convert arrays with a single element to a scalar
                if ( Array.getLength( value ) == 1 )
                    value = Array.get( value, 0 );
                
                // If not casting to Object
                else if ( f.getType() != Object.class )
                    throw new Exception( "Trying to put array value to non-array field '" + fieldName + "'" );
            }
        } else if ( !value.getClass().isArray() ) {
            
            // Convert scalar value to a one-element array
            Object newValue = Array.newInstance( f.getType().getComponentType(), 1 );
            Array.set( newValue, 0, value );
            value = newValue;
        }
        f.set( this, value );
    }

    /**
     * getField() never returns null; a missing field throws, and the catch maps that to false.
     */
    protected boolean hasField( String fieldName ) throws Exception {
        try {
            Field f = this.getClass().getField( fieldName );
            if ( f == null )
                return false;
            return true;
        } catch ( Throwable t ) { }
        return false;
    }
    
    /**
     * Returns null both for a missing field and for a field holding null, so callers cannot tell
     * the two apart.
     */
    protected Object getField( String fieldName ) {
        try {
            Field f = this.getClass().getField( fieldName );
            f.setAccessible( true );
            return f.get( this );
        } catch ( Exception e ) { }
        return null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for ( String field : getFields() ) {
            Object value = getField( field );
            sb.append( field + ": " );
            // Arrays are expanded element by element, recursing into nested arrays.
            if ( value != null && value.getClass().isArray() ) {
                sb.append( "{\n" );
                sb.append( arrayToString( value ) );
                sb.append( "\n}" );
            } else {
                sb.append( value );
            }
            sb.append( "\n" );
        }
        return sb.toString();
    }

    public String arrayToString( Object o ) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // first only turns false after a non-array element, so a nested array gets no leading
        // separator. Example: {{1,2},{3}} prints "1, 2\n3\n".
        for ( int i = 0; i < Array.getLength( o ); i++ ) {
            if ( !first )
                sb.append( ", " );
            Object o2 = Array.get( o, i );
            if ( ( o2 != null ) && ( o2.getClass().isArray() ) )
                sb.append( arrayToString( o2 ) + "\n" );
            else {
                sb.append( o2 );
                first = false;
            }
        }
        return sb.toString();
    }
    
    /**
     * Recurses into fields that are themselves Structs, but not into arrays of Structs.
     */
    public String getStructure() {
        StringBuilder sb = new StringBuilder();
        for ( String fn : getFieldNames() ) {
            Object field = getField( fn );
            // Each line is the simple type name and the field name, e.g. "String funcname".
            sb.append( ( field == null ? "null" : field.getClass().getSimpleName() ) + " " + fn );
            if ( field instanceof Struct )
                sb.append( " {\n" + ((Struct)field).getStructure() + "}" );
            sb.append( "\n" );
        }
        return sb.toString();
    }
}
