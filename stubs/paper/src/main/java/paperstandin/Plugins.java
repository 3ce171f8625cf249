// Stand-in for the Paper server (not Paper): loads plugins/*.jar by plugin.yml in depend/softdepend order,
// enables and disables them, and passes events to their listeners.
package paperstandin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class Plugins implements PluginManager {
    private final StandinServer server;
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final PluginLogger log = new PluginLogger("Server");

    Plugins(StandinServer server) {
        this.server = server;
    }

    void load(Path folder) {
        Map<String, Path> jars = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    var entry = file.getJarEntry("plugin.yml");
                    if (entry == null) throw new InvalidDescriptionException("no plugin.yml");
                    try (InputStream in = file.getInputStream(entry)) {
                        PluginDescriptionFile d = new PluginDescriptionFile(in);
                        if (descriptions.putIfAbsent(d.getName(), d) != null) {
                            throw new InvalidDescriptionException("a second plug-in named " + d.getName());
                        }
                        jars.put(d.getName(), jar);
                    }
                } catch (IOException | InvalidDescriptionException bad) {
                    log.severe("Could not load " + jar.getFileName() + ": " + bad.getMessage());
                }
            }
        } catch (IOException failure) {
            log.log(Level.SEVERE, "Cannot list " + folder, failure);
        }
        Set<String> done = new LinkedHashSet<>();
        // Only depend and softdepend set the order here; loadbefore in plugin.yml is not read,
        // while Bukkit loads a plug-in before the ones it names there.
        for (String name : descriptions.keySet()) order(name, descriptions, done, new HashSet<>());
        for (String name : done) {
            PluginDescriptionFile d = descriptions.get(name);
            try {
                PluginLoader loader = new PluginLoader(jars.get(name), d,
                        folder.resolve(name).toFile(), loaders);
                loaders.add(loader);
                plugins.add(loader.create());
                log.info("Loaded " + name + " v" + d.getVersion());
            } catch (ReflectiveOperationException | IOException | LinkageError | RuntimeException failure) {
                log.log(Level.SEVERE, "Could not load " + name, failure);
            }
        }
    }

    /** Depth-first: dependencies (present soft ones too) before the plug-in; missing hard ones skip it. */
    private boolean order(String name, Map<String, PluginDescriptionFile> all, Set<String> done, Set<String> visiting) {
        if (done.contains(name)) return true;
        PluginDescriptionFile d = all.get(name);
        if (d == null || !visiting.add(name)) return false;
        for (String dep : d.getDepend()) {
            if (!order(dep, all, done, visiting)) {
                log.severe("Could not load " + name + ": missing or circular dependency " + dep);
                return false;
            }
        }
        for (String soft : d.getSoftDepend()) if (all.containsKey(soft)) order(soft, all, done, visiting);
        done.add(name);
        return true;
    }

    void enableAll() {
        for (JavaPlugin p : plugins) enable(p);
    }

    private void enable(JavaPlugin p) {
        log.info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            p.setEnabled(true);
        } catch (Throwable failure) {
            log.log(Level.SEVERE, "Error enabling " + p.getName(), failure);
            disablePlugin(p);
            return;
        }
        callEvent(new PluginEnableEvent(p));
    }

    void disableAll() {
        for (JavaPlugin p : plugins.reversed()) disablePlugin(p);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        log.info("Disabling " + plugin.getName());
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failure) {
            log.log(Level.SEVERE, "Error disabling " + plugin.getName(), failure);
        }
        server.scheduler().cancelTasks(plugin);
        for (StandinWorld w : server.worlds()) w.removeTickets(plugin);
        HandlerList.unregisterAll(plugin);
    }

    void close() {
        for (PluginLoader l : loaders) {
            try {
                l.close();
            } catch (IOException ignored) {
                // the jar stays open until exit
            }
        }
    }

    /** Whether a player has the permission: ops have all; others those a plug-in declares as default true or not op. */
    boolean permitted(String permission, boolean op) {
        // Ops pass every check here, even for a permission that a plug-in declares as default
        // false or not op, which Bukkit withholds from ops.
        if (op) return true;
        for (JavaPlugin p : plugins) {
            String d = p.getDescription().permissionDefaults().get(permission);
            if (d != null) return d.equalsIgnoreCase("true") || d.equalsIgnoreCase("not op");
        }
        return false;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(Plugin[]::new);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                log.severe(plugin.getName() + " has an invalid @EventHandler " + m);
                continue;
            }
            m.setAccessible(true);
            registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, h.priority(), (l, e) -> {
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException thrown) {
                    throw new EventException(thrown.getCause());
                } catch (IllegalAccessException impossible) {
                    throw new EventException(impossible);
                }
            }, plugin, h.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // Bukkit throws IllegalPluginAccessException for this case; this stub throws
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        handlers(type).register(new Handler(type, listener, priority, executor, plugin, ignoreCancelled));
    }

    /** The list of the nearest class from the type upward that declares getHandlerList(). */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException notHere) {
                // try the superclass
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot read the handler list of " + c.getName(), failure);
            }
        }
        // Bukkit throws IllegalPluginAccessException when no handler list is found; this stub
        // throws IllegalStateException.
        throw new IllegalStateException("Unable to find handler list for event " + type.getName());
    }

    @Override
    public void callEvent(Event event) {
        // Only the thread is checked, not Event.isAsynchronous. An asynchronous event fired off
        // the main thread throws here, and one fired on the main thread is let through. Bukkit
        // requires asynchronous events to come from off the main thread.
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously (main thread)");
        }
        for (Handler h : event.getHandlers().handlers()) {
            try {
                h.call(event);
            } catch (EventException | RuntimeException | LinkageError failure) {
                Throwable cause = failure instanceof EventException ? failure.getCause() : failure;
                log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(),
                        cause);
            }
        }
    }
}
