/*
 * Builds the plotter's Swing window around one Main. The constructor fills the form from Main's
 * Settings, and saveSettings copies each control back into that same Settings object before asking
 * Main to write it. Start, Safe stop, Force stop and Delete log call Main directly and then run
 * refresh. refresh rebuilds the status line and swaps in a fresh plot list from
 * Main.getPlotsHistory, which the table model reads. A Swing timer repeats refresh every three
 * seconds.
 */
package UI;

import core.Main;
import core.Plot;
import core.Settings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

/**
 * The main window: the settings form, start and stop, the running status and the plot history,
 * all through one core.Main.
 */
public class MainWindow extends JFrame {

    /**
     * Source of every value shown; the window keeps only the last plot list read from it.
     */
    private final Main main;

    private final JTextField pathToChia = new JTextField(40);
    private final JTextField ssdFolder = new JTextField(40);
    private final JTextField ssd2Folder = new JTextField(40);
    private final JTextField hddFolder = new JTextField(40);
    private final JTextField farmerKey = new JTextField(40);
    private final JTextField poolKey = new JTextField(40);
    /**
     * Minimum 1, so at least one parallel plot is always saved; the Integer casts in saveSettings
     * hold because these int-based models hold Integer values.
     */
    private final JSpinner numberOfParalelPlots = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    /**
     * The range starts at -1, the value the form's label gives for running until stopped; 3390 and
     * 2 below match the defaults MainTest expects from a fresh Settings.
     */
    private final JSpinner plotIterations = new JSpinner(new SpinnerNumberModel(-1, -1, Integer.MAX_VALUE, 1));
    private final JSpinner plottingRam = new JSpinner(new SpinnerNumberModel(3390, 1, Integer.MAX_VALUE, 1));
    private final JSpinner plottingThreads = new JSpinner(new SpinnerNumberModel(2, 1, Integer.MAX_VALUE, 1));
    private final JCheckBox forceDeleteFolderBeforePlot = new JCheckBox();
    /**
     * Filled in the constructor with fixed delays in seconds, plus one extra item when the saved
     * delay matches none of them.
     */
    private final JComboBox<DelayBetweenPlots> delayBetweenPlots = new JComboBox<>();
    /**
     * Mirrors Main's safe-stop flag: a click pushes the state to Main, and each refresh pulls it
     * back.
     */
    private final JCheckBox safeStop = new JCheckBox("Safe stop");
    private final JLabel status = new JLabel();

    /**
     * Header order must match the value order in getValueAt, since one column index picks from
     * both arrays.
     */
    private final String[] columns = {"ID", "Status", "Progress %", "Phase", "Start", "End", "Phase 1 (s)",
        "Phase 2 (s)", "Phase 3 (s)", "Phase 4 (s)", "Total (s)", "RAM (MiB)", "Threads"};
    /**
     * Replaced, not edited, by refresh; the model reads this field on every call, so after the
     * swap and fireTableDataChanged the table sees the new list.
     */
    private ArrayList<Plot> plots = new ArrayList<>();
    private final AbstractTableModel historyModel = new AbstractTableModel() {

        @Override
        public int getRowCount() {
            return plots.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Object getValueAt(int row, int column) {

            Plot p = plots.get(row);

            // Every cell request builds all thirteen values and returns one of them by index.
            Object[] values = {p.getId(), p.getStatus(), p.getCurrentProgressPercents(), p.getCurrentPhase(),
                p.getStartTime(), p.getEndTime(), p.getPh1Duration(), p.getPh2Duration(), p.getPh3Duration(),
                p.getPh4Duration(), p.getDuration(), p.getRam(), p.getThreads()};

            return values[column];

        }

    };
    /**
     * No row sorter is set, so a selected view row is also an index into plots, which the Delete
     * log handler relies on.
     */
    private final JTable history = new JTable(historyModel);

    public MainWindow(Main main) {

        super("Plotter");

        this.main = main;

        Settings s = main.getSettings();

        // Each control is seeded from the Settings Main holds; saveSettings reverses these lines
        // field by field.
        pathToChia.setText(s.getPathToChia());
        ssdFolder.setText(s.getSsdFolder());
        ssd2Folder.setText(s.getSsd2Folder());
        hddFolder.setText(s.getHddFolder());
        farmerKey.setText(s.getFarmerKey());
        poolKey.setText(s.getPoolKey());
        numberOfParalelPlots.setValue(s.getNumberOfParalelPlots());
        plotIterations.setValue(s.getPlotIterations());
        plottingRam.setValue(s.getPlottingRam());
        plottingThreads.setValue(s.getPlottingThreads());
        forceDeleteFolderBeforePlot.setSelected(s.isForceDeleteFolderBeforePlot());

        DelayBetweenPlots[] delays = {new DelayBetweenPlots("No delay", 0), new DelayBetweenPlots("1 minute", 60),
            new DelayBetweenPlots("5 minutes", 300), new DelayBetweenPlots("15 minutes", 900),
            new DelayBetweenPlots("30 minutes", 1800), new DelayBetweenPlots("1 hour", 3600)};

        // Adding the first item to the empty combo also selects it, so a selection exists after
        // this loop even when no delay matched.
        for(DelayBetweenPlots d : delays) {

            delayBetweenPlots.addItem(d);

            if(d.getDelayInSeconds() == s.getDelayBetweenPlots())
                delayBetweenPlots.setSelectedItem(d);

        }

        // A saved delay that no item has gets an item of its own, so that saving keeps it.
        if(((DelayBetweenPlots) delayBetweenPlots.getSelectedItem()).getDelayInSeconds() != s.getDelayBetweenPlots()) {

            // With a saved delay of 600, no item matches, so the loop leaves "No delay" (0)
            // selected, and this adds and selects a "600 seconds" item.
            DelayBetweenPlots saved = new DelayBetweenPlots(s.getDelayBetweenPlots() + " seconds", s.getDelayBetweenPlots());

            delayBetweenPlots.addItem(saved);
            delayBetweenPlots.setSelectedItem(saved);

        }

        // Zero rows with two columns lets the grid grow one row per addRow call, label left and
        // control right, in call order.
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));

