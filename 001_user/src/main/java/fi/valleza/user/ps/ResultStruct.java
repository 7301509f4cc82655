package fi.valleza.user.ps;

/**
 * The result of an execution: its log, its error and its result value.
 * 
 */
public class ResultStruct extends Struct {
    /**
     * These names become the struct's field names via reflection, so renaming one changes the
     * field name.
     */
    public String VallezaLog;
    public ErrorStruct VallezaException;
    public Object VallezaResult;
}
