package fi.valleza.user.configurator;

/**
 * Interface for configurator configuration pages.
 */
public interface ConfigModule {
	/**
	 * Initialize the page.
	 */
	public void initialize();
	
	/**
	 * Refresh the page.
	 */
	public void refresh();
	
	/**
	 * Performs actions after the window has been made visible.
	 */
	public void performPostActions();

}
