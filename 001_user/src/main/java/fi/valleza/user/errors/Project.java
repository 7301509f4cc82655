/*
 * Maps job ids to Jobs for one project id, merging any added job whose id is already present.
 */
package fi.valleza.user.errors;

import java.util.Hashtable;

/**
 * Represents global project errors.
 */

public class Project {
  private long projectid;
  private Hashtable<Long, Job> jobs = new Hashtable<Long, Job>();

  public Project(long projectid) {
    this.projectid = projectid;
  }

  public void addJob(Job job) {
    if (jobs == null) {
      jobs = new Hashtable<Long, Job>();
    }
    if ( jobs.get(job.getJobId()) != null) {
      Job oldJob = jobs.get(job.getJobId());
      oldJob.merge(job);
    } else {
      jobs.put(job.getJobId(), job);
    }
  }

  public Hashtable<Long, Job> getJobs() {
    return jobs;
  }

  public Job getJob(long jobid) {
    // If small jobid is used then combine it with projectId
    if ( jobid <= Integer.MAX_VALUE) {
      // Ids up to Integer.MAX_VALUE are put in the low 32 bits under the project id: project 3 and
      // job 5 give 3 * 2^32 + 5 = 12884901893.
      long realjobid = (((long)projectid) << 32) + jobid;
      jobid = realjobid;
    } 
    return jobs.get(jobid);
  }
}
