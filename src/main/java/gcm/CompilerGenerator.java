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

public class CompilerGenerator {

	private final File workPath;
        private final String params;
        private final String exec;
        
        /**
         * The params, workPath and exec values have %name% defines substituted. An unresolvable
         * workPath ends the process.
         */
        public CompilerGenerator(final JSONObject obj, final Defines defines) throws JSONException {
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
         * Blocks until the compiler exits. A nonzero exit prints stderr and ends the process.
         * Stdout is discarded and stderr is read to its end before waitFor, so no full pipe
         * stalls the child.
         */
        public void run(final List<Module> modules) throws IOException, InterruptedException {

            final List<String> command = getCommand(modules);
            System.out.println("Run: [" + workPath + "]\n" + String.join(" ", command));

            final Process pr = new ProcessBuilder(command).directory(workPath)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            final List<String> errors = new ArrayList<String>();
            final BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
            String line = buf.readLine();
            while (line != null) {
                errors.add(line);
                line = buf.readLine();
            }
            final int exitCode = pr.waitFor(); 
            if(exitCode != 0) {
                System.out.println("return '" + exitCode + "' result");
                //Показываем ошибку
                for (final String error : errors) {
                    System.out.println("   " + error);
                }
                System.exit(-1);
            } else {
                System.out.println("return '" + exitCode + "' result");
            }
        }
        /**
         * Builds one command line: for each module, its --js files followed by "--module
         * name:count[:deps]". The count must equal the number of --js entries just listed; for
         * example 3 files with deps a,b give "--module m:3:a,b". The exec and params words are split
         * on spaces; each path is one whole argument.
         */
        private List<String> getCommand(final List<Module> modules) {
            final List<String> command = new ArrayList<String>(Arrays.asList(this.exec.trim().split("\\s+")));
            Collections.addAll(command, "--module_output_path_prefix", Application.config.getModuleManager().getPath().getAbsolutePath() + File.separator);
            if (!params.trim().isEmpty()) {
                Collections.addAll(command, params.trim().split("\\s+"));
            }
            for(final Module module : modules) {
                final List<String> files = module.getFiles();
                for(final String file : files) {
                    Collections.addAll(command, "--js", file);
                }
                Collections.addAll(command, "--module", module.getName() + ":" + files.size() + module.getRequiredParam());
            }
            return command;
        }

}
