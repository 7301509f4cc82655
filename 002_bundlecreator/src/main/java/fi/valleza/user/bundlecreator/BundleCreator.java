/*
 * Builds a Swing window, or in headless mode the same components without a frame, that gathers the
 * settings for a bundle and hands them to a CreatorThread. This one class implements every
 * listener, so actionPerformed, documentChanged and the focus and mouse handlers route each event
 * by comparing its command string, document or component with the stored fields. Derived fields
 * (exports, description, natives, environment, external resources) are rebuilt from the template,
 * name, platform and sample file whenever those change, and checkFields turns tab titles red and
 * gates the Next and Create buttons. Adding files and creating the bundle are started through
 * FileAdder and CreatorThread objects; the adding and creating flags, guarded by addLock and
 * createLock, stop a second run from starting and let main wait for each step. From the command
 * line the fields can be preset and add, guess and create run in that order.
 */
package fi.valleza.user.bundlecreator;

import fi.valleza.user.LogFormatter;
import fi.valleza.user.VallezaManagerFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;

/**
 * A graphical application that can be used to create Valleza Bundles.
 */
public class BundleCreator implements ActionListener, FocusListener, MouseListener, ChangeListener, DocumentListener, ListSelectionListener, FileDrop.Listener
{
    /*
     * Constants for tab indexes
     */
    private final static int TAB_GENERAL = 0;
    /**
     * Tab indexes must follow the order in which run adds the tabs, because checkFields colours
     * tab titles by these indexes and updateHelp picks the tab help text from them.
     */
    private final static int TAB_FILES = 1;
    private final static int TAB_ADVANCED = 2;
    private final static int TAB_FREEFIELDS = 3;
    private final static int TAB_STATUS = 4;


/*
 * Various strings for ActionListeners, etc.
 */
    private final static String BROWSE_ACTION_CMD = "Browse";

    /**
     * Command strings are set on buttons with setActionCommand and compared in actionPerformed;
     * dispatch relies on the command, not the shown label, which differs for buttons such as
     * Add... and Browse....
     */
    private final static String STOP_ACTION_CMD = "Stop";

    private final static String ADD_ACTION_CMD = "Add";

    private final static String GUESS_ACTION_CMD = "Guess";

    /**
     * All three platform radio buttons share this one command, so any platform change reruns the
     * same set of derived-field updates in actionPerformed.
     */
    private final static String PLATFORM_ACTION_CMD = "platform";

    private final static String NEXT_ACTION_CMD = "Next";

    private final static String CREATE_ACTION_CMD = "Create";

    private final static String CLOSE_ACTION_CMD = "Close";

    /**
     * Sent by the Create Locally checkbox; the branch only enables or disables localFileField,
     * while the tick itself is read later by create.
     */
    private final static String CREATELOCAL_ACTION_CMD = "createlocal";

    /**
     * Also used as the action-map key for the Delete key in both tables; each table maps that key
     * to its own RowAction, so the files table receives this command and the free-fields table
     * receives DELETE_FFROW_ACTION_CMD.
     */
    private final static String DELETE_ROW_ACTION_CMD = "deleteRow";

    private final static String DELETE_FFROW_ACTION_CMD = "deleteFFRow";

    /**
     * Sent by the + button and by the Insert key binding on the free-fields table.
     */
    private final static String ADD_FFROW_ACTION_CMD = "addFFRow";

/*
 * "Constants" for template combo box
 */
    private final static String SEL_NONE = "--- none ---";

    /**
     * Template labels are both the combo items and the values compared in actionPerformed,
     * updateExports, updateEnvironment, updateExternalResources and guess; a -template value on
     * the command line must match one of them exactly, including case and spaces.
     */
    private final static String SEL_MATLAB_RUNTIME = "Matlab Runtime";

    private final static String SEL_PERL_RUNTIME = "Perl Runtime";

    private final static String SEL_PERL_MODULE = "Perl Module";

    private final static String SEL_R_RUNTIME = "R Runtime";

    private final static String SEL_R_MODULE = "R Module";

    private final static String SEL_PYTHON_RUNTIME = "Python Runtime";

    private final static String SEL_PYTHON_MODULE = "Python Module";

    private final static String SEL_DYALOG_APL_RUNTIME = "Dyalog APL Runtime";

    /**
     * Initial Version text and the fallback create uses for an empty version; create applies it
     * itself because create does not consult the Create button's enabled state, as in the
     * command-line run.
     */
    private final static String DEFAULT_VERSION = "1.0.0";

    /**
     * create substitutes this only for a null category, so an empty Category field is passed on as
     * an empty string.
     */
    private final static String DEFAULT_CATEGORY = "";

    /**
     * A number followed by a unit letter (s, m, h or d), per the expiration help text; runtime
     * templates replace it with 365d and module templates with 30d.
     */
    private final static String DEFAULT_EXPIRATION = "15d";

    /**
     * Initial output name for a local bundle, and the fallback when Create Locally is ticked but
     * the name field is empty.
     */
    private final static String DEFAULT_LOCALFILE = "bundle.jar";

    /*
     * Tooltips and help texts
     */
    private Hashtable<Tooltip, String> tooltips;

    /**
     * Longer help texts shown in helpArea; gh falls back to tooltips when a key has no entry here,
     * so the tab help keys exist only in this table.
     */
    private Hashtable<Tooltip, String> toolhelps;

    /**
     * Files model: column 0 holds the local path and column 1 the path inside the bundle, as
     * create and guess read them. The same model is passed to FileAdder in addFiles and backs
     * filesTable.
     */
    private FileTableModel table;

    /**
     * Rows of header name (column 0) and value (column 1) that create merges over the fixed
     * headers in extras.
     */
    private FreeFieldTableModel ffTable;

    /**
     * Keys for both the tooltips and toolhelps tables; a constant may have an entry in one, both
     * or neither, and a missing entry yields null from gt and, when both tables lack it, from gh.
     */
    enum Tooltip
    {
       GENERAL_TAB,
       FILES_TAB,
       ADVANCED_TAB,
       FREEFIELDS_TAB,
       STATUS_TAB,
       INI,
       INI_BROWSE,
       TEMPLATE,
       BUNDLENAME,
       EXPORTS,
       DESCRIPTION,
       RESOURCE,
       EXPIRATION,
       PLATFORMS,
       PLATFORMS_NONE,
       PLATFORMS_WINDOWS,
       PLATFORMS_LINUX,
       PLATFORMS_AMD64,
       PLATFORMS_X86,
       PLATFORMS_BOTH,
       FILES,
       COUNT,
       ADD,
       DELETE,
       TRIMPATH,
       GUESS,
       PREPENDPATH,
       SAMPLEFILE,
       ADVANCED,
       VERSION,
       NATIVES,
       ENVIRONMENT,
       FILEPERMISSIONS,
       EXTERNALRESOURCES,
       CATEGORY,
       CREATELOCAL,
       NEXT,
       CREATE,
       CLOSE,
       FFTABLE,
       FFADD,
       FFDELETE,
       FILEPROGRESS,
       STOP,
       CREATEPROGRESS,
       UPLOADPROGRESS,
       APPROVEPROGRESS,
       CREATESTATUS,
       LOG,
       JFC,
    }

    /**
     * Last row index seen in a non-empty files selection, or -1 until one occurs. It is kept when
     * the selection later empties, so updateSampleFile keeps showing that row's bundle path.
     */
    private int selectedRow = -1;

    /*
     * GUI elements
     */
    private javax.swing.JFrame frame;

    /**
     * Created in run only after all five panels exist, so anything that reads tabs (checkFields,
     * updateHelp, the Next action) must not run while the panels are being built.
     */
    private javax.swing.JTabbedPane tabs;

    /*
     * GENERAL-tab
     */
    private javax.swing.JLabel iniLabel;

    private javax.swing.JTextField iniField;

    private javax.swing.JButton browseButton;

    private javax.swing.JLabel templateLabel;

    private javax.swing.JComboBox<String> templateCombo;

    private javax.swing.JLabel nameLabel;

    private javax.swing.JLabel namePrefixLabel;

    private javax.swing.JTextField nameField;

    private javax.swing.JLabel nameSuffixLabel;

    private javax.swing.JLabel exportsLabel;

    private javax.swing.JTextField exportsField;

    private javax.swing.JLabel descriptionLabel;

    private javax.swing.JTextField descriptionField;

    private javax.swing.JLabel resourceLabel;

    private javax.swing.JTextField resourceField;

    private javax.swing.JLabel expirationLabel;

    private javax.swing.JTextField expirationField;

    private javax.swing.JLabel platformsLabel;

    private javax.swing.JRadioButton nonePlatform;

    private javax.swing.JRadioButton windowsPlatform;

    private javax.swing.JRadioButton linuxPlatform;

    /*
     * FILES-tab
     */
    private javax.swing.JLabel filesLabel;

    private javax.swing.JLabel countLabel;

    private javax.swing.JTable filesTable;

    private javax.swing.JScrollPane filesScroll;

    private javax.swing.JLabel addLabel;

    private javax.swing.JProgressBar fileProgress;

    private javax.swing.JButton stopButton;

    private javax.swing.JButton addButton;

    private javax.swing.JButton deleteButton;

    private javax.swing.JLabel trimPathLabel;

    private javax.swing.JTextField trimPathField;

    private javax.swing.JButton guessButton;

    private javax.swing.JLabel prependPathLabel;

    private javax.swing.JTextField prependPathField;

    private javax.swing.JLabel sampleFileLabel;

    private javax.swing.JTextField sampleFileField;

    /*
     * ADVANCED-tab
     */
    private javax.swing.JLabel versionLabel;

    private javax.swing.JTextField versionField;

    private javax.swing.JLabel nativesLabel;

    private javax.swing.JTextArea nativesArea;

    private javax.swing.JLabel environmentLabel;

    private javax.swing.JTextArea environmentArea;

    private javax.swing.JLabel filePermissionsLabel;

    private javax.swing.JTextField filePermissionsField;

    private javax.swing.JLabel externalResourcesLabel;

    private javax.swing.JTextField externalResourcesField;

    private javax.swing.JLabel categoryLabel;

    private javax.swing.JTextField categoryField;

    private javax.swing.JLabel createLocalLabel;

    private javax.swing.JCheckBox createLocal;

    private javax.swing.JTextField localFileField;

    /*
     * FREE FIELDS-tab
     */
    private javax.swing.JButton ffAddButton;

    private javax.swing.JButton ffDelButton;

    private javax.swing.JTable freeFieldsTable;

    private javax.swing.JScrollPane fftScroll;

    private javax.swing.JLabel createLabel;

    private javax.swing.JProgressBar createBar;

    private javax.swing.JLabel uploadLabel;

    private javax.swing.JProgressBar uploadBar;

    private javax.swing.JLabel approveLabel;

    private javax.swing.JProgressBar approveBar;

    private javax.swing.JLabel statusLabel;

    private javax.swing.JLabel statusMsgLabel;

    private javax.swing.JTextArea logArea;

    /*
     * Helpers and stuff
     */
    private JFileChooser jfc = null;

    /**
     * Help box below the tabs; updateHelp fills it and focusLost clears it. It stays null until
     * run builds it, so focus events before then would fail.
     */
    private JTextArea helpArea = null;

    private JButton nextButton;

    private JButton createButton;

    private JButton closeButton;

    /**
     * Named logger whose only output is the handler that createStatusPanel attaches, writing into
     * logArea.
     */
    private Logger log;

    private Handler logHandler;

    private FileAdder fa = null;

    /**
     * Guards adding; addFiles, stopAdding, endFileAdd and waitForFiles all synchronize on it, so
     * the check-and-set in addFiles cannot interleave with the reset in endFileAdd.
     */
    private Object addLock = new Object();

    /**
     * True from addFiles until endFileAdd; while it is set, further addFiles calls from the Add
     * button or a drop are ignored rather than queued.
     */
    private boolean adding = false;

    /**
     * Guards creating; create, creatorStarted, creatorFinished and waitForCreation synchronize on
     * it.
     */
    private Object createLock = new Object();

    /**
     * True while a bundle is being created; checkFields keeps Create disabled while it is set, and
     * create refuses to start a second CreatorThread.
     */
    private boolean creating = false;

    /**
     * True while some listened component holds keyboard focus; hover help is suppressed then, so
     * the focused component's help stays visible.
     */
    private boolean focus = false;

    /**
     * Set by main before the batch run so create skips its console summary of the settings.
     */
    private boolean quiet = false;

    /**
     * Set by main for non-GUI arguments before run; it keeps run from making a JFrame and the
     * files panel from installing drag-and-drop, while every other component is still built so
     * main can drive the fields.
     */
    private boolean headless = false;


