// Stand-in for the Paper server (not Paper): a player driven from the console or a test. Messages it gets are
// printed as "[name] text" and kept; clickable parts can be clicked with the console's click verb.
package paperstandin;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public final class StandinPlayer extends StandinEntity implements Player {
    private final StandinServer server;
    private final String name;
    private final PlayerInv inventory;
    private final StandinInventory crafting;
    private final Pdc data = new Pdc();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Text.Click> clicks = new CopyOnWriteArrayList<>();
    private volatile boolean online;
    private boolean playedBefore;
    private boolean op;
    private boolean sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int experience;
    private Inventory open;

    StandinPlayer(StandinServer server, String name, StandinWorld world) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()),
                new Location(world, 0.5, Ground.SURFACE + 1, 0.5));
        this.server = server;
        this.name = name;
        inventory = new PlayerInv(this);
        crafting = new StandinInventory(5, "Crafting");
    }

    void joined(boolean op, boolean before) {
        this.op = op;
        playedBefore = before;
        online = true;
    }

    void left() {
        online = false;
        open = null;
    }

    /** Plain texts of the messages and action bars the player got, oldest first. */
    public List<String> messages() {
        return List.copyOf(messages);
    }

    /** Clickable parts of the messages got so far, oldest first. */
    List<Text.Click> clicks() {
        return clicks;
    }

    private void show(String text) {
        messages.add(text);
        StandinServer.log("[" + name + "] " + text);
    }

    /** Moves the player; the chunks around the new place load. */
    public void teleport(double x, double y, double z) {
        teleport(getWorld(), x, y, z);
    }

    /** Moves the player, also into another world. */
    public void teleport(StandinWorld world, double x, double y, double z) {
        location = new Location(world, x, y, z, location.getYaw(), location.getPitch());
        getWorld().updateChunks();
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        show(Text.legacy(message));
    }

    @Override
    public void sendMessage(Component message) {
        List<Text.Click> parts = Text.clicks(message);
        clicks.addAll(parts);
        show(Text.plain(message));
        for (Text.Click c : parts) StandinServer.log("[" + name + "]   click \"" + c.label() + "\" runs " + c.command());
    }

    @Override
    public void sendActionBar(Component message) {
        show(Text.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return ((Plugins) server.getPluginManager()).permitted(permission, op);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public String getLocale() {
        return "en_us";
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public PlayerInv getInventory() {
        return inventory;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public InventoryView getOpenInventory() {
        Inventory top = open != null ? open : crafting;
        return new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return top;
            }

            @Override
            public Inventory getBottomInventory() {
                return inventory;
            }

            @Override
            public Player getPlayer() {
                return StandinPlayer.this;
            }
        };
    }

    /** Opens the chest view and prints its filled slots. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        open = inventory;
        String title = inventory instanceof StandinInventory s ? s.title() : "";
        StandinServer.log("[" + name + "] opens \"" + title + "\" (" + inventory.getSize() + " slots; click <slot>)");
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) StandinServer.log("[" + name + "]   " + i + ": " + Console.describe(item));
        }
        return getOpenInventory();
    }

    @Override
    public void closeInventory() {
        open = null;
    }

    Inventory openChest() {
        return open;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    /** Yaw 0 looks south, 90 west, 180 north, 270 east. */
    @Override
    public BlockFace getFacing() {
        int quarter = Math.floorMod(Math.round(location.getYaw() / 90f), 4);
        return new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[quarter];
    }

    /** The first block along the view that is not air or a plant one walks through. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Location at = eye.clone().add(dir.clone().multiply(d));
            Block b = at.getBlock();
            if (!Kinds.replaceable(b.getType())) return b;
        }
        return null;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    /** No client sees the arm swing on the stand-in. */
    @Override
    public void swingMainHand() {
    }

    @Override
    public int getTotalExperience() {
        return experience;
    }

    /** A negative amount takes experience, down to none. */
    @Override
    public void giveExp(int amount) {
        experience = Math.max(0, experience + amount);
    }

    /** Player data lives in memory for the server's run; there is nothing to write. */
    @Override
    public void saveData() {
    }

    /** No client receives the command list on the stand-in. */
    @Override
    public void updateCommands() {
    }

    /** Every entity is visible to the console's view, so there is nothing to reveal. */
    @Override
    public void showEntity(Plugin plugin, Entity entity) {
    }

    /** Block changes only this player would see; the console counts them by material. */
    @Override
    public void sendBlockChanges(List<BlockState> states) {
        Map<Material, Integer> counts = new TreeMap<>();
        for (BlockState s : states) counts.merge(s.getType(), 1, Integer::sum);
        StandinServer.log("[" + name + "] sees " + states.size() + " block change(s): " + counts);
    }

    /** No client hears sounds or sees particles on the stand-in. */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double extra, T data) {
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double extra) {
    }
}
