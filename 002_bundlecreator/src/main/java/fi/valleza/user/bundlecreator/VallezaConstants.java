package fi.valleza.user.bundlecreator;

import java.awt.Color;

/**
 * Constants for the user interfaces.
 *
 */
public final class VallezaConstants
{
	/** Beige-coloured variant. */
	static Color beige1 = new Color(0xf6, 0xf4, 0xe6);
	/** Beige-coloured variant. */
	static Color beige2 = new Color(0xc7, 0xc0, 0xaa);

	/**
	 * Do not allow creating instances.
	 */
	private VallezaConstants() { }

}