    /**
     *  Constructor.
     */
    public BundleCreator()
    {
        // Both models must exist before run builds the tables, and the tooltip table must be
        // filled before run calls gt while making the buttons.
        table = new FileTableModel();
        ffTable = new FreeFieldTableModel();
        initToolTips();
        initToolHelps();

        // Logger.getLogger returns the same logger for the same name, so every BundleCreator in
        // one JVM shares it and each status panel built adds one more handler to it.
        log = Logger.getLogger("Valleza Bundle Creator logger");

        // Without this, records would also go to the parent logger's handlers; with it they appear
        // only through the handlers added here, that is in logArea.
        log.setUseParentHandlers(false);
    }


    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Dispatch is by action command alone, so a command shared by several sources, such as the
        // platform buttons, runs the same branch for each of them.
        String cmd = event.getActionCommand();

        if (cmd.equals(ADD_ACTION_CMD)) {
            selectFiles();
        }
        else if (cmd.equals(STOP_ACTION_CMD)) {
            stopAdding();
        }
        else if (cmd.equals(BROWSE_ACTION_CMD)) {
            browseIni();
        }
        else if (cmd.equals(NEXT_ACTION_CMD)) {
            // Moves one tab to the right and wraps from the last tab, index 4, back to 0.
            // checkFields may have disabled the button while the current tab has a missing
            // required field.
            int selectedTab = tabs.getSelectedIndex();
            int tabCount = tabs.getTabCount();
            if (++selectedTab >= tabCount) {
                selectedTab = 0;
            }
            tabs.setSelectedIndex(selectedTab);
        }
        else if (cmd.equals(CREATE_ACTION_CMD)) {
            create();
        }
        else if (cmd.equals(CLOSE_ACTION_CMD)) {
            // Same effect as the window close button, since the frame was given DISPOSE_ON_CLOSE.
            frame.dispose();
        }
        else if (cmd.equals(GUESS_ACTION_CMD)) {
            guess();
        }
        else if (cmd.equals(PLATFORM_ACTION_CMD)) {
            // updateNameSuffix runs before updateDescription, which builds the full name from the
            // suffix label; the other updates read the newly selected radio button directly.
            updateNameSuffix();
            updateExports();
            updateDescription();
            updateEnvironment();
            updateExternalResources();
        }
        else if (cmd.equals("comboBoxChanged")) {
            // comboBoxChanged is the default command a JComboBox sends on a selection change,
            // including selections made by code such as main's -template handling.
            String sel = (String) templateCombo.getSelectedItem();

            // SEL_NONE clears the preset fields. Exports is cleared here because updateExports
            // leaves the field untouched for this template.
            if (sel.equals(SEL_NONE)) {
                namePrefixLabel.setText("");
                nameField.setText("");
                exportsField.setText("");
                resourceField.setText("");
                expirationField.setText(DEFAULT_EXPIRATION);
                environmentArea.setText("");
                guessButton.setEnabled(false);
            }
            else if (sel.equals(SEL_MATLAB_RUNTIME)) {
                // Runtime templates set prefix, default name, resource and a one-year expiration
                // and leave Exports to updateExports, which builds it from the new name. Setting
                // nameField fires its document listener, so exports and description are already
                // refreshed once before the calls at the end.
                namePrefixLabel.setText("Valleza Worker Matlab ");
                nameField.setText("v714");
                resourceField.setText("matlab");
                expirationField.setText("365d");
                environmentArea.setText("");
                guessButton.setEnabled(true);
            }
            else if (sel.equals(SEL_PERL_RUNTIME)) {
                namePrefixLabel.setText("Valleza Worker Perl ");
                nameField.setText("v510");
                resourceField.setText("perl");
                expirationField.setText("365d");
                environmentArea.setText("");
                guessButton.setEnabled(true);
            }
            else if (sel.equals(SEL_PERL_MODULE)) {
                namePrefixLabel.setText("");
                nameField.setText("");
                // Module templates clear name and prefix and preset an Exports stem; updateExports
                // never overwrites it for modules because their prefix stays empty.
                exportsField.setText("perl.{user}.module.");
                resourceField.setText("");
                expirationField.setText("30d");
                environmentArea.setText("");
                guessButton.setEnabled(false);
            }
            else if (sel.equals(SEL_R_RUNTIME)) {
                namePrefixLabel.setText("Valleza Worker R ");
                nameField.setText("v2121");
                resourceField.setText("r");
                expirationField.setText("365d");
                environmentArea.setText("");
                guessButton.setEnabled(true);
            }
            else if (sel.equals(SEL_R_MODULE)) {
                namePrefixLabel.setText("");
                nameField.setText("");
                exportsField.setText("r.{user}.package.");
                resourceField.setText("");
                expirationField.setText("30d");
                environmentArea.setText("");
                guessButton.setEnabled(false);
            }
            else if (sel.equals(SEL_PYTHON_RUNTIME)) {
                namePrefixLabel.setText("Valleza Worker Python ");
                nameField.setText("r273");
                resourceField.setText("python");
                expirationField.setText("365d");
                environmentArea.setText("");
                guessButton.setEnabled(true);
            }
            else if (sel.equals(SEL_PYTHON_MODULE)) {
                namePrefixLabel.setText("");
                nameField.setText("");
                exportsField.setText("python.{user}.module.");
                resourceField.setText("");
                expirationField.setText("30d");
                environmentArea.setText("");
                guessButton.setEnabled(false);
            }
            else if (sel.equals(SEL_DYALOG_APL_RUNTIME)) {
                namePrefixLabel.setText("Valleza Worker Dyalog APL ");
                nameField.setText("v110");
                resourceField.setText("dyalog");
                expirationField.setText("365d");
                environmentArea.setText("");
                // Guess stays disabled for this runtime; guess has no sample rule for it, so it
                // would leave every field as it is.
                guessButton.setEnabled(false);
            }

            // Runs for every template after its presets, so the derived fields reflect both the
            // new template and the platform already selected.
            updateNameSuffix();
            updateExports();
            updateDescription();
            updateEnvironment();
            updateExternalResources();
        }
        else if (cmd.equals(CREATELOCAL_ACTION_CMD)) {
            // The field is enabled only while the box is ticked; create reads it only in that case
            // too.
            localFileField.setEnabled(createLocal.isSelected());
        }
        else if (cmd.equals(DELETE_ROW_ACTION_CMD)) {
            System.out.println("delete getting selected rows");
            // Removes every selected row in one call; updateCount then refreshes the count label
            // and, through checkFields, turns the Files tab red and disables Create once no rows
            // remain.
            int rows[] = filesTable.getSelectedRows();
            System.out.println("delete calling deleteRows");
            table.deleteRows(rows);
            System.out.println("delete calling updateCount");
            updateCount();
        }
        else if (cmd.equals(DELETE_FFROW_ACTION_CMD)) {
            // Free-field deletions touch only ffTable; no required field depends on it, so no
            // checkFields call follows.
            int rows[] = freeFieldsTable.getSelectedRows();
            ffTable.deleteRows(rows);
        }
        else if (cmd.equals(ADD_FFROW_ACTION_CMD)) {
            ffTable.addRow();
        }
    }


    @Override
    public void focusGained(FocusEvent e)
    {
        // Marks focus so mouse hover stops replacing the help, then shows help for the component
        // that received focus.
        focus = true;
        Component component = e.getComponent();
        updateHelp(component);
    }


    @Override
    public void focusLost(FocusEvent e)
    {
        focus = false;
        // Help is cleared rather than reset to the tab help; the next hover or tab change fills it
        // again.
        helpArea.setText("");
    }


    @Override
    public void mouseClicked(MouseEvent e)
    {
    }


    @Override
    public void mouseEntered(MouseEvent e)
    {
        Component component = e.getComponent();

        // Hover help applies only when nothing holds focus; otherwise the focused component's text
        // stays.
        if (! focus) {
            updateHelp(component);
        }
    }


    @Override
    public void mouseExited(MouseEvent e)
    {
        if (! focus) {
            // Passing null makes updateHelp show the help of the currently selected tab.
            updateHelp(null);
        }
    }


    @Override
    public void mousePressed(MouseEvent e)
    {
    }


    @Override
    public void mouseReleased(MouseEvent e)
    {
    }


    @Override
    public void stateChanged(ChangeEvent e)
    {
        // Registered only on tabs, so it runs on tab switches: checkFields enables Next according
        // to the newly selected tab, and the help box changes to that tab's text.
        checkFields();
        updateHelp(null);
    }


    @Override
    public void changedUpdate(DocumentEvent e)
    {
        // All three document callbacks share documentChanged, which picks the work by comparing
        // the event's document with each field's document.
        Document doc = e.getDocument();
        documentChanged(doc);
    }


    @Override
    public void insertUpdate(DocumentEvent e)
    {
        Document doc = e.getDocument();
        documentChanged(doc);
    }


    @Override
    public void removeUpdate(DocumentEvent e)
    {
        Document doc = e.getDocument();
        documentChanged(doc);
    }


    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        // Skips the intermediate events of a drag or multi-step selection change, so the sample
        // file is updated once, when the selection settles.
        if (e.getValueIsAdjusting()) {
            return;
        }

        updateSampleFile();
    }


    @Override
    public void filesDropped(File[] files)
    {
        // Dropped files take the same path as files chosen with Add; while an add is running,
        // addFiles ignores the drop.
        addFiles(files);
    }


    /**
     * Updates status text.
     *
     * @param text Status description
     */
    public void status(String text)
    {
        status(text, false);
    }


    /**
     * Updates status text.
     *
     * @param text Status description
     * @param critical Whether or not this important
     */
    public void status(String text, boolean critical)
    {
        // Critical messages turn the label red; every call sets one of the two colours, so the
        // colour follows the latest message.
        if (critical) {
            statusMsgLabel.setForeground(Color.RED);
        }
        else {
            statusMsgLabel.setForeground(Color.BLACK);
        }
        statusMsgLabel.setText(text);
    }


    /**
     * Sets internal flag.
     */
    public void creatorStarted()
    {
        // The flag is set under createLock so waitForCreation, which reads it under the same lock,
        // sees the change; checkFields then disables Create.
        synchronized(createLock) {
            creating = true;
        }
        checkFields();
    }


    /**
     * Sets internal flag.
     */
    public void creatorFinished()
    {
        synchronized(createLock) {
            // Clearing the flag lets waitForCreation's polling loop end within about 100 ms, and
            // checkFields can enable Create again.
            creating = false;
        }
        checkFields();
    }


    /**
     * Set creation progress indicator
     */
    public void beginCreate()
    {
        // Indeterminate mode shows activity without a percentage until endCreate fills the bar.
        createBar.setIndeterminate(true);
    }


    /**
     * Set creation progress indicator
     */
    public void endCreate()
    {
        // The value is set to full before leaving indeterminate mode so the bar ends shown as
        // complete.
        createBar.setValue(100);
        createBar.setIndeterminate(false);
    }


    /**
     * Set upload progress indicator
     */
    public void beginUpload()
    {
        System.out.println("begin upload");
    }


    /**
     * Set upload progress indicator
     */
    public void endUpload()
    {
        System.out.println("end upload");
    }


    /**
     * Update upload progress indicator
     */
    public void updateUpload(long sent, long total)
    {
        // Converts bytes to a whole percentage, truncating. For example 512 of 2048 gives 0.25 *
        // 100 = 25; dividing the longs directly would truncate to 0 before the multiplication.
        int value = (int) (((double) sent / (double) total) * 100);

        uploadBar.setValue(value);
    }


    /**
     * Set approve progress indicator
     */
    public void beginApprove()
    {
        // Indeterminate until endApprove sets the bar to full.
        approveBar.setIndeterminate(true);
    }


    /**
     * Set approve progress indicator
     */
    public void endApprove()
    {
        approveBar.setValue(100);
        approveBar.setIndeterminate(false);
    }


    /**
     * Reset progress indicators
     */
    public void resetBars()
    {
        // Puts all three status bars back to 0 for a new run.
        createBar.setValue(0);
        uploadBar.setValue(0);
        approveBar.setValue(0);
    }


    /**
     * Add progress indicators
     */
    public void beginFileAdd()
    {
        // Add is disabled and Stop enabled for the whole run, so the user can stop the add but not
        // start a second one; endFileAdd reverses both.
        addButton.setEnabled(false);
        Cursor c = new Cursor(Cursor.WAIT_CURSOR);
        // The frame is null in headless mode, so the wait cursor is set only when a window exists.
        if (frame != null) {
            frame.setCursor(c);
        }
        addLabel.setVisible(true);
        fileProgress.setVisible(true);
        fileProgress.setValue(0);
        fileProgress.setIndeterminate(true);
        fileProgress.setVisible(true);
        stopButton.setEnabled(true);
    }


    /**
     * Remove progress indicators
     */
    public void endFileAdd()
    {
        Cursor c = new Cursor(Cursor.DEFAULT_CURSOR);
        if (frame != null) {
            frame.setCursor(c);
        }
        fileProgress.setValue(100);
        fileProgress.setIndeterminate(false);
        fileProgress.setVisible(false);
        addLabel.setVisible(false);
        // add first row as selected (this should trigger the file content update, if necessary)
        ListSelectionModel lsm = filesTable.getSelectionModel();
        // Selecting row 0 fires valueChanged, which fills the Sample file field; an existing
        // selection is left alone so the user's choice survives another add.
        if (lsm.isSelectionEmpty()) {
            lsm.addSelectionInterval(0, 0);
        }

        stopButton.setEnabled(false);
        // The flag is cleared last, under addLock, so waitForFiles returns only after the progress
        // widgets and the selection have been reset.
        synchronized(addLock) {
            adding = false;
            fa = null;
        }
        addButton.setEnabled(true);
    }


    /**
     * Update the count label
     */
    public void updateFileAdd()
    {
        // Refreshes the count label while files are being added; updateCount also reruns
        // checkFields.
        updateCount();
    }


    /**
     * Starts GUI
     */
    public void run()
    {
        // Two fractions followed by three colours, the form the Metal look and feel reads for its
        // button gradient. All these UIManager values must be in place before the panels are
        // built, because components take their defaults when created.
        LinkedList<Object> gradient = new LinkedList<>();
        gradient.add(0.7);
        gradient.add(0.3);
        gradient.add(new javax.swing.plaf.ColorUIResource(VallezaConstants.beige1));
        gradient.add(new javax.swing.plaf.ColorUIResource(VallezaConstants.beige2));
        gradient.add(new javax.swing.plaf.ColorUIResource(VallezaConstants.beige1));

        javax.swing.UIManager.put("Button.gradient", gradient);

        javax.swing.UIManager.put("Panel.background", VallezaConstants.beige2);
        javax.swing.UIManager.put("ComboBox.background", VallezaConstants.beige1);
        javax.swing.UIManager.put("RadioButton.background", VallezaConstants.beige2);
        javax.swing.UIManager.put("CheckBox.background", VallezaConstants.beige2);
        javax.swing.UIManager.put("TextField.background", VallezaConstants.beige1);
        javax.swing.UIManager.put("Viewport.background", VallezaConstants.beige2);
        javax.swing.UIManager.put("ToolBar.background", VallezaConstants.beige2);

        Image iconImage = null;
        // The icon is looked up on the classpath; when the resource is missing or unreadable the
        // window simply has no icon.
        java.net.URL iconURL = VallezaManagerFactory.class.getResource("/valleza-icon.png");

        if (iconURL != null) {
            try {
                iconImage = javax.imageio.ImageIO.read(iconURL);
            }
            catch (Exception e) {
            }
        }

        if (! headless) {
            // No frame exists in headless mode, so every later use of frame is guarded by a null
            // check.
            frame = new JFrame("Valleza Bundle Creator");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
        if ((iconImage != null) && (frame != null)) {
            frame.setIconImage(iconImage);
        }

        // Built even without a frame, because the help panel is added to it directly.
        BackgroundPanel contentPane = new BackgroundPanel(null, 2, 1.0f, 0.0f);
        contentPane.setBorder(new EmptyBorder(2, 2, 2, 2));

        if (frame != null) {
            frame.setContentPane(contentPane);
        }

        // JFrame forwards setLayout and add to its content pane, so framegbl lays out contentPane;
        // tabs, help box and button row each get gridwidth REMAINDER and therefore stack as three
        // rows.
        GridBagLayout framegbl = new GridBagLayout();
        if (frame != null) {
            frame.setLayout(framegbl);
        }

        // Panels are built before the tab pane and the buttons, so nothing during their
        // construction may reach checkFields or updateHelp, which read tabs, nextButton,
        // createButton and helpArea.
        JComponent generalPanel = createGeneralPanel();
        JComponent filesPanel = createFilesPanel();
        JComponent advancedPanel = createAdvancedPanel();
        JComponent freeFieldsPanel = createFreeFieldsPanel();
        JComponent statusPanel = createStatusPanel();

        GridBagConstraints gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        // Tabs are added in the order fixed by the TAB_ constants. The change listener is attached
        // after the tabs exist, so adding the first tab does not call stateChanged early.
        tabs = new JTabbedPane();
        tabs.addTab("General", null, generalPanel, "General configuration");
        tabs.addTab("Files", null, filesPanel, "Files");
        tabs.addTab("Advanced", null, advancedPanel, "Advanced configuration");
        tabs.addTab("Free fields", null, freeFieldsPanel, "Free fields");
        tabs.addTab("Status", null, statusPanel, "Status");
        tabs.addChangeListener(this);
        framegbl.setConstraints(tabs, gbc);
        if (frame != null) {
            frame.add(tabs);
        }

        Color white = new Color(255, 255, 255);

        // Five rows by forty columns; word wrapping and the scroll pane let long help texts fit.
        helpArea = new JTextArea(5, 40);
        helpArea.setLineWrap(true);
        helpArea.setWrapStyleWord(true);
        helpArea.setEditable(false);
        helpArea.setOpaque(true);
        helpArea.setBackground(white);
        JComponent helpPanel = new JScrollPane(helpArea);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // Horizontal fill and no weighty keep the help box at its own height, leaving extra height
        // to the tabs.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        framegbl.setConstraints(helpPanel, gbc);
        contentPane.add(helpPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        nextButton = new JButton(NEXT_ACTION_CMD);
        nextButton.setToolTipText(gt(Tooltip.NEXT));
        nextButton.setActionCommand(NEXT_ACTION_CMD);
        nextButton.addActionListener(this);
        nextButton.addMouseListener(this);
        buttonPanel.add(nextButton);
        createButton = new JButton(CREATE_ACTION_CMD);
        // Create starts disabled; checkFields, run further down, enables it once name, files and
        // version are valid.
        createButton.setEnabled(false);
        createButton.setToolTipText(gt(Tooltip.CREATE));
        createButton.setActionCommand(CREATE_ACTION_CMD);
        createButton.addActionListener(this);
        createButton.addMouseListener(this);
        buttonPanel.add(createButton);
        closeButton = new JButton(CLOSE_ACTION_CMD);
        closeButton.setToolTipText(gt(Tooltip.CLOSE));
        closeButton.setActionCommand(CLOSE_ACTION_CMD);
        closeButton.addActionListener(this);
        closeButton.addMouseListener(this);
        buttonPanel.add(closeButton);
        gbc = newGBC();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        framegbl.setConstraints(buttonPanel, gbc);
        if (frame != null) {
            frame.add(buttonPanel);
        }

        // try to set the inifile automatically to a default location
        setIniFile();

        // check fields and update help
        checkFields();
        // Runs only now, after tabs, helpArea and all buttons exist; null shows the help for the
        // General tab.
        updateHelp(null);

        if (frame != null) {
            frame.pack();
        }

        try {
            // The logo is looked for on the classpath first, then in resources/ under the working
            // directory; any failure leaves the panel without an image and is not reported.
            java.net.URL logoURL = getClass().getResource("/logopart.png");

            if (logoURL == null) {
                File f = new File("resources/logopart.png");
                if (f.exists()) {
                    logoURL = f.toURI().toURL();
                }
            }
            if (logoURL != null) {
                contentPane.setBackground(VallezaConstants.beige2);
                Image bgimage = javax.imageio.ImageIO.read(logoURL);
                contentPane.setImage(bgimage);
            }
        }
        catch (Exception e) {
        }

        if (frame != null) {
            // Shown only after packing and the optional background image, so the window first
            // appears fully built.
            frame.setVisible(true);
        }

        // Goes only to logArea, since parent handlers are off.
        log.info("BundleCreator started and ready");
    }


    /**
     * Main BundleCreator.
     * Creates a new GUI or does silent processing.
     *
     * @param args Command line arguments.
     */
    public static void main(String args[])
    {
        // The instance is built and run before arguments are applied, because the fields the
        // options set exist only after run.
        BundleCreator bc = new BundleCreator();
        boolean gui = true;

        if (args.length > 0) {
            // Any first argument other than -gui selects batch mode. With -gui the window is still
            // shown and parsing starts at the second argument, so options can be combined with the
            // GUI.
            if (! args[0].equals("-gui")) {
                bc.headless = true;
                // Set before run creates any AWT object so the toolkit starts headless; the
                // headless field then keeps run from creating a frame.
                System.setProperty("java.awt.headless", "true");

                gui = false;
            }
        }

        // Failures while building the UI are printed but do not stop main; option handling below
        // runs against whatever was built.
        try {
            bc.run();
        }
        catch (Exception e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();
        }

        boolean templateSelected = false;
        boolean platformSelected = false;
        String version = null;

        Vector<File> files = new Vector<File>();

        // Arguments are read as key/value pairs, so each key must be followed by its value, and
        // unknown keys still skip one value. Keys are lower-cased and a leading -- becomes -, so
        // --Template is read as -template.
        for (int i = gui ? 1 : 0; i < args.length; i += 2) {
            String key = args[i].toLowerCase();

            if (key.startsWith("--")) {
                key = key.replaceFirst("--", "-");
            }

            if (key.equals("-template")) {
                // setSelectedItem on this non-editable combo accepts only an exact label from the
                // list; an unknown name leaves SEL_NONE selected, so templateSelected stays false.
                // A real change fires actionPerformed with comboBoxChanged, applying the template
                // presets.
                bc.templateCombo.setSelectedItem(args[i +1]);

                if (! bc.templateCombo.getSelectedItem().equals(SEL_NONE)) {
                    templateSelected = true;
                }
            }
            else if (key.equals("-version")) {
                version = args[i +1];
            }
            else if (key.equals("-folder") || key.equals("-file")) {
                // Both keys are handled alike: each adds one path to the list later passed to
                // addFiles.
                files.add(new File(args[i +1]));
            }
            else if (key.startsWith("-ini")) {
                // Matched with startsWith, so -ini and any longer key beginning with it set the
                // ini path.
                bc.iniField.setText(args[i +1]);
            }
            else if (key.equals("-category")) {
                bc.categoryField.setText(args[i +1]);
            }
            else if (key.equals("-bundlefile")) {
                // Giving an output name also ticks Create Locally, so create writes to that name.
                bc.localFileField.setText(args[i +1]);
                bc.createLocal.setSelected(true);
            }
            else if (key.equals("-platform")) {
                String value = args[i + 1].toLowerCase();
                // Values are matched by prefix after lower-casing, so Linux64 selects
                // linuxPlatform and Win7 selects windowsPlatform; other values are ignored.
                if (value.startsWith("linux")) {
                    bc.linuxPlatform.setSelected(true);
                    platformSelected = true;
                }
                else if (value.startsWith("win")) {
                    bc.windowsPlatform.setSelected(true);
                    platformSelected = true;
                }
            }
        }

        // Batch creation needs a recognised template and at least one file; otherwise main returns
        // after parsing, leaving the window open in GUI mode.
        if (templateSelected && (files.size() > 0)) {
            // create bundle
            if (! platformSelected) {
                // Programmatic setSelected sends no action event, so the platform updates that
                // actionPerformed would run are called explicitly below. The buttons share one
                // ButtonGroup, so after these two calls windowsPlatform is the one selected.
                bc.linuxPlatform.setSelected(true);
                bc.windowsPlatform.setSelected(true);
            }
            if (version != null) {
                // Setting nameField fires its document listener, which already updates exports and
                // description; the explicit calls still cover suffix, environment and external
                // resources.
                bc.nameField.setText(version);
            }

            bc.updateNameSuffix();
            bc.updateExports();
            bc.updateDescription();
            bc.updateEnvironment();
            bc.updateExternalResources();

            bc.quiet = true;
            // quiet is set first so create later skips its console summary.
            bc.addFiles(files.toArray(new File[0]));

            // addFiles only starts the work, so main waits until adding is cleared; guess needs
            // the filled table to find the sample file.
            bc.waitForFiles();

            bc.guess();
            bc.create();

            // create also returns right after starting its CreatorThread; waiting here keeps
            // System.exit from ending the JVM mid-creation in batch mode.
            bc.waitForCreation();

            if (! gui) {
                // Only batch mode exits; in GUI mode the window stays open after the automatic
                // run.
                System.exit(0);
            }
        }
    }


    /**
     * Waits for file adding to finish
     */
    private void waitForFiles()
    {
        // The timed wait rechecks the flag every 100 ms, so the loop ends even though endFileAdd
        // clears the flag without notify. Interrupts are swallowed and the loop continues.
        synchronized(addLock) {
            while (adding) {
                try {
                    addLock.wait(100);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }


    /**
     * Waits for bundle creation to finish
     */
    private void waitForCreation()
    {
        // Same polling scheme as waitForFiles: creatorFinished clears the flag and this loop
        // notices within about 100 ms.
        synchronized(createLock) {
            while (creating) {
                try {
                    createLock.wait(100);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }


    /**
     * Returns a new GridBagConstraints object with the anchor set to NORTHWEST.
     * The insets are set as well with default values.
     *
     * @return the newly created GridBagConstraints object
     */
    public static GridBagConstraints newGBC()
    {
        return newGBC(true);
    }


    /**
     * Creates a new GridBagConstraints object with the anchor set to NORTHWEST.
     * The insets are only set if defined.
     *
     * @param insets Flag indicating whether or not insets should be created
     * @return the newly created GridBagConstraints object
     */
    public static GridBagConstraints newGBC(boolean insets)
    {
        // Everything except anchor and insets keeps the values of a new GridBagConstraints
        // (gridwidth 1, no weights, no fill), which callers override per component.
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;

        if (insets) {
            // 3 pixels above and 5 to the right of each cell; the nested name row uses
            // newGBC(false) so its pieces sit flush.
            gbc.insets = new Insets(3, 0, 0, 5);
        }
        return gbc;
    }


    /**
     * Creates the panel with general settings, eg. the bundle name, version, etc.
     *
     * @return the general settings panel
     */
    private JComponent createGeneralPanel()
    {
        JPanel generalPanel = new JPanel();
        generalPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        GridBagLayout gbl = new GridBagLayout();
        generalPanel.setLayout(gbl);

        // ini
        GridBagConstraints gbc = newGBC();
        iniLabel = new JLabel("Ini file");
        iniLabel.addMouseListener(this);
        gbl.setConstraints(iniLabel, gbc);
        generalPanel.add(iniLabel);
        gbc = newGBC();
        gbc.weightx = 1.0;
        // Spans two columns so the Browse button, with REMAINDER, ends the row after the label's
        // single column.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        iniField = new JTextField(30);
        // documentChanged has no branch for this field's document, so edits here trigger nothing
        // until create reads the text.
        iniField.getDocument().addDocumentListener(this);
        iniField.addFocusListener(this);
        iniField.addMouseListener(this);
        gbl.setConstraints(iniField, gbc);
        generalPanel.add(iniField);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        browseButton = new JButton("     " + BROWSE_ACTION_CMD + "...     ");
        browseButton.addActionListener(this);
        browseButton.setActionCommand(BROWSE_ACTION_CMD);
        browseButton.addFocusListener(this);
        browseButton.addMouseListener(this);
        gbl.setConstraints(browseButton, gbc);
        generalPanel.add(browseButton);

        // template
        gbc = newGBC();
        templateLabel = new JLabel("Template");
        templateLabel.addMouseListener(this);
        gbl.setConstraints(templateLabel, gbc);
        generalPanel.add(templateLabel);
        templateCombo = new JComboBox<String>();
        templateCombo.addItem(SEL_NONE);
        templateCombo.addItem(SEL_MATLAB_RUNTIME);
        templateCombo.addItem(SEL_PERL_RUNTIME);
        templateCombo.addItem(SEL_PERL_MODULE);
        templateCombo.addItem(SEL_PYTHON_RUNTIME);
        templateCombo.addItem(SEL_PYTHON_MODULE);
        templateCombo.addItem(SEL_R_RUNTIME);
        templateCombo.addItem(SEL_R_MODULE);
        templateCombo.addItem(SEL_DYALOG_APL_RUNTIME);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // The action listener is attached after the items are added; adding the first item selects
        // it and would otherwise run the comboBoxChanged branch before the later fields exist.
        templateCombo.addActionListener(this);
        templateCombo.addFocusListener(this);
        templateCombo.addMouseListener(this);
        gbl.setConstraints(templateCombo, gbc);
        generalPanel.add(templateCombo);

        // bundle name
        gbc = newGBC();
        nameLabel = new JLabel("Bundle Name");
        nameLabel.addMouseListener(this);
        gbl.setConstraints(nameLabel, gbc);
        generalPanel.add(nameLabel);

        GridBagLayout namePanelGbl = new GridBagLayout();

        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // The name row is a nested panel of prefix label, editable field and suffix label, the
        // three pieces getFullName concatenates.
        JPanel namePanel = new JPanel();
        namePanel.setLayout(namePanelGbl);

        gbl.setConstraints(namePanel, gbc);

        // No insets inside the nested row keeps prefix, field and suffix adjoining.
        gbc = newGBC(false);
        namePrefixLabel = new JLabel();
        namePanelGbl.setConstraints(namePrefixLabel, gbc);
        namePanel.add(namePrefixLabel);

        gbc = newGBC(false);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        nameField = new JTextField(30);
        nameField.addFocusListener(this);
        // Name edits rebuild exports and description and rerun checkFields, since the name is a
        // required field.
        nameField.getDocument().addDocumentListener(this);
        nameField.addMouseListener(this);
        namePanelGbl.setConstraints(nameField, gbc);
        namePanel.add(nameField);

        gbc = newGBC(false);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        nameSuffixLabel = new JLabel();
        nameSuffixLabel.addMouseListener(this);
        namePanelGbl.setConstraints(nameSuffixLabel, gbc);
        namePanel.add(nameSuffixLabel);

        generalPanel.add(namePanel);

        // exports
        gbc = newGBC();
        exportsLabel = new JLabel("Exports");
        exportsLabel.addMouseListener(this);
        gbl.setConstraints(exportsLabel, gbc);
        generalPanel.add(exportsLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // No document listener: edits here are read by create but drive no other field, and
        // updateExports overwrites them for runtime templates.
        exportsField = new JTextField(30);
        exportsField.addFocusListener(this);
        exportsField.addMouseListener(this);
        gbl.setConstraints(exportsField, gbc);
        generalPanel.add(exportsField);

        // description
        gbc = newGBC();
        descriptionLabel = new JLabel("Description");
        descriptionLabel.addMouseListener(this);
        gbl.setConstraints(descriptionLabel, gbc);
        generalPanel.add(descriptionLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // updateDescription overwrites this with the full name whenever name, template or platform
        // changes, so a manual description survives only if typed last.
        descriptionField = new JTextField(30);
        descriptionField.addFocusListener(this);
        descriptionField.addMouseListener(this);
        gbl.setConstraints(descriptionField, gbc);
        generalPanel.add(descriptionField);

        // resource
        gbc = newGBC();
        resourceLabel = new JLabel("Resource");
        resourceLabel.addMouseListener(this);
        gbl.setConstraints(resourceLabel, gbc);
        generalPanel.add(resourceLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        resourceField = new JTextField(30);
        resourceField.addFocusListener(this);
        resourceField.addMouseListener(this);
        // Resource edits rebuild the Environment text, which for module templates embeds this
        // value.
        resourceField.getDocument().addDocumentListener(this);
        gbl.setConstraints(resourceField, gbc);
        generalPanel.add(resourceField);

        // expiration
        gbc = newGBC();
        gbc.gridwidth = 1;
        expirationLabel = new JLabel("Expiration");
        expirationLabel.addMouseListener(this);
        gbl.setConstraints(expirationLabel, gbc);
        generalPanel.add(expirationLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        expirationField = new JTextField(6);
        expirationField.addFocusListener(this);
        // A minimum width keeps the six-column field from collapsing when space is tight.
        expirationField.setMinimumSize(new Dimension(50, expirationField.getMinimumSize().height));
        expirationField.setText(DEFAULT_EXPIRATION);
        expirationField.addMouseListener(this);
        gbl.setConstraints(expirationField, gbc);
        generalPanel.add(expirationField);

        // platform
        // the label spans the rows of the radio buttons below it
        gbc = newGBC();
        gbc.gridwidth = 1;
        // Spans eight rows so the label stays beside the radio buttons listed under it.
        gbc.gridheight = 8;
        platformsLabel = new JLabel("Platforms");
        platformsLabel.addMouseListener(this);
        gbl.setConstraints(platformsLabel, gbc);
        generalPanel.add(platformsLabel);
        // The group makes the three platform buttons mutually exclusive; All is the starting
        // choice, giving an empty suffix and empty natives.
        ButtonGroup platformBG = new ButtonGroup();
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        nonePlatform = new JRadioButton("All");
        nonePlatform.addFocusListener(this);
        nonePlatform.addMouseListener(this);
        gbl.setConstraints(nonePlatform, gbc);
        nonePlatform.addActionListener(this);
        nonePlatform.setActionCommand(PLATFORM_ACTION_CMD);
        // Selected by code, so no action event and no derived updates run; All needs none, since
        // its suffix and natives are empty.
        nonePlatform.setSelected(true);
        platformBG.add(nonePlatform);
        generalPanel.add(nonePlatform);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        windowsPlatform = new JRadioButton("Windows");
        windowsPlatform.addFocusListener(this);
        windowsPlatform.addMouseListener(this);
        gbl.setConstraints(windowsPlatform, gbc);
        windowsPlatform.addActionListener(this);
        windowsPlatform.setActionCommand(PLATFORM_ACTION_CMD);
        platformBG.add(windowsPlatform);
        generalPanel.add(windowsPlatform);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // weighty on the last row absorbs spare height, keeping the rows packed at the top.
        gbc.weighty = 1.0;
        linuxPlatform = new JRadioButton("Linux");
        linuxPlatform.addFocusListener(this);
        linuxPlatform.addMouseListener(this);
        gbl.setConstraints(linuxPlatform, gbc);
        linuxPlatform.addActionListener(this);
        linuxPlatform.setActionCommand(PLATFORM_ACTION_CMD);
        platformBG.add(linuxPlatform);
        generalPanel.add(linuxPlatform);

        return generalPanel;
    }


    /**
     * Builds the Files tab: count label, the files table with its Delete key binding and drop
     * target, the progress/Stop/Add/Delete row, then Trim Path with Guess, Prepend Path and Sample
     * file, each path field wired to documentChanged.
     */
    private JComponent createFilesPanel()
    {
        JPanel filesPanel = new JPanel();
        filesPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        GridBagLayout fgbl = new GridBagLayout();
        filesPanel.setLayout(fgbl);

        GridBagConstraints gbc = newGBC();
        filesLabel = new JLabel("Files");
        filesLabel.addMouseListener(this);
        fgbl.setConstraints(filesLabel, gbc);
        filesPanel.add(filesLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // Initial text in the same format updateCount writes.
        countLabel = new JLabel("0 / 0 KiB");
        countLabel.addMouseListener(this);
        fgbl.setConstraints(countLabel, gbc);
        filesPanel.add(countLabel);

        // separator
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        JSeparator sep = new JSeparator();
        fgbl.setConstraints(sep, gbc);
        filesPanel.add(sep);

        // files list
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        // Backed by table, the same model that addFiles passes to FileAdder and that create and
        // guess read.
        filesTable = new JTable(table);

        filesTable.addFocusListener(this);
        ListSelectionModel lsm = filesTable.getSelectionModel();
        // Selection changes go to valueChanged, which keeps the Sample file field in step with the
        // selected row.
        lsm.addListSelectionListener(this);
        // The Delete key in the table runs a RowAction built with this listener and the delete-row
        // command, the same command as the Delete button.
        filesTable.getActionMap().put(DELETE_ROW_ACTION_CMD, new RowAction(this, DELETE_ROW_ACTION_CMD));
        filesTable.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("DELETE"), DELETE_ROW_ACTION_CMD);

        filesScroll = new JScrollPane(filesTable);
        filesScroll.setPreferredSize(new Dimension(300, 100));
        filesScroll.addMouseListener(this);
        fgbl.setConstraints(filesScroll, gbc);
        filesPanel.add(filesScroll);
        if (! headless) {
            // Drag-and-drop onto the scroll area is installed only with a display; dropped files
            // arrive in filesDropped.
            new FileDrop(null, filesScroll, this);
        }
        // file chooser panel
        gbc = newGBC();
        JPanel fileButtonPanel = new JPanel();
        fileButtonPanel.setLayout(new FlowLayout());
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        fgbl.setConstraints(fileButtonPanel, gbc);
        // Label and bar stay hidden until beginFileAdd shows them, and endFileAdd hides them
        // again.
        addLabel = new JLabel("Adding files...");
        addLabel.setVisible(false);
        fileButtonPanel.add(addLabel);
        fileProgress = new JProgressBar(0, 100);
        fileProgress.setVisible(false);
        fileProgress.addMouseListener(this);
        fileButtonPanel.add(fileProgress);
        stopButton = new JButton(STOP_ACTION_CMD);
        stopButton.setActionCommand(STOP_ACTION_CMD);
        stopButton.addActionListener(this);
        stopButton.setEnabled(false);
        stopButton.addFocusListener(this);
        stopButton.addMouseListener(this);
        fileButtonPanel.add(stopButton);
        addButton = new JButton(ADD_ACTION_CMD + "...");
        addButton.addFocusListener(this);
        addButton.addMouseListener(this);
        addButton.setActionCommand(ADD_ACTION_CMD);
        addButton.addActionListener(this);
        fileButtonPanel.add(addButton);
        deleteButton = new JButton("Delete");
        deleteButton.addFocusListener(this);
        deleteButton.addMouseListener(this);
        deleteButton.setActionCommand(DELETE_ROW_ACTION_CMD);
        deleteButton.addActionListener(this);
        fileButtonPanel.add(deleteButton);
        filesPanel.add(fileButtonPanel);

        // trim path
        gbc = newGBC();
        trimPathLabel = new JLabel("Trim Path");
        trimPathLabel.addMouseListener(this);
        fgbl.setConstraints(trimPathLabel, gbc);
        filesPanel.add(trimPathLabel);
        gbc = newGBC();
        gbc.weightx = 1.0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        trimPathField = new JTextField(30);
        trimPathField.addFocusListener(this);
        trimPathField.addMouseListener(this);
        // Editing trim or prepend path pushes both values into the model through updateFiles and
        // refreshes the sample file.
        trimPathField.getDocument().addDocumentListener(this);
        fgbl.setConstraints(trimPathField, gbc);
        filesPanel.add(trimPathField);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        guessButton = new JButton(GUESS_ACTION_CMD);
        guessButton.addFocusListener(this);
        guessButton.addMouseListener(this);
        guessButton.addActionListener(this);
        guessButton.setActionCommand(GUESS_ACTION_CMD);
        // Starts disabled; only the runtime templates that guess has rules for enable it.
        guessButton.setEnabled(false);
        fgbl.setConstraints(guessButton, gbc);
        filesPanel.add(guessButton);

        // prepend path
        gbc = newGBC();
        prependPathLabel = new JLabel("Prepend Path");
        prependPathLabel.addMouseListener(this);
        fgbl.setConstraints(prependPathLabel, gbc);
        filesPanel.add(prependPathLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        prependPathField = new JTextField(30);
        prependPathField.addFocusListener(this);
        prependPathField.addMouseListener(this);
        prependPathField.getDocument().addDocumentListener(this);
        fgbl.setConstraints(prependPathField, gbc);
        filesPanel.add(prependPathField);

        // sample file
        gbc = newGBC();
        sampleFileLabel = new JLabel("Sample file");
        sampleFileLabel.addMouseListener(this);
        fgbl.setConstraints(sampleFileLabel, gbc);
        filesPanel.add(sampleFileLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        sampleFileField = new JTextField(30);
        sampleFileField.addFocusListener(this);
        sampleFileField.addMouseListener(this);
        // Sample file edits rebuild Natives, so typing a path by hand works as well as selecting a
        // row.
        sampleFileField.getDocument().addDocumentListener(this);
        fgbl.setConstraints(sampleFileField, gbc);
        filesPanel.add(sampleFileField);

        return filesPanel;
    }


    /**
     * Builds the Advanced tab; Version is its only required field, Natives is display-only, and
     * the local-file field is enabled by the Create Locally box.
     */
    private JComponent createAdvancedPanel()
    {
        JPanel advancedPanel = new JPanel();
        advancedPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        GridBagLayout apgbl = new GridBagLayout();
        advancedPanel.setLayout(apgbl);

        // version
        GridBagConstraints gbc = newGBC();
        gbc.gridwidth = 1;
        versionLabel = new JLabel("Version");
        versionLabel.addMouseListener(this);
        apgbl.setConstraints(versionLabel, gbc);
        advancedPanel.add(versionLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        versionField = new JTextField(6);
        versionField.setMinimumSize(new Dimension(50, versionField.getMinimumSize().height));
        // The default text is set before the document listener is attached; with the listener
        // first, this setText would reach checkFields while tabs is still null.
        versionField.setText(DEFAULT_VERSION);
        versionField.getDocument().addDocumentListener(this);
        versionField.addFocusListener(this);
        versionField.addMouseListener(this);
        apgbl.setConstraints(versionField, gbc);
        advancedPanel.add(versionField);

        // natives
        gbc = newGBC();
        nativesLabel = new JLabel("Natives");
        nativesLabel.addMouseListener(this);
        apgbl.setConstraints(nativesLabel, gbc);
        advancedPanel.add(nativesLabel);
        nativesArea = new JTextArea(7, 10);
        nativesArea.addMouseListener(this);
        // Read-only because updateNatives regenerates it from the sample file and the platform.
        nativesArea.setEditable(false);
        nativesArea.setLineWrap(true);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        // Spare height is split between Natives and Environment in the ratio 0.7 to 0.3.
        gbc.weighty = 0.7;
        gbc.fill = GridBagConstraints.BOTH;
        JScrollPane nativesScroll = new JScrollPane(nativesArea);
        nativesScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        apgbl.setConstraints(nativesScroll, gbc);
        advancedPanel.add(nativesScroll);

        // environment
        gbc = newGBC();
        environmentLabel = new JLabel("Environment");
        environmentLabel.addMouseListener(this);
        apgbl.setConstraints(environmentLabel, gbc);
        advancedPanel.add(environmentLabel);
        environmentArea = new JTextArea(5, 10);
        environmentArea.addFocusListener(this);
        environmentArea.addMouseListener(this);
        // Editable, but template, platform and resource changes overwrite it.
        environmentArea.setEditable(true);
        environmentArea.setLineWrap(true);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 0.3;
        gbc.fill = GridBagConstraints.BOTH;
        JScrollPane environmentScroll = new JScrollPane(environmentArea);
        environmentScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        apgbl.setConstraints(environmentScroll, gbc);
        advancedPanel.add(environmentScroll);

        // filePermissions
        gbc = newGBC();
        filePermissionsLabel = new JLabel("FilePermissions");
        filePermissionsLabel.addMouseListener(this);
        apgbl.setConstraints(filePermissionsLabel, gbc);
        advancedPanel.add(filePermissionsLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        filePermissionsField = new JTextField(30);
        filePermissionsField.addFocusListener(this);
        filePermissionsField.addMouseListener(this);
        apgbl.setConstraints(filePermissionsField, gbc);
        advancedPanel.add(filePermissionsField);

        // externalResources
        gbc = newGBC();
        externalResourcesLabel = new JLabel("ExternalResources");
        externalResourcesLabel.addMouseListener(this);
        apgbl.setConstraints(externalResourcesLabel, gbc);
        advancedPanel.add(externalResourcesLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        externalResourcesField = new JTextField(30);
        externalResourcesField.addFocusListener(this);
        externalResourcesField.addMouseListener(this);
        apgbl.setConstraints(externalResourcesField, gbc);
        advancedPanel.add(externalResourcesField);

        // category
        gbc = newGBC();
        categoryLabel = new JLabel("Category");
        categoryLabel.addMouseListener(this);
        apgbl.setConstraints(categoryLabel, gbc);
        advancedPanel.add(categoryLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        categoryField = new JTextField(30);
        categoryField.addFocusListener(this);
        categoryField.addMouseListener(this);
        categoryField.setText(DEFAULT_CATEGORY);
        apgbl.setConstraints(categoryField, gbc);
        advancedPanel.add(categoryField);

        // createLocal
        gbc = newGBC();
        createLocalLabel = new JLabel("Create Locally?");
        apgbl.setConstraints(createLocalLabel, gbc);
        advancedPanel.add(createLocalLabel);
        gbc = newGBC();
        createLocal = new JCheckBox();
        createLocal.addFocusListener(this);
        createLocal.addMouseListener(this);
        createLocal.addActionListener(this);
        createLocal.setActionCommand(CREATELOCAL_ACTION_CMD);
        apgbl.setConstraints(createLocal, gbc);
        advancedPanel.add(createLocal);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        localFileField = new JTextField(20);
        localFileField.addFocusListener(this);
        localFileField.addMouseListener(this);
        // Disabled until Create Locally is ticked.
        localFileField.setEnabled(false);
        localFileField.setText(DEFAULT_LOCALFILE);
        apgbl.setConstraints(localFileField, gbc);
        advancedPanel.add(localFileField);

        return advancedPanel;
    }


    /**
     * Builds the Free fields tab: a + and - button row over a table on ffTable, with Insert and
     * Delete keys bound to the same commands as the buttons.
     */
    private JComponent createFreeFieldsPanel()
    {
        JPanel freeFieldsPanel = new JPanel();
        freeFieldsPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        GridBagLayout ffgbl = new GridBagLayout();
        freeFieldsPanel.setLayout(ffgbl);

        JPanel ffButtonPanel = new JPanel();
        ffButtonPanel.setLayout(new FlowLayout());
        ffAddButton = new JButton("+");
        ffAddButton.addMouseListener(this);
        ffAddButton.setActionCommand(ADD_FFROW_ACTION_CMD);
        ffAddButton.addActionListener(this);
        ffButtonPanel.add(ffAddButton);
        ffDelButton = new JButton("-");
        ffDelButton.addFocusListener(this);
        ffDelButton.addMouseListener(this);
        ffDelButton.setActionCommand(DELETE_FFROW_ACTION_CMD);
        ffDelButton.addActionListener(this);
        ffButtonPanel.add(ffDelButton);
        GridBagConstraints gbc = newGBC();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        ffgbl.setConstraints(ffButtonPanel, gbc);

        freeFieldsPanel.add(ffButtonPanel);

        freeFieldsTable = new JTable(ffTable);
        freeFieldsTable.addMouseListener(this);
        // Each table has its own action map, so reusing the files table's key name for Delete
        // still routes here to the free-field delete command.
        freeFieldsTable.getActionMap().put(DELETE_ROW_ACTION_CMD, new RowAction(this, DELETE_FFROW_ACTION_CMD));
        freeFieldsTable.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("DELETE"), DELETE_ROW_ACTION_CMD);
        freeFieldsTable.getActionMap().put("addRow", new RowAction(this, ADD_FFROW_ACTION_CMD));
        freeFieldsTable.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("INSERT"), "addRow");
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        fftScroll = new JScrollPane(freeFieldsTable);
        fftScroll.setPreferredSize(new Dimension(300, 100));
        fftScroll.addMouseListener(this);
        ffgbl.setConstraints(fftScroll, gbc);
        freeFieldsPanel.add(fftScroll);

        return freeFieldsPanel;
    }


    /**
     * Builds the Status tab: three progress bars driven by the begin/end/update methods, the
     * status message label, and the log area fed by the logger.
     */
    private JComponent createStatusPanel()
    {
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);

        // create
        GridBagConstraints gbc = newGBC();
        createLabel = new JLabel("Create");
        createLabel.addMouseListener(this);
        gbl.setConstraints(createLabel, gbc);
        panel.add(createLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        // Range 0 to 100, matching the full value endCreate sets and the percentage updateUpload
        // computes.
        createBar = new JProgressBar(0, 100);
        createBar.addMouseListener(this);
        gbl.setConstraints(createBar, gbc);
        panel.add(createBar);

        // upload
        gbc = newGBC();
        uploadLabel = new JLabel("Upload");
        uploadLabel.addMouseListener(this);
        gbl.setConstraints(uploadLabel, gbc);
        panel.add(uploadLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        uploadBar = new JProgressBar(0, 100);
        uploadBar.addMouseListener(this);
        gbl.setConstraints(uploadBar, gbc);
        uploadBar.setValue(0);
        panel.add(uploadBar);

        // approve
        gbc = newGBC();
        approveLabel = new JLabel("Approve");
        approveLabel.addMouseListener(this);
        gbl.setConstraints(approveLabel, gbc);
        panel.add(approveLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        approveBar = new JProgressBar(0, 100);
        approveBar.addMouseListener(this);
        gbl.setConstraints(approveBar, gbc);
        approveBar.setValue(0);
        panel.add(approveBar);


        // status
        gbc = newGBC();
        statusLabel = new JLabel("Status");
        statusLabel.addMouseListener(this);
        gbl.setConstraints(statusLabel, gbc);
        panel.add(statusLabel);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        statusMsgLabel = new JLabel("...");
        statusMsgLabel.addMouseListener(this);
        gbl.setConstraints(statusMsgLabel, gbc);
        panel.add(statusMsgLabel);

        // log
        logArea = new JTextArea(5, 5);
        logArea.setEditable(false);
        logArea.setWrapStyleWord(true);
        logArea.setLineWrap(true);
        logArea.addMouseListener(this);
        // Attaches the handler that writes log records into logArea; this is the only place the
        // logger receives an output.
        logHandler = new WindowHandler(logArea);
        logHandler.setFormatter(new LogFormatter(true, false, false, false));
        log.addHandler(logHandler);
        gbc = newGBC();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        JScrollPane logScroll = new JScrollPane(logArea);
        gbl.setConstraints(logScroll, gbc);
        panel.add(logScroll);

        return panel;
    }


    /**
     * Opens a file chooser dialog to allow addition of files and folders to the Bundle.
     */
    private void selectFiles()
    {
        // The chooser is created once and kept, so it reopens where it was last used, and
        // updateHelp can recognise it as jfc.
        if (jfc == null) {
            jfc = new JFileChooser();
            jfc.setDialogTitle("Select Bundle files");
        }

        jfc.setMultiSelectionEnabled(true);
        // Files and folders may both be chosen, several at once; all selected entries go to
        // addFiles together.
        jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        int result = jfc.showOpenDialog(frame);
        if (result == JFileChooser.APPROVE_OPTION) {
            addFiles(jfc.getSelectedFiles());
        }
    }


    /**
     * Requests a stop of a running add; the adding flag is reset by endFileAdd, not here.
     */
    private void stopAdding()
    {
        synchronized(addLock) {
            if (adding) {
                if ((fa != null) && fa.isAlive()) {
                    fa.shutdown();
                }
            }
        }
    }


    /**
     * Opens a file chooser dialog to allow selection of the ini file to be used.
     */
    private void browseIni()
    {
        // A fresh chooser each time, filtered by IniFileFilter and limited to one file; the chosen
        // path goes into iniField as plain text.
        JFileChooser jfc = new JFileChooser();

        jfc.setDialogTitle("Select INI file");
        IniFileFilter iff = new IniFileFilter();
        jfc.setFileFilter(iff);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int result = jfc.showOpenDialog(frame);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = jfc.getSelectedFile();
            iniField.setText(file.getPath());
        }
    }


    /**
     * Routes document edits to the matching update; a document not listed, such as iniField's, is
     * ignored.
     */
    private void documentChanged(Document doc)
    {
        // Documents are compared by identity with each field's own Document.
        if ((doc == trimPathField.getDocument()) || (doc == prependPathField.getDocument())) {
            updateFiles();
        }
        else if (doc == sampleFileField.getDocument()) {
            updateNatives();
        }
        else if (doc == nameField.getDocument()) {
            updateExports();
            updateDescription();
            checkFields();
        }
        else if (doc == resourceField.getDocument()) {
            updateEnvironment();
        }
        else if (doc == versionField.getDocument()) {
            checkFields();
        }
    }


    /**
     * Updates the Bundle file paths in the FileTableModel when the prepend and/or trim fields have been modified.
     */
    private void updateFiles()
    {
        // Both values go into the model on every keystroke in either field; the sample file is
        // then reread from the selected row's bundle path.
        String pp = prependPathField.getText();
        String tp = trimPathField.getText();

        table.setTrimPath(tp);
        table.setPrependPath(pp);
        updateSampleFile();
    }


    /**
     * Updates the text in the count-label for the total file count and length
     */
    private void updateCount()
    {
        // file count and size
        int count = table.getRowCount();
        // Bytes are shown in KiB up to 1024 KiB, above that in MiB, truncating each time. For
        // example 500000 bytes gives 488 KiB, and 3145728 bytes gives 3072 KiB, which is above
        // 1024 and so becomes 3 MiB.
        long length = table.getTotalLength();
        String lengthStr = "0 KiB";

        length /= 1024;
        if (length <= 1024) {
            lengthStr = length + " KiB";
        }
        else {
            length /= 1024;
            lengthStr = length + " MiB";
        }
        countLabel.setText(count + " / " + lengthStr);
        checkFields();
    }


    /**
     * Updates the name suffix when a platform is selected
     */
    private void updateNameSuffix()
    {
        String suffix = "";

        // Gives " Windows amd64", " Linux amd64", or an empty suffix for All; the leading space
        // separates it from the name in getFullName.
        if (windowsPlatform.isSelected()) {
            suffix = " Windows";

            suffix += " amd64";
        }
        else if (linuxPlatform.isSelected()) {
            suffix = " Linux";
            suffix += " amd64";
        }
        nameSuffixLabel.setText(suffix);
    }


    /**
     * Rebuilds Exports from template and name; for SEL_NONE and module templates the field is left
     * as it is.
     */
    private void updateExports()
    {
        String template = (String) templateCombo.getSelectedItem();

        if (! template.equals(SEL_NONE)) {
            // For runtime templates, this gives prefix, name and ".client". For example, Perl with
            // name "v510" gives "fi.valleza.grid.cust.common.library.perl.v510.client".
            String ver = nameField.getText();
            String pre = "";
            String suf = ".client";

            if (template.equals(SEL_MATLAB_RUNTIME)) {
                pre = "fi.valleza.grid.cust.common.library.matlab.";
            }
            else if (template.equals(SEL_PERL_RUNTIME)) {
                pre = "fi.valleza.grid.cust.common.library.perl.";
            }
            else if (template.equals(SEL_R_RUNTIME)) {
                pre = "fi.valleza.grid.cust.common.library.gnur.";
            }
            else if (template.equals(SEL_PYTHON_RUNTIME)) {
                pre = "fi.valleza.grid.cust.common.library.python.";
            }
            else if (template.equals(SEL_DYALOG_APL_RUNTIME)) {
                pre = "fi.valleza.grid.cust.common.library.dyalog.";
            }
            String exports = pre + ver + suf;

            // Module templates keep the Exports preset that they set.
            if (! pre.isEmpty()) {
                exportsField.setText(exports);
            }
        }
    }


    /**
     * Updates the content of the Description field to correspond to the Bundle name.
     */
    private void updateDescription()
    {
        // Overwrites any manual description with prefix, name and suffix.
        String fullName = getFullName();

        descriptionField.setText(fullName);
    }


    /**
     * Updates the help field when Components get focus/lose focus.
     *
     * @param component The Component that is currently selected or mouse is hovering on
     */
    private void updateHelp(Component component)
    {
        String text = "";
        Color okColor = Color.BLACK;

        // Colour is reset to black on every call.
        helpArea.setForeground(okColor);
        // Labels and their inputs share one help key; each test is an identity check against the
        // stored component references.
        if ((component == iniLabel) || (component == iniField)) {
            text = gh(Tooltip.INI);
        }
        else if (component == browseButton) {
            text = gh(Tooltip.INI_BROWSE);
        }
        else if ((component == templateLabel) || (component == templateCombo)) {
            text = gh(Tooltip.TEMPLATE);
        }
        else if ((component == nameLabel) || (component == namePrefixLabel) || (component == nameField) || (component == nameSuffixLabel)) {
            text = gh(Tooltip.BUNDLENAME);
        }
        else if ((component == exportsLabel) || (component == exportsField)) {
            text = gh(Tooltip.EXPORTS);
        }
        else if ((component == descriptionLabel) || (component == descriptionField)) {
            text = gh(Tooltip.DESCRIPTION);
        }
        else if ((component == resourceLabel) || (component == resourceField)) {
            text = gh(Tooltip.RESOURCE);
        }
        else if ((component == expirationLabel) || (component == expirationField)) {
            text = gh(Tooltip.EXPIRATION);
        }
        else if (component == platformsLabel) {
            text = gh(Tooltip.PLATFORMS);
        }
        else if (component == nonePlatform) {
            text = gh(Tooltip.PLATFORMS_NONE);
        }
        else if (component == windowsPlatform) {
            text = gh(Tooltip.PLATFORMS_WINDOWS);
        }
        else if (component == linuxPlatform) {
            text = gh(Tooltip.PLATFORMS_LINUX);
        }
        else if ((component == filesLabel) || (component == countLabel) || (component == filesTable) || (component == filesScroll)) {
            text = gh(Tooltip.FILES);
        }
        else if ((component == addLabel) || (component == fileProgress)) {
            text = gh(Tooltip.FILEPROGRESS);
        }
        else if (component == stopButton) {
            text = gh(Tooltip.STOP);
        }
        else if (component == addButton) {
            text = gh(Tooltip.ADD);
        }
        else if (component == deleteButton) {
            text = gh(Tooltip.DELETE);
        }
        else if ((component == trimPathLabel) || (component == trimPathField)) {
            text = gh(Tooltip.TRIMPATH);
        }
        else if (component == guessButton) {
            text = gh(Tooltip.GUESS);
        }
        else if ((component == prependPathLabel) || (component == prependPathField)) {
            text = gh(Tooltip.PREPENDPATH);
        }
        else if ((component == sampleFileLabel) || (component == sampleFileField)) {
            text = gh(Tooltip.SAMPLEFILE);
        }
        else if ((component == versionLabel) || (component == versionField)) {
            text = gh(Tooltip.VERSION);
        }
        else if ((component == nativesLabel) || (component == nativesArea)) {
            text = gh(Tooltip.NATIVES);
        }
        else if ((component == environmentLabel) || (component == environmentArea)) {
            text = gh(Tooltip.ENVIRONMENT);
        }
        else if ((component == filePermissionsLabel) || (component == filePermissionsField)) {
            text = gh(Tooltip.FILEPERMISSIONS);
        }
        else if ((component == externalResourcesLabel) || (component == externalResourcesField)) {
            text = gh(Tooltip.EXTERNALRESOURCES);
        }
        else if ((component == categoryLabel) || (component == categoryField)) {
            text = gh(Tooltip.CATEGORY);
        }
        else if ((component == createLocalLabel) || (component == createLocal)) {
            text = gh(Tooltip.CREATELOCAL);
        }
        else if (component == localFileField) {
            text = gh(Tooltip.CREATELOCAL);
        }
        else if (component == ffAddButton) {
            text = gh(Tooltip.FFADD);
        }
        else if (component == ffDelButton) {
            text = gh(Tooltip.FFDELETE);
        }
        else if ((component == freeFieldsTable) || (component == fftScroll)) {
            text = gh(Tooltip.FFTABLE);
        }
        else if ((component == createLabel) || (component == createBar)) {
            text = gh(Tooltip.CREATEPROGRESS);
        }
        else if ((component == uploadLabel) || (component == uploadBar)) {
            text = gh(Tooltip.UPLOADPROGRESS);
        }
        else if ((component == approveLabel) || (component == approveBar)) {
            text = gh(Tooltip.APPROVEPROGRESS);
        }
        else if ((component == statusLabel) || (component == statusMsgLabel)) {
            text = gh(Tooltip.CREATESTATUS);
        }
        else if (component == logArea) {
            text = gh(Tooltip.LOG);
        }
        else if ((jfc != null) && (component == jfc)) {
            text = gh(Tooltip.JFC);
        }
        else if (component == nextButton) {
            text = gh(Tooltip.NEXT);
        }
        else if (component == createButton) {
            text = gh(Tooltip.CREATE);
        }
        else if (component == closeButton) {
            text = gh(Tooltip.CLOSE);
        }
        else {
            // get current tab and show according help
            int selectedTab = tabs.getSelectedIndex();

            // Any other component, or null, falls back to the help for the tab being shown.
            if (selectedTab == TAB_GENERAL) {
                text = gh(Tooltip.GENERAL_TAB);
            }
            else if (selectedTab == TAB_FILES) {
                text = gh(Tooltip.FILES_TAB);
            }
            else if (selectedTab == TAB_ADVANCED) {
                text = gh(Tooltip.ADVANCED_TAB);
            }
            else if (selectedTab == TAB_FREEFIELDS) {
                text = gh(Tooltip.FREEFIELDS_TAB);
            }
            else if (selectedTab == TAB_STATUS) {
                text = gh(Tooltip.STATUS_TAB);
            }
        }
        helpArea.setText(text);
    }


    /**
     * Checks that all required fields (indicated by a red label) are properly defined
     * and enables create if appropriate.
     */
    private void checkFields()
    {
        // Each required field sets its label and its tab title red or black, so a tab turns red
        // when its one required field fails.
        boolean enable = false;
        boolean nameOk = false;
        boolean filesOk = false;
        boolean versionOk = false;

        Color okColor = Color.BLACK;
        Color failColor = Color.RED;

        Vector<String> msgs = new Vector<String>(); // TODO show these somehow

        // General tab
        String name = nameField.getText();

        // Both null and empty count as missing; a name of only spaces passes.
        if ((name == null) || name.equals("")) {
            nameLabel.setForeground(failColor);
            tabs.setForegroundAt(TAB_GENERAL, failColor);
            msgs.add("Bundle Name must be set, see General tab.");
        }
        else {
            nameLabel.setForeground(okColor);
            tabs.setForegroundAt(TAB_GENERAL, okColor);
            nameOk = true;
        }

        // Files tab
        int filesCount = table.getRowCount();

        if (filesCount <= 0) {
            filesLabel.setForeground(failColor);
            tabs.setForegroundAt(TAB_FILES, failColor);
            msgs.add("At least one (1) file must be added, see Files tab.");
        }
        else {
            filesLabel.setForeground(okColor);
            tabs.setForegroundAt(TAB_FILES, okColor);
            filesOk = true;
        }

        String version = versionField.getText();
        if ((version == null) || version.equals("")) {
            versionLabel.setForeground(failColor);
            tabs.setForegroundAt(TAB_ADVANCED, failColor);
            msgs.add("Version must be defined, see Advanced tab.");
        }
        else {
            versionLabel.setForeground(okColor);
            tabs.setForegroundAt(TAB_ADVANCED, okColor);
            versionOk = true;
        }

        // creating keeps Create disabled during a run even when all fields are valid.
        if (filesOk && nameOk && versionOk && (! creating)) {
            enable = true;
        }

        // Next depends only on the current tab's own required field; the Free fields and Status
        // tabs have none, so Next is always enabled there.
        if (tabs.getSelectedIndex() == TAB_GENERAL) {
            nextButton.setEnabled(nameOk);
        }
        else if (tabs.getSelectedIndex() == TAB_FILES) {
            nextButton.setEnabled(filesOk);
        }
        else if (tabs.getSelectedIndex() == TAB_ADVANCED) {
            nextButton.setEnabled(versionOk);
        }
        else {
            nextButton.setEnabled(true);
        }

        createButton.setEnabled(enable);
    }


    /**
     * Returns the full Bundle name.
     *
     * @return The full name of the Bundle
     */
    private String getFullName()
    {
        // For example, "Valleza Worker Perl " + "v510" + " Linux amd64" gives "Valleza Worker Perl
        // v510 Linux amd64".
        String fullName = namePrefixLabel.getText();

        fullName += nameField.getText();
        if (nameSuffixLabel.getText().length() > 0) {
            fullName += nameSuffixLabel.getText();
        }
        return fullName;
    }


    /**
     * Updates the content of the Sample File field when a new file is selected in the FileTable.
     */
    private void updateSampleFile()
    {
        ListSelectionModel lsm = filesTable.getSelectionModel();

        // An empty selection keeps the previous selectedRow rather than clearing the field.
        if (! lsm.isSelectionEmpty()) {
            selectedRow = lsm.getMinSelectionIndex();
        }

        if (selectedRow > - 1) {
            // Column 1 is the bundle-side path, so Sample file shows where the file will sit
            // inside the bundle; setting the field fires documentChanged, which rebuilds Natives.
            String content = (String) table.getValueAt(selectedRow, 1);

            sampleFileField.setText(content);
        }
    }


    /**
     * Sets the content of the Natives TextArea from the sample file and the selected platform.
     * <P>
     * For each operating system of the selected platform an entry of the form
     * <pre>
     * sample;osname=Linux;processor=amd64
     * </pre>
     * is added, and the entries are separated by commas.
     * When a sample file is not defined, the Natives will be empty.
     */
    private void updateNatives()
    {
        String sample = sampleFileField.getText();

        // With no sample file, Natives is empty whatever platform is selected.
        if ((sample == null) || sample.equals("")) {
            nativesArea.setText("");
        }
        else {
            Vector<String> natives = new Vector<String>();

            // For example, sample bin/R with linuxPlatform selected gives
            // bin/R;osname=Linux;processor=amd64. windowsPlatform adds one entry per listed OS
            // name, eight in all, each with the same sample and processor.
            if (windowsPlatform.isSelected()) {
                natives.add(sample + ";osname=WindowsXP;processor=amd64");
                natives.add(sample + ";osname=Windows 2000;processor=amd64");
                natives.add(sample + ";osname=Windows Vista;processor=amd64");
                natives.add(sample + ";osname=Windows 7;processor=amd64");
                natives.add(sample + ";osname=Windows Server 2008;processor=amd64");
                natives.add(sample + ";osname=Windows Server 2008 R2;processor=amd64");
                natives.add(sample + ";osname=Windows Server 2012;processor=amd64");
                natives.add(sample + ";osname=Windows Server 2012 R2;processor=amd64");
            }

            if (linuxPlatform.isSelected()) {
                natives.add(sample + ";osname=Linux;processor=amd64");
            }
            // Entries are comma-joined with no trailing comma; with All neither list is filled and
            // the result is empty.
            StringBuilder joined = new StringBuilder();
            for (String s : natives) {
                if (joined.length() > 0) {
                    joined.append(",");
                }
                joined.append(s);
            }
            nativesArea.setText(joined.toString());
        }
    }


    /**
     * Sets content of Environment field based on the current template.
     */
    private void updateEnvironment()
    {
        // Runtime texts are fixed strings applied only when linuxPlatform is selected; other
        // platforms clear the field.
        String template = (String) templateCombo.getSelectedItem();

        if (template.equals(SEL_PERL_RUNTIME)) {
            if (linuxPlatform.isSelected()) {
                environmentArea.setText("IGNORE_12345;value=\"%C(perl5lib,%L(perl)/usr/lib/perl5:%L(perl)/usr/share/perl5:%L(perl)/usr/lib/perl/5.10.0:%L(perl)/usr/share/perl/5.10.0:,perl5lib,PGET,ISNULL,,perl5lib,PGET,IF,|,PSET)\",LD_LIBRARY_PATH;value=\"%C(%L(perl)/usr/lib:,LD_LIBRARY_PATH,ENVGET,|)\"");
            }
            else {
                environmentArea.setText("");
            }
        }
        else if (template.equals(SEL_PERL_MODULE)) {
            // Module texts differ only in variable name and marker; the resource text is wrapped
            // as %L(resource) and embedded, so changing the resource changes the text.
            String path = "%L(" + resourceField.getText() + ")";
            String variable = "perl5lib";
            environmentArea.setText("IGNORE_0938435;value=\"%C(" + variable + "," + path + ",path.separator,PROPGET,|," + variable + ",PGET,ISNULL,," + variable + ",PGET,IF,|,PSET)\"");
        }
        else if (template.equals(SEL_R_RUNTIME)) {
            if (linuxPlatform.isSelected()) {
                environmentArea.setText("R_HOME;value=%L(rdir),LD_LIBRARY_PATH;value=%L(rdir)/lib");
            }
            else {
                environmentArea.setText("");
            }
        }
        else if (template.equals(SEL_R_MODULE)) {
            String path = "%L(" + resourceField.getText() + ")";
            String variable = "r_libs";
            environmentArea.setText("IGNORE_0424334;value=\"%C(" + variable + "," + path + ",path.separator,PROPGET,|," + variable + ",PGET,ISNULL,," + variable + ",PGET,IF,|,PSET)\"");
        }
        else {
            // Every other template, SEL_NONE included, clears the field, discarding manual edits.
            environmentArea.setText("");
        }
    }


    /**
     * Sets content of ExternalResources field based on the current template.
     */
    private void updateExternalResources()
    {
        // The field is reset to empty for every case except SEL_R_RUNTIME with linuxPlatform.
        String extRes = "";
        String template = (String) templateCombo.getSelectedItem();

        if (template.equals(SEL_R_RUNTIME)) {
            if (linuxPlatform.isSelected()) {
                extRes = "rdir;resource=r;file=r";
            }
        }
        if (extRes != null) {
            externalResourcesField.setText(extRes);
        }
    }


    /**
     * Automatically guess the values of the prependpath, trimpath and sample file based on the template.
     */
    private void guess()
    {
        // Fills Trim Path, Prepend Path, the sample-file selection and, for Matlab, File
        // Permissions, based on the template and platform. Nothing is changed unless some row's
        // local path ends with the sample name. With the "All" platform or a module template the
        // sample stays empty and nothing is guessed.
        String sep = File.separator;
        int rowCount = table.getRowCount();
        String sample = "";
        String fpFile = null;
        String trim = null;
        String prepend = "";
        // Extra characters of the sample kept in the trim prefix; 1 for the windowsPlatform Python
        // rule, whose sample starts with a separator, so that separator becomes part of the
        // trimmed prefix.
        int adjust = 0;
        String template = (String) templateCombo.getSelectedItem();

        if (template.equals(SEL_MATLAB_RUNTIME)) {
            sample = "patents.txt";
            fpFile = "matlab_helper";

            String exp = exportsField.getText();

            // Pulls the version segment out of the exports text. For example,
            // "fi.valleza.grid.cust.common.library.matlab.v714.client" gives "v714", and with
            // Linux selected the prepend becomes "amd64/Linux/v714" (using the local separator).
            // With no match, prepend stays empty.
            Pattern p = Pattern.compile(".*\\.(v[0-9]+)\\..*");
            Matcher m = p.matcher(exp);

            if (m.matches()) {
                String v = m.group(1);

                if (linuxPlatform.isSelected()) {
                    prepend = "amd64" + sep + "Linux" + sep + v;
                }
                else if (windowsPlatform.isSelected()) {
                    prepend = "amd64" + sep + "Windows" + sep + v;
                }
            }
        }
        else if (template.equals(SEL_PERL_RUNTIME)) {
            // With All selected none of these branches set a sample, so guess changes nothing for
            // any template.
            if (linuxPlatform.isSelected()) {
                sample = "bin" + sep + "a2p";
                prepend = "usr";
            }
            else if (windowsPlatform.isSelected()) {
                sample = "perl" + sep + "bin" + sep + "perl.exe";
                prepend = "";
            }
        }
        else if (template.equals(SEL_PYTHON_RUNTIME)) {
            if (linuxPlatform.isSelected()) {
                sample = "python";
                prepend = "";
            }
            else if (windowsPlatform.isSelected()) {
                sample = sep + "python.exe";
                adjust = 1;
                prepend = "";
            }
        }
        else if (template.equals(SEL_R_RUNTIME)) {
            if (linuxPlatform.isSelected()) {
                sample = "bin" + sep + "R";
                prepend = "r";
            }
            else if (windowsPlatform.isSelected()) {
                sample = "bin" + sep + "R.exe";
                prepend = "r";
            }
        }
        int fpRow = - 1;
        boolean found = false;

        // Each row's local path (column 0) is checked. For example, with the Perl rule on Linux,
        // /opt/perl/bin/a2p holds bin/a2p at index 10, so trim becomes /opt/perl/.
        for (int i = 0; i < rowCount; i++) {
            String file = (String) table.getValueAt(i, 0);
            int index = file.lastIndexOf(sample);

            if (index >= 0 && !sample.isEmpty()) {
                // lastIndexOf plus this equality means the path must end with the sample; a sample
                // found only inside the path does not count.
                if (sample.equals(file.substring(index))) {
                    // After an earlier match, a later row replaces it only if the current Sample
                    // file text is not shorter than this row's local path.
                    if (found) {
                        String oldfile = sampleFileField.getText();

                        if (oldfile.length() < file.length()) {
                            continue;
                        }
                    }
                    trim = file.substring(0, index + adjust);

                    selectedRow = i;
                    ListSelectionModel lsm = filesTable.getSelectionModel();
                    // Selecting the row fires valueChanged as well; updateSampleFile is also
                    // called directly so the field is current before the next iteration compares
                    // against it.
                    lsm.setSelectionInterval(i, i);
                    updateSampleFile();

                    found = true;
                }
            }
            // Any row whose local path contains fpFile qualifies; the last such row wins.
            if (fpFile != null) {
                if (file.contains(fpFile)) {
                    fpRow = i;
                }
            }
        }
        // All field changes happen only after a sample match; without one, trim, prepend and
        // permissions are left as they were.
        if (trim != null) {
            // Backslashes are doubled and parentheses escaped before the text goes into the field,
            // so C:\R(1)\ becomes C:\\R\(1\)\\.
            trim = trim.replace("\\", "\\\\");
            trim = trim.replace("(", "\\(");
            trim = trim.replace(")", "\\)");
            trimPathField.setText(trim);
            // Setting either field fires documentChanged and updateFiles; the explicit call after
            // both ensures the model holds both final values before column 1 is read for the
            // permissions.
            prependPathField.setText(prepend);
            updateFiles();

            if (fpRow >= 0) {
                String fpStr = table.getValueAt(fpRow, 1) + ":rwx";

                // Backslashes become forward slashes, so a bundle path a\b\matlab_helper gives
                // a/b/matlab_helper:rwx.
                fpStr = fpStr.replace("\\", "/");

                filePermissionsField.setText(fpStr);
            }
        }
    }


    /**
     * Sets the ini file field to the default configuration file, if one is found.
     */
    private void setIniFile()
    {
        // When findConffile returns null, the field keeps whatever text it had.
        String cf = VallezaManagerFactory.findConffile();

        if (cf != null) {
            iniField.setText(cf);
        }
    }


    /**
     * Add files to the file list
     * @param files The files to be used
     */
    private void addFiles(File[] files)
    {
        synchronized(addLock) {
            // A call while an add runs is ignored, not queued, so files chosen or dropped
            // meanwhile are not added.
            if (! adding) {
                adding = true;
                fa = new FileAdder(this, table, files);
                fa.start();
            }
        }
    }


    /**
     * Creates a new Bundle based on the various values set in the GUI.
     */
    private void create()
    {
        // Switches to the Status tab first so progress is visible; this also fires stateChanged.
        tabs.setSelectedIndex(TAB_STATUS);

        String iniFile = iniField.getText();

        String bundleName = getFullName();
        String bundleVersion = versionField.getText();
        String description = descriptionField.getText();
        // Always null here, so the check further down sets imports to the full bundle name.
        String imports = null; // set null -> defaults to bundleName
        String exports = exportsField.getText();
        String resource = resourceField.getText();
        String natives = nativesArea.getText();
        String category = categoryField.getText();
        String executor = "";
        Hashtable<String, String> extras = new Hashtable<String, String>();
        String output = null;
        // output stays null unless Create Locally is ticked; an empty name then falls back to
        // DEFAULT_LOCALFILE.
        if (createLocal.isSelected()) {
            output = localFileField.getText();
            if ((output == null) || output.equals("")) {
                output = DEFAULT_LOCALFILE;
            }
        }

        if ((bundleVersion == null) || bundleVersion.equals("")) {
            bundleVersion = DEFAULT_VERSION;
        }

        if (category == null) {
            category = DEFAULT_CATEGORY;
        }

        // set expiration
        String expiration = expirationField.getText();
        // Optional headers enter extras only when non-empty, so an empty field leaves its header
        // out entirely.
        if ((expiration != null) && ! expiration.equals("")) {
            extras.put("ExpirationPeriod", expiration);
        }

        String environment = environmentArea.getText();
        if ((environment != null) && ! environment.equals("")) {
            extras.put("Environment", environment);
        }

        String filePermissions = filePermissionsField.getText();
        if ((filePermissions != null) && ! filePermissions.equals("")) {
            extras.put("FilePermissions", filePermissions);
        }

        String externalResources = externalResourcesField.getText();
        if ((externalResources != null) && ! externalResources.equals("")) {
            extras.put("ExternalResources", externalResources);
        }

        // free fields
        for (int i = 0; i < ffTable.getRowCount(); i++) {
            // Free fields are applied after the fixed headers and so override them: a non-empty
            // value replaces a same-named entry, an empty value removes one, rows with empty names
            // are skipped, and later rows win over earlier rows of the same name.
            String name  = (String) ffTable.getValueAt(i, 0);
            String value = (String) ffTable.getValueAt(i, 1);

            if ((name != null) && ! name.equals("")) {
                String oldValue = extras.get(name);

                if ((value != null) && ! value.equals("")) {
                    extras.put(name, value);
                }
                else if (oldValue != null) {
                    extras.remove(name);
                }
            }
        }

        // Imports defaults to the full bundle name, for example the name shown as prefix, name and
        // suffix together.
        if ((imports == null) || imports.equals("")) {
           // set default value for imports
           imports = bundleName;
        }

        // Used only when the Exports field is empty. For example, name "Valleza Worker Perl v510"
        // with version 1.0.0 gives "Valleza Worker Perl v510;specification-version=1.0.0".
        if ((exports == null) || exports.equals("")) {
            // set default values to exports field
            exports = bundleName + ";specification-version=" + bundleVersion;
        }

        // Keyed by bundle path (column 1) with the local path (column 0) as value, so two rows
        // mapping to the same bundle path leave only the later row.
        Hashtable<String, String> files = new Hashtable<String, String>();

        for (int i = 0; i < table.getRowCount(); i++) {
            files.put((String) table.getValueAt(i, 1), (String) table.getValueAt(i, 0));
        }

        // quiet suppresses only this console summary; the creation itself is unaffected.
        if (! quiet) {
            System.out.println("bundle name    = " + bundleName);
            System.out.println("bundle version = " + bundleVersion);
            System.out.println("description    = " + description);
            System.out.println("imports        = " + imports);
            System.out.println("exports        = " + exports);
            System.out.println("resource       = " + resource);
            System.out.println("natives        = " + natives);
            System.out.println("category       = " + category);
            System.out.println("executor       = " + executor);
            System.out.println("extras         = ");
            for (String key : extras.keySet()) {
                System.out.println("  " + key + " => " + extras.get(key));
            }
            System.out.println("Files to be included (local name => bundle name)");
            for (String key : files.keySet()) {
                System.out.println("  " + files.get(key) + " => " + key);
            }
        }

        synchronized(createLock) {
            // The check and the set happen under one lock, so two quick Create clicks start at
            // most one CreatorThread; a click while creating does nothing.
            if (! creating) {
                log.info("started bundle creation...");
                creating = true;

                // Every value was read from the fields above into fresh locals, so later edits in
                // the window do not change what this run receives.
                CreatorThread creator = new CreatorThread(this, iniFile, bundleName, bundleVersion, description, imports, exports, resource, natives, category, executor, extras, files, output, log);

                creator.start();

                // checkFields now sees creating set and disables Create.
                checkFields();
            }
        }
    }


    /**
     * Initializes the various tooltips used to guide users.
     */
    private void initToolTips()
    {
        // Entries here serve as button tooltips through gt and as help through gh where toolhelps
        // has no entry; the tab keys have no tooltip.
        tooltips = new Hashtable<Tooltip, String>();

        // initialize all tooltips

        tooltips.put(Tooltip.INI, "Location of the valleza_settings.ini file");
        tooltips.put(Tooltip.INI_BROWSE, "Opens a dialog that can be used to select the valleza_settings.ini file");
        tooltips.put(Tooltip.TEMPLATE, "Selects which template will be used as the base when creating a new Bundle");
        tooltips.put(Tooltip.BUNDLENAME, "The name of the Bundle that will be created. Note, the name of the Bundle must be unique");
        tooltips.put(Tooltip.EXPORTS, "Defines the Bundle exports");
        tooltips.put(Tooltip.DESCRIPTION, "Description of the Bundle");
        tooltips.put(Tooltip.RESOURCE, "Defines which resource name the Bundle will offer");
        tooltips.put(Tooltip.EXPIRATION, "Defines the time span the Bundle will be stored on Workers since its last use.");
        tooltips.put(Tooltip.PLATFORMS, "Platforms determine which operating systems and/or platforms the Bundle will be offered to");
        tooltips.put(Tooltip.PLATFORMS_NONE, "Creates a Bundle that will be offered to all operating systems and platforms");
        tooltips.put(Tooltip.PLATFORMS_WINDOWS, "Creates a Bundle that will be offered to Windows based Workers.");
        tooltips.put(Tooltip.PLATFORMS_LINUX, "Creates a Bundle that will be offered to Linux based Workers");
        tooltips.put(Tooltip.PLATFORMS_AMD64, "When checked, limits the availability of the Bundle only to 64-bit Workers");
        tooltips.put(Tooltip.PLATFORMS_X86, "When checked, limits the availability of the Bundle only to 32-bit Workers");
        tooltips.put(Tooltip.PLATFORMS_BOTH, "When checked, the bundle will be available to both 64-bit and 32-bit Workers");
        tooltips.put(Tooltip.FILES, "Displays a list of files that will be included in the Bundle");
        tooltips.put(Tooltip.COUNT, "Displays the number of files and the combined size of the files");
        tooltips.put(Tooltip.ADD, "Opens a dialog that can be used to add files and/or folders to the Bundle");
        tooltips.put(Tooltip.DELETE, "Removes the selected file(s) from the Bundle");
        tooltips.put(Tooltip.TRIMPATH, "Modifies the location of files on Workers by removing (unnecessary) parts of the paths");
        tooltips.put(Tooltip.GUESS, "Attempt to correctly set the prependpath, trimpath and sample file variables based on the selected template.");
        tooltips.put(Tooltip.PREPENDPATH, "Modifies the location of files on Workers by adding an additional path.");
        tooltips.put(Tooltip.SAMPLEFILE, "The path of the sample file on Workers");
        tooltips.put(Tooltip.ADVANCED, "Shows or hides advanced fields.");
        tooltips.put(Tooltip.NATIVES, "Displays the operating systems and processor architectures the Bundle will be offered to");
        tooltips.put(Tooltip.ENVIRONMENT, "Displays environment modifications that will be performed");
        tooltips.put(Tooltip.FILEPERMISSIONS, "Sets file permissions for files");
        tooltips.put(Tooltip.EXTERNALRESOURCES, "Sets the ExternalResources header");
        tooltips.put(Tooltip.CATEGORY, "Sets the Category of the bundle");
        tooltips.put(Tooltip.CREATELOCAL, "Create the Bundle only locally");
        tooltips.put(Tooltip.NEXT, "Go to next tab");
        tooltips.put(Tooltip.CREATE, "Create the Bundle");
        tooltips.put(Tooltip.CLOSE, "Close the Bundle Creator application");
        tooltips.put(Tooltip.FFTABLE, "List of free header fields");
        tooltips.put(Tooltip.FFADD, "Add a new empty row");
        tooltips.put(Tooltip.FFDELETE, "Remove selected row(s) from the free fields table");
        tooltips.put(Tooltip.FILEPROGRESS, "Progress of adding files to list");
        tooltips.put(Tooltip.STOP, "Interrupt the file adding progress");
        tooltips.put(Tooltip.VERSION, "Bundle version");
    }


    /**
     * Initializes the various help texts used to guide users.
     */
    private void initToolHelps()
    {
        // Only keys whose help should differ from the tooltip need an entry here; gh falls back to
        // tooltips for the rest.
        toolhelps = new Hashtable<Tooltip, String>();

        // initialize all help texts
        // note that only Tooltips that need an explicit Help text
        // are needed below

        toolhelps.put(Tooltip.GENERAL_TAB, "The \"General\" tab is used to define the most common parameters required when creating a bundle such as the bundle name and the platforms the bundle will be offered to.");
        toolhelps.put(Tooltip.FILES_TAB, "The \"Files\" tab is used to define which files will be included in the bundle. When using runtime bundle templates the Guess button is enabled.");
        toolhelps.put(Tooltip.ADVANCED_TAB, "The \"Advanced\" tab can be used to configure environment variables on the worker as well as defining external resources for the bundle that can be referenced.");
        toolhelps.put(Tooltip.FREEFIELDS_TAB, "The \"Free fields\" tab can be used to define any header field for the bundle. The definitions here will override the values defined on the other tabs.");
        toolhelps.put(Tooltip.STATUS_TAB, "The \"Status\" tab shows the progress indicators for various steps in the bundle creation process. Also displays log messages.");
        toolhelps.put(Tooltip.TEMPLATE, "Selects which template will be used as the base when creating a new Bundles. When creating runtime bundles, it is recommended to use the applicaple template as it provides preconfigured values for the most important fields.");
        toolhelps.put(Tooltip.EXPORTS, "Defines the Bundle exports. The value of this field can be used to import this bundle into a computational project.");
        toolhelps.put(Tooltip.RESOURCE, "Defines which resource name the Bundle will offer. This value can be referenced in the ExternalResources field.");
        toolhelps.put(Tooltip.EXPIRATION, "Defines the time how long the bundle will be stored on the workers after its last use. When a bundle is used its expiration counter is reset. Available shortcuts are: s (seconds) m (minutes) h (hours) d (days).\n\nExamples: 60s, 15m, 24h, 15d.");
        toolhelps.put(Tooltip.FILES, "Displays a list of files that will be included in the Bundle. Local File shows the file path on your computer. Bundle File shows the relative path where the file will be extracted to on the worker.");
        toolhelps.put(Tooltip.TRIMPATH, "Modifies the location of files on Workers by removing (unnecessary) parts of the paths. Changes to this field are automatically reflected on the Bundle File field in the above table.");
        toolhelps.put(Tooltip.PREPENDPATH, "Modifies the location of files on Workers by adding an additional path. This can be used to create directories on the worker storage directory structure. Changes to this field are automatically reflected on the Bundle File field in the above table.");

        toolhelps.put(Tooltip.VERSION, "Defines the Bundle Version. Must be in the format x.y.z where x, y and z are numbers.");
        toolhelps.put(Tooltip.NATIVES, "Displays the operating systems and processor architectures the Bundle will be offered to. An empty value states that this bundle is valid for all platforms.");
        toolhelps.put(Tooltip.ENVIRONMENT, "Displays environment modifications that will be performed on the Worker.");
        toolhelps.put(Tooltip.EXTERNALRESOURCES, "Sets the ExternalResources header.\n\nExamples: res;resource=res,resfile;resource=res;file=file");
        toolhelps.put(Tooltip.CREATELOCAL, "Create the Bundle only locally. The created bundle will be stored in the current working directory.");

        toolhelps.put(Tooltip.CREATEPROGRESS, "Progress indicator for the local bundle creation and signing process");
        toolhelps.put(Tooltip.UPLOADPROGRESS, "Progress indicator of the upload of the bundle to the Valleza server");
        toolhelps.put(Tooltip.APPROVEPROGRESS, "Progress indicator of the signature verification on the bundle on the Valleza server.");
        toolhelps.put(Tooltip.FFADD, "Add a new empty row into the free fields table. After adding a row, the name and value columns should be filled. Empty values will not be included in the bundle.");
        toolhelps.put(Tooltip.CREATESTATUS, "Current activity and status.");
        toolhelps.put(Tooltip.LOG, "Activity log with timestamps.");

        toolhelps.put(Tooltip.NEXT, "Go to next tab. This is enabled the all required fields on the current tab have been filled (i.e. no fields highlighted in red).");
        toolhelps.put(Tooltip.CREATE, "Create the Bundle. This is enabled when all required fields on all tabs have been filled (i.e. no fields and tabs are highlighted in red).");
        toolhelps.put(Tooltip.CLOSE, "Close the Bundle Creator application");
    }


    /**
     * Gets a tooltip
     * @param t the Tooltip to look up
     * @return The tooltip string, possible null
     */
    private String gt(Tooltip t)
    {
        // A key with no entry returns null, which setToolTipText treats as no tooltip.
        return tooltips.get(t);
    }


    /**
     * Gets a help text. Returns tooltip if no help text defined.
     * @param t the Tooltip to look up
     * @return The tooltip string, possible null
     */
    private String gh(Tooltip t)
    {
        // The longer help wins and the tooltip is the fallback; null results when neither table
        // has the key, and helpArea.setText then leaves the box empty.
        String text = toolhelps.get(t);

        if (text == null) {
            text = tooltips.get(t);
        }
        return text;
    }
}
