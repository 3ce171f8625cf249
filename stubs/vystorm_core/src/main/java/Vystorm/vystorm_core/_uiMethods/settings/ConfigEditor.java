// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the config editor and its console command "config".
package Vystorm.vystorm_core._uiMethods.settings;

import Vystorm.vystorm_core.lang.Lang;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * "config <plugin> [path prefix]" lists the editable values; "config <plugin> <path> <value>"
 * checks the value against its choices or range, saves the file and runs the reload callback. When
 * that throws, the file is written back as it was and reloaded again.
 */
final class ConfigEditor implements ConfigEditorInterface {
    private static final class Entry {
        String label;
        String description;
        double min = Double.NaN;
        double max;
        double step;
        Map<String, String> choices;
        boolean feature;
    }

    private static final class Target {
        File file;
        Runnable reload;
        boolean all;
        final Map<String, Entry> entries = new LinkedHashMap<>();
    }

    private final Logger log;
    private final Map<String, Target> targets = new ConcurrentSkipListMap<>();

    ConfigEditor(Logger log) {
        this.log = log;
        Bukkit.getServer().getCommandMap().register("vystorm_core", new Command("config") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                sender.sendMessage(sender.hasPermission("vystorm_core.config") ? run(sender, args) : "You may not edit configs.");
                return true;
            }
        });
    }

    private Target target(Plugin plugin) {
        return targets.computeIfAbsent(plugin.getName().toLowerCase(Locale.ROOT), name -> new Target());
    }

    private synchronized Entry entry(Plugin plugin, String path) {
        return target(plugin).entries.computeIfAbsent(path, p -> new Entry());
    }

    @Override
    public synchronized void register(Plugin plugin, String fileName, Runnable reload) {
        Target target = target(plugin);
        target.file = new File(plugin.getDataFolder(), fileName);
        target.reload = reload;
    }

    @Override
    public synchronized void registerAll(Plugin plugin, Runnable reload) {
        Target target = target(plugin);
        if (target.file == null) target.file = new File(plugin.getDataFolder(), "config.yml");
        target.reload = reload;
        target.all = true;
    }

    @Override
    public void label(Plugin plugin, String path, String label, String description) {
        Entry entry = entry(plugin, path);
        entry.label = label;
        entry.description = description;
    }

    @Override
    public void range(Plugin plugin, String path, double min, double max, double step) {
        Entry entry = entry(plugin, path);
        entry.min = min;
        entry.max = max;
        entry.step = step;
    }

    @Override
    public void choices(Plugin plugin, String path, Map<String, String> choices) {
        entry(plugin, path).choices = new LinkedHashMap<>(choices);
    }

    @Override
    public void feature(Plugin plugin, String path, String label, String description) {
        label(plugin, path, label, description);
        entry(plugin, path).feature = true;
    }

    private synchronized String run(CommandSender sender, String[] args) {
        if (args.length == 0) return "config <plugin> [path prefix] | config <plugin> <path> <value>; editable: " + targets.keySet();
        Target target = targets.get(args[0].toLowerCase(Locale.ROOT));
        if (target == null || target.file == null || target.reload == null) return "No editable config for " + args[0] + ".";
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(target.file);
        } catch (IOException | InvalidConfigurationException unreadable) {
            return target.file.getName() + " cannot be read (" + unreadable.getMessage() + "); nothing changed.";
        }
        if (args.length >= 3) return edit(target, yaml, args[1], String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        String prefix = args.length == 2 ? args[1] : "";
        Set<String> paths = new LinkedHashSet<>();
        if (target.all) for (String path : yaml.getKeys(true)) if (!yaml.isConfigurationSection(path)) paths.add(path);
        paths.addAll(target.entries.keySet());
        paths.removeIf(path -> !path.startsWith(prefix));
        StringBuilder out = new StringBuilder(target.file.getName() + " of " + args[0] + ":");
        for (String path : paths) {
            Entry entry = target.entries.get(path);
            out.append("\n ").append(path).append(" = ").append(yaml.get(path));
            if (entry == null) continue;
            out.append("  [").append(hint(entry, sender)).append("] ").append(Lang.resolveRef(entry.label, sender));
            if (paths.size() == 1 && entry.description != null) out.append("\n ").append(Lang.resolveRef(entry.description, sender));
        }
        return out.toString();
    }

    private static String hint(Entry entry, CommandSender viewer) {
        if (entry.choices != null) return Setting.choices(entry.choices, viewer);
        if (!Double.isNaN(entry.min)) return number(entry.min) + ".." + number(entry.max) + " step " + number(entry.step);
        return entry.feature ? "true|false, feature" : "";
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private String edit(Target target, YamlConfiguration yaml, String path, String text) {
        Entry entry = target.entries.get(path);
        Object current = yaml.get(path);
        if (yaml.isConfigurationSection(path) || entry == null && (!target.all || current == null)) {
            return "No editable value " + path + ".";
        }
        Object value;
        if (entry != null && entry.choices != null) {
            if (!entry.choices.containsKey(text)) return "Expected one of " + entry.choices.keySet() + ".";
            value = text;
        } else if (entry != null && !Double.isNaN(entry.min)) {
            double number = Setting.inRange(text, false, entry.min, entry.max, entry.step);
            if (Double.isNaN(number)) {
                return "Expected a number from " + number(entry.min) + " to " + number(entry.max) + " in steps of " + number(entry.step) + ".";
            }
            boolean whole = entry.min == Math.rint(entry.min) && entry.step == Math.rint(entry.step) && !(current instanceof Double);
            value = whole ? (Object) (int) Math.round(number) : number;
        } else if (entry != null && entry.feature || current instanceof Boolean) {
            if (!text.equals("true") && !text.equals("false")) return "Expected true or false.";
            value = Boolean.parseBoolean(text);
        } else if (current instanceof List) {
            value = Arrays.stream(text.replaceAll("^\\[|]$", "").split(",")).map(String::strip).filter(word -> !word.isEmpty()).toList();
        } else if (current instanceof Number) {
            try {
                value = current instanceof Double ? (Object) Double.parseDouble(text) : Integer.parseInt(text);
            } catch (NumberFormatException notNumber) {
                return "Expected a " + (current instanceof Double ? "number." : "whole number.");
            }
        } else {
            value = text;
        }
        byte[] before;
        try {
            before = Files.readAllBytes(target.file.toPath());
            yaml.set(path, value);
            yaml.save(target.file);
        } catch (IOException failure) {
            return target.file.getName() + " could not be written: " + failure.getMessage();
        }
        try {
            target.reload.run();
        } catch (RuntimeException rejected) {
            try {
                Files.write(target.file.toPath(), before);
                target.reload.run();
            } catch (IOException | RuntimeException failure) {
                log.warning("Restoring " + target.file + " after a rejected edit failed: " + failure);
            }
            return "Rejected: " + rejected.getMessage() + " (" + target.file.getName() + " is back as it was)";
        }
        return path + " = " + value + " saved and reloaded.";
    }
}
