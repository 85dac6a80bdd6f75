// Stand-in for the proxy core library (libbox), not served by any registry: its static entry
// points. checkConfig really parses and checks a config; the HTTP client makes real requests;
// the core service (CoreService) checks and "runs" a config and logs what it runs, but moves no
// traffic.
package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Libbox {
    private static final String VERSION = "1.0.0-standin";
    private static volatile String locale = "en_US";
    private static CoreService running; // guarded by Libbox.class

    private Libbox() {
    }

    public static String version() {
        return VERSION;
    }

    public static void setLocale(String value) {
        locale = value;
    }

    /**
     * Throws an Exception naming the first problem unless content is a JSON object with a
     * non-empty "outbounds" array of objects, each with a non-empty string "type" and a unique
     * non-empty string "tag"; "inbounds", if present, an array of objects each with a non-empty
     * string "type"; "route", if present, an object whose "final", if present, is an outbound
     * tag; "log", if present, an object.
     */
    public static void checkConfig(String content) throws Exception {
        parseConfig(content);
    }

    public static HTTPClient newHTTPClient() {
        return new HTTPClient();
    }

    public static StandaloneCommandClient newStandaloneCommandClient() {
        return new StandaloneCommandClient();
    }

    public static CoreService newService(ConfigSource source) {
        if (source == null) {
            throw new IllegalArgumentException("config source is null");
        }
        return new CoreService(source);
    }

    /** The started service, or null when none runs. */
    public static synchronized CoreService runningService() {
        return running;
    }

    /** Makes service the running one and returns the one it replaces (or null). */
    static synchronized CoreService setRunning(CoreService service) {
        CoreService previous = running;
        running = service;
        return previous;
    }

    /** Clears the running service if it is still the given one. */
    static synchronized void clearRunning(CoreService service) {
        if (running == service) {
            running = null;
        }
    }

    /** checkConfig's rule; returns the parsed object for CoreService to describe. */
    static JSONObject parseConfig(String content) throws Exception {
        if (content == null || content.trim().isEmpty()) {
            throw new Exception("invalid config: empty content");
        }
        JSONObject config;
        try {
            JSONTokener tokener = new JSONTokener(content);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject)) {
                throw new Exception("invalid config: not a JSON object");
            }
            if (tokener.nextClean() != 0) {
                throw new Exception("invalid config: unexpected content after the JSON object");
            }
            config = (JSONObject) value;
        } catch (JSONException e) {
            throw new Exception("invalid config: not JSON: " + e.getMessage(), e);
        }

        Object outbounds = config.opt("outbounds");
        if (!(outbounds instanceof JSONArray) || ((JSONArray) outbounds).length() == 0) {
            throw new Exception("invalid config: \"outbounds\" must be a non-empty array");
        }
        Set<String> tags = new HashSet<>();
        JSONArray outArray = (JSONArray) outbounds;
        for (int i = 0; i < outArray.length(); i++) {
            JSONObject outbound = objectAt(outArray, i, "outbounds");
            requireString(outbound, "type", "outbounds[" + i + "]");
            String tag = requireString(outbound, "tag", "outbounds[" + i + "]");
            if (!tags.add(tag)) {
                throw new Exception("invalid config: duplicate outbound tag \"" + tag + "\"");
            }
        }

        if (config.has("inbounds")) {
            Object inbounds = config.opt("inbounds");
            if (!(inbounds instanceof JSONArray)) {
                throw new Exception("invalid config: \"inbounds\" must be an array");
            }
            JSONArray inArray = (JSONArray) inbounds;
            for (int i = 0; i < inArray.length(); i++) {
                requireString(objectAt(inArray, i, "inbounds"), "type", "inbounds[" + i + "]");
            }
        }

        if (config.has("route")) {
            Object route = config.opt("route");
            if (!(route instanceof JSONObject)) {
                throw new Exception("invalid config: \"route\" must be an object");
            }
            JSONObject routeObject = (JSONObject) route;
            if (routeObject.has("final")) {
                Object fin = routeObject.opt("final");
                if (!(fin instanceof String)) {
                    throw new Exception("invalid config: route.final must be a string");
                }
                if (!tags.contains(fin)) {
                    throw new Exception("invalid config: route.final \"" + fin + "\" names no outbound tag");
                }
            }
        }

        if (config.has("log") && !(config.opt("log") instanceof JSONObject)) {
            throw new Exception("invalid config: \"log\" must be an object");
        }
        return config;
    }

    private static JSONObject objectAt(JSONArray array, int index, String name) throws Exception {
        Object item = array.opt(index);
        if (!(item instanceof JSONObject)) {
            throw new Exception("invalid config: " + name + "[" + index + "] must be an object");
        }
        return (JSONObject) item;
    }

    private static String requireString(JSONObject object, String key, String where) throws Exception {
        Object value = object.opt(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new Exception("invalid config: " + where + "." + key + " must be a non-empty string");
        }
        return (String) value;
    }
}
