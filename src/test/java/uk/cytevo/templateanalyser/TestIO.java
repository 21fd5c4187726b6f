/*
 * Replaces the output window in tests. getIO hands back an InputOutput whose output and error
 * writers are two static writers backed by StringWriters, so tests can read what the analyser
 * printed. The tab name and each linked line's listener are kept for assertions, and clear() swaps
 * in fresh writers before each test.
 */
package uk.cytevo.templateanalyser;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputListener;
import org.openide.windows.OutputWriter;

/**
 * Output window for the tests: keeps the text of each tab's streams and the link of each line.
 * Registered with MockServices.
 */
public class TestIO extends IOProvider {

    static String tab;
    /**
     * These are static so that the analyser, which reaches them through the IOProvider, and the
     * tests share one pair; clear() replaces them.
     */
    static TestWriter out;
    static TestWriter err;

    static class TestWriter extends OutputWriter {

        final StringWriter text;
        final Map<String, OutputListener> links = new HashMap<>();
        boolean linksFail;

        TestWriter(StringWriter text) {
            super(text);
            this.text = text;
        }

        @Override
        public void println(String s, OutputListener l) throws IOException {
            if (linksFail) {
                throw new IOException("links fail");
            }
            links.put(s, l);
            println(s);
        }

        @Override
        public void reset() {
            // Reopens the writer that the last run closed, as the Output window does.
            this.out = text;
            text.getBuffer().setLength(0);
        }
    }

    static void clear() {
        out = new TestWriter(new StringWriter());
        err = new TestWriter(new StringWriter());
    }

    /**
     * The output tab's text, with the elapsed seconds as N.
     */
    static String output() {
        // The elapsed seconds differ between runs, so they are replaced to make the whole text
        // comparable.
        return out.text.toString().replaceAll("total time: \\d+ seconds", "total time: N seconds");
    }

    static DataObject template(File dir, String name, String text) throws IOException {
        final File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        // The .ftl name makes DataObject.find return a TemplateDataObject.
        return DataObject.find(FileUtil.toFileObject(f));
    }

    static void analyse(DataObject... templates) {
        // execute() runs on the calling thread, and the tests read the output as soon as it
        // returns.
        new ParseFreeMarkerSource(Arrays.asList(templates)).execute();
    }

    @Override
    public InputOutput getIO(String name, boolean newIO) {
        tab = name;
        // newIO is ignored. getOut and getErr give the shared writers, and every other method
        // returns null.
        return (InputOutput) Proxy.newProxyInstance(InputOutput.class.getClassLoader(), new Class<?>[]{InputOutput.class},
                (proxy, method, args) -> method.getName().equals("getOut") ? out : method.getName().equals("getErr") ? err : null);
    }

    @Override
    public OutputWriter getStdOut() {
        return out;
    }
}
