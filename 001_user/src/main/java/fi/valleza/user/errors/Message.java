/*
 * Holds one error message with the client id and time string it came from; setMessage can prepend
 * a short summary to one kind of long crash text.
 */
package fi.valleza.user.errors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an error message.
 */

public class Message {
  int clientId;
  String time;
  String message;

  public Message(int clientId, String time) {
    this.clientId = clientId;
    this.time = time;
  }

  public void setMessage(String message) {
    /*
     * Detect long project crash message where more information can be extracted using
     * this regexp.
     */
    Pattern p = Pattern.compile(
        ".*getModule failed: fi.valleza.grid.project.handler.base.ProjectException: (Unable to resolve all the prerequisities: )java.lang.Exception: java.lang.Exception: java.lang.Exception: Exception thrown when invoking bundles:get\\(\\[\\d+, (.*)\\]\\) called by \\d+: java.lang.Exception: java.lang.Exception: (Unknown bundle .*? for .*?), .*",
        Pattern.DOTALL | Pattern.MULTILINE);
    Matcher m = p.matcher(message);
    // The whole text must match; DOTALL lets the leading and trailing ".*" span newlines. The
    // summary is group 1 followed by group 3, then a blank line, "Details:" and the full original
    // text.
    if (m.matches()) {
      String msg = m.group(1) + m.group(3);
      message = msg + "\n\nDetails:\n" + message;
    }
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public String getTime() {
    return time;
  }

  public String getMsg() {
    // Joins time and text with "|"; a message never set prints as "null".
    return time + "|" + message;
  }

  public int getClientId() {
    return clientId;
  }

  public String toString() {
    return clientId + ":" + time + ":\"" + message + "\"";
  }
}
