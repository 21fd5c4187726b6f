/*
 * Collects the template locations where each variable name is defined or used, and prints them as
 * a clickable report. Scanner calls addUsage and addDefinition while it reads one construct, then
 * calls record to file the pending names against that construct's file, line and text. printReport
 * lists the names alphabetically, with each name's locations sorted by file name and then by line.
 * Each printed line carries a listener that opens the file at that line.
 */
package uk.cytevo.templateanalyser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.cookies.LineCookie;
import org.openide.cookies.OpenCookie;
import org.openide.loaders.DataObject;
import org.openide.text.Line;
import org.openide.windows.OutputEvent;
import org.openide.windows.OutputListener;
import org.openide.windows.OutputWriter;

/**
 * Recorder for variables.
 *
 */
public class Recorder {

    /**
     * Maps each name to every location recorded for it, in the order recorded; sorting happens
     * only when the report is printed.
     */
    private final Map<String, List<Location>> locations;
    private final List<String> currentuses;
    /**
     * Holds at most one pending definition; a second addDefinition before record replaces the
     * first.
     */
    private String currentdefinition;

    public Recorder() {
        this.locations = new HashMap<>();
        this.currentuses = new ArrayList<>();
    }

    public void addUsage(final String name) {
        currentuses.add(name);
    }

    public void addDefinition(final String name) {
        currentdefinition = name;
    }

    /**
     * The definition, if any, gets its own Location flagged as a definition, while all uses share
     * one non-definition Location. A name that is both defined and used, or used twice, in one
     * construct therefore gets more than one entry.
     */
    public void record(final DataObject dataobject, int lineno, final String context) {
        if (currentdefinition != null) {
            createNameStorageIfNew(currentdefinition);
            locations.get(currentdefinition).add(new Location(dataobject, lineno, context, true));
        }
        final Location location = new Location(dataobject, lineno, context, false);
        currentuses.stream().forEach((usage) -> {
            createNameStorageIfNew(usage);
            locations.get(usage).add(location);
        });
        // Clearing here keeps the names from one construct out of the next one.
        currentdefinition = null;
        currentuses.clear();
    }

    private void createNameStorageIfNew(String name) {
        if (!locations.containsKey(name)) {
            locations.put(name, new ArrayList<>());
        }
    }

    //
    // Location class 
    //
    private class Location {

        public final int lineno;
        public final String context;
        public final boolean isdefinition;
        public final DataObject dataobject;

        public Location(DataObject dataobject, int lineno, String context, boolean isdefinition) {
            this.dataobject = dataobject;
            this.lineno = lineno;
            this.context = context;
            this.isdefinition = isdefinition;
        }

    }

    public void printReport(OutputWriter msg) {
        msg.println("\n\nVariables REPORT");
        locations.keySet().stream()
                .sorted()
                .forEach((name) -> {
                    msg.println("\n" + name);
                    locations.get(name).stream()
                    .sorted((Location l1, Location l2) -> {
                        final int res = l1.dataobject.getPrimaryFile().getNameExt().compareTo(l2.dataobject.getPrimaryFile().getNameExt());
                        return res == 0 ? Integer.compare(l1.lineno, l2.lineno) : res;
                    })
                    .forEach((location) -> {
                        final StringBuilder sb = new StringBuilder();
                        sb.append(location.isdefinition ? "def: " : "use: ");
                        sb.append(location.context);
                        sb.append(" on line ");
                        sb.append(location.lineno);
                        sb.append(" in ");
                        sb.append(location.dataobject.getPrimaryFile().getNameExt());
                        // If the hyperlinked println fails, the line is still written as plain
                        // text, with its line end.
                        try {
                            final VariableListener l = new VariableListener(location);
                            msg.println(sb.toString(), l);
                        } catch (IOException ex) {
                            msg.println(sb.toString());
                        }
                    });
                });
    }

    //
    // Location Listener class
    //
    private class VariableListener implements OutputListener {

        private final Location location;

        public VariableListener(Location location) {
            this.location = location;
        }

        @Override
        public void outputLineAction(OutputEvent oe) {
            // Uses the data object's LineCookie if it has one; otherwise opens the file through
            // its OpenCookie and looks again, doing nothing if either cookie is missing.
            LineCookie lc = location.dataobject.getLookup().lookup(LineCookie.class);
            if (lc == null) {
                final OpenCookie oc = location.dataobject.getLookup().lookup(OpenCookie.class);
                if (oc == null) {
                    return;
                }
                oc.open();
                lc = location.dataobject.getLookup().lookup(LineCookie.class);
                if (lc == null) {
                    return;
                }
            }
            // Line sets count from zero while recorded line numbers start at 1, hence the minus
            // one.
            final Line l = lc.getLineSet().getOriginal(location.lineno - 1);
            l.show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS, 0);
        }

        @Override
        public void outputLineSelected(OutputEvent oe) {
        }

        @Override
        public void outputLineCleared(OutputEvent oe) {
        }
    }
}
