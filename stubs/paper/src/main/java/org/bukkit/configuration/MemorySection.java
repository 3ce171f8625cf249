// Stand-in for the Bukkit configuration API (not Bukkit): a section held in memory, keys in insertion order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Getters without a default fall back to the root's defaults at the same full path, as in
 * Bukkit; getters with a default, isSet and getKeys/getValues see only the section's own values.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String path;

    /** The root section: a MemoryConfiguration. */
    MemorySection() {
        root = (MemoryConfiguration) this;
        path = "";
    }

    MemorySection(MemoryConfiguration root, String path) {
        this.root = root;
        this.path = path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            out.put(key, value);
            if (deep && value instanceof ConfigurationSection section) {
                section.getValues(true).forEach((sub, v) -> out.put(key + '.' + sub, v));
            }
        });
        return out;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        Object value = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return value == null ? def : value;
        // Only an own section is walked into; defaults never create sections on a read.
        return value instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        Object sub = map.get(head);
        if (!(sub instanceof ConfigurationSection)) {
            if (value == null) return;
            sub = createSection(head);
        }
        ((ConfigurationSection) sub).set(path.substring(dot + 1), value);
    }

    /** An empty section at the path, replacing what was there. */
    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection(root, fullPath(path));
        set(path, section);
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, Objects.toString(getDefault(path), null));
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, fallback(path, Number.class, 0).intValue());
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, fallback(path, Number.class, 0).longValue());
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, fallback(path, Number.class, 0).doubleValue());
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, fallback(path, Boolean.class, false));
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<?> getList(String path) {
        List<?> def = fallback(path, List.class, null);
        return get(path, def) instanceof List<?> list ? list : def;
    }

    /** Strings, plus numbers and booleans as text; other entries are left out. */
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(String.valueOf(o));
        }
        return out;
    }

    /** Numbers cut to int and strings that parse; other entries are left out. */
    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) {
            if (o instanceof Number n) {
                out.add(n.intValue());
            } else if (o instanceof String s) {
                try {
                    out.add(Integer.valueOf(s));
                } catch (NumberFormatException skipped) {
                    // not a number: left out, as Bukkit does
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) {
            if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    /**
     * The own section, or null when the path holds something else. When only the defaults
     * have a section there, an empty own section is created whose getters read the defaults.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    private List<?> listOrEmpty(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list;
    }

    private Object getDefault(String path) {
        return root.defaults == null ? null : root.defaults.get(fullPath(path));
    }

    private <T> T fallback(String path, Class<T> type, T otherwise) {
        Object def = getDefault(path);
        return type.isInstance(def) ? type.cast(def) : otherwise;
    }

    private String fullPath(String key) {
        return path.isEmpty() ? key : path + '.' + key;
    }
}
