// Stand-in for the Paper server (not Paper): the class loader of one plug-in jar. Classes of its own jar come
// first, then those of the other plug-ins, then the server's; resources of getResource come from its own jar.
package paperstandin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final List<PluginLoader> all;
    private volatile JavaPlugin plugin;

    PluginLoader(Path jar, PluginDescriptionFile description, File dataFolder, List<PluginLoader> all)
            throws MalformedURLException {
        super(new URL[] {jar.toUri().toURL()}, StandinServer.class.getClassLoader());
        this.description = description;
        this.dataFolder = dataFolder;
        this.all = all;
    }

    public PluginDescriptionFile description() {
        return description;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    JavaPlugin create() throws ReflectiveOperationException {
        plugin = Class.forName(description.getMain(), true, this).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        return plugin;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> c = own(name);
        for (int i = 0; c == null && i < all.size(); i++) {
            if (all.get(i) != this) c = all.get(i).own(name);
        }
        if (c == null) c = getParent().loadClass(name);
        if (resolve) resolveClass(c);
        return c;
    }

    /** The class when this loader's jar has it, else null. */
    private Class<?> own(String name) throws ClassNotFoundException {
        if (findResource(name.replace('.', '/') + ".class") == null) return null;
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            return c != null ? c : findClass(name);
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
