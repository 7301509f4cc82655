/*
 * Builds the settings page of the configuration wizard, where the user enters keystore, alias,
 * server host and port, temp and log directories and a cloud option, optionally prefilled from a
 * chosen valleza_settings.ini. Every edit to a text field reaches update() through the
 * DocumentListener methods; update() recolors fields, fills the alias from a one-entry keystore
 * and enables Validate only when the local checks pass. Validate runs a real connection attempt on
 * a background thread through VallezaManager and, on success, enables Next. Next hands the field
 * values, keys and comments to the page given to setNext, which the cloud combo box switches
 * between amazon and checkconfig.
 */
package fi.valleza.user.configurator;

import fi.valleza.user.Configuration;
import fi.valleza.user.Support;
import fi.valleza.user.VallezaManager;
import fi.valleza.user.VallezaManagerFactory;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class GridSettings extends QuestionFrame implements DocumentListener {
    private static final long serialVersionUID = -8626226907799707077L;

    /**
     * The type of the keystores that the SDK writes and reads. update() uses it to open the
     * keystore file locally.
     */
    public static final String KEYSTORE_TYPE = "JKS";

    JLabel aliasLabel = new JLabel("Username (Alias)");
    JLabel serverHostLabel = new JLabel("Server Address");
    JLabel serverPortLabel = new JLabel("Server Port");
    JLabel ksLabel = new JLabel("Keystore Location");
    JLabel tempDirLabel = new JLabel("Temporary Directory Location");
    JLabel logDirLabel = new JLabel("Log Directory Location");

    JLabel cloudLabel = new JLabel("Cloud Services");

    JTextField aliasField = new JTextField();
    JTextField ksField = new JTextField();
    JTextField serverHostField = new JTextField();
    JTextField serverPortField = new JTextField();
    JTextField tempDirField = new JTextField();
    JTextField logDirField = new JTextField();

    /**
     * The item listener compares the selected string with "Amazon", so renaming that entry changes
     * which next page is chosen.
     */
    JComboBox<String> cloudComboBox = new JComboBox<String>(new String[] { "None", "Amazon" });

    JButton validateButton;
    JButton nextButton;
    JButton helpButton;
    JButton ksBrowse;
    /**
     * Set by getIniFile to the directory two levels above the code source and used as the start
     * folder of the settings file browser; it stays null when browse is false.
     */
    File iniLocation = null;

    /**
     * Both possible next pages are built once; the combo box listener only swaps which one setNext
     * receives, so switching back and forth reuses the same instances.
     */
    QuestionFrame amazon = new AmazonConfig(jf, this);

    QuestionFrame checkconfig = new CheckConfig(jf, this);

    /**
     * When false, initialize skips the file chooser and the fields start from an empty
     * Configuration plus the defaults set below.
     */
    boolean browse = true;

    public GridSettings(JFrame jf, boolean browse) throws Exception {
        super("Valleza Settings", jf, null);
        this.browse = browse;
    }

    @Override
    public void performPostActions() {

    }

    @Override
    public void initialize() {

        // Starts with checkconfig, matching the combo box's initial "None" item; the item listener
        // changes it later.
        setNext(checkconfig);
        validateButton = new JButton("Validate");
        nextButton = new JButton("Next");

        String helpText = "Configuration settings for Valleza user account and\n"
                + "server address.\n\n"

                + "Keystore Location: The location of keystore (.jks) file that\n"
                + "contains user's key to the Valleza server.\n\n"

                + "Username (Alias): The identifier for user's key in keystore\n"
                + "file. This is automatically filled, when a valid keystore\n"
                + "location is configured.\n\n"

                + "Server Address: The IP address or hostname of Valleza\n"
                + " server.\n\n"

                + "Server Port: The management port of Valleza server.\n"
                + "Default port is 25001.\n\n"

                + "Cloud Services: By checking the box, the configuration of\n"
                + "Amazon Cloud Account for using On-Demand Workers is allowed.\n"
                + "The configuration of the Amazon account will be asked on the\n"
                + "next page, after the configuration is validated.\n\n"

                + "After all the fields are filled, the content may be validated\n"
                + "by pressing \"Validate\" button. In successful validation, the\n"
                + "\"Next\" button is activated to allow proceeding to the next\n"
                + "configuration phase.";

        helpButton = new HelpButton(helpText, jf);

        String iniFile = null;

        // getIniFile opens a chooser, so a file is picked only in browse mode; otherwise iniFile
        // stays null and no file is read.
        if (browse) {
            iniFile = getIniFile();
        }

        // A final copy is needed because iniFile is reassigned above and the Next button's
        // anonymous listener can only capture an effectively final variable.
        final String iniFile2 = iniFile;

        Configuration conf = new Configuration();

        // An exception while reading is shown to the user. The fields then show whatever the
        // unread Configuration returns.
        if (iniFile != null) {
            try {
                conf.readFile(iniFile);
                // The password is only warned about: no field shows it and the Next listener's key
                // list has no password entry, so it is never written back by this page.
                if (conf.getPassword() != null) {
                    String content = "Selected valleza_settings.ini file contains password.\n"
                            + "Having password configured in valleza_settings.ini\n"
                            + "is not recommended for security reasons.\n\n"
                            + "This configuration utility does not support nor\n"
                            + "does make any changes to password field in\n"
                            + "valleza_settings.ini file.";
                    JOptionPane.showMessageDialog(null, content, "Password found", JOptionPane.WARNING_MESSAGE);
                }
            } catch (Exception e1) {
                JOptionPane.showMessageDialog(null, "Unable to read " + iniFile + ": " + e1, "Settings file",
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        aliasField.setText(conf.getAlias());
        // The text is set before the listener is attached, so the prefill does not run update();
        // initialize calls update() once at its end instead.
        aliasField.getDocument().addDocumentListener(this);

        serverHostField.setText(conf.getHostname());
        serverHostField.getDocument().addDocumentListener(this);
        // Unlike the other fields, the port listener is attached before its text is set further
        // down, so that later setText already runs update().
        serverPortField.getDocument().addDocumentListener(this);

        String tempDir = conf.getTempDir();
        // A missing temp dir defaults to the {inidir} placeholder, e.g. "{inidir}/temp" on Unix;
        // update() treats it as a plain path, which passes as long as no regular file of that name
        // exists.
        if (tempDir == null) {
            tempDir = "{inidir}" + File.separator + "temp";
        }

        tempDirField.setText(tempDir);
        tempDirField.setColumns(20);

        tempDirField.getDocument().addDocumentListener(this);

        final JPanel tdPanel = new JPanel(new GridBagLayout());

        // The same constraints object is reused for all three field-plus-Browse panels, so gridx
        // and gridy are reassigned before each add; GridBagLayout copies the constraints when a
        // component is added.
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.fill = GridBagConstraints.HORIZONTAL;

        JButton tdBrowse = new JButton("Browse");

        tdBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DirBrowser db = new DirBrowser("Temp Directory",
                        tempDirField.getText());
                String dir = db.getDir(); // This blocks until the
                                          // dirBrowser is closed.
                if (dir != null) {
                    // Changing the text fires the document listener, so the chosen directory is
                    // checked by update() right away.
                    tempDirField.setText(dir);
                }
            }
        });

        gbc2.gridx = 0;
        gbc2.gridy = 0;
        tdPanel.add(tempDirField, gbc2);

        gbc2.gridx = 1;
        tdPanel.add(tdBrowse, gbc2);

        String logDir = conf.getLogDir();
        // Unlike the temp default, the log default ends with a separator, e.g. "{inidir}/logs/".
        if (logDir == null) {
            logDir = "{inidir}" + File.separator + "logs" + File.separator;
        }

        logDirField.setText(logDir);
        logDirField.setColumns(20);

        logDirField.getDocument().addDocumentListener(this);

        final JPanel ldPanel = new JPanel(new GridBagLayout());

        JButton ldBrowse = new JButton("Browse");

        ldBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DirBrowser db = new DirBrowser("Log Directory",
                        logDirField.getText());
                String dir = db.getDir(); // This blocks until the
                                          // dirBrowser is closed.
                if (dir != null) {
                    logDirField.setText(dir);
                }
            }
        });

        gbc2.gridx = 0;
        gbc2.gridy = 0;
        ldPanel.add(logDirField, gbc2);

        gbc2.gridx = 1;
        ldPanel.add(ldBrowse, gbc2);

        String keyStore = conf.getKeystore();
        File ksLocation = null;
        if (keyStore != null) {
            ksLocation = new File(keyStore);
        }

        // One browser is built here with the configured keystore as its start value and reused on
        // every Browse click.
        final FileBrowser fb = new FileBrowser(jf, "Keystore (*.jks)",
                new String[] { ".jks", ".keystore" }, keyStore);

        ksField.setText(keyStore);
        ksField.setColumns(20);

        ksField.getDocument().addDocumentListener(this);

        final JPanel ksPanel = new JPanel(new GridBagLayout());

        ksBrowse = new JButton("Browse");

        ksBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String fn = fb.getFile(); // This blocks until the fb is
                                          // closed.
                if (fn != null) {
                    ksField.setText(fn);
                }
            }
        });

        gbc2.gridx = 0;
        gbc2.gridy = 0;
        ksPanel.add(ksField, gbc2);

        gbc2.gridx = 1;
        ksPanel.add(ksBrowse, gbc2);

        // A combo box change fires DESELECTED for the old item and SELECTED for the new one;
        // acting only on SELECTED makes each change call setNext once.
        cloudComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                System.out.println(e);
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (e.getItem().equals("Amazon")) {
                        setNext(amazon);
                    } else {
                        setNext(checkconfig);
                    }
                }
            }
        });

        validateButton.setSize(50, 10);
        // Validate stays disabled until update() finds every local check passing.
        validateButton.setEnabled(false);

        validateButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The connection attempt runs off the event thread so the window can keep
                // repainting the pulsing button; inputs are locked for its duration and unlocked
                // afterwards, both after a returned code and after a caught exception.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        info.setText("Validating...");
                        validateButton.setEnabled(false);
                        aliasField.setEditable(false);
                        ksField.setEditable(false);
                        ksBrowse.setEnabled(false);
                        serverHostField.setEditable(false);
                        serverPortField.setEditable(false);
                        cloudComboBox.setEnabled(false);
                        // The original background is kept so it can be restored once the pulse
                        // stops.
                        Color bg = validateButton.getBackground();
                        // t2 only animates the button; it runs from just before gm.init until
                        // t2.interrupt() below.
                        Thread t2 = new Thread() {
                            volatile boolean interrupted = false;

                            @Override
                            public void run() {
                                // Green runs 0, 5, ..., 255 and back to 0 in steps of 5, reversing
                                // when the next step would leave 0..255; with a 20 ms sleep per
                                // step each sweep takes about a second (51 steps).
                                int green = 0;
                                int greenchange = 5;
                                while (!interrupted) {
                                    validateButton.setBackground(new Color(0, green, 0));
                                    if ((green + greenchange) > 255 || (green + greenchange) < 0) {
                                        greenchange = -greenchange;
                                    }
                                    green += greenchange;
                                    // Because interrupt() is overridden to set only the flag, this
                                    // sleep is never cut short; the loop ends after finishing its
                                    // current sleep and rechecking the flag.
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {

                                    }
                                }
                            }

                            @Override
                            public void interrupt() {
                                interrupted = true;
                            }
                        };

                        // Next is cleared before the attempt so a failed run cannot leave an
                        // earlier success enabled.
                        nextButton.setEnabled(false);
                        resetColors();
                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.put("keystore", ksField.getText());
                        hm.put("alias", aliasField.getText());
                        hm.put("hostname", serverHostField.getText());
                        hm.put("port", serverPortField.getText());
                        // Validation uses subfolders of the JVM temp directory rather than the
                        // temp and log fields; those field values only reach the saved file
                        // through Next.
                        hm.put("tempDir", System.getProperty("java.io.tmpdir") + "/techilatemp");
                        hm.put("logDir", System.getProperty("java.io.tmpdir") + "/techilalogs/");

                        // The same class name is saved under "#passworddialog" when Next is
                        // pressed.
                        hm.put("passwordDialog", "fi.valleza.user.GraphicalPasswordDialog");

                        Configuration valConf = new Configuration();
                        VallezaManager gm = VallezaManagerFactory.getVallezaManager();
                        Support s = gm.support();
                        s.initLog(null,0,0,null,Level.ALL);

                        try {
                            valConf.init(hm);
                            t2.start();
                            // init must return 0 before open is tried; any non-negative code after
                            // that counts as success and is passed to close, while a negative code
                            // from either step goes to handleError. For example, a negative
                            // keystore code from init skips open and colors the keystore field
                            // red.
                            int resultCode = gm.init(valConf);
                            if (resultCode == 0) {
                                resultCode = gm.open();
                            }
                            if (resultCode >= 0) {
                                gm.close(resultCode);
                                info.setText("Configuration validated successfully.\nPress \"Next\" to proceed.");
                                nextButton.setEnabled(true);
                            } else {
                                handleError(resultCode, s.describeStatusCode(resultCode));

                            }
                        } catch (Exception ex) {
                            info.setText("Error in validation: " + ex.getMessage());
                            System.err.println(ex);
                        } finally {
                            // unload runs after success, a negative code and an exception alike,
                            // before the controls are unlocked.
                            gm.unload(true, true);
                        }

                        // Stops the pulse through the overridden interrupt(), which only sets the
                        // loop flag.
                        t2.interrupt();

                        aliasField.setEditable(true);
                        ksField.setEditable(true);
                        ksBrowse.setEnabled(true);
                        serverHostField.setEditable(true);
                        serverPortField.setEditable(true);
                        cloudComboBox.setEnabled(true);
                        validateButton.setBackground(bg);
                        validateButton.setEnabled(true);
                    }
                };
                t.start();
            }
        });

        nextButton.setEnabled(false);

        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // keys, values and comments are parallel arrays ending in a null entry; index 4,
                // for example, pairs "#tempdir" with the temp field text and its comment, so all
                // three must keep the same length and order when a setting is added.
                String[] keys = new String[] { "alias", "hostname", "port", "keystore", "#tempdir", "#logdir",
                        "#passworddialog", null };
                String[] values = new String[] {
                        aliasField.getText(),
                        serverHostField.getText(),
                        serverPortField.getText(),
                        ksField.getText(),
                        tempDirField.getText(),
                        logDirField.getText(),
                        "fi.valleza.user.GraphicalPasswordDialog",
                        null };
                String[] comments = new String[] {
                        "# alias of the key in the keystore",
                        "# server hostname",
                        "# server port",
                        "# keystore filename",
                        "# temporary directory, use absolute path here, especially with Matlab\n# {inidir}\\temp is usually fine.",
                        "# Directory for logs, {inidir}\\logs\\ is usually fine.",
                        "# Password dialog class, a graphical dialog is used to ask the\n# password from the user. Options graphical and console versions.\n# To disable add # to the beginning of line.",
                        null };

                // The values are sent exactly as typed; this page writes no file itself, and
                // iniFile2 is null when no settings file was chosen.
                next.setConfig(iniFile2, keys, values, comments);
                goNext();
            }
        });

        int port = conf.getPort();
        // A negative port from the configuration is treated as unset and replaced by 25001.
        if (port < 0) {
            port = 25001;
        }

        serverPortField.setText(Integer.toString(port));
        // keyTyped consumes anything that is neither a digit nor a control character, and any
        // further character once the field already holds five, the length of the largest port
        // 65535.
        serverPortField.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if ((!(Character.isDigit(c) || Character.isISOControl(c)))
                        || serverPortField.getText().length() >= 5) {
                    e.consume();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {

            }

            @Override
            public void keyPressed(KeyEvent e) {

            }

        });

        // questions and answers pair up by index: ksLabel with ksPanel and so on, Validate with
        // Next, and the closing null with the help button, so both arrays must change together.
        questions = new Object[] { ksLabel,
                aliasLabel,
                serverHostLabel,
                serverPortLabel,
                tempDirLabel,
                logDirLabel,
                cloudLabel,
                validateButton, null
        };

        answers = new Object[] { ksPanel,
                aliasField,
                serverHostField,
                serverPortField,
                tdPanel,
                ldPanel,
                cloudComboBox,
                nextButton,
                helpButton
        };

        // Runs the local checks once so colors, info text and the Validate button reflect the
        // prefilled values.
        update();
    }

    /**
     * Called on every document change; it never contacts the server and only checks the keystore
     * file, the alias and the field contents locally. It first disables Next and resets colors, so
     * any edit after a successful validation requires validating again; each failing check turns
     * its label red, adds a line to the info text and clears allok, which finally decides whether
     * Validate is enabled.
     */
    public void update() {
        nextButton.setEnabled(false);
        resetColors();

        StringBuilder infoText = new StringBuilder();

        if (ksField == null) {
            return;
        }

        String content = ksField.getText();
        File f = new File(content);
        boolean ksok = false;

        boolean allok = true;

        // A path that is missing or is a directory skips loading, leaving ksok false so the
        // keystore is reported as unreadable.
        if (f.exists() && !f.isDirectory()) {
            try {
                KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
                try (FileInputStream fis = new FileInputStream(f)) {
                    // With a null password the entries are loaded without checking the store's
                    // integrity, which is enough to list aliases.
                    ks.load(fis, null);
                }
                ksok = true;
                if (ks.containsAlias(aliasField.getText())) {
                    aliasField.setForeground(Color.BLACK);
                    aliasLabel.setForeground(Color.BLACK);
                } else {
                    aliasField.setForeground(Color.RED);
                    aliasLabel.setForeground(Color.RED);
                    Enumeration<String> e = ks.aliases();
                    Vector<String> aliases = new Vector<String>();
                    while (e.hasMoreElements()) {
                        aliases.add(e.nextElement());
                    }
                    // Exactly one alias is filled in automatically; zero or several leave the
                    // alias red and block validation.
                    if (aliases.size() == 1) {
                        // Swing throws IllegalStateException when a document is changed from
                        // within its own listener, which happens when this update() was caused by
                        // an edit of aliasField; that case is reported as not found.
                        try {
                            // setText fires this field's document events, so update() runs again
                            // within this call and rechecks with the new alias.
                            aliasField.setText(aliases.get(0));
                            aliasField.setForeground(Color.BLACK);
                            aliasLabel.setForeground(Color.BLACK);
                            infoText.append("Username changed to the one found from the keystore.\n");
                        } catch (IllegalStateException ise) {
                            allok = false;
                            infoText.append("Username not found in keystore.\n");
                        }
                    } else {
                        allok = false;
                        infoText.append("Username not found in keystore.\n");
                    }
                }

            } catch (Exception ex) {
                // A load failure, e.g. a file that is not a JKS store, is only printed; if it
                // happens before ksok is set, the keystore is marked red below.
                System.err.println(ex + " from " + Arrays.toString(ex.getStackTrace()));
            }
        }
        if (!ksok) {
            ksField.setForeground(Color.RED);
            ksLabel.setForeground(Color.RED);
            infoText.append("Unable to read keystore.\n");
            allok = false;
        } else {
            ksField.setForeground(Color.BLACK);
            ksLabel.setForeground(Color.BLACK);
        }

        // An empty host, port, temp or log field turns only its label red, and all of them share
        // one message.
        boolean emptyFields = false;

        if (serverHostField.getText().length() == 0) {
            serverHostLabel.setForeground(Color.RED);
            emptyFields = true;
        }

        if (serverPortField.getText().length() == 0) {
            serverPortLabel.setForeground(Color.RED);
            emptyFields = true;
        }

        if (tempDirField.getText().length() == 0) {
            tempDirLabel.setForeground(Color.RED);
            emptyFields = true;
        }

        if (logDirField.getText().length() == 0) {
            logDirLabel.setForeground(Color.RED);
            emptyFields = true;
        }

        if (emptyFields) {
            infoText.append("All fields must have value.\n");
            allok = false;
        }

        // A directory field fails only when it names an existing regular file; a path that does
        // not exist yet passes, e.g. the "{inidir}" defaults.
        if (tempDirField.getText().length() > 0) {
            File tf = new File(tempDirField.getText());
            if (tf.isFile()) {
                tempDirField.setForeground(Color.RED);
                tempDirLabel.setForeground(Color.RED);

                infoText.append("Temporary directory points to a file.\n");
                allok = false;
            } else {
                tempDirField.setForeground(Color.BLACK);
                tempDirLabel.setForeground(Color.BLACK);
            }
        }

        if (logDirField.getText().length() > 0) {
            File lf = new File(logDirField.getText());
            if (lf.isFile()) {
                logDirField.setForeground(Color.RED);
                logDirLabel.setForeground(Color.RED);

                infoText.append("Log directory points to a file.\n");
                allok = false;
            } else {
                logDirField.setForeground(Color.BLACK);
                logDirLabel.setForeground(Color.BLACK);
            }
        }

        if (allok) {
            infoText.append("Please press \"Validate\" to validate the configuration.\n"
                    + "Saving unvalidated values is not supported!\n");

        }

        info.setText(infoText.toString());

        validateButton.setEnabled(allok);
    }

    /**
     * Starts the chooser two directories above this class's code source; e.g. a jar at
     * /opt/app/lib/x.jar gives /opt/app. Returns null if the location cannot be resolved,
     * otherwise the browser's result, which initialize treats as no file when null.
     */
    public String getIniFile() {
        File jarLocation = null;
        try {
            jarLocation = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            if (jarLocation != null) {
                iniLocation = jarLocation.getParentFile().getParentFile();
            }
        } catch (Exception e) {
            return null;
        }

        FileBrowser fb = new FileBrowser(jf, "valleza_settings.ini or valleza_settings.ini.template",
                new String[] { "valleza_settings.ini","valleza_settings.ini.template" }, iniLocation.getAbsolutePath());
        return fb.getFile();
    }

    /**
     * Maps the status code to the fields it colors: keystore codes and access failure color the
     * keystore, the temp-dir code the temp field, and connection codes both host and port; any
     * other code shows only the description.
     */
    private void handleError(int resultCode, String description) {
        System.err.println("Error code: " + resultCode + ", " + description);

        switch (resultCode) {

        case Support.INIT_KEYSTORE_NOT_FOUND:
        case Support.INIT_KEYSTORE_ERROR:
        case Support.INIT_KEYSTORE_FAILED:
            ksField.setForeground(Color.RED);
            ksLabel.setForeground(Color.RED);
            info.setText("Error in opening keystore.\nPlease check the keystore location and verify the password.");
            break;
        case Support.INIT_ACCESS_FAILED:
            ksField.setForeground(Color.RED);
            ksLabel.setForeground(Color.RED);
            info.setText("Error in authenticating to the server.\nPlease ask Valleza administrator to check the key is activated.");
            break;
        case Support.INIT_NO_TEMPDIR:
            tempDirField.setForeground(Color.RED);
            tempDirLabel.setForeground(Color.RED);
            info.setText("Unable to find/create temporary directory.\nPlease check the location of temporary directory.");
            break;

        case Support.INIT_XMLRPC_FAILED:
        case Support.UNKNOWN_HOST:
        case Support.CONNECTION_FAILED:
            serverHostField.setForeground(Color.RED);
            serverHostLabel.setForeground(Color.RED);
            serverPortField.setForeground(Color.RED);
            serverPortLabel.setForeground(Color.RED);
            info.setText("Connection to the server has failed.\nPlease check the server host and port.");
            break;
        default:
            info.setText("Error in validation: " + description);
        }

    }

    /**
     * Resets every label and field to black; update() and the Validate thread call it first so
     * only current problems stay red. The cloud label is not touched because nothing colors it.
     */
    public void resetColors() {
        aliasLabel.setForeground(Color.BLACK);
        serverHostLabel.setForeground(Color.BLACK);
        serverPortLabel.setForeground(Color.BLACK);
        ksLabel.setForeground(Color.BLACK);
        tempDirLabel.setForeground(Color.BLACK);
        logDirLabel.setForeground(Color.BLACK);

        aliasField.setForeground(Color.BLACK);
        serverHostField.setForeground(Color.BLACK);
        serverPortField.setForeground(Color.BLACK);
        ksField.setForeground(Color.BLACK);
        tempDirField.setForeground(Color.BLACK);
        logDirField.setForeground(Color.BLACK);
    }

    /**
     * All three document events rerun update(), so typing, deleting and attribute changes are
     * checked the same way.
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        update();
    }
}
