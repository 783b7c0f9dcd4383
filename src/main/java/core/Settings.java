/*
 * Loads and saves a flat set of plotting options as tab-separated key/value lines in settings.txt.
 * The constructor reads the file at once, so the field initializers act as defaults for any key
 * that is absent from the file or that follows a line which stops the read. Callers change values
 * through the setters and persist them with writeSettings. writeSettings writes every key in a
 * form readSettings parses back, with numbers as decimal text and the boolean as 1 or 0.
 */
package core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * class for handling program settings
 *
 */
public class Settings {

    /**
     * Paths and keys default to empty strings; writeSettings writes them as they are, so an empty
     * value becomes a line holding only the key and a tab.
     */
    private String pathToChia = "";

    private String ssdFolder = "";
    private String ssd2Folder = "";
    private String hddFolder = "";

    private String farmerKey = "";
    private String poolKey = "";

    /**
     * Defaults used until a matching key is read; readSettings applies no range checks, so any int
     * in the file replaces them.
     */
    private int numberOfParalelPlots = 1;
    private int delayBetweenPlots = 0;
    private int plotIterations = -1;
    private int plottingRam = 3390;
    private int plottingThreads = 2;
        
    /**
     * Persisted as 1 or 0; on reading, only a value that parses to exactly 1 gives true, so "2"
     * gives false.
     */
    private boolean forceDeleteFolderBeforePlot = true;

    /**
     * Relative name, so both reading and writing resolve it against the process working directory,
     * as the printed absolute path shows.
     */
    private final String settingsFileName = "settings.txt";

    /**
     * Settings are populated during construction; a missing or unreadable file leaves the defaults
     * in place instead of failing.
     */
    public Settings() {
        readSettings();
    }

