/*
 * Runs one plot as a thread: it optionally deletes its temp folder through Commons IO, builds the
 * command line for the external plotting executable and starts that process. It then copies each
 * line of the process's standard output, prefixed with the current date, into logToFile, which
 * Main later parses, and checks every 500 ms when no output is waiting. A stop from PlotManager
 * sets a volatile flag that makes the loop kill the process and finish.
 */
package core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;

import org.apache.commons.io.FileUtils;

class PlotRunner extends Thread {
    
    private String pathToChiaExe;
    private String farmerKey;
    private String poolKey;
    private String tempDir;
    private String temp2Dir;
    private String finalDir;
    private int threads;
    private int ram;
    private String logToFile;
    /**
     * Written by the PlotManager thread and read by this one, hence volatile.
     */
    private volatile boolean stopPlotting;
    private boolean clearTempPlotFolderBeforeStart;
    
    private final String TAG = "PlotRunner";

    public PlotRunner(
            String pathToChiaExe, 
            String farmerKey,
            String poolKey,
            String tempDir,
            String temp2Dir,
            String finalDir,
            int threads,
            int ram,
            String logToFile,
            boolean clearFolderBeforeStart
            ) {
        
        this.tempDir = tempDir;
        this.temp2Dir = temp2Dir;
        this.finalDir = finalDir;
        this.threads = threads;
        this.ram = ram;
        this.logToFile = logToFile;
        this.pathToChiaExe = pathToChiaExe;
        this.stopPlotting = false;
        this.farmerKey = farmerKey;
        this.poolKey = poolKey;
        this.clearTempPlotFolderBeforeStart = clearFolderBeforeStart;
        
    }
    
    public void stopPlotting() {
        
        stopPlotting = true;
        
    }
    
    @Override
    public void run() {
        
        Logger.logIt(TAG,"PlotRunner run");
                
        try {
            
            if(clearTempPlotFolderBeforeStart) {
                
                // Removes the whole per-slot temp folder with its contents, for example leftovers
                // from an earlier plot in the same slot; a failure ends the thread through the
                // catch below, before any process starts.
                File existingTempFolder = new File(tempDir); // try to delete existing tmp folder
                
                Logger.logIt(TAG,"Deleting temp directory and its contents before start --> " + tempDir);
                
                if(existingTempFolder.exists()) {
                
                    FileUtils.deleteDirectory(existingTempFolder);
                
                }
            
            }
            
            // Makes sure the executable name is appended inside the given directory rather than to
            // its last name.
            if(!pathToChiaExe.endsWith(File.separator)) {
                
                pathToChiaExe += File.separator;
                
            }
                
            // The command is split on whitespace, so paths and keys must not contain spaces.
            String cmd = pathToChiaExe + "chia.exe";
            // Thread count, buffer, final folder and temp folder come straight from the
            // constructor arguments.
            cmd += " plots create -k32 -r " + threads;
            cmd += " -b " + ram;
            cmd += " -d " + finalDir;
            cmd += " -t " + tempDir;
            
            // The second temp flag is only added when it names a folder different from the first
            // temp folder, ignoring case.
            if(temp2Dir != null && temp2Dir.length() > 0 && !tempDir.equalsIgnoreCase(temp2Dir)) {                
                
                cmd += " -2 " + temp2Dir;
                
            }
            
            // Keys are optional; an empty or null key leaves its flag out.
            if(farmerKey != null && farmerKey.length() >0) {
                
                cmd += " -f " + farmerKey;
                
            }
            if(poolKey != null && poolKey.length() >0) {
                
                cmd += " -p " + poolKey;
                
            }
            
            Logger.logIt(TAG,"starting cmd " + cmd);
            
            // The tool's error output goes to this program's, so a full error pipe cannot block it.
            Process p = new ProcessBuilder(cmd.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                                    
            Logger.logIt(TAG,"Cmd started");
            
            BufferedReader is = new BufferedReader(new InputStreamReader(p.getInputStream()));
             
            outerloop:
            
            // Lines still buffered when the process has ended are read too.
            while(p.isAlive() || is.ready()) {
                
                if(is.ready()) {
                    
                    String line;
                                            
                    // Reads only while data is ready, so the thread returns to check the stop flag
                    // instead of waiting on output that has not arrived.
                    while (is.ready() && (line = is.readLine()) != null) {
                         
                        Date d = new Date();
                        
                        // The file is opened and appended to for each line, so the log grows while
                        // the plot runs and a reader sees the progress so far.
                        Files.write(Paths.get(logToFile), (d + " " + line + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
           
                    }
                    
                    
                } else {
                    
                    // The stop flag is only checked when no output is pending, so a process that
                    // writes continuously is killed once its output pauses.
                    if(!stopPlotting) {
                        
                        try {

                            Thread.sleep(500);

                        } catch (InterruptedException ex) {

                            Logger.logIt(TAG,ex.getMessage());
                        }
                        
                    } else {
                        
                        Logger.logIt(TAG,"Stop plotting received");
                        
                        // The process is killed and the loop left; the reader is still closed and
                        // the exit status still awaited below.
                        p.destroyForcibly();
                        
                        break outerloop;
                        
                    }
                    
                }
                
            }

            // Without a stop, the loop ends only when the process is no longer alive and its output
            // is read.
            if(!stopPlotting) {
                if (p.isAlive()) {
                
                    Logger.logIt(TAG,"Plotting process still alive");
                    
                } else {
                
                    Logger.logIt(TAG,"Plotting process finished");
            
                }

            }
            
            // Closes the output reader and the process's input stream, which the program never
            // writes to.
            is.close();
            
            p.getOutputStream().close();
            
            System.out.flush();

            // waitFor blocks until the process has exited, including after destroyForcibly, and
            // its exit code is printed to standard error.
            System.err.println("Process done, exit status was " + p.waitFor());

        } catch (IOException | InterruptedException ex) {
            // An IOException, such as a failed start or log write, or an interrupt during waitFor
            // ends the thread after logging.
            Logger.logIt(TAG,ex.getMessage());
            Logger.logIt(TAG,"PlotRunner finished 2");
        }
        
    }
    
}
