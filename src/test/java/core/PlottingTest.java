/*
 * Runs real plotting through core.Main with the tool in the stubs folder under the basedir system
 * property. The tests check Main's counters while plots run, after a safe stop, and after a force
 * stop followed by a new start. Each test saves settings, builds a new Main, and waits on Main's
 * package-visible plotManager with join before checking the history and the final folder.
 */
package core;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Start, safe stop and force stop through core.Main, with the stand-in tool from stubs/.
 */
public class PlottingTest {

    @Before
    public void setUp() throws Exception {

        MainTest.clearWorkingDirectory();

    }

    /**
     * Saves settings that point at the stand-in, as the window's Start does, and reads them back.
     */
    private Main plottingMain(int parallelPlots, int iterations) {

        // settings.txt was cleared by setUp, so unset fields such as the second temp folder keep
        // their defaults.
        Settings s = new Main().getSettings();

        s.setPathToChia(new File(System.getProperty("basedir"), "stubs").getAbsolutePath());
        s.setSsdFolder(new File("tmp").getAbsolutePath());
        s.setHddFolder(new File("final").getAbsolutePath());
        s.setNumberOfParalelPlots(parallelPlots);
        s.setPlotIterations(iterations);
        s.setDelayBetweenPlots(0);
        s.setPlottingRam(1000);
        s.setPlottingThreads(3);
        // Written through Settings itself; the new Main returned below reads them back.
        s.writeSettings();

        return new Main();

    }

    private void assertFinishedPlots(Main main, int count) {

        List<Plot> history = main.getPlotsHistory();

        assertEquals(count, history.size());

        for(Plot p : history) {

            assertEquals("FINISHED", p.getStatus());
            assertEquals(1000, p.getRam());
            assertEquals(3, p.getThreads());

        }

        // One file in final per finished plot.
        assertEquals(count, new File("final").list().length);

    }

    @Test
    public void startRunsEveryPlotOfEveryIteration() throws Exception {

        Main main = plottingMain(2, 2);

        main.startPlotting();
        // The checks below expect both first plots still running 1.5 s after start; 2 parallel
        // plots for 2 iterations give a maximum of 4.
        Thread.sleep(1500);

        assertTrue(main.isPlotterRunning());
        assertEquals(2, main.getNumberOfRunningPlots());
        assertEquals(2, main.getStartedPlotsCounter());
        assertEquals(4, main.getMaxNumberOfPlots());

        main.plotManager.join(60000);

        assertEquals(4, main.getStartedPlotsCounter());
        assertEquals(0, main.getNumberOfRunningPlots());
        assertFinishedPlots(main, 4);

    }

    @Test
    public void safeStopLetsRunningPlotsFinishAndStartsNoMore() throws Exception {

        Main main = plottingMain(2, 3);

        main.startPlotting();
        Thread.sleep(1500);
        main.setSafeStopPlot(true);
        main.plotManager.join(60000);

        // 2 parallel plots for 3 iterations would allow 6; the safe stop set after the first two
        // started caps both counters at 2.
        assertEquals(2, main.getStartedPlotsCounter());
        assertEquals(2, main.getMaxNumberOfPlots());
        assertFinishedPlots(main, 2);

    }

    @Test
    public void forceStopEndsTheToolAndAllowsANewStart() throws Exception {

        List<Throwable> runnerErrors = Collections.synchronizedList(new ArrayList<>());
        // Any exception escaping any thread lands in this list, which must be empty at the end.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> runnerErrors.add(e));

        Main main = plottingMain(1, 1);

        // A force stop before any start must leave the plotter not running.
        main.stopPlottingForce();
        assertFalse(main.isPlotterRunning());

        main.startPlotting();
        // Kept, because the later start may put a new manager in main.plotManager.
        PlotManager manager = main.plotManager;
        Thread.sleep(1500);
        main.stopPlottingForce();

        assertFalse(main.isPlotterRunning());

        manager.join(10000);

        // Waits up to 5 s, as 50 checks 100 ms apart, for the runners to end.
        for(int i = 0; i < 50 && manager.getNumberOfRunners() > 0; i++)
            Thread.sleep(100);

        // Longer than the rest of the stand-in's run: a tool left running would copy its plot.
        Thread.sleep(5000);

        assertEquals(0, manager.getNumberOfRunners());
        assertEquals(0, new File("final").list().length);
        // The stopped plot reports no duration.
        assertEquals(0, main.getPlotsHistory().get(0).getDuration());
        assertTrue(runnerErrors.isEmpty());

        // Clearing the folders first shows that a fresh start works after a force stop.
        MainTest.clearWorkingDirectory();
        main.startPlotting();
        main.plotManager.join(60000);

        assertFinishedPlots(main, 1);

    }

}
