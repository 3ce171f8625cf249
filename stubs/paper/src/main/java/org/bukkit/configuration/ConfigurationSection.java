// Stand-in for the Bukkit configuration API (not Bukkit): a section of values addressed by '.'-separated paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    /** Whether the path has a value here or in the defaults. */
    boolean contains(String path);

    /** Whether the path has a value of its own, defaults not counted. */
    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** A null value removes the path. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    boolean isString(String path);

    boolean isList(String path);

    boolean isConfigurationSection(String path);

    List<?> getList(String path);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
