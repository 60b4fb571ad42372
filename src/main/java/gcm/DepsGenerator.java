package gcm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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
            workS = (new File(workS)).getCanonicalPath();
        } catch (IOException e) {
            System.out.println("'" + workS + "' not found");
            System.exit(-1);
        }
        this.workPath = new File(workS);
        this.exec = defines.parse(obj.getString("exec"));
    }

    /**
     * Stdout lines are the sorted file list. Stdout is read only after waitFor, so very large
     * output could block the child before it exits.
     */
    public List<String> run(List<String> files, List<File> paths) throws IOException, InterruptedException {
        final List<String> result = new ArrayList<String>();
        final String command = getCommand(files, paths);
        System.out.println("Run: [" + workPath + "]\n" + command);

        final Process pr = Runtime.getRuntime().exec(command, null, workPath);
        final int i = pr.waitFor();
        // Считываем результаты
        BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
        String line = buf.readLine();
        while (line != null) {
            result.add(line);
            line = buf.readLine();
        }
        // On failure, stderr is printed and the process ends, so the lines added to result here
        // are never returned.
        if (i != 0) {
            System.out.println("return '" + i + "' result");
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
        return result;
    }

    /**
     * Emits "-i file" for each file and "-p dir" for each folder, unquoted.
     */
    private String getCommand(final List<String> files, final List<File> paths) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.exec);
        buffer.append(" " + params);
        for (final String file : files) {
            buffer.append(" -i " + file);
        }

        for (final File file : paths) {
            buffer.append(" -p " + file);
        }
        return buffer.toString();
    }
}
