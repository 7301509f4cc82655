/*
 * Lets a window ignore plain dispose(): when needForceToDispose is set only dispose(true) releases
 * it, otherwise both act like JFrame.dispose.
 */
package fi.valleza.user;

import javax.swing.JFrame;

public class MyJFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	boolean needForceToDispose = false;

	public MyJFrame(String title, boolean needForceToDispose) {
		super(title);
		this.needForceToDispose = needForceToDispose;
	}

	@Override
	public void dispose() {
		dispose(false);
	}

	public void dispose(boolean force) {
		if (needForceToDispose == false || force == true) {
			super.dispose();
		}
	}
}
