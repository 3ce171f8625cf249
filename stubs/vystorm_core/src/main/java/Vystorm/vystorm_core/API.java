// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the bound API and its small services.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderService;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureGenerator;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureGeneratorInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.DialogService;
import Vystorm.vystorm_core._uiMethods.GuiService;
import Vystorm.vystorm_core._uiMethods.settings.SettingsService;
import Vystorm.vystorm_core.commands.CommandService;
import Vystorm.vystorm_core.compat.CompatService;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.loot.LootInterface;
import Vystorm.vystorm_core.loot.LootService;
import Vystorm.vystorm_core.region.AreaService;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.web.WebService;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class API {
    private final CorePlugin core;
    private final StructureGeneratorInterface structures = new StructureGenerator();
    private final GuiService gui;
    private final DialogService dialogs = new DialogService();
    private final SettingsService settings;
    private final PlaceholderInterface placeholders;
    private final LootInterface loot = new LootService();
    private final AreaService area;
    private final WebService web;
    private final CommandService commands;
    private final CompatService compat = new CompatService();
    private final EventStages stages = new EventStages();
    private final ChatButtons chat;

    API(CorePlugin core) {
        this.core = core;
        gui = new GuiService(core);
        settings = new SettingsService(core);
        placeholders = new PlaceholderService(core);
        area = new AreaService(core);
        web = new WebService(core);
        commands = new CommandService(core.lang());
        chat = new ChatButtons(core.lang(), gui, settings);
    }

    void close() {
        gui.close();
        dialogs.close();
        settings.close();
        web.close();
    }

    public Admin admin() { return new Admin(); }
    public AreaService area() { return area; }
    public CommandService command() { return commands; }
    public CompatService compat() { return compat; }
    public Data data() { return new Data(); }
    public DialogService dialogs() { return dialogs; }
    public GuiService gui() { return gui; }
    public InventoryEvents inventoryEvents() { return new InventoryEvents(); }
    public Langs lang() { return new Langs(); }
    public LootInterface loot() { return loot; }
    public Message message() { return new Message(); }
    public Particles particle() { return new Particles(); }
    public PlaceholderInterface placeholders() { return placeholders; }
    public Players player() { return new Players(); }
    public Priority priority() { return new Priority(); }
    public SettingsService settings() { return settings; }
    public StructureGeneratorInterface structureGenerator() { return structures; }
    public Tasks tasks() { return new Tasks(); }
    public WebService web() { return web; }

    /** Creates the plug-in's tutorial menu, opened as "<plugin>:tutorial". */
    public void registerTutorial(Plugin owner) {
        gui.registerTutorial(owner);
    }

    public final class Admin {
        public Updates updates() { return new Updates(); }
    }

    public final class Updates {
        /** Only logs: this replacement has no network access. */
        public void spigot(Plugin plugin, int resourceId) {
            core.getLogger().info("Would check Spigot resource " + resourceId + " for a newer "
                    + plugin.getName() + " than " + plugin.getDescription().getVersion() + " (no network here)");
        }
    }

    public final class Langs {
        /** Loads the plug-in's lang/<language>.yml files, see {@link Lang}. */
        public Lang register(Plugin plugin) { return Lang.register(plugin); }
    }

    public static final class Data {
        public DataFiles files() { return new DataFiles(); }
    }

    /** Atomic file writes: a temp file beside the target, then a move. Safe from any thread. */
    public static final class DataFiles {
        public void write(Path file, byte[] bytes) throws IOException {
            Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), file.getFileName() + ".", ".tmp");
            try {
                Files.write(temp, bytes);
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temp);
            }
        }

        public void write(Path file, YamlConfiguration yaml) throws IOException {
            write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public final class InventoryEvents {
        /**
         * Watches an item use: the slot (player inventory index, 40 = off-hand) already holds the
         * reduced stack. When {@code used} says at the next tick that the use did not go through,
         * the stack is put back as it was before.
         */
        public void observeUse(Player player, int slot, ItemStack before, BooleanSupplier used) {
            Bukkit.getScheduler().runTask(core, () -> {
                if (player.isOnline() && !used.getAsBoolean()) player.getInventory().setItem(slot, before);
            });
        }
    }

    public static final class Particles {
        public <T> void spawn(Particle particle, Location at, int count, double offsetX, double offsetY,
                double offsetZ, double extra, T data) {
            if (at.getWorld() != null) {
                at.getWorld().spawnParticle(particle, at, count, offsetX, offsetY, offsetZ, extra, data);
            }
        }
    }

    public static final class Players {
        /** Takes the experience points, or nothing and false when the player has fewer. */
        public boolean withdrawExperience(Player player, int amount) {
            if (player.getTotalExperience() < amount) return false;
            player.giveExp(-amount);
            return true;
        }

        public void depositExperience(Player player, int amount) {
            player.giveExp(amount);
        }
    }

    public final class Priority {
        public EventStages stages() { return stages; }
    }

    public static final class Tasks {
        public TaskGroup of(Plugin plugin, String name) { return new TaskGroup(plugin, name); }
    }

    public final class Message {
        public ChatButtons chat() { return chat; }
    }
}
