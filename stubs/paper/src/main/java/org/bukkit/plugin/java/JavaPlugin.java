// Stand-in for the Paper API (not Paper): base class of a plug-in's main class, created by the server's
// plug-in class loader, which supplies its description, jar and data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import paperstandin.PluginLoader;
import paperstandin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
    private final PluginLoader loader;
    private final Logger logger;
    private final File configFile;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginLoader l)) {
            throw new IllegalStateException("JavaPlugin needs the server's plug-in class loader");
        }
        loader = l;
        logger = new PluginLogger(getName());
        configFile = new File(getDataFolder(), "config.yml");
    }

    /** The plug-in whose jar holds the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        if (!(type.getClassLoader() instanceof PluginLoader l)) {
            throw new IllegalArgumentException(type + " is not from a plug-in");
        }
        if (l.plugin() == null) throw new IllegalStateException("Plug-in of " + type + " not created yet");
        return l.plugin();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Called by the server. */
    public final void setEnabled(boolean enabled) {
        // Public in this stub, while Bukkit's JavaPlugin declares setEnabled protected.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return getDescription().getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return loader.description();
    }

    @Override
    public final File getDataFolder() {
        return loader.dataFolder();
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return Bukkit.getServer();
    }

    /** A resource of the plug-in's own jar, or null. */
    @Override
    public final InputStream getResource(String name) {
        URL url = loader.findResource(name);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException unreadable) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        File out = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("No resource " + path + " in " + getName());
            // An existing file is kept silently here; Bukkit keeps it too but logs a warning that
            // the file already exists.
            if (out.exists() && !replace) return;
            Files.createDirectories(out.toPath().getParent());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "Could not save " + out, failure);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml of the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "Could not save " + configFile, failure);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }
}
