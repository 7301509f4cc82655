package fi.valleza.user.configurator;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Main class of the SDK configurator. Detects whether the SDK configurator has
 * been launched in the correct directory. If so, the configurator's GUI is
 * run, otherwise an error message is shown.
 * 
 */
public class Main {
  
  public static void main(String[] args) throws Exception {
    
    // This is set before any component is created, so every window uses the system look.
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    
    /* to check if VallezaManager can be found */

    boolean gmFound = false;

    try {

      // This only checks that the class is on the classpath. A missing class throws
      // ClassNotFoundException, which leaves gmFound false.
      Class<?> managerClass = Class.forName("fi.valleza.user.VallezaManager");

      if (managerClass != null) {
        gmFound = true;
      }

    } catch (Exception e) {
      /*
       * If VallezaManager is not in the classpath, a notification
       * will be shown to the user instead of the gui
       */
    }






    /* handle splash screen if present */

    try {

      // Reflection keeps this working without a splash screen. With no splash, getSplashScreen
      // returns null and close throws, which the catch absorbs.
      Class<?> splash = Class.forName("java.awt.SplashScreen");

      if (splash != null) {

        Method getSplashMethod = splash.getMethod("getSplashScreen");
        Object splashScreen = getSplashMethod.invoke(splash);
        // Keeps the splash visible for about a second before the main window appears.
        Thread.sleep(1000);
        Method closeMethod = splash.getMethod("close");
        closeMethod.invoke(splashScreen);


      }

    } catch (Exception e) {
      /*
       * If the splash screen cannot be handled the run continues
       */
    }






    /* Run rest of the gui */

    if (gmFound) {

      
      JFrame jf = new JFrame();
      jf.setTitle("Valleza Configuration Utility");

      jf.add(new GridSettingsIni(jf));
      jf.pack();
      jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      jf.setResizable(false);
      
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      Point center = ge.getCenterPoint();
      // Centring uses the packed size, so it must come after pack().
      jf.setLocation(center.x - jf.getWidth() / 2, center.y - jf.getHeight() / 2);

      jf.setVisible(true);

    } else {

      String content = "Unable to find Valleza SDK components.\n"
          + "Please execute configuration utility in SDK directory.\n";

      JOptionPane.showMessageDialog(null, content, "SDK not found",
          JOptionPane.ERROR_MESSAGE);

    }
  }
}
