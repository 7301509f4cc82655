package fi.valleza.user;

import fi.valleza.user.errors.Message;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Valleza Software Toolkit projects are created, stopped and removed using the ProjectManager. The ProjectManager can also be used
 * to query the current status and statistics of a project.
 */
public interface ProjectManager {
    
    int PRIORITY_HIGHEST = 1;
    int PRIORITY_HIGH = 2;
    int PRIORITY_ABOVE_NORMAL = 3;
    int PRIORITY_NORMAL = 4;
    int PRIORITY_BELOW_NORMAL = 5;
    int PRIORITY_LOW = 6;
    int PRIORITY_LOWEST = 7;

    //        * Job has been created
    int JOB_WAITING = 0;
    //        * Job timeout
    int JOB_EXPIRED = 5;
    //        * Job is being processed
    int JOB_WORKING = 10;
    //        * Job is ready and result is available
    int JOB_READY = 20;
    //        * Job has been cancelled
    int JOB_CANCELLED = 30;

    //
    /******** create project commands ********/
    //
    /**
     * Creates a new project on the Valleza server.
     *
     * @param projectHandle      the handle to the project
     * @param projectType        the project type
     * @param zipFilePath        path and filename to the zip file
     * @param projectDescription the description for the project
     * @return the id of the project
     */
    int createProject(int projectHandle, int projectType, String zipFilePath, String[] projectDescription);

    /**
     * Creates a new project on the Valleza server.
     *
     * @param projectHandle      the handle to the project
     * @param projectType        the project type
     * @param zipFilePath        path and filename to the zip file
     * @param projectDescription the description for the project
     * @return the id of the project
     */
    int createProject(int projectHandle, int projectType, String zipFilePath, Hashtable<String, String> projectDescription);

    /**
     * Creates a new project on the Valleza server.
     *
     * @param projectHandle the handle to the project
     * @param projectType   the project type
     * @param zipFilePath   path and filename to the zip file
     * @return the id of the project
     */
    int createProject(int projectHandle, int projectType, String zipFilePath);

    /**
     * Creates a single job on the Valleza Server.
     *
     * @param handle the handle to the project
     * @param data   the data for the job
     * @return the Jobid of the Job
     */
    int createProjectJobs(int handle, String[] data);

    /**
     * Creates a single job on the Valleza Server.
     *
     * @param handle the handle to the project
     * @param data   the data for the job
     * @return the Jobid of the Job
     */
    int createProjectJobs(int handle, Hashtable<String, String> data);

    /**
     * Creates one ore more jobs on the Valleza Server.
     *
     * @param handle  the handle to the project
     * @param globals global data fields for all jobs
     * @param jobs    a Vector of local data items for each job
     * @return return value
     */
    int createProjectJobs(int handle, Hashtable<String, String> globals, Vector<Hashtable<String, String>> jobs);

    //
    /******** project control commands ********/
    //
    /**
     * Adds all of the user's clients to the project. Projects created by users are limited
     * normally to use only the user's own clients.
     *
     * @param handle the handle to the project
     * @return return value
     */
    int addUserClientsToProject(int handle);

    /**
     * Starts previously created project
     *
     * @param handle the handle to the project
     * @return return value
     */
    int startProject(int handle);

    /**
     * Pauses project. Paused project's jobs are not assigned to clients
     *
     * @param handle the handle to the project
     * @return return value
     */
    int stopProject(int handle);

    /**
     * Removes the project from server
     *
     * @param handle the handle to the project
     * @return return value
     */
    int removeProject(int handle);

    /**
     * Creates a new job for Project.
     *
     * @param handle the handle to the project
     * @param data   the local data for the job
     * @return the Jobid
     */
    int createJob(int handle, Hashtable<String, String> data);

    /**
     * Creates a new job for Project.
     *
     * @param handle the handle to the project
     * @param data   the local data for the job
     * @return the Jobid
     */
    int createJob(int handle, String[] data);

    /**
     * Creates a new cached job for the Project. The job description is sent to server
     * immediately, but the job itself is sent to one or more clients.
     *
     * @param handle the handle to the project
     * @param data   the local data for the job
     * @return the jobid
     */
    int createCachedJob(int handle, Hashtable<String, String> data);

    /**
     * Creates a new cached job for the Project. The job description is sent to server
     * immediately, but the job itself is sent to one or more clients.
     *
     * @param handle the handle to the project
     * @param data   the local data for the job
     * @return the jobid
     */
    int createCachedJob(int handle, String[] data);

    /**
     * Flushes cached Jobs to server.
     *
     * @param handle the handle to the project
     * @return return value
     */
    int flushCachedJobs(int handle);

    /**
     * Notifies Valleza server that all jobs for the project have been created.
     *
     * @param handle the handle to the project
     * @return return value
     */
    int markAllJobsCreated(int handle);

    //
    /******** other commands ********/
    //
    /**
     * Sets the project id for the handle.
     *
     * @param handle    the handle to the project
     * @param projectId the id of the project
     * @return return value
     */
    int setProjectId(int handle, int projectId);

