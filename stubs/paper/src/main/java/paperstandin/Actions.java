// Stand-in for the Paper server (not Paper): what the server does on its own when a player places, breaks or
// right-clicks a block, including bone meal growing a sapling into a small vanilla tree, and what the world does:
// random ticks, fire, explosions, pistons, leaf decay and endermen.
package paperstandin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Item;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

final class Actions {
    private Actions() { }

    private static void tell(StandinPlayer p, String what) {
        StandinServer.log("* " + p.getName() + " " + what);
    }

    /** Uses up one of the held stack (not in creative). */
    private static void consume(StandinPlayer p, ItemStack hand) {
        if (p.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
    }

    /** Sets the held block, then BlockPlaceEvent; a cancelled event puts the old block back. */
    static void place(StandinPlayer p, int x, int y, int z) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        Block block = p.getWorld().getBlockAt(x, y, z);
        if (!hand.getType().isBlock() || hand.getType().isAir()) {
            tell(p, "holds nothing to place");
            return;
        }
        if (!block.isReplaceable()) {
            tell(p, "cannot place at " + x + " " + y + " " + z + ": " + block.getType() + " is there");
            return;
        }
        BlockData data = hand.getType().createBlockData();
        if (data instanceof Leaves leaves) leaves.setPersistent(true);
        if (!data.isSupported(block)) {
            tell(p, "cannot place " + hand.getType() + " at " + x + " " + y + " " + z + ": nothing to stand on");
            return;
        }
        BlockState replaced = block.getState();
        block.setBlockData(data);
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), hand, p, true,
                EquipmentSlot.HAND);
        event.callEvent();
        if (event.isCancelled() || !event.canBuild()) {
            replaced.update(true, false);
            tell(p, "was not allowed to place " + hand.getType());
            return;
        }
        tell(p, "placed " + hand.getType() + " at " + x + " " + y + " " + z);
        consume(p, hand);
    }

    /** BlockBreakEvent, then the block turns to air and drops its items (BlockDropItemEvent). */
    static void breakBlock(StandinPlayer p, int x, int y, int z) {
        Block block = p.getWorld().getBlockAt(x, y, z);
        Material type = block.getType();
        if (type.isAir() || block.isLiquid()) {
            tell(p, "finds nothing to break at " + x + " " + y + " " + z);
            return;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        event.callEvent();
        if (event.isCancelled()) {
            tell(p, "was not allowed to break " + type);
            return;
        }
        BlockState state = block.getState();
        Collection<ItemStack> drops = block.getDrops(p.getInventory().getItemInMainHand(), p);
        block.setType(Material.AIR);
        List<Item> items = new ArrayList<>();
        if (event.isDropItems()) {
            Location at = new Location(p.getWorld(), x + 0.5, y + 0.5, z + 0.5);
            for (ItemStack drop : drops) items.add(p.getWorld().dropItem(at, drop));
            BlockDropItemEvent dropEvent = new BlockDropItemEvent(block, state, p, new ArrayList<>(items));
            dropEvent.callEvent();
            for (Item item : items) {
                if (dropEvent.isCancelled() || !dropEvent.getItems().contains(item)) item.remove();
            }
            if (dropEvent.isCancelled()) items.clear();
            else items.retainAll(dropEvent.getItems());
        }
        p.giveExp(event.getExpToDrop());
        tell(p, "broke " + type + " at " + x + " " + y + " " + z
                + (items.isEmpty() ? "" : ", dropped " + items.stream().map(i -> Console.describe(i.getItemStack())).toList()));
    }

    /** Right-click on the block with the held item: PlayerInteractEvent, then bone meal on a sapling, mushroom or fungus. */
    static void use(StandinPlayer p, int x, int y, int z) {
        Block block = p.getWorld().getBlockAt(x, y, z);
        ItemStack hand = p.getInventory().getItemInMainHand();
        ItemStack item = hand.getType().isAir() ? null : hand;
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, block, EquipmentSlot.HAND);
        event.callEvent();
        if (event.useItemInHand() == Event.Result.DENY) {
            tell(p, "used " + (item == null ? "a hand" : item.getType()) + " on " + block.getType() + " (taken by a plug-in)");
            return;
        }
        if (item != null && item.getType() == Material.BONE_MEAL && (Tag.SAPLINGS.isTagged(block.getType())
                || Trees.growsHuge(block.getType(), block.getRelative(BlockFace.DOWN).getType()))) {
            boneMeal(p, block, hand);
        } else {
            tell(p, "used " + (item == null ? "a hand" : item.getType()) + " on " + block.getType());
        }
    }

    /**
     * The first bone meal moves a sapling to stage 1, the next grows the tree. Mushrooms, fungi and azaleas grow at
     * once (where vanilla rolls a chance).
     */
    private static void boneMeal(StandinPlayer p, Block block, ItemStack meal) {
        Material sapling = block.getType();
        consume(p, meal);
        BlockData data = block.getBlockData();
        if (Integer.valueOf(0).equals(Data.of(data).get("stage"))) {
            Data.of(data).set("stage", 1);
            block.setBlockData(data);
            tell(p, "bone-mealed " + sapling + ": stage 1");
            return;
        }
        tell(p, "bone-mealed " + sapling + ": " + growTree(block, p));
    }

    /** Grows the plant's vanilla tree through StructureGrowEvent, from bone meal when a player is given; says what it did. */
    private static String growTree(Block block, StandinPlayer p) {
        Material sapling = block.getType();
        Block origin = square(block, sapling);
        boolean big = origin != null && Trees.hasBigForm(sapling);
        if (!big && Trees.needsSquare(sapling)) return "it needs four saplings in a square to grow";
        if (!big) origin = block;
        long hash = (origin.getX() * 3_129_871L) ^ (origin.getZ() * 116_129_781L) ^ origin.getY();
        List<BlockState> states = new ArrayList<>();
        for (Map.Entry<Long, BlockData> e : Trees.shape(sapling, big, hash).entrySet()) {
            Block spot = origin.getRelative(Trees.dx(e.getKey()), Trees.dy(e.getKey()), Trees.dz(e.getKey()));
            boolean free = spot.isReplaceable() || spot.getType() == sapling;
            if (!free && !Kinds.leaves(e.getValue().getMaterial())) return "no room to grow (" + spot.getType() + " at " + at(spot) + ")";
            if (free) states.add(new StandinState((StandinBlock) spot, e.getValue()));
        }
        StructureGrowEvent event = new StructureGrowEvent(origin.getLocation(), Trees.type(sapling, big), p != null, p, states);
        if (!event.callEvent()) return "the growth was cancelled";
        for (BlockState s : event.getBlocks()) s.update(true, false);
        return "grew a " + event.getSpecies() + " tree at " + at(origin) + " (" + event.getBlocks().size() + " blocks)";
    }

    private static String at(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static void report(String what, Block block, String outcome) {
        StandinServer.log("* " + what + " at " + at(block) + ": " + outcome);
    }

    /** A random tick reaches a sapling (BlockGrowEvent); unless that is cancelled, its vanilla tree grows with no player. */
    static void grow(Block block) {
        if (!Tag.SAPLINGS.isTagged(block.getType())) throw new IllegalArgumentException("no sapling there");
        report(block.getType().toString(), block, new BlockGrowEvent(block).callEvent() ? growTree(block, null)
                : "growth cancelled by a plug-in");
    }

    /** Fire spreads from the block to the air above it (BlockIgniteEvent, BlockSpreadEvent), then burns the block. */
    static void fire(Block block) {
        if (block.getType().isAir()) throw new IllegalArgumentException("nothing to burn there");
        Block above = block.getRelative(BlockFace.UP);
        String spread = "no air above";
        if (above.getType().isAir()) {
            boolean lit = new BlockIgniteEvent(above, BlockIgniteEvent.IgniteCause.SPREAD, block).callEvent()
                    && new BlockSpreadEvent(above, block).callEvent();
            if (lit) above.setType(Material.FIRE);
            spread = lit ? "fire above" : "spread cancelled by a plug-in";
        }
        boolean burnt = new BlockBurnEvent(block).callEvent();
        if (burnt) block.setType(Material.AIR);
        report("fire", block, spread + ", " + (burnt ? "burnt" : "burn cancelled by a plug-in"));
    }

    /** A block (or, with entity, a primed TNT) explodes: the non-air blocks within r that stay listed become air. */
    static void explode(Block center, int r, boolean entity) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    Block b = center.getRelative(dx, dy, dz);
                    if (dx * dx + dy * dy + dz * dz <= r * r && !b.getType().isAir()) blocks.add(b);
                }
            }
        }
        boolean done = (entity ? new EntityExplodeEvent(blocks) : new BlockExplodeEvent(center, blocks)).callEvent();
        if (done) blocks.forEach(b -> b.setType(Material.AIR));
        report("explosion", center, done ? blocks.size() + " blocks destroyed" : "cancelled by a plug-in");
    }

    /** A piston pushes the line of blocks in front of it (at most 12) one block, or a sticky one pulls the line behind its head back. */
    static void piston(Block piston, BlockFace face, boolean pull) {
        List<Block> line = new ArrayList<>();
        int from = pull ? 2 : 1;
        Block b = piston.getRelative(face.getModX() * from, face.getModY() * from, face.getModZ() * from);
        for (; !b.getType().isAir() && line.size() < 12; b = b.getRelative(face)) line.add(b);
        BlockFace move = pull ? face.getOppositeFace() : face;
        boolean moved = (pull ? new BlockPistonRetractEvent(piston, line) : new BlockPistonExtendEvent(piston, line)).callEvent();
        if (moved) {
            List<BlockData> data = line.stream().map(Block::getBlockData).toList();
            line.forEach(old -> old.setType(Material.AIR));
            for (int k = 0; k < line.size(); k++) line.get(k).getRelative(move).setBlockData(data.get(k));
        }
        report("piston", piston, moved ? line.size() + " blocks moved " + move : "cancelled by a plug-in");
    }

    /** Leaves decay (LeavesDecayEvent) and become air unless that is cancelled. */
    static void decay(Block leaf) {
        if (!Kinds.leaves(leaf.getType())) throw new IllegalArgumentException("no leaves there");
        boolean done = new LeavesDecayEvent(leaf).callEvent();
        if (done) leaf.setType(Material.AIR);
        report("leaves", leaf, done ? "decayed" : "decay cancelled by a plug-in");
    }

    /** An enderman changes the block into the material (EntityChangeBlockEvent) unless that is cancelled. */
    static void change(Block block, String material) {
        Material to = Material.matchMaterial(material);
        if (to == null || !to.isBlock()) throw new IllegalArgumentException("no block " + material);
        boolean done = new EntityChangeBlockEvent(block, to).callEvent();
        if (done) block.setType(to);
        report("enderman", block, done ? "set " + to : "change cancelled by a plug-in");
    }

    /** The swap-hands key: main hand and off hand change places. */
    static void swap(StandinPlayer p) {
        ItemStack main = p.getInventory().getItemInMainHand();
        p.getInventory().setItemInMainHand(p.getInventory().getItemInOffHand());
        p.getInventory().setItemInOffHand(main);
        tell(p, "holds " + Console.describe(p.getInventory().getItemInMainHand()) + ", off hand "
                + Console.describe(p.getInventory().getItemInOffHand()));
    }

    /** The north-west corner of a 2x2 square of the same sapling that contains the block, or null. */
    private static Block square(Block block, Material sapling) {
        for (int ox = -1; ox <= 0; ox++) {
            for (int oz = -1; oz <= 0; oz++) {
                Block nw = block.getRelative(ox, 0, oz);
                if (nw.getType() == sapling && nw.getRelative(1, 0, 0).getType() == sapling
                        && nw.getRelative(0, 0, 1).getType() == sapling && nw.getRelative(1, 0, 1).getType() == sapling) {
                    return nw;
                }
            }
        }
        return null;
    }
}
