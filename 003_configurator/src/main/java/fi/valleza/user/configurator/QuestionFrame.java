/*
 * Lays out a configurator screen as a two-column grid of question and answer cells, with a
 * read-only text area below them, and switches the parent frame between linked screens. Calling
 * run() calls initialize(), makes sure an answers array exists, builds the grid in refresh() and
 * then calls performPostActions(). goNext() swaps this panel out for the next one and runs it,
 * while goPrevious() shows the previous panel as it was left.
 */
package fi.valleza.user.configurator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Base class for all GUI screens of the SDK configurator.
 * 
 * 
 */
public abstract class QuestionFrame extends JPanel implements ConfigModule {

  private static final long serialVersionUID = -5583346203501665002L;

  String iniFile;
  String[] keys;
  String[] values;
  String[] comments;
  
  /**
   * questions and answers are parallel arrays: row i shows questions[i] in column 0 and answers[i]
   * in column 1.
   */
  protected Object[] questions = null;
  protected Object[] answers = null;
  protected JTextArea info;
  protected GridBagConstraints gbc = null;
  protected GridBagLayout gb = null;
  protected JFrame jf;
  
  protected QuestionFrame previous = null;
  protected QuestionFrame next = null;
  

  public void setConfig(String iniFile, String[] keys, String[] values,
      String[] comments) {
    this.iniFile = iniFile;
    this.keys = keys;
    this.values = values;
    this.comments = comments;
  }

  public QuestionFrame(String name, JFrame jf, String[] questions) throws Exception {

    info = new JTextArea();
    info.setRows(5);
    info.setEditable(false);
    info.setLineWrap(true);
    info.setWrapStyleWord(true);

    this.questions = questions;
    this.jf = jf;

  }

  public void setPrevious(QuestionFrame previous) {
    this.previous = previous;
  }


  public void setNext(QuestionFrame next) {
    this.next = next;
  }

  public void goPrevious() {
    
    // goPrevious does not call previous.run(), so the earlier panel comes back with the components
    // and answers it already held.
    jf.setResizable(true);
    jf.setVisible(false);
    jf.remove(this);
    jf.add(previous);
    jf.pack();
    jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    jf.setResizable(false);
    jf.setVisible(true);

  }
  
  public void goNext() {

    jf.setResizable(true);
    jf.setVisible(false);
    jf.remove(this);
    jf.add(next);

    // next must have been set with setNext. Running it before pack() lets pack() size the frame to
    // the rebuilt layout.
    next.run();
    jf.pack();
    jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    jf.setResizable(false);
    jf.setVisible(true);
  }

  public void run() {

    initialize();
    
    
    // An answers array already filled by initialize() is kept; otherwise a blank String array of
    // the same length makes each answer cell an empty label.
    if (answers == null && questions != null) { // No answer-filling by buttons
      answers = new String[questions.length];
    }

    refresh();
    performPostActions();
  }
  
  @Override
  public void refresh() {

    // Nothing is laid out until both arrays exist.
    if (questions == null || answers == null) {
      return;
    }

    // Clearing first lets refresh() be called again to rebuild from the current arrays.
    this.removeAll();

    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gb = new GridBagLayout();
    this.setLayout(gb);

    gbc.gridy = 0;

    for (int i = 0; i < questions.length; i++) {

      // Resetting fill and anchor on each row undoes the EAST/NONE settings left by a HelpButton
      // in the row before.
      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx = 0;

      if (questions[i] != null) {
        
        if (questions[i] instanceof Component) {
          this.add((Component) questions[i], gbc);
        } else {
          this.add(new JLabel(questions[i].toString(), JLabel.RIGHT), gbc);
        }

      } else {
        this.add(new JLabel(), gbc);
      }

      gbc.gridx = 1;

      if (answers[i] != null) {
        
        if (answers[i] instanceof Component) {
          
          if (answers[i] instanceof HelpButton) {
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.NONE;
          }
          
          this.add((Component) answers[i], gbc);
        } else {
          this.add(new JLabel(answers[i].toString(), JLabel.RIGHT), gbc);
        }

      } else {
        this.add(new JLabel(), gbc);
      }
      
      
      
      gbc.gridy++;
    }

    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridx = 0;
    // REMAINDER makes the info scroll pane span both columns in the row after the last question.
    gbc.gridwidth = GridBagConstraints.REMAINDER;

    JScrollPane jsp = new JScrollPane(info);
    this.add(jsp, gbc);

    this.setVisible(true);
  }
}
