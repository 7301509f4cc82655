/*
 * Shows the wizard's start panel: a styled introduction, a BROWSE button that opens the settings
 * page prefilled from a chosen settings file, a GENERATE button that opens it with default values,
 * and a help button. Both buttons replace this panel in the frame with a new GridSettings, then
 * repack and show the frame.
 */
package fi.valleza.user.configurator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class GridSettingsIni extends JPanel {
    private static final long serialVersionUID = 2687780594514311805L;
    /**
     * info and style are parallel: info[i] is inserted with the style named style[i], so the first
     * line is bold and centered and the rest plain.
     */
    String[] info = { "This is a configuration wizard for Valleza.\n\n","Please BROWSE for valleza_settings.ini or valleza_settings.ini.template\n" +
            "file to be configured. \n" +
            "If you don't have such a file, press GENERATE and a new file will \n" +
            "be generated.\n"};

    String[] style = {"bold","normal"};

    public GridSettingsIni(JFrame jf) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        GridBagLayout gb = new GridBagLayout();
        setLayout(gb);

        gbc.gridy = 0;

        JTextPane infoArea = new JTextPane();
        infoArea.setEditable(false);

        StyledDocument doc = infoArea.getStyledDocument();

        // The default style is made non-bold; "normal" is added with no parent and carries no
        // attributes of its own.
        Style s = doc.getStyle("default");
        StyleConstants.setBold(s, false);

        doc.addStyle("normal", null);
        doc.addStyle("bold",null);

        s = doc.getStyle("bold");
        StyleConstants.setBold(s, true);
        StyleConstants.setAlignment(s, StyleConstants.ALIGN_CENTER);


        for (int i=0; i<info.length;++i){
            try {
                // Appending at the current length is always a valid offset, so the ignored
                // BadLocationException is not expected here.
                doc.insertString(doc.getLength(), info[i], doc.getStyle(style[i]));
            } catch (BadLocationException e1) {
            }
        }

        JButton jb = new JButton("BROWSE for Settings file");
        jb.setToolTipText("Click here to select existing valleza_settings.ini or valleza_settings.ini.template to be modified");

        jb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // browse=true makes GridSettings ask for the settings file before its fields
                    // are filled.
                    GridSettings gs = new GridSettings(jf, true);
                    gs.run();
                    // The frame is hidden and made resizable while its content is swapped, so
                    // pack() can size it to the new page before it is shown again at a fixed size.
                    jf.setResizable(true);
                    jf.setVisible(false);
                    jf.remove(GridSettingsIni.this);
                    jf.add(gs);
                    jf.pack();
                    jf.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    jf.setResizable(false);
                    jf.setVisible(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        JButton jb2 = new JButton("GENERATE a new Settings file");
        jb2.setToolTipText("Click here to generate a new valleza_settings.ini file");

        jb2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    jf.setResizable(true);
                    jf.setVisible(false);
                    jf.remove(GridSettingsIni.this);
                    // browse=false skips the file chooser, so the fields start from an empty
                    // Configuration and the built-in defaults.
                    GridSettings gs = new GridSettings(jf, false);
                    jf.add(gs);
                    gs.run();
                    jf.pack();
                    jf.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    jf.setResizable(false);
                    jf.setVisible(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // back to this panel, so the window neither stays hidden nor empty
                    jf.getContentPane().removeAll();
                    jf.add(GridSettingsIni.this);
                    jf.pack();
                    jf.setVisible(true);
                    JOptionPane.showMessageDialog(jf, "Unable to generate a new settings file: " + ex);
                }
            }
        });

        String helpText = "This configuration helper asks and validates\n"
                + "the settings to ensure the Valleza configuration\n"
                + "is usable.\n\n"

                + "To use the configuration of an existing configuration\n"
                + "file or a template file as initial values, please press\n"
                + "BROWSE button.\n\n"

                + "To generate a new minimal configuration file with\n"
                + "the most critical values only, please press GENERATE\n"
                + "button.";

        HelpButton helpButton = new HelpButton(helpText, jf);

        // Rows 0 to 3 stack the text, both buttons and the help button; the help row switches to
        // right alignment without stretching.
        add(infoArea, gbc);
        gbc.gridy = 1;
        add(jb, gbc);
        gbc.gridy = 2;
        add(jb2, gbc);
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        add(helpButton, gbc);
    }
}
