package fi.valleza.user.ps;

/**
 * An error report.
 */
public class ErrorStruct extends Struct {
    /** The error type */
    public Cell[] type;
    /** "Has been caught" flags of the error */
    public boolean[] hasBeenCaught;
    /** The text identifier attached to the error message */
    public String identifier;
    /** Error message */
    public String message;
    /** Errors that caused the current error to occur */
    public Cell[] cause;
    /** Called functions that caused the error */
    public GenericStruct[] stack;
    /* Default stack frames of the error */
    @SuppressWarnings("javadoc")
    public Cell[][] defaultstack;
    /* The arguments of the error. */
    @SuppressWarnings("javadoc")
    public GenericStruct[] arguments;
}
