package at.pelnolin.customtrees;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import paperstandin.StandinPlayer;

/** A player planting and growing saplings on the stand-in server (shared by the growth tests). */
record Grower(TestServer s, StandinPlayer p) {
    /** Takes the player to grass at x z and clears the air above it of the world's own trees. */
    void area(int x, int z) {
        s.run("tp " + p.getName() + " " + x + " 64 " + z);
        for (int dx = -20; dx <= 20; dx++) for (int dz = -20; dz <= 20; dz++) for (int y = 64; y < 90; y++) {
            s.set(x + dx, y, z + dz, Material.AIR);
        }
    }

    /** Places a width x width square of saplings with its north-west corner at x 64 z. */
    void plant(String sapling, int x, int z, int width) {
        s.run("hold " + p.getName() + " " + sapling + " 64");
        for (int dx = 0; dx < width; dx++) for (int dz = 0; dz < width; dz++) {
            s.run("place " + p.getName() + " " + (x + dx) + " 64 " + (z + dz));
        }
    }

    /** Right-clicks x 64 z holding the item (16 unless a count follows); returns what the player is told until the growth tick is over. */
    List<String> use(String item, int x, int z) {
        return told("hold " + p.getName() + " " + item + (item.contains(" ") ? "" : " 16"), "use " + p.getName() + " " + x + " 64 " + z, "wait 2");
    }

    /** What the player is told while the console lines run. */
    List<String> told(String... lines) {
        return s.told(p, lines);
    }

    ItemStack hand() {
        return ((Player) p).getInventory().getItemInMainHand();
    }

    Material at(int x, int y, int z) {
        return s.block(x, y, z).getType();
    }

    /** The height of the log column standing on x 64 z. */
    int trunk(int x, int z) {
        int y = 64;
        while (at(x, y, z).name().endsWith("_LOG")) y++;
        return y - 64;
    }

    /** Whether logs stand on every block of the width x width square at x 64 z. */
    boolean grown(int x, int z, int width, Material log) {
        return s.count(log, x, 64, z, x + width - 1, 64, z + width - 1) == width * width;
    }
}
