/*
 * Manages the output folder of the compiled modules and the tree file written into it. The folder
 * path and tree file name come from the moduleManager config section after define expansion.
 * cleanModules runs before compiling, and generateTree afterwards writes a JavaScript file mapping
 * each module to its required modules and to a './name.js' address. CompilerGenerator also reads
 * getPath for the compiler's output prefix.
 */
package gcm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleManager {

    private final File path;
    private final String treeFileName;

    public ModuleManager(JSONObject obj, Defines defines) throws JSONException {
        String pathS = defines.parse(obj.getString("path"));
        try {
            pathS = (new File(pathS)).getCanonicalPath();
        } catch (IOException e) {
            System.out.println("'" + pathS + "' not found");
            System.exit(-1);
        }
        this.path = new File(pathS);
        treeFileName = defines.parse(obj.getString("tree"));
    }

    public File getPath() {
        return path;
    }

    public String getTreeFileName() {
        return treeFileName;
    }

    private String getExtension(final File file) {
        String fullPath = "";
        try {
            fullPath = file.getCanonicalPath();
        } catch (IOException e) {
            System.out.print(e.getMessage());
        }
        final int dot = fullPath.lastIndexOf(".");
        return fullPath.substring(dot + 1);
    }

    public void cleanModules() {
        // A failed mkdirs prints ERROR but the run goes on.
        if (!path.exists()) {
            System.out.println("  '" + path + "' not exists");
            System.out.print("  creating '" + path + "' ..... ");
            System.out.println(path.mkdirs() ? "OK" : "ERROR");
        }
        final File[] children = path.listFiles();
        if (children != null) {
            // Only .js files directly in the folder are deleted; subfolders and other files stay.
            for (File child : children) {
                if (child.isFile()) {
                    if (getExtension(child).equals("js")) {
                        System.out.print("  deleting '" + child + "' ..... ");
                        System.out.println(child.delete() ? "OK" : "ERROR");
                    }
                }
            }
        }
    }
    private final String START_MODULE_INFO = "var MODULE_INFO = {";
    private final String END_MODULE_INFO = "};";
    private final String START_MODULE_URIS = "var MODULE_URIS = {";
    private final String END_MODULE_URIS = "};";

    public void generateTree(final List<Module> modules) throws IOException {

        // The tree file is overwritten each run; a missing folder makes this throw IOException.
        FileOutputStream fstream = new FileOutputStream(new File(path, treeFileName));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fstream));

        boolean isFirst = true;
        bw.write(START_MODULE_INFO);
        for (final Module module : modules) {
            final StringBuffer req = new StringBuffer();
            final List<String> reqs = module.getRequired();
            boolean isFirstR = true;
            for (final String reqq : reqs) {
                // Required names are written in double quotes, separated by commas with no spaces.
                req.append((isFirstR ? "\"" : (",\"")) + reqq + "\"");
                isFirstR = false;
            }
            // For modules core and app, with app requiring core, the file reads: var MODULE_INFO =
            // {'core':[],'app':["core"]};var MODULE_URIS =
            // {'core':['./core.js'],'app':['./app.js']};
            bw.write((isFirst ? "'" : (",'")) + module.getName() + "':[" + req + "]");
            isFirst = false;
        }
        bw.write(END_MODULE_INFO);
        
        bw.write(START_MODULE_URIS);
        isFirst = true;
        for (final Module module : modules) {
            // Each address is the module name plus .js, written as a relative './' path.
            bw.write((isFirst ? "'" : (",'")) + module.getName() + "':['./" + module.getName() + ".js']");
            isFirst = false;
        }
        bw.write(END_MODULE_URIS);
        
        bw.flush();
        bw.close();
        fstream.flush();
        fstream.close();
    }
}
