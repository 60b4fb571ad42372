/*
 * Holds the global options read from the config's options object: exclude substrings, the work
 * path that module paths resolve against, and the deps, compiler and module-manager helpers. The
 * config's own defines are merged into the shared Defines first, so every later string here is
 * expanded with them.
 */
package gcm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    private List<String> exclude = new ArrayList<String>();
    private File workPath = new File(".");
    private final DepsGenerator depsGenerator;
    private final CompilerGenerator compilerGenerator;
    private final ModuleManager moduleManager;
    private final Defines defines;

    public File getWorkPath() {
        return workPath;
    }

    public Defines getDefines() {
        return defines;
    }

    /**
     * Matches by substring anywhere in the path: exclude 'test' also rejects /src/latest/a.js.
     */
    public boolean isExclude(final String name) {
        for (final String exc : exclude) {
            if (name.indexOf(exc) != -1) {
                return true;
            }
        }
        return false;
    }

    public Config(final JSONObject cfg, final Defines defines) throws JSONException {
        final JSONObject options = cfg.getJSONObject("options");
        this.defines = defines;
        // A missing defines object gives null, which Defines.add ignores; keys already set from
        // the command line are kept.
        defines.add(options.optJSONObject("defines"), false);

        // exclude
        final JSONArray arr = options.getJSONArray("exclude");
        for (int i = 0; i < arr.length(); i++) {
            exclude.add(defines.parse(arr.getString(i)));
        }

        // Optional; without it the work path stays the current folder, not canonicalized.
        final String folder = options.optString("workPath", null);
        if (folder != null) {
            workPath = new File(defines.parse(folder));

            // The error message shows the folder text before define expansion.
            if (!workPath.isDirectory()) {
                System.out.println("'" + folder + "' not directory");
                System.exit(-1);
            }

            try {
                // Canonical form makes the module file paths built from it absolute.
                workPath = workPath.getCanonicalFile();
            } catch (IOException e) {
                System.out.println(e.getMessage());
                System.exit(-1);
            }

        }

        // The deps, compiler and moduleManager sections are required; getJSONObject throws if one
        // is absent.
        final JSONObject deps = options.getJSONObject("deps");
        depsGenerator = new DepsGenerator(deps, defines);

        final JSONObject compiler = options.getJSONObject("compiler");
        compilerGenerator = new CompilerGenerator(compiler, defines);

        final JSONObject module = options.getJSONObject("moduleManager");
        moduleManager = new ModuleManager(module, defines);
    }

    public DepsGenerator getDeps() {
        return depsGenerator;
    }

    public CompilerGenerator getCompiler() {
        return compilerGenerator;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("WorkPath: " + workPath);
        sb.append("\n");
        sb.append("Exclude:\n");
        for (final String exc : exclude) {
            sb.append("   '" + exc + "'");
            sb.append("\n");
        }
        sb.append("Defines:\n");
        sb.append(defines);
        return sb.toString();
    }

    /**
     * @return the moduleManager
     */
    public ModuleManager getModuleManager() {
        return moduleManager;
    }
}