        addRow(form, "Folder of chia.exe", pathToChia);
        addRow(form, "Temp folder", ssdFolder);
        addRow(form, "Second temp folder", ssd2Folder);
        addRow(form, "Final folder", hddFolder);
        addRow(form, "Farmer key", farmerKey);
        addRow(form, "Pool key", poolKey);
        addRow(form, "Parallel plots", numberOfParalelPlots);
        addRow(form, "Iterations (-1 runs until stopped)", plotIterations);
        addRow(form, "RAM (MiB)", plottingRam);
        addRow(form, "Threads", plottingThreads);
        addRow(form, "Delete the temp folder before each plot", forceDeleteFolderBeforePlot);
        addRow(form, "Delay between parallel plots", delayBetweenPlots);

        JButton save = new JButton("Save");
        JButton start = new JButton("Start");
        JButton forceStop = new JButton("Force stop");
        JButton delete = new JButton("Delete log");

        save.addActionListener(e -> saveSettings());

        start.addActionListener(e -> {

            // Saving first puts the on-screen values into the Settings object Main holds before
            // startPlotting is called.
            saveSettings();
            main.startPlotting();
            // Refreshing right away shows the effect without waiting up to three seconds for the
            // timer.
            refresh();

        });

        safeStop.addActionListener(e -> main.setSafeStopPlot(safeStop.isSelected()));

        forceStop.addActionListener(e -> {

            main.stopPlottingForce();
            refresh();

        });

        delete.addActionListener(e -> {

            // -1 when no row is selected, so Delete log with nothing selected does nothing.
            int row = history.getSelectedRow();

            if(row >= 0) {

                // The index maps straight into plots, the list the table is currently showing.
                main.deletePlotLog(plots.get(row).getFilename());
                // Clearing first keeps refresh from reselecting the same index, which after the
                // delete would point at the next plot.
                history.clearSelection();
                refresh();

            }

        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));

        buttons.add(save);
        buttons.add(start);
        buttons.add(safeStop);
        buttons.add(forceStop);
        buttons.add(delete);

        JPanel top = new JPanel(new BorderLayout());

        top.add(form, BorderLayout.NORTH);
        top.add(buttons, BorderLayout.CENTER);
        top.add(status, BorderLayout.SOUTH);

        add(top, BorderLayout.NORTH);
        add(new JScrollPane(history), BorderLayout.CENTER);

        // Fills the status line and table once, before the first timer tick.
        refresh();

        // Swing's Timer fires on the event thread, the same thread the button handlers run on.
        new Timer(3000, e -> refresh()).start();

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();

    }

    private void addRow(JPanel form, String label, JComponent field) {

        form.add(new JLabel(label));
        form.add(field);

    }

    private void saveSettings() {

        Settings s = main.getSettings();

        // Text is trimmed, so spaces around a path or key are not saved.
        s.setPathToChia(pathToChia.getText().trim());
        s.setSsdFolder(ssdFolder.getText().trim());
        s.setSsd2Folder(ssd2Folder.getText().trim());
        s.setHddFolder(hddFolder.getText().trim());
        s.setFarmerKey(farmerKey.getText().trim());
        s.setPoolKey(poolKey.getText().trim());
        s.setNumberOfParalelPlots((Integer) numberOfParalelPlots.getValue());
        s.setPlotIterations((Integer) plotIterations.getValue());
        s.setPlottingRam((Integer) plottingRam.getValue());
        s.setPlottingThreads((Integer) plottingThreads.getValue());
        s.setForceDeleteFolderBeforePlot(forceDeleteFolderBeforePlot.isSelected());
        // Saves the seconds of whichever item is selected, including an extra item the constructor
        // may have added.
        s.setDelayBetweenPlots(((DelayBetweenPlots) delayBetweenPlots.getSelectedItem()).getDelayInSeconds());

        // The setters above only change the shared Settings object; this call is what a later new
        // Main reads back, as MainTest shows.
        main.writeSettings();

    }

    /**
     * Reads the status line and the history from Main again; the selected row stays selected.
     */
    private void refresh() {

        // For example, "running plots: 2 of 2 parallel | started plots: 2 of 4" shortly after
        // starting 2 parallel plots for 2 iterations, the state PlottingTest checks.
        status.setText((main.isPlotterRunning() ? "Running" : "Not running")
                + " | running plots: " + main.getNumberOfRunningPlots() + " of " + main.getNumberOfParalelPlots() + " parallel"
                + " | started plots: " + main.getStartedPlotsCounter() + " of " + main.getMaxNumberOfPlots()
                + " | iterations: " + main.getIterations());

        safeStop.setSelected(main.isSafeStopPlot());

        // Read before the swap, because fireTableDataChanged clears the table's selection.
        int selected = history.getSelectedRow();

        plots = main.getPlotsHistory();
        historyModel.fireTableDataChanged();

        // Only an index still inside the new list is reselected; setRowSelectionInterval throws
        // for an index past its end.
        if(selected >= 0 && selected < plots.size())
            history.setRowSelectionInterval(selected, selected);

    }

    public static void main(String[] args) {

        // The window is built and shown on the event dispatch thread, as Swing expects.
        SwingUtilities.invokeLater(() -> new MainWindow(new Main()).setVisible(true));

    }

}
