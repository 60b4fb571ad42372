/*
 * Represents one output module from the config: its name, required module names, source folders,
 * explicit files and exclude substrings, all expanded with the shared defines. scan fills the file
 * list from the explicit files and the .js files found under the folders. The caller then reorders
 * that list with sortFiles, and the compiler reads getFiles and getRequiredParam to build its
 * --module argument.
 */
package gcm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Module {

    private final String name;
    /**
     * Names of modules this one depends on, used in the compiler's --module argument and in the
     * tree file.
     */
    private final List<String> required = new ArrayList<String>();
    private final List<File> paths = new ArrayList<File>();
    /**
     * Explicit files, added by scan without exclude or duplicate checks.
     */
    private final List<String> add_files = new ArrayList<String>();
    /**
     * Not final because sortFiles replaces the list.
     */
    private List<String> files = new ArrayList<String>();
    private final List<String> exclude = new ArrayList<String>();
    private final JSONObject configJSON;
    private final Config config;

    public List<String> getRequired() {
        return this.required;
    }

    public List<File> getPaths() {
        return this.paths;
    }

    public JSONObject getConfig() {
        return this.configJSON;
    }

    public boolean isExclude(final String fname) {
        for (final String exc : exclude) {
            if (fname.indexOf(exc) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when a global or module exclude matches; a duplicate is skipped but still
     * returns true.
     */
    public boolean addFile(final String file) {
        if (!config.isExclude(file) && !isExclude(file)) {
            if (files.indexOf(file) == -1) {
                files.add(file);
                System.out.println("  " + file);
            }
            return true;
        }
        return false;
    }

    public List<String> getFiles() {
        return this.files;
    }

    /**
     * Required [a, b] gives ':a,b'; an empty list gives an empty string, so the --module value
     * ends at the file count.
     */
    public String getRequiredParam() {
        final StringBuffer buffer = new StringBuffer();
        if (required.size() > 0) {
            buffer.append(":");
            boolean first = true;
            for (final String module : required) {
                if (!first) {
                    buffer.append(",");
                }
                buffer.append(module);
                first = false;
            }
        }
        return buffer.toString();
    }

    public void clear() {
        files.clear();
    }

    private static void addFilesRecursively(File file, Collection<File> all) {
        final File[] children = file.listFiles();
        // listFiles gives null for a plain file or an unreadable folder, which then adds nothing.
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    all.add(child);
                } else {
                    addFilesRecursively(child, all);
                }
            }
        }
    }

    private String getExtension(final File file) {
        String fullPath = "";
        try {
            fullPath = file.getCanonicalPath();
        } catch (IOException e) {
            System.out.print(e.getMessage());
        }
        // '/src/app.min.js' gives 'js'; with no dot lastIndexOf is -1, so the whole path is
        // returned, and a dot only in a folder name yields text after it that is not 'js'.
        final int dot = fullPath.lastIndexOf(".");
        return fullPath.substring(dot + 1);
    }

    public void scan() {
        for (final String fname : add_files) {
            // Explicit files come before scanned ones, in config order.
            files.add(fname);
        }

        final List<File> filesF = new ArrayList<File>();
        for (File path : paths) {
            addFilesRecursively(path, filesF);
        }

        for (final File file : filesF) {
            if (getExtension(file).equals("js")) {
                // Absolute paths are stored; sortFiles later needs the deps tool to print these
                // same strings.
                addFile(file.getAbsolutePath());
            }
        }
    }

    public String getWorkFile(final String name) {
        try {
            // Relative names resolve against the Config work path; an IOException ends the
            // process.
            return (new File(config.getWorkPath(), name)).getCanonicalPath();
        } catch (IOException e) {
            System.out.println(e.getMessage());
            System.exit(-1);
        }
        return "";
    }

    public Module(final JSONObject cfg, final Config config) throws JSONException {
        final Defines defines = config.getDefines();
        this.name = defines.parse(cfg.getString("name"));

        this.config = config;

        // Without a config object an empty one is used, so optBoolean calls on getConfig return
        // their defaults.
        final JSONObject configJSON = cfg.optJSONObject("config");
        if (configJSON == null) {
            this.configJSON = new JSONObject();
        } else {
            this.configJSON = configJSON;
        }

        // Массив зависимостей от модулей
        JSONArray arr = cfg.optJSONArray("required");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                required.add(defines.parse(arr.getString(i)));
            }
        }
        arr = cfg.optJSONArray("path");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // A path that is not a folder is reported and skipped rather than ending the run.
                final File file = new File(getWorkFile(defines.parse(arr.getString(i))));
                if (file.isDirectory()) {
                    paths.add(file);
                } else {
                    System.out.println("'" + file + "' not directory");
                }
            }
        }
        arr = cfg.optJSONArray("files");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                add_files.add(getWorkFile(defines.parse(arr.getString(i))));
            }
        }

        arr = cfg.optJSONArray("exclude");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                exclude.add(defines.parse(arr.getString(i)));
            }
        }
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append(", files: " + files.size());
        if (exclude.size() > 0) {
            sb.append("\n");
            sb.append("--exclude:");
            for (final String exc : exclude) {
                sb.append("\n   '" + exc + "'");
            }
        }
        return sb.toString();
    }

    public void sortFiles(final List<String> sortFiles) {
        final List<String> newList = new ArrayList<String>();
        for(final String file : sortFiles) {
            // Files missing from the sorted list are dropped and repeats are kept once: files [b,
            // a, c] with sortFiles [a, x, b] give [a, b].
            if(files.indexOf(file) != -1 && newList.indexOf(file) == -1) {
                newList.add(file);
            }
        }
        files = newList;
    }
}
