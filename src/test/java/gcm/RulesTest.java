/*
 * Checks Defines and Module on their own, with no process or external tools.
 */
package gcm;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules that the program's runs lean on but do not reach on their own.
 */
public class RulesTest {

    @Test
    public void definesKeepExistingKeysAndReplaceEveryKey() {
        final Defines defines = new Defines();
        defines.add("A", "given");
        // Passing false keeps A as it was added earlier, so 'config' is ignored while B is still
        // added.
        defines.add(new JSONObject("{'A': 'config', 'B': 'b'}"), false);
        // Every %A% is replaced, not just the first.
        assertEquals("given/b/given", defines.parse("%A%/%B%/%A%"));
    }

    @Test
    public void sortFilesKeepsToolOrderOfOwnFilesOnce() {
        final Config config = new Config(new JSONObject("{'options': {'exclude': [],"
                + " 'deps': {'exec': '', 'params': '', 'workPath': '.'},"
                + " 'compiler': {'exec': '', 'params': '', 'workPath': '.'},"
                + " 'moduleManager': {'path': '.', 'tree': 'tree.js'}}}"), new Defines());
        final Module module = new Module(new JSONObject("{'name': 'm'}"), config);
        module.addFile("a.js");
        module.addFile("b.js");
        module.addFile("c.js");
        // Only files already added are kept, in the list's order: base.js is dropped, c.js appears
        // once, and b.js, which is absent from the list, is dropped.
        module.sortFiles(Arrays.asList("base.js", "c.js", "a.js", "c.js"));
        assertEquals(Arrays.asList("c.js", "a.js"), module.getFiles());
    }
}
