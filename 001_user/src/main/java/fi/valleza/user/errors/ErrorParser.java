/*
 * Reads an error XML file with SAX and builds one Project of Jobs of Messages from it, while
 * tracking the largest msg time string seen. The parser instance is itself the SAX handler, so its
 * fields hold the project, job and message currently being built. startElement creates the
 * objects, characters gathers the text, and endElement attaches a finished msg to the current job
 * and a finished job to the project. parse() must run before getProject() or getLatest() return
 * anything but null.
 */
package fi.valleza.user.errors;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses errors from an error description XML file. getProject()
 * function can then be used to query for the errors&messages.
 */

public class ErrorParser extends DefaultHandler
{
  private String errorFile;
  private String elemContent = "";
  private Project project;
  private Job job;
  private Message msg;
  private String latest = null;

  public ErrorParser(String errorFile) {
    this.errorFile = errorFile;
  }

  public void parse() throws Exception {
    File file = new File(errorFile);
    // A missing path throws FileNotFoundException carrying only the file name, before any parser
    // is created.
    if (!file.exists()) {
      throw new FileNotFoundException(file.getName());
    }
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Do not resolve external entities or DTDs
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser parser = spf.newSAXParser();
    parser.parse(file, this);
  }

  public Project getProject() {
    return project;
  }

  public String getLatest() {
    return latest;
  }

  /** Implement the SAX call back interface **/
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    elemContent = "";
    // Each of the three root names starts a new Project from its "projectid"; a second such
    // element replaces the earlier project and its jobs.
    if (qName.equals("errors") || qName.equals("stdout") || qName.equals("stderr")) {
      String pidstr = attributes.getValue("projectid");
      long pid = Long.parseLong(pidstr);
      project = new Project(pid);
    } else if (qName.equals("job")) {
      String jidstr = attributes.getValue("jobid");
      long jobid = Long.parseLong(jidstr);
      job = new Job(jobid);
    } else if (qName.equals("msg")) {
      String cidstr = attributes.getValue("clientid");
      String timestr = attributes.getValue("time");
      // Times are compared as strings, so "latest" is the lexicographic maximum.
      if (latest == null || timestr.compareTo(latest) > 0) {
        latest = timestr;
      }
      int clientid = Integer.parseInt(cidstr);
      msg = new Message(clientid, timestr);
    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (qName.equals("job")) {
      // Relies on the enclosing start tags having set project and job; a msg must sit inside a
      // job.
      project.addJob(job);
      job = null;
    } else if (qName.equals("msg")) {
      msg.setMessage(elemContent);
      job.addMessage(msg);
      msg = null;
    }
    elemContent = "";
  }

  public void characters(char ch[], int start, int length) {
    // SAX may deliver an element's text in several chunks, so they are appended; because
    // elemContent is reset on every start and end tag, a msg keeps only its own text.
    elemContent = elemContent + new String(ch, start, length);
  }
  
}
