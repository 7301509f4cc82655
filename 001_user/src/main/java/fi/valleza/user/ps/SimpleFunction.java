package fi.valleza.user.ps;

/**
 * A simple function, which may have arguments, but is just called by its text
 * representation.
 */
public class SimpleFunction extends Function {

    /** @param function Function (code) to execute. */
    public SimpleFunction(String function) {
        // Function(String) attaches an empty GenericStruct as the workspace.
        super(function);
        type = Type.SIMPLE;
    }
}
