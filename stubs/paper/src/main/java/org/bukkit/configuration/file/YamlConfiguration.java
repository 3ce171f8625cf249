// Stand-in for the Bukkit configuration API (not Bukkit): a configuration in YAML, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** Comments are not kept: only the header set through options() is written. */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            // A Yaml instance per call: SnakeYAML's are not thread-safe, and saves run async.
            top = new Yaml(new SafeConstructor(new LoaderOptions())).load(new StringReader(contents));
        } catch (YAMLException failure) {
            throw new InvalidConfigurationException(failure);
        }
        if (top != null && !(top instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (String key : getKeys(false)) set(key, null);
        if (top != null) fill(this, (Map<?, ?>) top);
    }

    /** Nested maps become sections; keys become strings (YAML's true or 5 become "true" or "5"). */
    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> map) fill(section.createSection(String.valueOf(key)), map);
            else section.set(String.valueOf(key), value);
        });
    }

    /** Block style with a 2-space indent, after the header lines as comments; "" when empty. */
    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder out = new StringBuilder();
        options().header.forEach(line -> out.append("# ").append(line).append('\n'));
        if (!out.isEmpty()) out.append('\n');
        Map<?, ?> values = (Map<?, ?>) plain(this);
        if (!values.isEmpty()) out.append(new Yaml(dump).dump(values));
        return out.toString();
    }

    private static Object plain(Object value) {
        if (!(value instanceof ConfigurationSection section)) return value;
        Map<String, Object> map = new LinkedHashMap<>();
        section.getValues(false).forEach((key, v) -> map.put(key, plain(v)));
        return map;
    }

    /** The file's values; a missing file gives an empty configuration, a broken one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // no file: empty, as in Bukkit
        } catch (IOException | InvalidConfigurationException failure) {
            LOG.log(Level.SEVERE, "Cannot load " + file, failure);
        }
        return config;
    }

    /** The reader's values (a packaged resource); a broken one is logged and gives what was read. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException failure) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", failure);
        }
        return config;
    }
}
