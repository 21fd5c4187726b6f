/*
 * Looks up the localized loader label in this package's resource bundle.
 */
package uk.cytevo.templateanalyser;

import org.openide.util.NbBundle;

class Bundle {

    static String LBL_Template_LOADER() {
        return NbBundle.getMessage(Bundle.class, "LBL_Template_LOADER");
    }

    private Bundle() {
    }
}
