/*
 * Runs an external dependency tool in its work folder and returns its standard output lines as the
 * ordered list of source files. The exec, params and workPath strings come from the config's deps
 * section after define expansion; a nonzero exit prints the tool's error stream and ends the
 * process.
 */
package gcm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DepsGenerator {

    private final File workPath;
    private final String params;
    private final String exec;

    public DepsGenerator(JSONObject obj, final Defines defines) throws JSONException {
        this.params = defines.parse(obj.getString("params"));
        String workS = defines.parse(obj.getString("workPath"));
        try {
            // An IOException while resolving the folder ends the process with status -1.
            workS = (new File(workS)).getCanonicalPath();
        } catch (IOException e) {
            System.out.println("'" + workS + "' not found");
            System.exit(-1);
        }
        this.workPath = new File(workS);
        this.exec = defines.parse(obj.getString("exec"));
    }

    /**
     * Stdout lines are the sorted file list. Stdout is read to its end before waitFor, so the
     * child never blocks on a full pipe.
     */
    public List<String> run(List<String> files, List<File> paths) throws IOException, InterruptedException {
        final List<String> result = new ArrayList<String>();
        final List<String> command = getCommand(files, paths);
        System.out.println("Run: [" + workPath + "]\n" + String.join(" ", command));

        // The argument array is passed without a shell, so a path with spaces stays one argument;
        // a null environment inherits this process's environment.
        final Process pr = Runtime.getRuntime().exec(command.toArray(new String[0]), null, workPath);
        // Считываем результаты
        BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
        String line = buf.readLine();
        while (line != null) {
            result.add(line);
            line = buf.readLine();
        }
        final int exitCode = pr.waitFor();
        if (exitCode != 0) {
            System.out.println("return '" + exitCode + "' result");
            //Показываем ошибку
            buf = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
            line = buf.readLine();
            while (line != null) {
                result.add(line);
                System.out.println("   " + line);
                line = buf.readLine();
            }
            System.exit(-1);
        }
        // Each line is one file path as printed by the tool; Module.sortFiles matches them against
        // its own paths by exact text.
        return result;
    }

    /**
     * The exec and params words, then "-i file" for each file and "-p dir" for each folder, each
     * path one whole argument.
     */
    private List<String> getCommand(final List<String> files, final List<File> paths) {
        // Trimming drops the trailing space when params is empty, so no empty word is passed.
        final List<String> command = new ArrayList<String>(Arrays.asList((this.exec + " " + params).trim().split("\\s+")));
        for (final String file : files) {
            Collections.addAll(command, "-i", file);
        }

        for (final File file : paths) {
            Collections.addAll(command, "-p", file.toString());
        }
        return command;
    }
}
