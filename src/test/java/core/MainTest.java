/*
 * Exercises core.Main against files in the current working directory. Each test starts from
 * clearWorkingDirectory, writes logs under logs with writeLog and plotUpTo, then builds a new Main
 * and checks what getSettings, getPlotsHistory and deletePlotLog report. Settings are written
 * through one Main and read through another. Nothing here starts a plot.
 */
package core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * Settings, history and delete through core.Main, in the scratch working directory that the
 * build gives the tests.
 */
public class MainTest {

    /**
     * Removes what Main and the stand-in leave in the working directory.
     */
    static void clearWorkingDirectory() throws Exception {

        // deleteQuietly ignores absent paths, so a first run in an empty directory does not fail.
        for(String name : new String[] {"settings.txt", "logs", "tmp", "final"})
            FileUtils.deleteQuietly(new File(name));

        // logs and final are recreated empty, because the tests write logs into one and count
        // files in the other; tmp stays absent.
        new File("logs").mkdirs();
        new File("final").mkdirs();

    }

    @Before
    public void setUp() throws Exception {

        clearWorkingDirectory();

    }

    /**
     * Writes a log the way PlotRunner does: each line behind a Date.toString() stamp.
     */
    private File writeLog(String name, List<String> lines) throws Exception {

        // Each line gets the current Date.toString() and a space in front, so the tool's text
        // never starts a line.
        StringBuilder sb = new StringBuilder();

        for(String line : lines)
            sb.append(new Date()).append(" ").append(line).append(System.lineSeparator());

        File f = new File("logs", name);

        // Files.write creates or truncates the file, so rewriting a name replaces its old log.
        Files.write(f.toPath(), sb.toString().getBytes());

        return f;

    }

    private List<String> plotUpTo(String id, int lastTimedPhase) {

        List<String> lines = new ArrayList<>();

        // The next two lines yield RAM 4000 and 4 threads; the start time the tests expect is the
        // stamp ending the phase-start lines.
        lines.add("ID: " + id);
        lines.add("Buffer size is: 4000MiB");
        lines.add("Using 4 threads of stripe size 65536");
        lines.add("Starting phase 1/4: Forward Propagation into tmp files... Thu Dec 17 10:00:00 2026");

        // Phase k gets a start line (phase 1's is above), one table line and a time of k*100 + 0.5
        // seconds; lastTimedPhase 3 gives 100.5, 200.5 and 300.5, and 0 gives only the four lines
        // above.
        for(int k = 1; k <= lastTimedPhase; k++) {

            if(k > 1)
                lines.add("Starting phase " + k + "/4: Next phase... Thu Dec 17 10:00:00 2026");

            lines.add("Computing table " + k);
            lines.add("Time for phase " + k + " = " + (k * 100) + ".5 seconds. CPU (150.00%) Thu Dec 17 1" + k + ":00:00 2026");

        }

        // Only a plot timed through phase 4 gets a Total time line, the source of its expected
        // 1001-second duration.
        if(lastTimedPhase == 4)
            lines.add("Total time = 1001.9 seconds. CPU (150.00%) Thu Dec 17 14:00:00 2026");

        return lines;

    }

    private Map<String, Plot> historyById(Main main) {

        // Keyed by ID, so the map size counts distinct IDs, and a second log with the same ID
        // would replace the first.
        Map<String, Plot> byId = new HashMap<>();

        for(Plot p : main.getPlotsHistory())
            byId.put(p.getId(), p);

        return byId;

    }

    @Test
    public void settingsAreSavedAndReadBackInANewMain() {

        // setUp removed settings.txt, so this Main shows the defaults.
        Settings defaults = new Main().getSettings();

        assertEquals("", defaults.getPathToChia());
        assertEquals(1, defaults.getNumberOfParalelPlots());
        assertEquals(0, defaults.getDelayBetweenPlots());
        assertEquals(-1, defaults.getPlotIterations());
        assertEquals(3390, defaults.getPlottingRam());
        assertEquals(2, defaults.getPlottingThreads());
        assertTrue(defaults.isForceDeleteFolderBeforePlot());

        Main main = new Main();
        Settings s = main.getSettings();

        s.setPathToChia("/opt/tool");
        s.setSsdFolder("/ssd");
        s.setSsd2Folder("/ssd2");
        s.setHddFolder("/hdd");
        s.setFarmerKey("farmer1");
        s.setPoolKey("pool1");
        s.setNumberOfParalelPlots(3);
        s.setDelayBetweenPlots(600);
        s.setPlotIterations(5);
        s.setPlottingRam(4000);
        s.setPlottingThreads(8);
        s.setForceDeleteFolderBeforePlot(false);
        main.writeSettings();

        // A second Main reads back what writeSettings saved.
        Settings r = new Main().getSettings();

        assertEquals("/opt/tool", r.getPathToChia());
        assertEquals("/ssd", r.getSsdFolder());
        assertEquals("/ssd2", r.getSsd2Folder());
        assertEquals("/hdd", r.getHddFolder());
        assertEquals("farmer1", r.getFarmerKey());
        assertEquals("pool1", r.getPoolKey());
        assertEquals(3, r.getNumberOfParalelPlots());
        assertEquals(600, r.getDelayBetweenPlots());
        assertEquals(5, r.getPlotIterations());
        assertEquals(4000, r.getPlottingRam());
        assertEquals(8, r.getPlottingThreads());
        assertFalse(r.isForceDeleteFolderBeforePlot());

        // Empty strings must read back as empty, and the fields around them must still read back
        // unchanged.
        s.setSsd2Folder("");
        s.setFarmerKey("");
        s.setPoolKey("");
        main.writeSettings();

        r = new Main().getSettings();

        assertEquals("", r.getSsd2Folder());
        assertEquals("", r.getFarmerKey());
        assertEquals("", r.getPoolKey());
        assertEquals("/hdd", r.getHddFolder());
        assertFalse(r.isForceDeleteFolderBeforePlot());

    }

