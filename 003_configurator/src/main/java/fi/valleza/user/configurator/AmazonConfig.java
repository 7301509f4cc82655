/*
 * Wizard page that asks for the Amazon access and secret keys and passes them on to the validation
 * page. Each edit of either text field fires a document event that re-runs update, which marks
 * empty fields red and enables Next only when both hold text. Pressing Next copies the settings
 * inherited from earlier pages, appends the two key entries, hands the combined arrays and the
 * settings file name to the next page through setConfig, then moves forward.
 */
package fi.valleza.user.configurator;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AmazonConfig extends QuestionFrame implements DocumentListener{
	private static final long serialVersionUID = 4295422016824633631L;
	public static final String KEYSTORE_TYPE = KeyStore.getDefaultType().toUpperCase().equals("JKS") ? "JKS" : "BKS";
	
    JLabel accessKeyLabel = new JLabel("Amazon Access Key");
    JLabel secretKeyLabel = new JLabel("Amazon Secret Key");

    JTextField accessKeyField = new JTextField();
    JTextField secretKeyField = new JTextField();

    JButton previousButton;
    JButton nextButton;
    JButton helpButton;
	
    /**
     * The validation page is built with this page as its previous one; initialize makes it the
     * next page, so Next always leads there.
     */
    QuestionFrame checkconfig = new CheckConfig(jf, this);
	
	public AmazonConfig(JFrame jf, QuestionFrame previous) throws Exception {
		super("Amazon Cloud Settings", jf, null);
		setPrevious(previous);
	}
	
	public void performPostActions(){
		// empty
	}

	
	public void initialize() {
		setNext(checkconfig);
		
        // Local final copy so the anonymous Next listener below can read the settings file name.
        final String iniFile2 = iniFile;

        accessKeyField.setColumns(20);
        // Listening on each document means any typing, deletion or paste re-runs update through
        // the three DocumentListener methods at the end of the class.
        accessKeyField.getDocument().addDocumentListener(this);
        secretKeyField.setColumns(20);
        secretKeyField.getDocument().addDocumentListener(this);
        String helpText = 
             "Configuration settings for Amazon Cloud Account.\n\n"+
        	 "Amazon Access Key: The Access Key to Amazon EC2 Cloud\n\n"+
        	 "Amazon Secret Key: The Secret Key to Amazon EC2 Cloud\n\n"+
        	 "The Amazon keys are not validated in this phase. Please\n"+
        	 "make sure that the keys are correct.\n\n"+
        	 "Please note, that the Amazon keys are saved into the settings\n"+
        	 "file as plain text.\n\n"+ 
             "To return back to the previous settings page, press \"Previous\".\n"; 

        helpButton = new HelpButton(helpText, jf);

        previousButton = new JButton("Previous");
        previousButton.setEnabled(true);
        previousButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		goPrevious();
        	}
        });

        nextButton = new JButton("Next");
        // Starts disabled; update enables it once both fields hold text.
        nextButton.setEnabled(false);
        nextButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		// Two extra slots leave room for the access and secret key entries after the
        		// inherited settings.
        		String[] mykeys = new String[keys.length+2];
        		String[] myvalues = new String[keys.length+2];
        		String[] mycomments = new String[keys.length+2];
        		int i=0;
        		for(i=0; i<keys.length; i++) {
        			String key = keys[i];
        			String value = values[i];
        			String comment = comments[i];
        			// A null key marks the end of the used entries, so copying stops there and i
        			// points at the first free slot.
        			if (key == null) {
        				break;
        			}
        			mykeys[i] = key;
        			myvalues[i] = value;
        			mycomments[i] = comment;
        		}
        		// Example: with keys of length 5 holding 3 entries, the loop breaks at i = 3, the
        		// keys go to slots 3 and 4, and slots 5 and 6 are nulled below.
        		mycomments[i]="# Access Key to Amazon Cloud Services";
        		mykeys[i] = "amazon.AccessKey";
        		myvalues[i++] = accessKeyField.getText();
        		
        		mycomments[i]="# Secret Key to Amazon Cloud Services";
        		mykeys[i] = "amazon.SecretKey";
        		myvalues[i++] = secretKeyField.getText();
        		
        		// Nulling the remaining slots keeps a null end marker after the last entry.
        		while(i<mykeys.length) {
        			mykeys[i] = null;
        			myvalues[i++] = null;
        		}
        		
        		// Must run before goNext so the next page holds the combined settings when it is
        		// shown.
        		next.setConfig(iniFile2, mykeys, myvalues, mycomments);
        		goNext();
        	}
        });
		
        // Each label pairs with the answer component at the same index; the null question leaves
        // the help button's row without a label.
        questions = new Object[]{accessKeyLabel, secretKeyLabel, previousButton, null};
        answers = new Object[]{accessKeyField, secretKeyField, nextButton, helpButton};
        
        // Run once so the initial empty fields disable Next and show the prompt.
        update();
	}

	public void update() {
		// Disabled first and re-enabled at the end only if every check passes.
		nextButton.setEnabled(false);
		resetColors();
		StringBuilder infoText = new StringBuilder();
		boolean allok = true;
		boolean emptyFields = false;
		if (accessKeyField.getText().length() == 0) {
			accessKeyLabel.setForeground(Color.RED);
			emptyFields = true;
		}
		if (secretKeyField.getText().length() == 0) {
			secretKeyLabel.setForeground(Color.RED);
			emptyFields = true;
		}
		// Only emptiness is checked; the key contents are not validated here.
		if (emptyFields) {
			infoText.append("All fields must have value.\n");
			allok = false;
		}

		if (allok) {
			infoText.append("Press \"Next\" to proceed.\n");
		}
		info.setText(infoText.toString());
		
		nextButton.setEnabled(allok);
	}
	/**
	 * Restores black before each check so a label turned red earlier clears once its field is
	 * filled.
	 */
	public void resetColors() {
		accessKeyLabel.setForeground(Color.BLACK);
		secretKeyLabel.setForeground(Color.BLACK);
		accessKeyField.setForeground(Color.BLACK);
		secretKeyField.setForeground(Color.BLACK);
	}

	public void removeUpdate(DocumentEvent e) {
		update();
	}

	public void insertUpdate(DocumentEvent e) {
		update();
	}

	public void changedUpdate(DocumentEvent e) {
		update();
	}
}
