/*
 * Tests the whole program end to end: each test writes a config and JavaScript sources into a
 * fresh temporary folder, starts gcm.Application there in a child JVM, then checks the exit code,
 * the printed text and the files left in out/. linkTools runs before every test so the config's
 * relative tool paths resolve. write and read work relative to that folder, and run gathers all
 * output before it checks the exit code.
 */
package gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as its users do: a child java process in a temporary folder, with the real deps
 * tool and compiler from node_modules (linked into that folder).
 */
public class ApplicationTest {

    /**
     * Each test gets a new root that is deleted afterwards, so sources and out/ files never carry
     * over between tests.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void linkTools() throws IOException {
        // The target is made absolute because a relative link target would be resolved against the
        // temporary folder, not the project.
        Files.createSymbolicLink(new File(tmp.getRoot(), "node_modules").toPath(),
                new File("node_modules").getAbsoluteFile().toPath());
    }

    private void write(final String name, final String text) throws IOException {
        final File file = new File(tmp.getRoot(), name);
        // Creates nested folders such as src/core/generated on demand; folders that already exist
        // are fine.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(final String name) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs gcm.Application in the temporary folder, checks its exit code and returns what it
     * printed.
     */
    private String run(final int exitCode, final String... args) throws IOException, InterruptedException {
        // The child reuses this JVM's java binary and class path, so it runs the same compiled
        // classes and libraries as the tests.
        final List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "gcm.Application"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout means one stream holds every message, and the child cannot
        // stall on a full stderr pipe that nobody reads.
        final Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Reading to the end before waitFor matters: waiting first could deadlock once the child's
        // output fills the pipe buffer.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the failure message, so a wrong exit code shows what the program printed.
        assertEquals(output, exitCode, process.waitFor());
        return output;
    }

    /**
     * A config.cfg whose modules live under src/, built with the real tools into out/; the
     * compiler gets %FLAGS% as its params.
     */
    private void writeConfig(final String defines, final String modules) throws IOException {
        // %FLAGS% stays in the compiler params for the program to replace, and the global
        // '_test.js' exclude is what keeps greeter_test.js out of the build.
        write("config.cfg", "{'options': {'defines': {" + defines + "}, 'exclude': ['_test.js'], 'workPath': 'src',"
                + " 'deps': {'exec': 'python3 node_modules/google-closure-library/closure/bin/calcdeps.py',"
                + " 'params': '-o list', 'workPath': '.'},"
                + " 'compiler': {'exec': 'java -jar node_modules/google-closure-compiler-java/compiler.jar',"
                + " 'params': '%FLAGS%', 'workPath': '.'},"
                + " 'moduleManager': {'path': 'out', 'tree': 'tree.js'}},"
                + " 'modules': [" + modules + "]}");
    }

    @Test(timeout = 120000)
    public void buildsModulesAndTree() throws Exception {
        // greeter needs t.strings from a file whose name has a space, so core.js only has shout
        // before greet if the deps tool's order is kept and spaced paths pass through whole.
        write("src/core/greeter.js", "goog.provide('t.greeter');\ngoog.require('t.strings');\n"
                + "t.greeter.greet = function(n) { return t.strings.shout('hi ' + n); };\n");
        write("src/core/text utils.js", "goog.provide('t.strings');\nt.strings.shout = function(s) { return s + '!'; };\n");
        // Dropped by the core module's '/skip/' exclude, as the 'skipped' check below expects.
        write("src/core/skip/old.js", "goog.provide('t.old');\nt.old = 'skipped';\n");
        write("src/core/greeter_test.js", "t.testOnly = 1;\n");
        // a file list and compiler warnings that outgrow a pipe's buffer
        for (int i = 0; i < 1000; i++) {
            write("src/core/generated/generated_source_file_" + i + ".js", "t.strings;\n");
        }
        write("src/main.js", "goog.provide('t.main');\ngoog.require('t.greeter');\nconsole.log(t.greeter.greet('you'));\n");
        // Expected result: an old .js in out/ is removed, while a non-.js file is kept.
        write("out/stale.js", "stale");
        write("out/keep.txt", "keep");
        // -DAPP=app renames the %APP% module, and -DFLAGS overrides the config's SINGLE_QUOTES
        // value.
        writeConfig("'FLAGS': '--formatting=SINGLE_QUOTES'",
                "{'name': 'goog', 'path': ['../node_modules/google-closure-library/closure/goog'],"
                + " 'config': {'depsOnlyPath': true}},"
                + "{'name': 'core', 'path': ['core'], 'exclude': ['/skip/'], 'required': ['goog']},"
                + "{'name': '%APP%', 'files': ['main.js'], 'required': ['core']}");

        final String output = run(0, "-DAPP=app", "-DFLAGS=--formatting=PRETTY_PRINT");
        assertTrue(output, output.contains("Define 'FLAGS'='--formatting=PRETTY_PRINT'"));
        assertFalse(new File(tmp.getRoot(), "out/stale.js").exists());
        assertTrue(new File(tmp.getRoot(), "out/keep.txt").exists());
        assertTrue(new File(tmp.getRoot(), "out/app.js").exists());
        // pretty printed: the -D value, whole, won over the config's own FLAGS
        final String core = read("out/core.js");
        final int shout = core.indexOf("t.strings.shout = function");
        assertTrue(core, shout >= 0 && shout < core.indexOf("t.greeter.greet = function"));
        assertFalse(core, core.contains("skipped") || core.contains("testOnly"));
        // Each module maps to its required names and to a URI relative to out/.
        assertEquals("var MODULE_INFO = {'goog':[],'core':[\"goog\"],'app':[\"core\"]};"
                + "var MODULE_URIS = {'goog':['./goog.js'],'core':['./core.js'],'app':['./app.js']};",
                read("out/tree.js"));
    }

    @Test
    public void badConfigEndsWith255() throws Exception {
        write("bad.cfg", "not json");
        // Input that is not JSON fails while parsing, with the parser's message and exit code 255.
        String output = run(255, "-Cbad.cfg");
        assertTrue(output, output.contains("A JSONObject text must begin with '{'"));

        // A workPath that does not exist is rejected before any tool runs.
        write("nowork.cfg", "{'options': {'exclude': [], 'workPath': 'missing'}}");
        output = run(255, "-Cnowork.cfg");
        assertTrue(output, output.contains("'missing' not directory"));
    }

    @Test
    public void toolFailureEndsWith255() throws Exception {
        // Module m with path '.' takes every file under src, and an empty FLAGS gives the compiler
        // no extra params.
        writeConfig("'FLAGS': ''", "{'name': 'm', 'path': ['.']}");

        // A syntax error makes the compiler fail with file:line and ERROR in its output.
        write("src/bad.js", "var x = ;\n");
        String output = run(255);
        assertTrue(output, output.contains("bad.js:1:") && output.contains("ERROR"));

        write("src/bad.js", "goog.require('t.nowhere');\n");
        output = run(255);
        assertTrue(output, output.contains("Missing provider for (t.nowhere)"));
        // The missing provider stops the run during dependency listing, so the compile step is
        // never reached.
        assertFalse(output, output.contains("Compile modules"));
    }
}
