/*
 * Holds the messages of one job id in insertion order; merge appends another job's messages only
 * when the ids match, which Project.addJob uses to fold repeated job elements together.
 */
package fi.valleza.user.errors;

import java.util.Vector;

/**
 * Represents global job errors
 */

public class Job {
  private long jobid;
  private Vector<Message> msgs = new Vector<Message>();
  public Job( long jobid) {
    this.jobid = jobid;
  }
  public void addMessage( Message msg) {
	if ( msgs == null) {
	  msgs = new Vector<Message>();
	}
    msgs.add(msg);
  }
  public long getJobId() {
    return jobid;
  }
  public Vector<Message> getMessages() {
    return msgs;
  }
  public Message getMessage(int index) {
    return msgs.elementAt(index);
  }
  public void merge(Job job) {
	// A job with a different id is ignored without error.
	if ( jobid != job.jobid) {
	  return;
	}
	msgs.addAll(job.msgs);
  }
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(jobid);
    sb.append(msgs);
    return sb.toString();
  }
}
