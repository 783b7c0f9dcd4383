/*
 * Schedules plotting as a background thread: for each of numberOfParalelPlots slots it starts a
 * PlotRunner, up to iterations rounds, waiting for a slot's previous runner to end before reusing
 * that slot. shouldRunMore and forceStop are written from other threads through Main and checked
 * at every loop step, while Main's getters read startedPlots, maxNumberOfPlots and the runner
 * list. After scheduling ends the thread stays until no runner is alive, and a forced stop makes
 * it send a stop to every runner it holds.
 */
package core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PlotManager extends Thread {

    /**
     * Both flags are volatile because another thread writes them while run loops on them;
     * shouldRunMore ends scheduling gently, while forceStop also ends the wait for runners.
     */
    public volatile boolean shouldRunMore = true;
    public volatile boolean forceStop = false;
    String pathToChia;
    String farmerKey;
    String poolKey;
    String tempFolder;
    String temp2Folder;
    String finalFolder;
    
    private int threads;
    private int ram;
    private int iterations;
    private int numberOfParalelPlots;
    private int delayBetweenPlots;
    private List<PlotRunner> runners;
    private boolean clearFolderBeforeStart;
    private int iterationsCounter[];
    
    private final String TAG = "PlotManager";

    /**
     * Incremented only by this thread; volatile so Main's getters see the latest count.
     */
    private volatile int startedPlots;
    private volatile int maxNumberOfPlots;

    
    public PlotManager(String pathToChia, 
            String farmerKey,
            String poolKey,
            String tempFolder, 
            String temp2Folder, 
            String finalFolder, 
            int threads, 
            int ram, 
            int iterations, 
            int numberOfParalelPlots, 
            int delayInSeconds,
            boolean clearFolderBeforeStart
            ) {
        
        this.pathToChia = pathToChia;
        this.tempFolder = tempFolder;
        this.finalFolder = finalFolder;
        this.threads = threads;
        this.farmerKey = farmerKey;
        this.poolKey = poolKey;
        this.ram = ram;
        this.iterations = iterations;
        // -1 stands for no limit and becomes 9999 rounds.
        if(iterations == -1) {
            this.iterations = 9999;
        }
        this.numberOfParalelPlots = numberOfParalelPlots;  
        // Stored in milliseconds, for example 60 seconds becomes 60000.
        this.delayBetweenPlots = delayInSeconds*1000;
        shouldRunMore = true;
        
        forceStop = false;
        this.temp2Folder = temp2Folder;
        this.clearFolderBeforeStart = clearFolderBeforeStart;
        
        this.startedPlots = 0;
        
        // For example 3 iterations with 2 parallel plots gives 6; with -1 it is 9999 times the
        // parallel count.
        this.maxNumberOfPlots = this.iterations * numberOfParalelPlots;
        
    }

    public void setShouldRunMore(boolean shouldRunMore) {
        
        Logger.logIt(TAG, "setShouldRunMore " + shouldRunMore);
        
        this.shouldRunMore = shouldRunMore;
        
    }
    
    @Override
    public void run() {
        
        Logger.logIt(TAG, "PlotManager run");
        
        // Synchronized because getNumberOfRunners is called from other threads through Main while
        // this thread adds and replaces runners.
        runners = Collections.synchronizedList(new ArrayList<>(this.numberOfParalelPlots));
        
        File theDir = new File("." + File.separator + "logs" + File.separator);
        
        if(!theDir.exists()) {
           
            theDir.mkdirs();
            
        }
                
        iterationsCounter = new int[numberOfParalelPlots];
        
        for(int a = 0; a < numberOfParalelPlots; a++) {
            
            iterationsCounter[a] = iterations;
            
        } 
        
        // Round i walks slots 1 to n; slot j keeps the same position j-1 in runners for every
        // round.
        for (int i = 1; i <= iterations && !forceStop && shouldRunMore; i++) {
                        
            for (int j = 1; j <= numberOfParalelPlots && !forceStop && shouldRunMore; j++) {
                
                // A slot that already ran in an earlier round is polled every 10 seconds until its
                // runner ends; an interrupt only logs and the loop rechecks the flags.
                if(runners.size() >= j) {
                
                    PlotRunner pr = runners.get(j-1);
                    
                    while(pr.isAlive() && !forceStop && shouldRunMore) {
                                           
                        Logger.logIt(TAG, "Cannot start next iteration, plotter #" + j + " still running its #" + (i-1) + " iteration");
                        
                        try {

                            Thread.sleep(10000);

                        } catch (InterruptedException ex) {

                            Logger.logIt("Main", "PlotManager interrupted 2");

                        }
                        
                    }
                    
                }
                
                
                
                if(!forceStop && shouldRunMore) {
                
                    String temp2Dir = null;
                             
                    // The second temp folder is used only when set and different from the first,
                    // ignoring case, and is split per slot like the first.
                    if(temp2Folder != null && temp2Folder.length() > 0 && !tempFolder.equalsIgnoreCase(temp2Folder))
                        temp2Dir = temp2Folder + File.separator + j;

                    // Each slot gets its own temp subfolder, such as temp/2 for slot 2, so
                    // parallel plots never share one. The log name holds the current time and the
                    // slot, and contains "plot_", which Main filters on when reading history.
                    PlotRunner r = new PlotRunner(pathToChia, 
                            farmerKey,
                            poolKey,
                            tempFolder + File.separator + j, 
                            temp2Dir,                        
                            finalFolder, 
                            threads, 
                            ram, 
                            "." + File.separator + "logs" + File.separator + "plot_" + System.currentTimeMillis() + "_" + j + ".txt",
                            clearFolderBeforeStart
                    );

                    Logger.logIt(TAG, "starting plot #" + j + "/" + numberOfParalelPlots + " of iteration " + i + "/" + iterations);

                    r.start();
                    
                    startedPlots++;
                    
                    // keep one runner per parallel slot
                    if(runners.size() >= j)
                        runners.set(j-1, r);
                    else
                        runners.add(j-1, r);
                    
                    iterationsCounter[j-1]--;

                    // The delay only applies with more than one slot and follows every start,
                    // including the last slot of a round; with a single slot, waiting for the
                    // previous runner already spaces the plots.
                    if(numberOfParalelPlots != 1) {
                        
                        try {

                            Logger.logIt(TAG, "Sleeping until next paralel plot (" + delayBetweenPlots + " ms)");

                            Thread.sleep(delayBetweenPlots);

                        } catch (InterruptedException ex) {

                            Logger.logIt(TAG, "PlotManager interrupted 1");

                        }                        
                        
                    }
                    
                }
                
            }
            
            if(forceStop || !shouldRunMore) {
                
                break;
                
            }
            
        }
    
        Logger.logIt(TAG, "ended plot scheduler");
        
        // After a safe stop the total shrinks to what was actually started, so a started/max
        // display can reach its end.
        if(!shouldRunMore) {
            
            maxNumberOfPlots = startedPlots;
            
        }
        
        // Stay while runners are alive, so a forced stop still reaches them.
        while(getNumberOfRunners() > 0 && !forceStop) {
            
            try {

                // A forced stop ends this wait at the next check, or at once when an interrupt
                // wakes the sleep.
                Thread.sleep(1000);

            } catch (InterruptedException ex) {

                Logger.logIt(TAG, "PlotManager interrupted 3");

            }
            
        }
            
        // Each held runner gets its stop flag set, including ones already finished, where it has
        // no effect; a running one then kills its process at its next idle poll.
        if(forceStop) {
            
            int b = 1;
            
            for(int a = 0; a < runners.size(); a++) {
                
                PlotRunner r1 = runners.get(a);
                
                if(r1 != null) {
                    
                    Logger.logIt(TAG, "plotter # " + b + " is running, sending stop cmd");
                    
                    r1.stopPlotting();
                    
                    r1 = null;
                    
                } else {
                    
                    Logger.logIt(TAG, "plotter # " + b + " not running");

                }
                
                b++;
                
            }
            
        }
                
    }
    
    public int getIterations() {
        
        return iterations;
        
    }
    
    /**
     * Returns 0 until run has created the list, and otherwise counts only runners whose thread is
     * still alive.
     */
    int getNumberOfRunners() {
        
        int runnersRunning = 0;
        
        if(runners != null && runners.size() >= 1) {
            
            for(int a = 0; a < runners.size(); a++) {

                PlotRunner r1 = runners.get(a);

                if(r1 != null && r1.isAlive()) {

                    runnersRunning++;

                }

            }
                 
        }
        
        return runnersRunning;
        
    }
    
    int getNumberOfParalelPlots() {
        
        return numberOfParalelPlots;
        
    }

    int getStartedPlotsCounter() {
        
        
        return startedPlots;
        
    }
    
    int getMaxNumberOfPlots() {
        
        return maxNumberOfPlots;
        
    }
   
}
