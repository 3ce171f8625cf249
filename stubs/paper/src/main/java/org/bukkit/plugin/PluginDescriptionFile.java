// Stand-in for the Paper API (not Paper): what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, String> permissionDefaults = new HashMap<>();

    /** Reads plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream yaml) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            map = new Yaml().load(yaml);
        } catch (RuntimeException bad) {
            throw new InvalidDescriptionException("plugin.yml is no valid YAML: " + bad.getMessage());
        }
        if (map == null || !(map.get("name") instanceof String n) || map.get("version") == null
                || !(map.get("main") instanceof String m)) {
            throw new InvalidDescriptionException("plugin.yml needs name, version and main");
        }
        // Any name string is kept as it is; Bukkit also rejects names with characters other than
        // letters, digits, space, underscore, dot and hyphen.
        name = n;
        version = String.valueOf(map.get("version"));
        main = m;
        depend = names(map.get("depend"));
        softDepend = names(map.get("softdepend"));
        if (map.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((perm, spec) -> permissionDefaults.put(String.valueOf(perm),
                    spec instanceof Map<?, ?> s && s.get("default") != null ? String.valueOf(s.get("default")) : "op"));
        }
    }

    private static List<String> names(Object value) {
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    /** Stand-in: the "default" of each permission the plug-in declares (true, false, op, not op). */
    public Map<String, String> permissionDefaults() {
        return permissionDefaults;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }
}
