// Stand-in for the Paper server (not Paper): the console. A line is a verb acting for a player (or on time and
// blocks), else a server command run by the console sender.
package paperstandin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class Console {
    static final String VERBS = "join <p> [op], quit <p>, give <p> <material> [n], hold <p> <material> [n], "
            + "as <p> <command...>, tab <p> <command...>, place|break|use <p> x y z, tp <p> x y z [world], sneak <p> [on|off], "
            + "click <p> <slot [right]|text...>, swap <p>, xp <p> <points>, wait <ticks>, show x y z [x2 y2 z2] [world], "
            + "grow|fire|decay x y z [world], explode x y z r [entity] [world], "
            + "piston x y z <north|south|east|west|up|down> [pull] [world], change x y z <material> [world]";
    private static final String LEGEND = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final StandinServer server;

    Console(StandinServer server) {
        this.server = server;
    }

    static String describe(ItemStack item) {
        return item.getType() + " x" + item.getAmount() + (item.hasItemMeta() ? " " + item.getItemMeta() : "");
    }

    void run(String line) {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                case "quit" -> server.quit(server.player(w[1]));
                case "give", "hold" -> give(server.player(w[1]), w, w[0].equalsIgnoreCase("hold"));
                case "as" -> {
                    StandinPlayer p = server.player(w[1]);
                    String command = rest(w, 2);
                    if (!server.dispatch(p, command)) p.sendMessage("Unknown command: " + command);
                }
                case "tab" -> StandinServer.log("* tab: " + String.join(", ",
                        server.complete(server.player(w[1]), line.replaceFirst("^\\S+\\s+\\S+\\s*", ""))));
                case "place" -> Actions.place(server.player(w[1]), i(w[2]), i(w[3]), i(w[4]));
                case "break" -> Actions.breakBlock(server.player(w[1]), i(w[2]), i(w[3]), i(w[4]));
                case "use" -> Actions.use(server.player(w[1]), i(w[2]), i(w[3]), i(w[4]));
                case "tp" -> {
                    StandinPlayer p = server.player(w[1]);
                    p.teleport(w.length > 5 ? world(w[5]) : p.getWorld(), Double.parseDouble(w[2]),
                            Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                }
                case "sneak" -> server.player(w[1]).setSneaking(w.length < 3 || w[2].equalsIgnoreCase("on"));
                case "click" -> click(server.player(w[1]), rest(w, 2));
                case "swap" -> Actions.swap(server.player(w[1]));
                case "xp" -> {
                    StandinPlayer p = server.player(w[1]);
                    p.giveExp(i(w[2]));
                    StandinServer.log("* " + p.getName() + " has " + p.getTotalExperience() + " XP points");
                }
                case "grow" -> Actions.grow(block(w));
                case "fire" -> Actions.fire(block(w));
                case "explode" -> Actions.explode(block(w), i(w[4]), List.of(w).contains("entity"));
                case "piston" -> Actions.piston(block(w), BlockFace.valueOf(w[4].toUpperCase(Locale.ROOT)), List.of(w).contains("pull"));
                case "decay" -> Actions.decay(block(w));
                case "change" -> Actions.change(block(w), w[4]);
                case "wait" -> server.tick(i(w[1]));
                case "show" -> show(w);
                default -> {
                    if (!server.dispatch(server.consoleSender(), line)) {
                        StandinServer.log("Unknown command \"" + w[0] + "\". Verbs: " + VERBS);
                    }
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException bad) {
            StandinServer.log("Cannot run \"" + line + "\": " + bad.getMessage() + ". Verbs: " + VERBS);
        }
    }

    private static int i(String word) {
        return Integer.parseInt(word);
    }

    private static StandinWorld world(String name) {
        World world = Bukkit.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return (StandinWorld) world;
    }

    /** The world named last on the line, else the first world. */
    private StandinWorld lastWorld(String[] w) {
        World named = Bukkit.getWorld(w[w.length - 1]);
        return named != null ? (StandinWorld) named : server.worlds().getFirst();
    }

    /** The block at the line's x y z (words 1 to 3). */
    private Block block(String[] w) {
        return lastWorld(w).getBlockAt(i(w[1]), i(w[2]), i(w[3]));
    }

    private static String rest(String[] w, int from) {
        if (w.length <= from) throw new IllegalArgumentException("something is missing");
        return String.join(" ", Arrays.copyOfRange(w, from, w.length));
    }

    private static void give(StandinPlayer p, String[] w, boolean hold) {
        Material m = Material.matchMaterial(w[2]);
        if (m == null || !m.isItem() && !m.isAir()) throw new IllegalArgumentException("no item " + w[2]);
        ItemStack stack = new ItemStack(m, w.length > 3 ? i(w[3]) : 1);
        if (hold) {
            p.getInventory().setItemInMainHand(stack);
            StandinServer.log("* " + p.getName() + " holds " + describe(stack));
        } else {
            for (ItemStack left : p.getInventory().addItem(stack).values()) p.getWorld().dropItem(p.getLocation(), left);
            StandinServer.log("* " + p.getName() + " got " + describe(stack));
        }
    }

    /** A slot of the open chest; else the first click hook that takes the text; else a clickable message part. */
    private void click(StandinPlayer p, String what) {
        Inventory chest = p.openChest();
        String[] parts = what.split(" ");
        if (chest != null && parts[0].matches("\\d+")) {
            int slot = i(parts[0]);
            ItemStack[] before = chest.getContents();
            InventoryClickEvent event = new InventoryClickEvent(p.getOpenInventory(), slot,
                    parts.length > 1 && parts[1].equalsIgnoreCase("right"));
            event.callEvent();
            ItemStack item = slot < chest.getSize() ? chest.getItem(slot) : null;
            if (!event.isCancelled() && item != null && p.openChest() == chest) {
                // An uncancelled click moves the slot's item straight into the player's inventory;
                // a plain click in the game puts it on the cursor. The right-click flag does not
                // change how much is taken.
                chest.setItem(slot, null);
                p.getInventory().addItem(item);
                StandinServer.log("* " + p.getName() + " took " + describe(item));
            }
            if (p.openChest() == chest && !Arrays.equals(before, chest.getContents())) p.openInventory(chest);
            return;
        }
        for (BiPredicate<Player, String> hook : server.clickHooks()) {
            if (hook.test(p, what)) return;
        }
        String label = what.replaceAll("^\\[|]$", "");
        List<Text.Click> clicks = p.clicks();
        for (int k = clicks.size() - 1; k >= 0; k--) {
            Text.Click c = clicks.get(k);
            if (c.label().replaceAll("^\\[|]$", "").equalsIgnoreCase(label)) {
                server.dispatch(p, c.command());
                return;
            }
        }
        StandinServer.log("* " + p.getName() + " finds nothing to click named \"" + what + "\"");
    }

    /** One block, or an area as layers from the top (letters per material, '.' for air). */
    private void show(String[] w) {
        if (w.length < 7) {
            StandinServer.log(block(w).toString());
            return;
        }
        StandinWorld world = lastWorld(w);
        int x1 = Math.min(i(w[1]), i(w[4]));
        int x2 = Math.max(i(w[1]), i(w[4]));
        int y1 = Math.min(i(w[2]), i(w[5]));
        int y2 = Math.max(i(w[2]), i(w[5]));
        int z1 = Math.min(i(w[3]), i(w[6]));
        int z2 = Math.max(i(w[3]), i(w[6]));
        if (x2 - x1 > 63 || z2 - z1 > 63 || y2 - y1 > 127) throw new IllegalArgumentException("area too large");
        Map<Material, Character> legend = new LinkedHashMap<>();
        for (int y = y2; y >= y1; y--) {
            StringBuilder layer = new StringBuilder();
            boolean any = false;
            for (int z = z1; z <= z2; z++) {
                layer.append('\n');
                for (int x = x1; x <= x2; x++) {
                    Material m = world.type(x, y, z);
                    if (m.isAir()) {
                        layer.append('.');
                        continue;
                    }
                    any = true;
                    layer.append(legend.computeIfAbsent(m, k -> LEGEND.charAt(Math.min(legend.size(), LEGEND.length() - 1))));
                }
            }
            if (any) StandinServer.log("y=" + y + " (x " + x1 + ".." + x2 + " across, z " + z1 + ".." + z2 + " down)" + layer);
        }
        StringBuilder keys = new StringBuilder("legend:");
        legend.forEach((m, c) -> keys.append(' ').append(c).append('=').append(m.getKey().getKey()));
        StandinServer.log(keys.toString());
    }
}
