package uk.cytevo.templateanalyser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import org.openide.loaders.DataObject;

/**
 * Action handler for the template analysis.
 *
 */
public final class TemplateAnalysisAction implements ActionListener {

    /**
     * The selected data objects are handed over as they are, with no copy taken.
     */
    private final List<DataObject> context;

    public TemplateAnalysisAction(List<DataObject> context) {
        this.context = context;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Runs in the background so the analysis does not block the event thread.
        new ParseFreeMarkerSource(context).executeInBackground();
    }
}
