/*
 * Runs the template analysis over a list of data objects and writes the results to an output tab
 * named "Template Analyser". Both entry points use a ParseAndReport task: executeInBackground
 * posts it to a RequestProcessor, and execute runs it on the caller's thread. The task clears the
 * tab and scans each file through one Scanner that feeds a shared Recorder. It then prints the
 * Recorder's report and a BUILD SUCCESSFUL or FAILED line with the elapsed seconds.
 */
package uk.cytevo.templateanalyser;

import java.util.List;
import java.util.stream.Collectors;

import org.openide.loaders.DataObject;
import org.openide.util.RequestProcessor;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputWriter;

/**
 * Template source parser.
 *
 */
public class ParseFreeMarkerSource {

    private final List<DataObject> dolist;

    public ParseFreeMarkerSource(List<DataObject> dolist) {
        this.dolist = dolist;
    }

    public void executeInBackground() {
        new RequestProcessor(ParseFreeMarkerSource.class).post(new ParseAndReport());
    }

    public void execute() {
        new ParseAndReport().run();
    }

    private class ParseAndReport implements Runnable {

        @Override
        @SuppressWarnings({"UseSpecificCatch", "ThrowableResultIgnored"})
        public final void run() {
            boolean success = true;
            final long start = System.currentTimeMillis();
            // Passing false to getIO reuses an existing tab with that name instead of opening a
            // new one.
            final InputOutput io = IOProvider.getDefault().getIO("Template Analyser", false);
            io.select();
            try (final OutputWriter msg = io.getOut()) {
                try (final OutputWriter err = io.getErr()) {
                    try {
                        msg.reset();
                        msg.println("Running the TEMPLATE ANALYSER\n");
                        final Recorder recorder = new Recorder();
                        final Scanner scanner = new Scanner(msg, recorder);
                        // Files are scanned in order of file name with extension, whatever order
                        // they were selected in; the sorted copy leaves dolist unchanged.
                        for (DataObject dobj : dolist.stream()
                                .sorted((DataObject do1, DataObject do2) -> do1.getPrimaryFile().getNameExt().compareTo(do2.getPrimaryFile().getNameExt()))
                                .collect(Collectors.toList())) {
                            scanner.scan(dobj);
                        }
                        recorder.printReport(msg);
                    } catch (Exception ex) {
                        // An exception ends the whole run, and printReport is skipped, so nothing
                        // gathered from files scanned earlier is reported.
                        success = false;
                        final String m = ex.getMessage();
                        err.println();
                        if (m != null) {
                            err.println(m);
                        } else {
                            err.println("Failure: exception trapped - no explanation message available");
                            ex.printStackTrace(err);
                        }
                    }
                    // The time is rounded to whole seconds; for example, 1499 ms becomes 1.499f
                    // and rounds to 1.
                    final int elapsed = Math.round((System.currentTimeMillis() - start) / 1000.0f);
                    msg.println("\n\nBUILD " + (success ? "SUCCESSFUL" : "FAILED") + " (total time: " + Integer.toString(elapsed) + " seconds)");
                }
            }
        }
    }
}
