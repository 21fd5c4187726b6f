/*
 * Registers a Build action for text/x-ftl files, labelled from the bundle key
 * CTL_TemplateAnalysisAction. The platform supplies the selected data objects as the context list.
 * Performing the action starts the analysis of those files on a RequestProcessor thread rather
 * than the caller's thread.
 */
package uk.cytevo.templateanalyser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.loaders.DataObject;

/**
 * Action handler for the template analysis.
 *
 */
@ActionID(category = "Build", id = "uk.cytevo.templateanalyser.TemplateAnalysisAction")
@ActionRegistration(displayName = "#CTL_TemplateAnalysisAction")
@ActionReference(path = "Loaders/text/x-ftl/Actions", position = 1500)
public final class TemplateAnalysisAction implements ActionListener {

    private final List<DataObject> context;

    public TemplateAnalysisAction(List<DataObject> context) {
        this.context = context;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        new ParseFreeMarkerSource(context).executeInBackground();
    }
}
