/*
 * Runs the analyser end to end: through the registered action, on a broken template, and by
 * following a report line back into the editor. Templates are written to the work directory and
 * found as TemplateDataObject through the .ftl registration. TestIO captures the output tab and
 * the links of its lines.
 */
package uk.cytevo.templateanalyser;

import java.awt.EventQueue;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.StyledDocument;

import org.netbeans.junit.MockServices;
import org.netbeans.junit.NbTestCase;
import org.openide.awt.Actions;
import org.openide.cookies.EditorCookie;
import org.openide.loaders.DataObject;
import org.openide.text.NbDocument;
import org.openide.util.ContextAwareAction;
import org.openide.util.lookup.Lookups;

/**
 * One test a job: the analysis of templates, a broken template, and a report line's link.
 */
public class TemplateAnalyserTest extends NbTestCase {

    public TemplateAnalyserTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        clearWorkDir();
        MockServices.setServices(TestIO.class);
        TestIO.clear();
    }

    public void testAnalysisOfTwoTemplates() throws Exception {
        final DataObject b = TestIO.template(getWorkDir(), "b.ftl", "<#if (count > 2)>\n${user.name}\n</#if>\n");
        final DataObject a = TestIO.template(getWorkDir(), "a.ftl", "<#-- greeting -->\n<#assign greeting = \"Hi\">\n<#list users as user>\n${greeting} ${user}\n</#list>\n");
        assertTrue(a instanceof TemplateDataObject);
        // The action is found under the Build category and given both templates as its context. b
        // is passed before a, yet the report lists a.ftl first.
        final Action action = ((ContextAwareAction) Actions.forID("Build", "uk.cytevo.templateanalyser.TemplateAnalysisAction"))
                .createContextAwareInstance(Lookups.fixed(b, a));
        assertEquals("Analyse Templates", action.getValue(Action.NAME));
        EventQueue.invokeAndWait(() -> action.actionPerformed(null));
        // The output is polled up to 100 times at 100 ms, about ten seconds, until the summary
        // line ending in "seconds)" appears.
        for (int i = 0; i < 100 && !TestIO.output().endsWith("seconds)\n"); i++) {
            Thread.sleep(100);
        }
        final String first = TestIO.output();
        // A second run clears the tab first.
        TestIO.analyse(b, a);
        // Equal text shows the tab was emptied rather than given a second report after the first.
        assertEquals(first, TestIO.output());
        assertEquals("Template Analyser", TestIO.tab);
        assertEquals("", TestIO.err.text.toString());
        // user collects a def and a use in a.ftl and a use from ${user.name} in b.ftl, so only the
        // name before the dot is recorded.
        assertEquals("Running the TEMPLATE ANALYSER\n\n"
                + "a.ftl scanned - 1 comments, 0 ifs, 1 lists, 1 assigns, 2 substitions.\n"
                + "b.ftl scanned - 0 comments, 1 ifs, 0 lists, 0 assigns, 1 substitions.\n"
                + "\n\nVariables REPORT\n"
                + "\ncount\nuse: <#if (count > 2)> on line 1 in b.ftl\n"
                + "\ngreeting\ndef: <#assign greeting = \"Hi\"> on line 2 in a.ftl\nuse: ${greeting} on line 4 in a.ftl\n"
                + "\nuser\ndef: <#list users as user> on line 3 in a.ftl\nuse: ${user} on line 4 in a.ftl\nuse: ${user.name} on line 2 in b.ftl\n"
                + "\nusers\nuse: <#list users as user> on line 3 in a.ftl\n"
                + "\n\nBUILD SUCCESSFUL (total time: N seconds)\n", first);
    }

    public void testBrokenTemplateFails() throws Exception {
        TestIO.analyse(TestIO.template(getWorkDir(), "broken.ftl", "<#-- open\n${x}\n"));
        // This message starts with a space, unlike the bracket errors expected in RulesTest.
        assertEquals("\n Unmatched comment brackets - terminating \"-->\" missing\n", TestIO.err.text.toString());
        assertTrue(TestIO.output().endsWith("\n\nBUILD FAILED (total time: N seconds)\n"));
    }

    public void testReportLineOpensTemplateAtItsLine() throws Exception {
        final DataObject t = TestIO.template(getWorkDir(), "t.ftl", "one\ntwo\n${three}\nfour\n");
        TestIO.analyse(t);
        // Calling the listener stored under that line's text does what clicking the line in the
        // output window would do.
        TestIO.out.links.get("use: ${three} on line 3 in t.ftl").outputLineAction(null);
        final EditorCookie editor = t.getLookup().lookup(EditorCookie.class);
        final JEditorPane[][] panes = new JEditorPane[1][];
        // The editor opens on the event thread after the action returns.
        for (int i = 0; i < 100 && panes[0] == null; i++) {
            Thread.sleep(100);
            EventQueue.invokeAndWait(() -> panes[0] = editor.getOpenedPanes());
        }
        final JEditorPane pane = panes[0][0];
        assertEquals(2, NbDocument.findLineNumber((StyledDocument) pane.getDocument(), pane.getCaretPosition()));
    }
}