    /**
     * Sets the priority for the project.
     *
     * @param handle   the handle to the project
     * @param priority the priority value (1-7)
     * @return return value
     */
    int setProjectPriority(int handle, int priority);

    /**
     * Get the priority of the project.
     *
     * @param handle the handle to the project
     * @return priority of the job
     */
    int getProjectPriority(int handle);

    /**
     * Gets project id.
     *
     * @param handle the handle to the project
     * @return the id of the project
     */
    int getProjectId(int handle);

    /**
     * Waits until all jobs have been completed or the project is aborted due to exceeding the
     * maxjobs limit.
     */
    int waitCompletion(int handle);

    /**
     * Waits in the background until all jobs have been completed or the project is aborted due to exceeding the
     * maxjobs limit or the waiting is stopped.
     */
    int waitCompletionBG(int handle);

    /**
     * Stops the background thread that is waiting until project completes.
     */
    int stopWaitingBG(int handle);

    /**
     * Waits for an action for at most the given time.
     *
     * @param timeout the maximum time to wait
     * @return result of the wait
     */
    boolean actionWait(long timeout);

    /**
     * Get if the project has been completed.
     *
     * @param handle the handle to the project
     * @return true if completed
     */
    boolean isCompleted(int handle);

    /**
     * Get if all jobs has been completed.
     *
     * @param handle the handle to the project
     * @return true if there are no waiting or workings jobs, false otherwise
     */
    boolean isJobCompleted(int handle);

    /**
     * Get if the project has failed.
     *
     * @param handle the handle to the project
     * @return true if failed
     */
    boolean isFailed(int handle);

    /**
     * Send a command to a job.
     *
     * @param jobId the jobId of the job
     * @return return value
     */
    int sendJobCommand(long jobId, String command);

    /**
     * Send a command to a job.
     *
     * @param handle the handle to the project
     * @param jobId  the jobId of the job
     * @return return value
     */
    int sendJobCommand(int handle, long jobId, String command);

    /**
     * Call method processPostParameter for a job
     *
     * @param jobId the jobId of the job
     * @return return value
     */
    int sendJobPostParameter(long jobId, String data);

    /**
     * Call method processPostParameter for a job
     *
     * @param handle the handle to the project
     * @param jobId  the jobId of the job
     * @return return value
     */
    int sendJobPostParameter(int handle, long jobId, String data);

    /**
     * Call method processPostParameter for jobs in project matching jobFilter
     *
     * @param jobFilter the jobFilter of jobs to send to
     * @return return value
     */
    int sendJobPostParameter(String[] jobFilter, String data);

    /**
     * Call method processPostParameter for jobs in project matching jobFilter
     *
     * @param handle    the handle to the project
     * @param jobFilter the jobFilter of jobs to send to
     * @return return value
     */
    int sendJobPostParameter(int handle, String[] jobFilter, String data);

    /**
     * Gets details of job with id jobId
     *
     * @param jobId id of the job
     */
    Hashtable getJobInfo(int handle, long jobId);

    /**
     * Gets status of the project identified by the handle
     *
     * @param handle the handle to the project
     * @return return value
     * @see Common#PROJECT_DONE
     * @see Common#PROJECT_STOP
     * @see Common#PROJECT_START
     * @see Common#PROJECT_REMOVE
     * @see Common#PROJECT_ABORT
     * @see Common#PROJECT_WAITING
     * @see Common#PROJECT_CREATE
     */
    int getProjectStatus(int handle);

    /**
     * Gets the description of the project.
     *
     * @param handle the handle to the project
     * @return the description
     */
    String getProjectDescription(int handle);

    /**
     * Marks the project ready.
     *
     * @param handle the handle to the project
     * @return return value
     */
    int ready(int handle);

    /**
     * Gets the CPU time used by the project.
     *
     * @param handle the handle to the project
     * @return used CPU time
     */
    long getUsedCpuTime(int handle);

    /**
     * Gets the time used by the project.
     *
     * @param handle the handle to the project
     * @return used time
     */
    long getUsedTime(int handle);

    /**
     * Gets the last error of the project.
     *
     * @param handle the handle to the project
     * @return the last error code
     */
    int getLastError(int handle);

    /**
     * Gets the errors of the project.
     *
     * @param handle the handle to the project
     * @return return value
     */
    int getErrors(int handle);

    /**
     * Gets the errors of the project.
     *
     * @param handle the handle to the project
     * @param force  error query flag
     * @return return value
     */
    int getErrors(int handle, boolean force);

    /**
     * Gets the file containing the errors of the project.
     *
     * @param handle the handle to the project
     * @return path to the error file
     */
    String getErrorFile(int handle);

    /**
     * Parses the errors of the project.
     *
     * @param handle the handle to the project
     * @return return value
     */
    int parseErrors(int handle);

    /**
     * Gets the ids of the jobs that have errors.
     *
     * @param handle the handle to the project
     * @return job ids
     */
    long[] getErrorJobIds(int handle);

    /**
     * Gets the number of errors of a job.
     *
     * @param handle the handle to the project
     * @param jobId  the jobId of the job
     * @return number of errors
     */
    int getJobErrorCount(int handle, long jobId);

