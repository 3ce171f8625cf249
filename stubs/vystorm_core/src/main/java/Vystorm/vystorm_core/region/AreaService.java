// Stand-in for vystorm_core (replacement written from CustomTrees' calls): regions, area flags and the console command "region".
package Vystorm.vystorm_core.region;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.lang.Lang;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Admin regions are boxes added with "region add" and kept in regions.yml of vystorm_core; plug-in
 * regions live only while registered.
 */
public final class AreaService {
    private static final String CONSOLE = "console";
    private static final String USAGE = "region list | flags | add <id> <world> <x1> <y1> <z1> <x2> <y2> <z2> [priority] [kind]"
            + " | remove <id> | flag <id> <flag> <true|false|unset>";

    private final CorePlugin core;
    private final RegionService regions = new RegionService();
    private final AreaFlags flags = new AreaFlags(regions);
    private final File file;

    public AreaService(CorePlugin core) {
        this.core = core;
        this.file = new File(core.getDataFolder(), "regions.yml");
        load();
        Bukkit.getServer().getCommandMap().register("vystorm_core", new Command("region") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (!sender.hasPermission("vystorm_core.region")) sender.sendMessage("You may not manage regions.");
                else sender.sendMessage(run(sender, args));
                return true;
            }
        });
    }

    public RegionService regions() {
        return regions;
    }

    public AreaFlags flags() {
        return flags;
    }

    private String run(CommandSender sender, String[] args) {
        String verb = args.length == 0 ? "" : args[0];
        try {
            switch (verb) {
                case "list" -> {
                    StringBuilder out = new StringBuilder("Regions:");
                    for (RegionService.Entry entry : regions.entries()) {
                        Region r = entry.region();
                        RegionShape s = r.shape();
                        World world = Bukkit.getWorld(s.world());
                        out.append("\n ").append(r.kind()).append('/').append(r.id()).append(" by ").append(entry.owner())
                                .append(", priority ").append(r.priority()).append(", ")
                                .append(world == null ? s.world() : world.getName()).append(' ')
                                .append(s.minX()).append(' ').append(s.minY()).append(' ').append(s.minZ()).append(" .. ")
                                .append(s.maxX()).append(' ').append(s.maxY()).append(' ').append(s.maxZ())
                                .append(", flags ").append(r.flags()).append(r.attributes().isEmpty() ? "" : ", " + r.attributes());
                    }
                    return out.toString();
                }
                case "flags" -> {
                    StringBuilder out = new StringBuilder("Area flags (default: allowed):");
                    for (AreaFlag f : flags.all()) {
                        out.append("\n ").append(f.id).append(" [").append(f.kind).append(", ").append(f.owner).append("] ")
                                .append(Lang.resolveRef(f.label, sender)).append(": ").append(Lang.resolveRef(f.description, sender));
                    }
                    return out.toString();
                }
                case "add" -> {
                    if (args.length < 9 || args.length > 11 || !args[1].matches("[A-Za-z0-9_-]+")) return USAGE;
                    World world = Bukkit.getWorld(args[2]);
                    if (world == null) return "No world " + args[2] + ".";
                    int[] c = Arrays.stream(args, 3, 9).mapToInt(Integer::parseInt).toArray();
                    Region region = Region.of(args.length > 10 ? args[10] : "admin", args[1], new RegionShape.Cuboid(world.getUID(),
                            Math.min(c[0], c[3]), Math.min(c[1], c[4]), Math.min(c[2], c[5]),
                            Math.max(c[0], c[3]), Math.max(c[1], c[4]), Math.max(c[2], c[5])))
                            .withPriority(args.length > 9 ? Integer.parseInt(args[9]) : 0);
                    Region old = console(args[1]);
                    if (old != null) regions.unregister(old.kind(), old.id());
                    regions.put(CONSOLE, old == null ? region : region.withFlags(old.flags()));
                    save();
                    return "Region " + region.kind() + "/" + args[1] + " added.";
                }
                case "remove" -> {
                    Region old = args.length == 2 ? console(args[1]) : null;
                    if (old == null) return args.length == 2 ? "No admin region " + args[1] + "." : USAGE;
                    regions.unregister(old.kind(), old.id());
                    save();
                    return "Region " + args[1] + " removed.";
                }
                case "flag" -> {
                    Region old = args.length == 4 ? console(args[1]) : null;
                    if (old == null) return args.length == 4 ? "No admin region " + args[1] + "." : USAGE;
                    Map<String, Boolean> changed = new HashMap<>(old.flags());
                    switch (args[3]) {
                        case "true", "false" -> changed.put(args[2], Boolean.parseBoolean(args[3]));
                        case "unset" -> changed.remove(args[2]);
                        default -> { return USAGE; }
                    }
                    regions.put(CONSOLE, old.withFlags(changed));
                    save();
                    return "Region " + args[1] + " flags: " + changed;
                }
                default -> { return USAGE; }
            }
        } catch (NumberFormatException notNumber) {
            return USAGE;
        }
    }

    private Region console(String id) {
        for (RegionService.Entry entry : regions.entries()) {
            if (entry.owner().equals(CONSOLE) && entry.region().id().equals(id)) return entry.region();
        }
        return null;
    }

    private void load() {
        ConfigurationSection all = YamlConfiguration.loadConfiguration(file).getConfigurationSection("regions");
        if (all == null) return;
        for (String id : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(id);
            World world = Bukkit.getWorld(s.getString("world", ""));
            if (world == null) {
                core.getLogger().warning("regions.yml: region " + id + " is in an unknown world and stays unloaded.");
                continue;
            }
            Map<String, Boolean> set = new HashMap<>();
            ConfigurationSection f = s.getConfigurationSection("flags");
            if (f != null) for (String flag : f.getKeys(false)) set.put(flag, f.getBoolean(flag));
            regions.put(CONSOLE, Region.of(s.getString("kind", "admin"), id, new RegionShape.Cuboid(world.getUID(),
                    s.getInt("min-x"), s.getInt("min-y"), s.getInt("min-z"), s.getInt("max-x"), s.getInt("max-y"), s.getInt("max-z")))
                    .withPriority(s.getInt("priority")).withFlags(set));
        }
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (RegionService.Entry entry : regions.entries()) {
            if (!entry.owner().equals(CONSOLE) || !(entry.region().shape() instanceof RegionShape.Cuboid box)) continue;
            String p = "regions." + entry.region().id() + ".";
            World world = Bukkit.getWorld(box.world());
            yaml.set(p + "kind", entry.region().kind());
            yaml.set(p + "world", world == null ? box.world().toString() : world.getName());
            yaml.set(p + "min-x", box.minX());
            yaml.set(p + "min-y", box.minY());
            yaml.set(p + "min-z", box.minZ());
            yaml.set(p + "max-x", box.maxX());
            yaml.set(p + "max-y", box.maxY());
            yaml.set(p + "max-z", box.maxZ());
            yaml.set(p + "priority", entry.region().priority());
            entry.region().flags().forEach((flag, value) -> yaml.set(p + "flags." + flag, value));
        }
        try {
            yaml.save(file);
        } catch (IOException failure) {
            core.getLogger().warning("regions.yml could not be written: " + failure.getMessage());
        }
    }
}