    /**
     * Matches each line by its first tab-separated token and overwrites only the fields whose keys
     * appear, so the order of lines does not matter. Unknown keys are ignored. Any exception ends
     * the read at that line; fields already assigned keep their new values and later keys keep
     * their previous ones.
     */
    public void readSettings() {
        FileInputStream fstream = null;
        try {
            File f = new File(settingsFileName);
            System.out.println("Reading settings from " + f.getAbsolutePath());
            // Open the file
            fstream = new FileInputStream(f);
            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            //Read File Line By Line
            while ((strLine = br.readLine()) != null) {

                // Only tab is a delimiter, so values may contain spaces. Consecutive tabs count as
                // one, and anything after a second tab is ignored.
                StringTokenizer tknzr = new StringTokenizer(strLine, "\t");
                // A blank line yields an empty key, which matches no case and is skipped.
                String firstTkn = tknzr.hasMoreTokens() ? tknzr.nextToken() : "";
                switch (firstTkn) {
                    case "pathToChia":
                        // pathToChia, ssdFolder, hddFolder and the numeric keys need a value after
                        // the tab; if it is missing, nextToken throws and the outer catch ends the
                        // whole read.
                        pathToChia = tknzr.nextToken();
                        break;
                    case "ssdFolder":
                        ssdFolder = tknzr.nextToken();
                        break;
                    case "ssd2Folder":
                        // These three keys may be saved with no value; the NoSuchElementException
                        // is caught here, so the field becomes empty and reading continues.
                        try {
                            ssd2Folder = tknzr.nextToken();
                        } catch (Exception e) {
                            ssd2Folder = "";
                        }
                        break;
                    case "farmerKey":
                        try {
                            farmerKey = tknzr.nextToken();
                        } catch (Exception e) {
                            farmerKey = "";
                        }
                        break;

                    case "poolKey":
                        try {
                            poolKey = tknzr.nextToken();
                        } catch (Exception e) {
                            poolKey = "";
                        }
                        break;
                    case "hddFolder":
                        hddFolder = tknzr.nextToken();
                        break;
                    case "numberOfParalelPlots":
                        // A non-numeric value throws NumberFormatException, which also ends the
                        // read through the outer catch.
                        numberOfParalelPlots = Integer.parseInt(tknzr.nextToken());
                        break;
                    case "delayBetweenPlots":
                        delayBetweenPlots = Integer.parseInt(tknzr.nextToken());
                        break;
                    case "plotIterations":
                        plotIterations = Integer.parseInt(tknzr.nextToken());
                        break;
                    case "plottingRam":
                        plottingRam = Integer.parseInt(tknzr.nextToken());
                        break;
                    case "plottingThreads":
                        plottingThreads = Integer.parseInt(tknzr.nextToken());
                        break;

                    case "forceDeleteFolderBeforePlot":
                        // For example, "forceDeleteFolderBeforePlot\t0" sets false and "…\t1" sets
                        // true.
                        forceDeleteFolderBeforePlot = Integer.parseInt(tknzr.nextToken()) == 1;
                        break;

                }
            }

        } catch (Exception ex) {
            // Also reached when settings.txt does not exist, such as on a first run; the error is
            // printed and the defaults stay.
            System.out.println("Error while reading settings!");
            ex.printStackTrace();
        } finally {
            try {
                // fstream stays null when the file could not be opened, so there is nothing to
                // close.
                if (fstream != null) {
                    fstream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    public String getPathToChia() {
        return pathToChia;
    }

    /**
     * Setters change only the in-memory value; nothing is saved until writeSettings is called.
     */
    public void setPathToChia(String pathToChia) {
        this.pathToChia = pathToChia;
    }

    public String getSsdFolder() {
        return ssdFolder;
    }

    public String getSsd2Folder() {
        return ssd2Folder;
    }

    public void setSsdFolder(String ssdFolder) {
        this.ssdFolder = ssdFolder;
    }

    public void setSsd2Folder(String ssd2Folder) {
        this.ssd2Folder = ssd2Folder;
    }

    public String getHddFolder() {
        return hddFolder;
    }

    public void setHddFolder(String hddFolder) {
        this.hddFolder = hddFolder;
    }

    public int getNumberOfParalelPlots() {
        return numberOfParalelPlots;
    }

    public void setNumberOfParalelPlots(int numberOfParalelPlots) {
        this.numberOfParalelPlots = numberOfParalelPlots;
    }

    public int getDelayBetweenPlots() {
        return delayBetweenPlots;
    }

    public void setDelayBetweenPlots(int delayBetweenPlots) {
        this.delayBetweenPlots = delayBetweenPlots;
    }

    public int getPlotIterations() {
        return plotIterations;
    }

    public void setPlotIterations(int plotIterations) {
        this.plotIterations = plotIterations;
    }

    public int getPlottingRam() {
        return plottingRam;
    }

    public void setPlottingRam(int plottingRam) {
        this.plottingRam = plottingRam;
    }

    public int getPlottingThreads() {
        return plottingThreads;
    }

    public void setPlottingThreads(int plottingThreads) {
        this.plottingThreads = plottingThreads;
    }

    public boolean isForceDeleteFolderBeforePlot() {
        return forceDeleteFolderBeforePlot;
    }

    public void setForceDeleteFolderBeforePlot(boolean forceDeleteFolderBeforePlot) {
        this.forceDeleteFolderBeforePlot = forceDeleteFolderBeforePlot;
    }

    public String getFarmerKey() {
        return farmerKey;
    }

    public void setFarmerKey(String farmerKey) {
        this.farmerKey = farmerKey;
    }

    public String getPoolKey() {
        return poolKey;
    }

    public void setPoolKey(String poolKey) {
        this.poolKey = poolKey;
    }

    /**
     * Rewrites the file from the current fields, one key per line. Errors are printed and not
     * thrown, so a caller cannot tell whether the save succeeded.
     */
    public void writeSettings() {
        //delete file
        new File(settingsFileName).delete();

        try {//create new
            // A failure here is only printed, and the FileWriter below still tries to open the
            // file.
            new File(settingsFileName).createNewFile();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(settingsFileName));
            bufferedWriter.write("pathToChia\t");
            // Values are written verbatim; a value containing a tab would be split on reading, and
            // only its first part would come back.
            bufferedWriter.write(pathToChia);
            bufferedWriter.newLine();

            bufferedWriter.write("farmerKey\t");
            bufferedWriter.write(farmerKey);
            bufferedWriter.newLine();

            bufferedWriter.write("poolKey\t");
            bufferedWriter.write(poolKey);
            bufferedWriter.newLine();

            bufferedWriter.write("ssdFolder\t");
            bufferedWriter.write(ssdFolder);
            bufferedWriter.newLine();
            
            bufferedWriter.write("ssd2Folder\t");
            bufferedWriter.write(ssd2Folder);
            bufferedWriter.newLine();
            
            

            bufferedWriter.write("hddFolder\t");
            bufferedWriter.write(hddFolder);
            bufferedWriter.newLine();

            bufferedWriter.write("numberOfParalelPlots\t");
            // For example, a value of 4 is written as "numberOfParalelPlots\t4", which
            // readSettings restores with parseInt.
            bufferedWriter.write(String.valueOf(numberOfParalelPlots));
            bufferedWriter.newLine();

            bufferedWriter.write("delayBetweenPlots\t");
            bufferedWriter.write(String.valueOf(delayBetweenPlots));
            bufferedWriter.newLine();

            bufferedWriter.write("plotIterations\t");
            bufferedWriter.write(String.valueOf(plotIterations));
            bufferedWriter.newLine();
            
            bufferedWriter.write("plottingRam\t");
            bufferedWriter.write(String.valueOf(plottingRam));
            bufferedWriter.newLine();

            bufferedWriter.write("plottingThreads\t");
            bufferedWriter.write(String.valueOf(plottingThreads));
            bufferedWriter.newLine();

            bufferedWriter.write("forceDeleteFolderBeforePlot\t");
            // Written as 1/0 to match the == 1 test in readSettings.
            bufferedWriter.write(forceDeleteFolderBeforePlot ? "1" : "0");
            bufferedWriter.newLine();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (bufferedWriter != null) {
                    // Runs even if a write above failed, so the lines already buffered still reach
                    // the file before it is closed.
                    bufferedWriter.flush();
                    bufferedWriter.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

}
