package fi.valleza.user.ps;

import java.lang.reflect.Field;

 /** 
  * A named struct. It can also be filled from another <code>Struct</code>, copying
  * the values of fields that this class declares as public.
  */
 public abstract class ObjectStruct extends Struct {

     private String objectName = null;
 
     public ObjectStruct( String name ) {
         this.objectName = name;
     }
 
     /**
      * Source names that this class does not declare as public make getField() throw. The
      * exception is swallowed, so those names are skipped. objectName stays null on this path.
      */
     public ObjectStruct( Struct source ) {
         for ( String name : source.getFields() ) {
             try {
                 // getField() only finds public fields, including inherited ones.
                 Field f = this.getClass().getField( name );
                 if ( f != null ) {
                     f.setAccessible( true );
                     f.set( this, source.getField( name ) );
                 }
             } catch ( Exception e ) { }
         }
     }
 
     public String getObjectName() { return objectName; }
 }
