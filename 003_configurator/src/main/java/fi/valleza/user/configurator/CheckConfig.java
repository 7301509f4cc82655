/*
 * Last wizard page: lists the settings collected by earlier pages for review and writes them to
 * the settings file on request. Initialize builds question and answer rows from the inherited keys
 * and values, then appends the Previous and Write buttons and the help button. Writing goes
 * through IniWriter; success hides the window, reports the returned message and ends the program,
 * while failure shows the error in the info area and leaves the page open.
 */
package fi.valleza.user.configurator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class CheckConfig extends QuestionFrame {
	private static final long serialVersionUID = 1914278543267904943L;
	public static final String KEYSTORE_TYPE = KeyStore.getDefaultType().toUpperCase().equals("JKS") ? "JKS" : "BKS";
	
    JButton previousButton;
    JButton nextButton;
    JButton helpButton;
	
	
	public CheckConfig(JFrame jf, QuestionFrame previous) throws Exception {
		super("Validate Configuration", jf, null);
		setPrevious(previous);
	}
	
	public void performPostActions(){
		// empty
	}
	
	public void initialize() {
		info.setText("Please check the configuration settings.\n" +
		        "If the values are ok, press \"Write Configuration into File\"\n"+
		        "to save the changes.\n"+
		        "Press \"Previous\" to return to the settings.\n");
		
        final String iniFile2 = iniFile;

        String helpText = "Configuration validation.\n\n"+
               "This screen lists the configurable fields to be saved into the\n"+
               "settings file. If there are erroneous settings, please return\n"+
               "to the corresponding setting page to change them.\n\n"+
               "To return back in the setting pages, press \"Previous\".\n\n"+
               "To save the settings into a file, press \"Write Configuration into File\".\n";

        helpButton = new HelpButton(helpText, jf);

        previousButton = new JButton("Previous");
        previousButton.setEnabled(true);
        previousButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		goPrevious();
        	}
        });

        nextButton = new JButton("Write Configuration into File");
        nextButton.setEnabled(true);
        nextButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		// The full arrays are written, including entries whose keys start with "#" that
        		// the listing below hides.
        		IniWriter iw = new IniWriter(jf, iniFile2, keys, values, comments);
        		try {
        			String msg = iw.run();
        			jf.setVisible(false);
        			JOptionPane.showMessageDialog(null, msg, "Configuration saved", JOptionPane.INFORMATION_MESSAGE);
        			// Exits only after the dialog is dismissed, since showMessageDialog blocks
        			// until then.
        			System.exit(0);
        		} catch (Exception ex) {
        			info.setText(ex.getMessage());
        		}
        	}
        });

        // Two extra slots hold the button rows even when no entry is skipped.
        questions = new Object[keys.length + 2];
        answers = new Object[values.length + 2];
        int i=0;
        int id = 0;
        for(i=0; i<keys.length; i++) {
        	String key = keys[i];
        	String value = values[i];
        	// Keys starting with "#" are left out; id advances only for listed rows, so the rows
        	// stay packed with no gaps.
        	if (key == null || !key.startsWith("#")) {
        		if (keys[i] != null && keys[i].equals("alias")) {
        			questions[id] = "alias (username)";
        		}
        		else {
        			questions[id] = keys[i];
        		}
        		answers[id++] = value;
        	}
        }
        // Example: with three keys of which one starts with "#", entries fill rows 0 and 1, the
        // buttons row 2 and the help button row 3.
        questions[id] = previousButton;
        answers[id++] = nextButton;
        questions[id] = null;
        answers[id] = helpButton;
        
	}
}
