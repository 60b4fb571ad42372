/*
 * Runs a build pipeline for JavaScript modules that is driven by a JSON config file. Command-line
 * -D defines and the -C config path are read first, then the config text is parsed into the shared
 * Config and one Module per entry. The modules' output folder is then cleaned, each module is
 * scanned for .js files, one run of the external deps tool reorders all files, and the external
 * compiler builds every module together before a tree file describing them is written. The static
 * modules, defines and config fields carry state between these steps, so each step relies on the
 * ones before it.
 */
package gcm;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application {

    /**
     * Filled by runConfig in config order; that order is kept in the compiler's --module arguments
     * and in the tree file.
     */
    private static List<Module> modules = new ArrayList<Module>();
    /**
     * Filled from -D arguments before the config is read; config defines are added without
     * replacing, so a command-line value wins, for example -Dout=dist over a config define
     * out=build.
     */
    private static Defines defines = new Defines();
    private static String configFile = "./config.cfg";
    private static final String VERSION = "1.04";
    /**
     * Assigned by runConfig; CompilerGenerator reads it for the output folder, so it must be set
     * before compileModules.
     */
    public static Config config;

    public static void main(String args[]) throws IOException {
        try {
            // help
            showHelp();
            parseArguments(args);

            System.out.println("Loading '" + configFile + "'");
            // open config
            FileInputStream fstream = new FileInputStream(configFile);
            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            //Read File Line By Line
            StringBuilder sb = new StringBuilder();
            // Line breaks are dropped when lines are joined, which JSON allows between tokens.
            while ((strLine = br.readLine()) != null) {
                sb.append(strLine);
            }
            //Close the input stream
            in.close();
            final JSONObject cfg = new JSONObject(sb.toString());

            // Builds Config and the modules; every later step reads them.
            runConfig(cfg);
            
            
            cleanModules();
            // scan
            scanFolder();
            // Needs the files found by scanFolder, and reorders them before compileModules uses
            // them.
            createGlobalDepsList();
            // info
            showDebugInfo();
            // compile
            compileModules();
            // modules tree
            generateModuleTree();

        } catch (JSONException e) {
            // A malformed or incomplete config, or an interrupted tool run, ends with exit status
            // -1; an IOException leaves main uncaught.
            System.out.println(e.getMessage());
            System.exit(-1);
        } catch (InterruptedException e) {
            System.out.println(e.getMessage());
            System.exit(-1);
        }
    }

    private static void showHelp() {
        System.out.println("Application v" + VERSION);
        showSeparateLine();
        System.out.println("Help:");
        System.out.println("java -jar gcmodule -D<key>=<value> -D<key2>=<value2> -C\"<Config file>\"");
        showSeparateLine();
    }

    /**
     * Expects "-Dkey=value" or "-C<path>"; other arguments are ignored. A -D with no '=' throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void parseArguments(final String args[]) {
        System.out.println("Parsing arguments");
        showSeparateLine();
        for (String arg : args) {
            if (arg.startsWith("-D")) {
                // The limit 2 keeps later '=' signs in the value: -Dpath=a=b gives key path and
                // value a=b. A repeated key keeps its last value.
                final String arr[] = arg.substring(2).split("=", 2);
                final String key = arr[0];
                final String value = arr[1];
                System.out.println("Define '" + key + "'='" + value + "'");
                defines.add(key, value);
            } else if (arg.startsWith("-C")) {
                // The last -C given wins.
                configFile = arg.substring(2);
            }
        }
    }

    private static void generateModuleTree() throws IOException {
        showSeparateLine();
        System.out.println("Generate modules tree");
        config.getModuleManager().generateTree(modules);
        System.out.println("Generate complited");
        showSeparateLine();
    }

    private static void cleanModules() {
        showSeparateLine();
        System.out.println("Clean modules");
        config.getModuleManager().cleanModules();
    }

    private static void compileModules() throws IOException, InterruptedException {
        showSeparateLine();
        System.out.println("Compile modules");
        config.getCompiler().run(modules);
        showSeparateLine();
    }

    private static void createGlobalDepsList() throws IOException, InterruptedException {
        showSeparateLine();
        System.out.println("Create deps file list:");
        final List<String> files = new ArrayList<String>();
        final List<File> paths = new ArrayList<File>();
        for (final Module module : modules) {
            // A module whose config sets depsOnlyPath passes its folders to the deps tool; other
            // modules pass each scanned file.
            if (module.getConfig().optBoolean("depsOnlyPath", false))
                paths.addAll(module.getPaths());
            else
                files.addAll(module.getFiles());
        }

        final List<String> sortFiles = config.getDeps().run(files, paths);
        for(final String file : sortFiles) System.out.println("   " + file);
        // The tool's output is one global order; each module then keeps only its own files, in
        // that order.
        for(final Module module : modules) {
            module.sortFiles(sortFiles);
        }
    }

    private static void showSeparateLine() {
        System.out.println("-----------------------------------------------");
    }

    private static void showConfigInfo() {
        showSeparateLine();
        System.out.println("Configure:");
        System.out.println(config);
    }

    private static void showDebugInfo() {
        showSeparateLine();
        System.out.println("Modules:");
        for (Module module : modules) {
            System.out.println(module);
        }
    }

    private static void scanFolder() {
        showSeparateLine();
        System.out.println("Scan modules");
        for (Module module : modules) {
            System.out.println("'" + module.getName() + "':");
            module.scan();
        }
    }

    private static void runConfig(final JSONObject cfg) throws JSONException {
        showSeparateLine();
        System.out.println("Parsing config");
        // config
        config = new Config(cfg, defines);
        showConfigInfo();
        showSeparateLine();

        System.out.println("Parsing module");
        // modules
        final JSONArray arr = cfg.getJSONArray("modules");
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject module = arr.getJSONObject(i);
            // Module resolves its paths against the Config work path, so config must already be
            // set.
            modules.add(new Module(module, config));
        }
    }
}
