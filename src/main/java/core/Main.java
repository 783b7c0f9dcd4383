/*
 * Acts as the single entry point for controlling plotting: it loads Settings on construction, and
 * startPlotting builds one PlotManager thread from the settings as they are at that moment. The
 * status getters forward to that manager and return 0 while none exists. stopPlottingForce flags,
 * interrupts and drops the manager, while setSafeStopPlot only stops new plots from being
 * scheduled. The rest reads the per-plot log files that PlotRunner writes under the logs folder
 * and turns each into a Plot with phase, status, timings and an estimated progress percent.
 */
package core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Main {
        
    private final String logFolder = "."+File.pathSeparator+"plotLogs";
    private Settings settings;
    /**
     * Only setSafeStopPlot writes this, and the value is forwarded to the manager that exists at
     * that moment.
     */
    private boolean safeStopPlot = false;
    /**
     * Set by startPlotting and cleared only by stopPlottingForce; it stays set after the manager
     * thread ends on its own, so isPlotterRunning reports whether a manager was started and not
     * force-stopped.
     */
    PlotManager plotManager = null;
    
    private final String TAG = "Main";    
    
    public Main() {

        settings = new Settings();
        
    }
    
    public void writeSettings() {

        settings.writeSettings();

    }
    
    public Settings getSettings() {
        
        return settings;
        
    }
    
    public boolean isSafeStopPlot() {
        
        return safeStopPlot;
        
    }
    
    /**
     * A safe stop clears the manager's shouldRunMore, so no further plots are scheduled, but
     * runners already started are not stopped and their plots run to the end.
     */
    public void setSafeStopPlot(boolean safeStopPlot) {
        
        this.safeStopPlot = safeStopPlot;  
        
        Logger.logIt(TAG , "setSafeStopPlot " + safeStopPlot);
        
        if(plotManager != null)
            plotManager.setShouldRunMore(!safeStopPlot);
  
    }
    
    /**
     * Counts only runner threads that are still alive, so the value drops as plots finish; it is 0
     * after a forced stop because the reference has been dropped.
     */
    public int getNumberOfRunningPlots() {
        
        if(plotManager != null)
            return plotManager.getNumberOfRunners();
        
        return 0;
        
    }

    public int getNumberOfParalelPlots() {
        
        if(plotManager != null)
            return plotManager.getNumberOfParalelPlots();
        
        return 0;
        
    }

    
    public boolean isPlotterRunning() {
        
        return (plotManager != null);
        
    }

    /**
     * Starts as iterations times parallel plots (for example 3 x 2 = 6) and is lowered to the
     * started count once a safe stop ends scheduling.
     */
    public int getMaxNumberOfPlots() {
        
        if(plotManager != null)
            return plotManager.getMaxNumberOfPlots();
        
        return 0;
        
    }

    
    public int getStartedPlotsCounter() {
        
        if(plotManager != null)
            return plotManager.getStartedPlotsCounter();
        
        return 0;
        
    }
    
    public int getIterations() {
        
        if(plotManager != null)
            return plotManager.getIterations();
        
        return 0;
        
    }
    
    /**
     * Settings are read at call time, so changes written later only apply to the next manager; a
     * second call while a manager exists only logs.
     */
    public void startPlotting() {
        
        Logger.logIt(TAG, "startPlotting");
        
        if(plotManager == null) {
            
            String pathToChia = settings.getPathToChia();
            String tempFolder = settings.getSsdFolder();
            String finalFolder = settings.getHddFolder();
                        
            // The SSD folder becomes the first temp folder, the second SSD folder the optional
            // second temp folder and the HDD folder the final destination; the delay is passed in
            // seconds and converted to milliseconds by the manager.
            plotManager = new PlotManager(pathToChia, 
                    settings.getFarmerKey(),
                    settings.getPoolKey(),
                    tempFolder,
                    settings.getSsd2Folder(),
                    finalFolder,
                    settings.getPlottingThreads(),
                    settings.getPlottingRam(),
                    settings.getPlotIterations(),
                    settings.getNumberOfParalelPlots(),
                    settings.getDelayBetweenPlots(),
                    settings.isForceDeleteFolderBeforePlot());
                        
            // The manager runs on its own thread, so this returns at once while scheduling
            // continues in the background.
            plotManager.start();
            
        } else {
            
            Logger.logIt(TAG, "manager already started!");
            
        }
        
    }
     
    /**
     * The flag is set before the interrupt, so the manager thread, woken from any sleep, sees
     * forceStop when it rechecks its loops and goes on to send a stop to every runner. The
     * reference is dropped without waiting, so that shutdown continues in the background while the
     * getters already report 0.
     */
    public void stopPlottingForce() {
        
        Logger.logIt(TAG, "stopPlottingForce");
        
        if(plotManager != null) {
             
            Logger.logIt(TAG, "setting force stop to true");
            
            plotManager.forceStop = true;
            
            try {
                
                plotManager.interrupt();
                
            } catch(Exception ex) {
                
                
                
            }
            
            plotManager = null;
            
        } else {
            
            Logger.logIt(TAG, "No plot manager defined!");
            
        }
        
    }
   
    /**
     * Scans one plot log line by line and returns a Plot, or null when the file is missing, when
     * no line with "ID: " appears within the first 50 lines, or when reading fails before an ID
     * was seen. Each value is taken from the first line that yields it, and reading stops early
     * once "Copied final file" follows the total time line. Status and phase are decided after the
     * scan from which timings were found.
     */
    private Plot getPlotFromLogFile(String path) {
        
        File f = new File(path); Plot retVal = null; String ID = null; String startTime = null;
        String endTime = null; int totalTime = 0; int ram = 0; int threads = 0; int ph1Time = 0;
        int ph2Time = 0; int ph3Time = 0; int ph4Time = 0; int lines = 0; int phase = 0;
        int inPhase = 0; int phase1Lines = 0; int phase2Lines = 0; int phase3Lines = 0;
        int phase4Lines = 0; int phase1Weight = 33; int phase2Weight = 20; int phase3Weight = 42;
        int phase4Weight = 3; int copyPhaseWeight = 2; 
        // The four phase weights add up to 98, leaving 99 for the copy step and 100 for a finished
        // plot; the max-line values are the line counts each phase is expected to write.
        int phase1MaxLines = 790; int phase2MaxLines = 32; int phase3MaxLines = 1638; int phase4MaxLines = 145; int percents = 0; long lastAccessTimeDiff = 0;
        boolean finished = false; boolean couldNotCopyProblem = false;
                
        if(f.exists()) {
            
            long lastModified = f.lastModified();
            long currentTimeMillis = System.currentTimeMillis();
            
            // Age of the file since its last write in milliseconds, used after the scan to mark a
            // stalled plot as failed.
            lastAccessTimeDiff = Math.abs(lastModified-currentTimeMillis);
            
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {

                String line = reader.readLine();
                
                while (line!= null && !finished) {
                    
                    lines++;
                        
                    if(lines > 50 && ID == null) {
                        
                        Logger.logIt("getPlotFromLogFile", "no ID found in log file " + f.getName());
                        reader.close();
                        return null;
                        
                    } 
                                   
                    // These markers set the phase whose lines are counted; the phase time lines
                    // below reset inPhase, so lines between the end of one phase and the start of
                    // the next count toward none.
                    if(line.contains("Starting phase 1/4")) {
                        
                        inPhase = 1;
                        
                    }
                    
                    if(line.contains("Starting phase 2/4")) {
                        
                        inPhase = 2;
                        
                    }

                    if(line.contains("Starting phase 3/4")) {
                        
                        inPhase = 3;
                        
                    }

                    if(line.contains("Starting phase 4/4")) {
                        
                        inPhase = 4;
                        
                    }
                    
                    // Each counter stops at its phase's max, so a phase that writes more lines
                    // than expected still contributes at most its full weight.
                    if(inPhase == 1 && phase1Lines < phase1MaxLines)
                        phase1Lines++;

                    if(inPhase == 2 && phase2Lines < phase2MaxLines)
                        phase2Lines++;

                    if(inPhase == 3 && phase3Lines < phase3MaxLines)
                        phase3Lines++;

                    if(inPhase == 4 && phase4Lines < phase4MaxLines)
                        phase4Lines++;
                    

                    if(line.contains("ID: ") && ID == null) {
                        
                        try {
                            
                            // The ID is the rest of the line after "ID: "; only the first such
                            // line is used.
                            ID = line.substring( (line.indexOf("ID: ")+4) );
                            
                        } catch (Exception ex) {
                            
                        }
                        
                    } else if(line.contains("Buffer size is: ") && ram == 0) {
                        
                        // The buffer size is the text between the label and "MiB", for example
                        // "Buffer size is: 3390MiB" gives 3390.
                        String ramInfo = line.substring( (line.indexOf("Buffer size is: ")+16) );
                        
                        ramInfo = ramInfo.substring(0, ramInfo.indexOf("MiB"));
                        
                        ram = Integer.parseInt(ramInfo);
                                                
                    } else if(line.contains("threads of stripe size") && threads == 0) {
                        
                        // The thread count is the number between "Using " and " threads".
                        String threadInfo = line.substring( (line.indexOf("Using ")+6) );
                        
                        threadInfo = threadInfo.substring(0, threadInfo.indexOf(" threads"));
                        
                        threads = Integer.parseInt(threadInfo);
                        
                    } else if(line.contains("Time for phase 1 = ") && ph1Time == 0) {
                        
                        // Only the integer part before the first "." is kept, for example "Time
                        // for phase 1 = 5000.12 seconds" gives 5000; the same parsing is used for
                        // phases 2 to 4.
                        String ph1TimeStr = line.substring( (line.indexOf("Time for phase 1 = ")+19) );
                        
                        ph1TimeStr = ph1TimeStr.substring(0, ph1TimeStr.indexOf("."));
                        
                        ph1Time = Integer.parseInt(ph1TimeStr);
                        
                        inPhase = 0;
                        
                    } else if(line.contains("Time for phase 2 = ") && ph2Time == 0) {
                        
                        String ph2TimeStr = line.substring( (line.indexOf("Time for phase 2 = ")+19) );
                        
                        ph2TimeStr = ph2TimeStr.substring(0, ph2TimeStr.indexOf("."));
                        
                        ph2Time = Integer.parseInt(ph2TimeStr);
                        
                        inPhase = 0;
                        
                    } else if(line.contains("Time for phase 3 = ") && ph3Time == 0) {
                        
                        String ph3TimeStr = line.substring( (line.indexOf("Time for phase 3 = ")+19) );
                        
                        ph3TimeStr = ph3TimeStr.substring(0, ph3TimeStr.indexOf("."));
                        
                        ph3Time = Integer.parseInt(ph3TimeStr);
                        
                        inPhase = 0;
                        
                    } else if(line.contains("Time for phase 4 = ") && ph4Time == 0) {
                        
                        String ph4TimeStr = line.substring( (line.indexOf("Time for phase 4 = ")+19) );
                        
                        ph4TimeStr = ph4TimeStr.substring(0, ph4TimeStr.indexOf("."));
                        
                        ph4Time = Integer.parseInt(ph4TimeStr);
                        
                        // The end time is the text starting three characters after the first "%"
                        // in this line.
                        endTime = line.substring( (line.indexOf("%")+3) );
                        
                        // Value 5 marks phase 4 as done; from here on every line forces the
                        // percent to 99.
                        inPhase = 5;
                        
                    } else if(line.contains("Starting phase 1/4: Forward Propagation into tmp files... ") && startTime == null) {
                        
                        // The start time is the rest of the line after the phase 1 start marker.
                        startTime = line.substring( (line.indexOf("Starting phase 1/4: Forward Propagation into tmp files... ")+58) );
                        
                    } else if(line.contains("Total time = ") && totalTime == 0) {
                        
                        // The number ends at the first "." anywhere in the line, not only after
                        // the label.
                        totalTime = Integer.parseInt( line.substring( (line.indexOf("Total time = ")+13), line.indexOf(".") ) );
                        
                    } else if(totalTime != 0 && line.contains("Could not copy")) {

                        couldNotCopyProblem = true;
                        
                    }else if(totalTime != 0 && line.contains("Copied final file")) {
                        
                        finished = true;
                        
                    } 
                    
                    // Each phase adds its share of expected lines times its weight, truncated to
                    // an int; for example a full phase 1 (790/790 x 33 = 33) plus 16 of 32 phase 2
                    // lines (0.5 x 20 = 10) gives 43.
                    percents = (int)((float)phase1Lines / phase1MaxLines * phase1Weight) + (int)((float)phase2Lines / phase2MaxLines * phase2Weight) + (int)((float)phase3Lines / phase3MaxLines * phase3Weight) + (int)((float)phase4Lines / phase4MaxLines * phase4Weight);
                    
                    if(percents < 0)
                        percents = 0;
                    
                    if(percents > 98)
                        percents = 98;
                    
                    if(inPhase == 5)
                        percents = 99;
                    
                        
                    line = reader.readLine();
                    
                }
                
                reader.close();
                
            } catch (IOException e) {
                
                Logger.logIt("getPlotFromLogFile", e.getLocalizedMessage());
            }
            
        } else {
            
            Logger.logIt("getPlotFromLogFile", "log path " + path + " does not exist");
        }
        
        // The chain picks the first phase whose time is still 0, so a log cut off during phase 3
        // reports PHASE 3 with phase 3. After all four phases it goes to FINISHING until the total
        // time appears, then to the copy error, which wins over FINISHED. With a total time, no
        // copy error and no completion line it falls to COPYING at 99.
        if(ID != null) {
            
            retVal = new Plot();

            retVal.setId(ID);
            
            retVal.setFilename(path);
            
            if(ph1Time == 0) {
                
                retVal.setStatus("PHASE 1");
                
                phase = 1;
                
            } else if(ph2Time == 0) {
                
                retVal.setStatus("PHASE 2");
                
                phase = 2;
                
            } else if(ph3Time == 0) {
                
                retVal.setStatus("PHASE 3");
                
                phase = 3;
                
            } else if(ph4Time == 0) {
                
                retVal.setStatus("PHASE 4");
                
                phase = 4;
                
            } else if(totalTime == 0) {
                
                retVal.setStatus("FINISHING");
                
                phase = 5;
                
            } else if(totalTime == 0) {
                
                retVal.setStatus("FINISHING");
                
                phase = 5;
                
            } else if(couldNotCopyProblem) {
                
                retVal.setStatus("COPY ERR - CHECK SPACE");
                
                phase = 5;

                percents = 99;
                
            } else if(finished) {
                
                phase = 6;

                percents = 100;
             
                retVal.setStatus("FINISHED");
                
            } else {
            
                retVal.setStatus("COPYING");
                
                phase = 5;
                
                percents = 99;
                
            }
       
            
            // log untouched for over an hour before phase 4 finished
            if(lastAccessTimeDiff > 1000 * 60 * 60 && ph4Time == 0) {
                
                // Status and phase are overridden, but the progress percent computed above is
                // kept.
                retVal.setStatus("FAILED");
                
                phase = 0;
                
            }
            
            // Values not yet found in the log stay 0 or null, for example the duration until the
            // total time line is written.
            retVal.setDuration(totalTime);
            
            retVal.setStartTime(startTime);
            
            retVal.setEndTime(endTime);
            
            retVal.setPh1Duration(ph1Time);
            
            retVal.setPh2Duration(ph2Time);
            
            retVal.setPh3Duration(ph3Time);
            
            retVal.setPh4Duration(ph4Time);
            
            retVal.setRam(ram);
            
            retVal.setThreads(threads);
            
            retVal.setCurrentPhase(phase);

            retVal.setCurrentProgressPercents(percents);
            
            
        }
        
        return retVal;
    }
    
    /**
     * A path that does not exist is a no-op; the result of delete is not checked.
     */
    public void deletePlotLog(String path) {
        
        Logger.logIt(TAG, "deletePlotLog " + path);
        
        File logFile = new File(path);
        
        if(logFile.exists()) {
            
            logFile.delete();
            
        }
        
    }
    
    /**
     * Reads the logs folder relative to the working directory, the same one PlotManager creates,
     * and parses every file whose name contains "plot_"; files that yield no Plot are skipped. The
     * order follows File.list, which does not guarantee any sorting.
     */
    public ArrayList<Plot> getPlotsHistory() {
        
        ArrayList<Plot> retVal = new ArrayList<>();
        
        File logDir = new File("logs");
        
        if(logDir.exists()) {
            
            String[] list = logDir.list();
            
            for(String s : list) {
                
                if(s.contains("plot_")) {
                    
                    Plot p = getPlotFromLogFile("logs" + File.separator + s);
                    
                    if(p != null)
                        retVal.add(p);
                    
                }
                
            }
            
            
        }
        
        return retVal;
        
    }

    
}
