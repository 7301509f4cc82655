/*
 * Plain holder for a project's four job counts (total, waiting, working and ready). Each count
 * starts at zero and has its own getter and setter, and nothing checks that the parts add up to
 * the total.
 */
package fi.valleza.user.workerutils;

/**
 * Job counts of a project, as VallezaConn.getProjectJobCounts reads them.
 */
public class JobInfo {
    private int total;
    private int waiting;
    private int working;
    private int ready;

    public JobInfo() {
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getWaiting() {
        return waiting;
    }

    public void setWaiting(int waiting) {
        this.waiting = waiting;
    }

    public int getWorking() {
        return working;
    }

    public void setWorking(int working) {
        this.working = working;
    }

    public int getReady() {
        return ready;
    }

    public void setReady(int ready) {
        this.ready = ready;
    }
}
