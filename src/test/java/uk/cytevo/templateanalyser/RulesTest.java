/*
 * Checks the template scanner and report through the analyser's real output path, with TestIO as
 * the output window. Each test writes small .ftl files into a cleared work directory, then either
 * runs the analysis or drives a Recorder directly. It then compares the whole text sent to the
 * output and error streams. The expected strings fix the counts per file, which names each tag
 * yields, the error messages and the BUILD result line.
 */
package uk.cytevo.templateanalyser;

import org.netbeans.junit.MockServices;
import org.netbeans.junit.NbTestCase;
import org.openide.loaders.DataObject;

/**
 * The rules that the analysis rests on: what the scanner counts and records, its error paths, and
 * the order and marks of the report.
 */
public class RulesTest extends NbTestCase {

    public RulesTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // Each test gets an empty work directory and fresh streams, and MockServices makes TestIO
        // the IOProvider the analyser writes to.
        clearWorkDir();
        MockServices.setServices(TestIO.class);
        TestIO.clear();
    }

    public void testScannerCountsAndRecords() throws Exception {
        // The ${hidden} inside the comment is neither counted nor reported, so substitutions stay
        // at 2. Quoted strings, numbers, true, and builtins after ? such as sort yield no names.
        TestIO.analyse(TestIO.template(getWorkDir(), "r.ftl", "<#-- note ${hidden} -->\n"
                + "<#assign total = 10>\n"
                + "<#list rows?sort as row>\n"
                + "<#if (row > 2) && flag == true>\n"
                + "${row?upper_case}\n"
                + "<#elseif \"say \\\"quoted\\\" text\" == mode>\n"
                + "<#else>\n"
                + "<#include \"x.ftl\">\n"
                + "</#if>\n"
                + "</#list>\n"
                + "<#if\n"
                + "   user??>\n"
                + "${'single' + 1.5}\n"
                + "<#assign note>hi</#assign>\n"));
        assertEquals("", TestIO.err.text.toString());
        assertEquals("Running the TEMPLATE ANALYSER\n\n"
                + "Unprocessed command - <#include \"x.ftl\">\n"
                + "r.ftl scanned - 1 comments, 3 ifs, 1 lists, 2 assigns, 2 substitions.\n"
                + "\n\nVariables REPORT\n"
                + "\nflag\nuse: <#if (row > 2) && flag == true> on line 4 in r.ftl\n"
                + "\nmode\nuse: <#elseif \"say \\\"quoted\\\" text\" == mode> on line 6 in r.ftl\n"
                + "\nnote\ndef: <#assign note> on line 14 in r.ftl\n"
                + "\nrow\ndef: <#list rows?sort as row> on line 3 in r.ftl\n"
                + "use: <#if (row > 2) && flag == true> on line 4 in r.ftl\nuse: ${row?upper_case} on line 5 in r.ftl\n"
                + "\nrows\nuse: <#list rows?sort as row> on line 3 in r.ftl\n"
                + "\ntotal\ndef: <#assign total = 10> on line 2 in r.ftl\n"
                + "\nuser\nuse: <#if user??> on line 11 in r.ftl\n"
                + "\n\nBUILD SUCCESSFUL (total time: N seconds)\n", TestIO.output());
    }

    public void testScannerErrorPaths() throws Exception {
        final String[][] cases = {
            {"<#list rows as row\n", "Unmatched list brackets - terminating \">\" missing"},
            {"<#if a>\n<#else\n", "Unmatched else brackets - terminating \">\" missing"},
            {"<#include \"x.ftl\"\n", "Unmatched command brackets - terminating \">\" missing"},
            {"${\"open}\n", "String index out of range: 8"},
        };
        // Each case clears the streams first and passes its template as the assertion message, so
        // a failure names the input that broke.
        for (String[] c : cases) {
            TestIO.clear();
            TestIO.analyse(TestIO.template(getWorkDir(), "e.ftl", c[0]));
            assertEquals(c[0], "\n" + c[1] + "\n", TestIO.err.text.toString());
            assertTrue(c[0], TestIO.output().endsWith("\n\nBUILD FAILED (total time: N seconds)\n"));
        }
    }

    public void testReportSortsNamesThenFilesThenLines() throws Exception {
        final DataObject z = TestIO.template(getWorkDir(), "z.ftl", "");
        final DataObject a = TestIO.template(getWorkDir(), "a.ftl", "");
        // addDefinition and addUsage gather names that the next record call files against one
        // line, so the first record gives v a def and zz a use.
        final Recorder recorder = new Recorder();
        recorder.addDefinition("v");
        recorder.addUsage("zz");
        recorder.record(z, 1, "<#assign v = zz>");
        recorder.addUsage("v");
        recorder.record(a, 9, "${v}");
        recorder.addUsage("v");
        recorder.record(a, 2, "${v}");
        recorder.printReport(TestIO.out);
        assertEquals("\n\nVariables REPORT\n"
                + "\nv\nuse: ${v} on line 2 in a.ftl\nuse: ${v} on line 9 in a.ftl\ndef: <#assign v = zz> on line 1 in z.ftl\n"
                + "\nzz\nuse: <#assign v = zz> on line 1 in z.ftl\n", TestIO.output());
    }

    public void testReportWithoutLinksKeepsWholeLines() throws Exception {
        // With this set, println with a listener throws, yet every line still appears with its
        // full text, ${a % 2} included.
        TestIO.out.linksFail = true;
        TestIO.analyse(TestIO.template(getWorkDir(), "p.ftl", "${a % 2}\n${a}\n"));
        assertTrue(TestIO.output().endsWith("\na\nuse: ${a % 2} on line 1 in p.ftl\nuse: ${a} on line 2 in p.ftl\n"
                + "\n\nBUILD SUCCESSFUL (total time: N seconds)\n"));
    }
}
