/*
 * Forwards each intermediate result file name to the native method func.
 */
package fi.valleza.user;

public class NativeFunctionCaller implements IntermediateResultHandler {
	
	private static native void func(String filename);
	
	@Override
	public void handle(String file) {
		func(file);
	}

}
