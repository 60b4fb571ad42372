package gcm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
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
         * Stdout is never read, so large output could fill the pipe and stall the child.
         */
        public void run(final List<Module> modules) throws IOException, InterruptedException {

            final String command = getCommand(modules);
            System.out.println("Run: [" + workPath + "]\n" + command);

            final Process pr = Runtime.getRuntime().exec(command, null, workPath);
            final int i = pr.waitFor(); 
            if(i != 0) {
                System.out.println("return '" + i + "' result");
                //Показываем ошибку
                final BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
                String line = buf.readLine();
                while (line != null) {
                    System.out.println("   " + line);
                    line = buf.readLine();
                }
                System.exit(-1);
            } else {
                System.out.println("return '" + i + "' result");
            }
        }
        /**
         * Builds one command line: for each module, its --js files followed by "--module
         * name:count[:deps]". The count must equal the number of --js entries just listed; for
         * example 3 files with deps a,b give "--module m:3:a,b". Paths are not quoted, so spaces
         * break the split done by exec.
         */
        private String getCommand(final List<Module> modules) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.exec);
            buffer.append(" --module_output_path_prefix " + Application.config.getModuleManager().getPath().getAbsolutePath() + File.separator);
            buffer.append(" " + params);
            for(final Module module : modules) {
                final List<String> files = module.getFiles();
                for(final String file : files) {
                    buffer.append(" --js " + file);
                }
                buffer.append(" --module " + module.getName() + ":" + files.size() + module.getRequiredParam());
            }
            buffer.append(" ");
            return buffer.toString();
        }

}
