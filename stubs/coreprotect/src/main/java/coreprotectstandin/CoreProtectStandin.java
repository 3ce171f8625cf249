// Stand-in for the CoreProtect plug-in (not CoreProtect): the plug-in; logs players' block placements and
// breaks, hands out the API and answers the console command "co lookup <world> <x> <y> <z>".
package coreprotectstandin;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class CoreProtectStandin extends JavaPlugin implements Listener {
    private BlockLog api;

    /** Looked up by name by CustomTrees. */
    public BlockLog getAPI() {
        return api;
    }

    @Override
    public void onEnable() {
        api = new BlockLog(this, new File(getDataFolder(), "blocks.tsv").toPath());
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getCommandMap().register("coreprotect", new Command("co") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                sender.sendMessage(lookup(args));
                return true;
            }
        });
    }

    @Override
    public void onDisable() {
        api.close();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlock();
        api.logPlacement(event.getPlayer().getName(), block.getLocation(), block.getType(), block.getBlockData());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        api.logRemoval(event.getPlayer().getName(), block.getLocation(), block.getType(), block.getBlockData());
    }

    private String lookup(String[] args) {
        String usage = "Usage: co lookup <world> <x> <y> <z>";
        // Only the form "lookup <world> <x> <y> <z>" is understood here, whereas CoreProtect's own
        // lookup command takes named parameters such as user and time.
        if (args.length != 5 || !args[0].equalsIgnoreCase("lookup")) return usage;
        World world = Bukkit.getWorld(args[1]);
        if (world == null) return "No world " + args[1];
        Block block;
        try {
            block = world.getBlockAt(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        } catch (NumberFormatException notANumber) {
            return usage;
        }
        List<String[]> rows = api.blockLookup(block, 0);
        StringBuilder out = new StringBuilder("CoreProtect " + String.join(" ", Arrays.copyOfRange(args, 1, 5)) + ": "
                + rows.size() + " entries, newest first");
        long now = System.currentTimeMillis() / 1000;
        for (String[] row : rows) {
            out.append("\n ").append(now - Long.parseLong(row[BlockLog.TIME])).append("s ago ").append(row[BlockLog.USER])
                    .append(row[BlockLog.ACTION].equals("1") ? " placed " : " removed ").append(row[BlockLog.TYPE]);
        }
        return out.toString();
    }
}
