/*
 * Plain holder for one plot's history row: setters fill each field, and getters feed MainWindow's
 * table columns and the tests' checks.
 */
package core;

/**
 * One row of the plot history, as read from a plotter log by Main.getPlotsHistory.
 */
public class Plot {

    /**
     * id, filename and status start empty rather than null, while the two times below start null
     * until set.
     */
    private String id = "";
    /**
     * Handed back to Main.deletePlotLog by the window's Delete log button.
     */
    private String filename = "";
    /**
     * Values the tests expect include "PHASE 2", "FINISHED", "COPY ERR - CHECK SPACE" and
     * "FAILED".
     */
    private String status = "";
    private String startTime;
    private String endTime;

    /**
     * Whole seconds: MainTest expects 100 from a logged 100.5 and 1001 from 1001.9, so fractions
     * are dropped, not rounded; a force-stopped plot reports 0.
     */
    private int duration;
    private int ph1Duration;
    private int ph2Duration;
    private int ph3Duration;
    private int ph4Duration;
    private int ram;
    private int threads;
    /**
     * In MainTest, 2 while in phase 2, 5 after a failed copy, 6 when finished and 0 for a failed
     * plot.
     */
    private int currentPhase;
    /**
     * MainTest expects 100 when finished and 99 after a copy error.
     */
    private int currentProgressPercents;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPh1Duration() {
        return ph1Duration;
    }

    public void setPh1Duration(int ph1Duration) {
        this.ph1Duration = ph1Duration;
    }

    public int getPh2Duration() {
        return ph2Duration;
    }

    public void setPh2Duration(int ph2Duration) {
        this.ph2Duration = ph2Duration;
    }

    public int getPh3Duration() {
        return ph3Duration;
    }

    public void setPh3Duration(int ph3Duration) {
        this.ph3Duration = ph3Duration;
    }

    public int getPh4Duration() {
        return ph4Duration;
    }

    public void setPh4Duration(int ph4Duration) {
        this.ph4Duration = ph4Duration;
    }

    public int getRam() {
        return ram;
    }

    public void setRam(int ram) {
        this.ram = ram;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase(int currentPhase) {
        this.currentPhase = currentPhase;
    }

    public int getCurrentProgressPercents() {
        return currentProgressPercents;
    }

    public void setCurrentProgressPercents(int currentProgressPercents) {
        this.currentProgressPercents = currentProgressPercents;
    }

}