    @Test
    public void historyReadsStatusProgressAndTimes() throws Exception {

        // With 0, plotUpTo gives only the header and the phase-1 start line; the loops below
        // supply the phase content.
        List<String> inPhase2 = plotUpTo("inphase2", 0);

        // 790 lines fill phase 1 (33 %); 16 of phase 2's 32 lines give half of its 20 %.
        for(int i = 0; i < 800; i++)
            inPhase2.add("Computing table 1");

        inPhase2.add("Time for phase 1 = 3600.5 seconds. CPU (150.00%) Thu Dec 17 11:00:00 2026");
        inPhase2.add("Starting phase 2/4: Backpropagation... Thu Dec 17 11:00:00 2026");

        for(int i = 0; i < 15; i++)
            inPhase2.add("Computing table 2");

        writeLog("plot_1.txt", inPhase2);

        List<String> finished = plotUpTo("finished", 4);
        finished.add("Copied final file from \"/tmp/a.tmp\" to \"/final/a.plot\"");
        writeLog("plot_2.txt", finished);

        List<String> copyError = plotUpTo("copyerror", 4);
        copyError.add("Could not copy \"/tmp/b.tmp\" to \"/final/b.plot\"");
        writeLog("plot_3.txt", copyError);

        // Three timed phases, no total, and a modification time two hours in the past: Main
        // reports this log as FAILED at phase 0.
        File stale = writeLog("plot_4.txt", plotUpTo("stale", 3));
        stale.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000);

        // The ID line comes after 60 other lines; the size check of 4 for 5 logs shows this log
        // adds no row.
        List<String> noId = new ArrayList<>();

        for(int i = 0; i < 60; i++)
            noId.add("Computing table 1");

        noId.add("ID: toolate");
        writeLog("plot_5.txt", noId);

        Map<String, Plot> byId = historyById(new Main());

        assertEquals(4, byId.size());

        Plot p = byId.get("inphase2");
        assertEquals("PHASE 2", p.getStatus());
        assertEquals(2, p.getCurrentPhase());
        assertEquals(43, p.getCurrentProgressPercents());
        // 3600.5 is kept as 3600; phase 2 has no time line yet, so its duration stays 0.
        assertEquals(3600, p.getPh1Duration());
        assertEquals(0, p.getPh2Duration());

        p = byId.get("finished");
        assertEquals("FINISHED", p.getStatus());
        // Phase 6 and 100 % follow the Copied final file line; the copy-error log below stops at
        // phase 5 and 99 %.
        assertEquals(6, p.getCurrentPhase());
        assertEquals(100, p.getCurrentProgressPercents());
        assertEquals(100, p.getPh1Duration());
        assertEquals(200, p.getPh2Duration());
        assertEquals(300, p.getPh3Duration());
        assertEquals(400, p.getPh4Duration());
        assertEquals(1001, p.getDuration());
        assertEquals(4000, p.getRam());
        assertEquals(4, p.getThreads());
        assertEquals("Thu Dec 17 10:00:00 2026", p.getStartTime());
        assertEquals("Thu Dec 17 14:00:00 2026", p.getEndTime());

        p = byId.get("copyerror");
        assertEquals("COPY ERR - CHECK SPACE", p.getStatus());
        assertEquals(5, p.getCurrentPhase());
        assertEquals(99, p.getCurrentProgressPercents());

        p = byId.get("stale");
        assertEquals("FAILED", p.getStatus());
        assertEquals(0, p.getCurrentPhase());

    }

    @Test
    public void deletePlotLogRemovesTheRow() throws Exception {

        writeLog("plot_1.txt", plotUpTo("first", 1));
        writeLog("plot_2.txt", plotUpTo("second", 1));

        Main main = new Main();

        // deletePlotLog takes the filename Main reported; the second call names a log that does
        // not exist and must neither throw nor remove another file.
        main.deletePlotLog(historyById(main).get("first").getFilename());
        main.deletePlotLog("logs" + File.separator + "plot_9.txt");

        // getPlotsHistory reflects the delete at once, leaving only the second plot.
        assertEquals(1, main.getPlotsHistory().size());
        assertEquals("second", main.getPlotsHistory().get(0).getId());
        assertArrayEquals(new String[] {"plot_2.txt"}, new File("logs").list());

    }

}
