package fi.valleza.user.configurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Creates INI file. Reads the template lines and replaces the values of the
 * given parameters.
 *
 */
public class IniWriter {

  /**
   * lines collects the output in order. The three lists below stay index-aligned: entry i of each
   * belongs to the same key.
   */
  Vector<String> lines = new Vector<String>();
  Vector<String> keyList = new Vector<String>();
  Vector<String> paramList = new Vector<String>();
  Vector<String> commentList = new Vector<String>();
  String ls = System.getProperty("line.separator");
  JFrame jf = null;
  String iniFile = null;

  String header = "########################################################################"
      + ls
      + "#"
      + ls
      + "# Valleza SDK config file"
      + ls
      + "#"
      + ls
      + "####################################################################"
      + "####"
      + ls
      + ls
      + "# Before first use at least the following parameters should be "
      + "checked:"
      + ls
      + "# hostname, port, alias and keystore."
      + ls
      + ls
      + "# Macros written in curly braces (e.g. {user.home}) can be used with"
      + ls
      + "# the following parameters: alias, keystore, tempdir, errordir,"
      + ls
      + "# errorfile, stdoutdir, stdoutfile, logdir, logfilename." + ls + "#"
      + ls
      + "# All java properties, environment variables and also all parameters"
      + ls
      + "# defined in this config file are available as macros."
      + ls
      + "# Additionally {temp} is a temporary directory (same as"
      + ls
      + "# {java.io.tmpdir}) and {inidir} is the directory where the config"
      + ls
      + "# file (this file) is located." + ls + ls + ls;

  /**
   * @param jf Frame used as parent w gui.
   * @param iniFile Name of the ini file template. If set to null, defaults are
   *          used.
   * @param keys Key values to write into ini file.
   * @param params Parameter value to write into ini file.
   * @param comments User comments to write into ini file.
   */
  public IniWriter(JFrame jf, String iniFile, String[] keys, String[] params,
      String[] comments) {

    // keys, params and comments are parallel arrays, so params and comments must be at least as
    // long as keys. A null key drops its param and comment. The leading '#' is stripped in the
    // caller's array, so "#port" is written as an active "port" entry.
    for (int i = 0; i < keys.length; i++) {

      if (keys[i] != null) {

        if (keys[i].startsWith("#")) {
          keys[i] = keys[i].substring(1);
        }
        keyList.add(keys[i]);

        paramList.add(params[i]);
        commentList.add(comments[i]);
      }
    }
    this.iniFile = iniFile;
    this.jf = jf;
  }

  /**
   * Create INI file.
   * 
   * @return Success message after writing INI file.
   * @throws Exception In case of unexpected error.
   */
  public String run() throws Exception {

    BufferedReader br = null;
    try {
      if (iniFile == null) {
        // If the resource is missing, is is null and the InputStreamReader constructor throws
        // NullPointerException. The catch below absorbs it and the default header is used.
        InputStream is = ClassLoader
            .getSystemResourceAsStream("valleza_settings.ini.template");
        br = new BufferedReader(new InputStreamReader(is));
      } else {
        br = new BufferedReader(new FileReader(iniFile));
      }
    } catch (Exception e) {
      // No template available, the default header is used
    }

    if (br != null) {

      String line = null;

      try {

        // Keys are removed as the template matches them. The rest are appended after the template
        // lines.
        Vector<String> keysNotRead = new Vector<String>(keyList);

        // Read the parameter lines from template
        while ((line = br.readLine()) != null) {

          // Matches only lines with no '#' before an '=' and a non-empty value. Comment lines and
          // "key=" lines are copied unchanged.
          if (line.matches("^[^#]+=.+$")) {

            int index = line.indexOf("=");
            // The name is lower-cased but not trimmed. "Port=80" matches key "port", but "port =
            // 80" looks up "port " and is kept as it is. A replaced line is written with the
            // lower-cased name.
            String pname = line.substring(0, index).toLowerCase();
            String pvalue = line.substring(index + 1);

            int pid = keyList.indexOf(pname);

            if (pid >= 0) {

              keysNotRead.remove(pname);
              pvalue = paramList.get(pid);
              line = pname + "=" + pvalue;

            }
          }
          lines.add(line);
        } // End while

        // Write parameters which were not in template
        for (int i = 0; i < keysNotRead.size(); i++) {
          String pname = keysNotRead.get(i);
          int pid = keyList.indexOf(pname);
          if (pid >= 0) {
            String pvalue = paramList.get(pid);
            line = pname + "=" + pvalue;
            // The leading separator puts a blank line before each comment. Every entry in lines
            // gets its own separator when joined.
            lines.add(ls + commentList.get(pid));
            lines.add(line);
          }
        }

      } catch (Exception e) {
        // A template read error aborts before any file is chosen or written.
        throw new Exception("Error in parsing template: " + e);
      } finally {
        br.close();
      }

    } else {

      // Without a template, the header is followed by every key in the order given.
      lines.add(header);

      for (int i = 0; i < keyList.size(); i++) {

        String key = keyList.get(i);
        String value = paramList.get(i);

        lines.add(ls + commentList.get(i));
        lines.add(key + "=" + value);
      }
    }

    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < lines.size(); i++) {
      sb.append(lines.get(i) + ls);
    }

    // Ask where to save, suggesting the template's directory
    String outputfile = iniFile;
    if (iniFile == null) {
      outputfile = "valleza_settings.ini";
    } else if (iniFile.endsWith("template")) {
      File dir = new File(iniFile).getParentFile();
      outputfile = new File(dir, "valleza_settings.ini").getAbsolutePath();
    }
    FileBrowser fb = new FileBrowser(jf, "valleza_settings.ini",
        new String[] { "valleza_settings.ini" }, outputfile, true);

    String filename = fb.getFile();
    String backupname = null;

    if (filename != null) {

      // check whether config exists
      File oldFile = new File(filename);

      if (oldFile.exists()) {

        File dir = oldFile.getParentFile();
        // The suffix is epoch milliseconds, e.g. "valleza_settings.ini.backup.1700000000000", in
        // the old file's directory.
        backupname = oldFile.getName() + ".backup." + new Date().getTime();
        File backup = new File(dir, backupname);

        try {
          FileOutputStream fos = new FileOutputStream(backup);
          FileInputStream fis = new FileInputStream(oldFile);

          FileChannel dst = fos.getChannel();
          FileChannel src = fis.getChannel();

          src.transferTo(0, src.size(), dst);

          src.close();
          dst.close();
          fis.close();
          fos.close();

          // The original is deleted only after the copy succeeded, so the write below creates a
          // new file.
          oldFile.delete();

        } catch (Exception e) {
          throw new Exception("Error in making backup of existing " +
              "settings file: " + e);
        }
      }

      try {
        FileWriter fw = new FileWriter(filename);
        fw.write(sb.toString());
        fw.flush();
        fw.close();
      } catch (Exception e) {
        throw new Exception("Error in writing settings file: " + e);
      }

      String msg = "Configuration written successfully into\n" + filename + ".";
      if (backupname != null) {
        msg += "\nBackup of old configuration file is written into\n"
            + backupname + ".";
      }

      return msg;

    } else {
      // A null name from the browser means no destination was chosen, and nothing is written.
      throw new Exception("Destination file not selected or accepted!");
    }
  }
}
