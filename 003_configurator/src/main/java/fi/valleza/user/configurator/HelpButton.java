package fi.valleza.user.configurator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * HelpButton is a button that opens a window when it is clicked.
 * The window opened by the button contains text given in the constructor.
 * 
 */
public class HelpButton extends JButton {

  private static final long serialVersionUID = 4785996323732604574L;

  /**
   * Constructor for the class.
   * 
   * @param helpText The text that will be displayed in the resulting popup
   *                 window.
   * @param jf The parent frame that is used when opening a popup.
   * 
   */
  public HelpButton(String helpText, JFrame jf) {
    // The button face is the look and feel's question icon, so it has no text.
    super(UIManager.getIcon("OptionPane.questionIcon"));
  
    //Add actionlistener that launches the popup window showing the help text.
    this.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        
        // An empty options array shows the dialog with no buttons, so the option type has no
        // effect and it is closed from the window frame. The returned choice is ignored.
        JOptionPane.showOptionDialog(jf, helpText, "Help",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                new Object[] {}, new Object());
      }
    });
  }
}
