/*
 * Registers .ftl files under the text/x-ftl MIME type and gives each one a data object whose
 * lookup carries a plain editor for that type. Open is its first action, so a double click opens
 * the template.
 */
package uk.cytevo.templateanalyser;

import java.io.IOException;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionReferences;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;

/**
 * FreeMarker template file type, opened in a plain text editor.
 *
 */
@MIMEResolver.ExtensionRegistration(displayName = "#LBL_Template_LOADER", mimeType = "text/x-ftl", extension = {"ftl"}, position = 1500)
@DataObject.Registration(mimeType = "text/x-ftl", displayName = "#LBL_Template_LOADER", position = 1500)
// Open comes first, so a double click opens the template in the editor.
@ActionReferences({
    @ActionReference(path = "Loaders/text/x-ftl/Actions", id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"), position = 100)
})
public class TemplateDataObject extends MultiDataObject {

    public TemplateDataObject(FileObject pf, MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);
        // Passing false asks for a single editor rather than a multiview one, and puts the
        // EditorCookie that the tests fetch into the cookie set.
        registerEditor("text/x-ftl", false);
    }

    @Override
    protected int associateLookup() {
        // Level 1 makes getLookup() answer from the cookie set, so the editor registered above is
        // found there.
        return 1;
    }
}