    /**
     * Gets an error message of a job.
     *
     * @param handle the handle to the project
     * @param jobId  the jobId of the job
     * @param index  index of the error
     * @return the error message
     */
    String getJobErrorMessage(int handle, long jobId, int index);

    /**
     * Gets an error message object of a job.
     *
     * @param handle the handle to the project
     * @param jobId  the jobId of the job
     * @param index  index of the error
     * @return the error message
     */
    Message getJobErrorMessageObject(int handle, long jobId, int index);

    /**
     * Sets the parameters of the project.
     *
     * @param handle the handle to the project
     * @param params the parameters
     * @return return value
     */
    int setProjectParams(int handle, Hashtable<String, String> params);

    /**
     * Sets the parameters of the project.
     *
     * @param handle the handle to the project
     * @param params the parameters
     * @return return value
     */
    int setProjectParams(int handle, String[] params);

    /**
     * Gets the parameters of the project.
     *
     * @param handle the handle to the project
     * @return the parameters
     */
    Hashtable<String, String> getProjectParams(int handle);

    /**
     * Get statistic element from server.
     *
     * @param handle the handle to the project
     * @param id     the name of the statistic item
     * @return value of the statistic item as string
     */
    String getProjectStatistic(int handle, String id);

    /**
     * Get all statistic elements of the project from server.
     *
     * @param handle the handle to the project
     * @return a Hashtable containing the data
     */
    Hashtable<String, String> getProjectStatistics(int handle);

    /**
     * Prints project statistic to standard output.
     *
     * @param handle the handle to the project
     */
    void printStatistics(int handle);

    /**
     * Prints project statistic to a PrintStream.
     *
     * @param handle the handle to the project
     * @param output the PrintStream
     */
    void printStatistics(int handle, PrintStream output);

    /**
     * Returns all statistic elements of the project in one string.
     *
     * @param handle the handle to the project
     * @return the statistics string
     */
    String getStatisticsString(int handle);

    /**
     * Gets the value of a project parameter.
     *
     * @param handle the handle to the project
     * @param name   the name of the parameter
     * @return the value
     */
    String getProjectParamValue(int handle, String name);

    /**
     * Gets the number of project parameters.
     *
     * @param handle the handle to the project
     * @return number of parameters
     */
    int getProjectParamCount(int handle);

    /**
     * Gets the name of a project parameter.
     *
     * @param handle the handle to the project
     * @param index  index of the parameter
     * @return the name
     */
    String getProjectParamName(int handle, int index);

    /**
     * Set permissions for project.
     *
     * @param handle the handle to the project
     * @param cmd    "allow" or "remove"
     * @param id     a username or userclass e.g. users-group
     * @return return value
     */
    int modifyPerm(int handle, String cmd, String id);

    /**
     * Get all of the project jobs with specific job status
     *
     * @param handle    Valleza handle
     * @param jobStatus Job status filter
     * @return Vector of Jobids which have status jobStatus
     * @see #JOB_CANCELLED
     * @see #JOB_EXPIRED
     * @see #JOB_READY
     * @see #JOB_WAITING
     * @see #JOB_WORKING
     */
    Vector getProjectJobsByStatus(int handle, int jobStatus);

    /**
     * Get a vector of all currently active projects. This list will include all projects that
     * are currently running at the server (both created by the user or someone else
     * on the same group).
     *
     * @return Vector containing hashtables with information about the projects
     */
    Vector getActiveProjects();

    /**
     * Get a vector of all waiting/paused projects. This list will include all projects that
     * have been paused at the server (both created by the user or someone else
     * on the same group).
     *
     * @return Vector containing hashtables with information about the projects
     */
    Vector getWaitingProjects();

    /**
     * Register a new handle callback method.
     *
     * @param handle    the handle to the project
     * @param eventName HANDLECALLBACK_* callback point type
     */
    int registerHandleCallback(int handle, String eventName, HandleCallback callback);

    /**
     * Remove a registered handle callback method.
     *
     * @param handle    the handle to the project
     * @param eventName HANDLECALLBACK_* callback point type
     */
    int unregisterHandleCallback(int handle, String eventName, HandleCallback callback);

    /**
     * Register a new handle callback method.
     *
     * @param handle   the handle to the project
     * @param cbType   a value from Handle.HandleCallbackType
     */
    int registerHandleCallback(int handle, Handle.HandleCallbackType cbType, HandleCallback callback);

    /**
     * Remove a registered handle callback method.
     *
     * @param handle   the handle to the project
     * @param cbType   a value from Handle.HandleCallbackType
     */
    int unregisterHandleCallback(int handle, Handle.HandleCallbackType cbType, HandleCallback callback);

    /**
     *   Used with Valleza Analytics projects that use asynchronous posting, to mark the agent is done
     * with the amount of processed units.  This MUST be called before any downloadResult call. Note that
     * the stopAfter parameter of a matrix or a simulation object must also be set for downloadResult and
     * waitCompletion to work.
     * @param handle    the handle to the project
     * @param units     the amount of units required
     **/
    int postProcessed(int handle, int units);
}
