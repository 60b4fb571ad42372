/*
 * Keeps text substitutions keyed by %name% and applies them to config strings by plain
 * replacement.
 */
package gcm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Defines {

    private final Map<String, String> defines = new HashMap<String, String>();

    public void add(final JSONObject definesJSON, final Boolean replace) throws JSONException {
        if (definesJSON != null) {
            final Iterator<String> iter = definesJSON.keys();
            while (iter.hasNext()) {
                final String key = iter.next();
                // With replace false, a key already present, such as one from -D, is left as it
                // is.
                if (!replace && defines.containsKey("%" + key + "%")) {
                    continue;
                }
                add(key, definesJSON.getString(key));
            }
        }
    }

    /**
     * Stores the key wrapped in percent signs, overwriting any earlier value.
     */
    public void add(final String key, final String value) {
        defines.put("%" + key + "%", value);
    }

    public String parse(final String inputS) {
        String result = inputS;
        if (result == null) {
            return result;
        }
        for (final String key : defines.keySet()) {
            // Each token is replaced by its value, so with out=build, '%out%/js' becomes
            // 'build/js'; unknown tokens stay in the text.
            result = result.replace(key, defines.get(key));
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        for (String key : defines.keySet()) {
            sb.append("   '" + key + "' = '" + defines.get(key) + "'");
            sb.append("\n");
        }
        return sb.toString();
    }
}
