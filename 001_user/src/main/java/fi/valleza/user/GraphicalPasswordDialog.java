package fi.valleza.user;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Graphical Swing/AWT blocking dialog for inputting passwords.
 * Once the getPassword() function is called this program waits until
 * a password has been entered or the window is closed.
 */
public class GraphicalPasswordDialog implements PasswordDialog, ActionListener, WindowListener {
	/*
	 * Lock for dialog return condition
	 */
	private Object passwordLock= new Object();
	private boolean closed= false;

	/**
	 * Show a password input dialog and return the password when the user clicks OK.
	 * @param keystore keystore in use. Name or a filename.
	 * @param alias alias in use. If null, this is the password for keystore.
	 * @return the password, or null if the window was closed
	 */
	public String getPassword(String keystore, String alias) {
		closed= false;
		String msg= "Enter password";
		if (alias != null) {
			msg+= " for alias " + alias + " in";
		} else {
			msg+= " for";
		}
		int bi= keystore.lastIndexOf(File.separator) + 1;
		String klp= keystore.substring(bi);

		JFrame frame = new JFrame("Keystore Password?");
		URL iconURL= getClass().getResource("/valleza-icon.png");
		if (iconURL != null) {
			try {
				frame.setIconImage(ImageIO.read(iconURL));
			} catch (Exception ie) {}
		}
		frame.setLayout(new FlowLayout());
		JLabel label= new JLabel(msg);
		frame.add(label);
		JLabel kLabel= new JLabel(klp);
		kLabel.setToolTipText(keystore);
		frame.add(kLabel);
		JPasswordField input = new JPasswordField("", 16);
		input.addActionListener(this);
		frame.add(input);
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		ok.setEnabled(true);
		frame.add(ok);
		frame.addWindowListener(this);
		frame.setVisible(true);
		frame.setLocationRelativeTo(null);
		frame.pack();
		frame.validate();
		
		synchronized (passwordLock) {
			try {
				while (!(closed) && (input.getPassword() == null || input.getPassword().length == 0)) {
					passwordLock.wait();
				}
			} catch (InterruptedException ie) {}
		}
		
		frame.setVisible(false);
		ok.removeActionListener(this);
		input.removeActionListener(this);
		frame.removeWindowListener(this);
		frame.dispose();
		
		if (closed) {
			return null;
		} else {
			return new String(input.getPassword());
		}
	}

	/**
	 * This function is called when the OK-button is pushed or Enter is pressed in the password field
	 */
	public void actionPerformed(ActionEvent ae) {
		synchronized (passwordLock) {
			passwordLock.notify();
		}
	}

	/*
	 * Window events; only closing the window is handled
	 */
	public void windowActivated(WindowEvent we) {
	}

	public void windowOpened(WindowEvent we) {
	}

	public void windowClosed(WindowEvent we) {
	}

	public void windowClosing(WindowEvent we) {
		synchronized (passwordLock) {
			closed= true;
			passwordLock.notify();
		}
	}

	public void windowDeactivated(WindowEvent we) {
	}

	public void windowIconified(WindowEvent we) {
	}

	public void windowDeiconified(WindowEvent we) {
	}
}
