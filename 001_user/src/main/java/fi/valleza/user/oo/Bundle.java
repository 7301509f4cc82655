package fi.valleza.user.oo;

import fi.valleza.user.Support;
import fi.valleza.user.VallezaException;
import fi.valleza.user.VallezaManager;

/**
 * Object orientated interface for creating/opening bundles.
 * 
 *
 */
public class Bundle extends Base {
    /**
     * Package-private; get instances from OOFactory.getBundle().
     */
    Bundle(VallezaManager gm) {
        super(gm);
    }
/**

    * Creates a bundle or attaches to an already existing bundle. Uses the
    * name to search for an existing bundle or to name a new bundle.
    *
    * @param name
    *            different bundles can be used with different
    *            names.
    * @throws VallezaException
    */
	public void attach(String name) throws VallezaException {
		// One object holds at most one handle. Call detach() before attaching it again.
		if ( attached) {
			throw new VallezaException(Support.ERROR, "Bundle already attached.");
		}
		open();
		// The handle is opened first because useBundle works on it. A non-zero status throws.
		int s = bm.useBundle(handle, name);
		check(s, "attach failed");
	}

/**

    * Returns bundle id of the attached bundle. Useful if some external tool
    * wants to use the bundle.
    *
    * @return int bundleId
    * @throws VallezaException
    */
	public int getId() throws VallezaException {
		checkAttached();
		return bm.getBundleId(handle);
	}

    
}
