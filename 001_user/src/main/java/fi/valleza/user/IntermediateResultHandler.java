package fi.valleza.user;

/**
 * Called for each intermediate result file that a project receives.
 */
public interface IntermediateResultHandler {
	void handle(String filename);
}
