/*
 * Holds call parameters as public fields, which Struct's reflection-based methods list, read and
 * set.
 */
package fi.valleza.user.ps;

public class ParamStruct extends Struct {

    public String funcname;
    public Cell[] params;
    public Object peachvector;
    public int maxidx = 1;
    public int VallezaSerialized = 1;
    public boolean VallezaLogging = false;
    public boolean VallezaCatchErrors = false;

}
