package fi.valleza.user.oo;

import fi.valleza.user.VallezaManager;

/**
 * Object orientation like interface
 * 
 *
 */
public class OOFactory {
	private  VallezaManager gm = null;
	
    public OOFactory(VallezaManager gm) {
        this.gm = gm;
    }

    /**

    * Returns new attachable bundle instance. 
    *
    * @return Bundle instance
    */
    public Bundle getBundle() {
    	// Every call returns a new, unattached Bundle, and all of them share this factory's
    	// manager.
    	return new Bundle(gm);
    }


    /**

    * Returns new attachable project instance.
    *
    * @return Project instance
    */
    public Project getProject() {
    	// Same for projects: a new, unattached instance on each call.
    	return new Project(gm);
    }

}
