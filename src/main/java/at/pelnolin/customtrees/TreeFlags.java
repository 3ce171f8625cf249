package at.pelnolin.customtrees;

import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import java.util.EnumMap;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/// Area flags of the tree features, registered in Core's area system.
interface TreeFlags {
    /**
     * The constant name becomes the flag id and its language keys: TREE_GROWTH becomes
     * "tree-growth", "area-flag.tree-growth" and "area-flag.tree-growth-desc". Renaming a constant
     * changes all three.
     */
    enum Key {
        TIMBER(true),

        TREE_GROWTH(false),

        GIANT_TREES(false),

        TREE_GENERATION(false),

        TREE_REGROWTH(false),

        TREE_SHAKING(true),

        FRUIT_TREES(true),

        TREE_GARDEN(true);


        /// Player flags are checked for a player's action, world flags for things that happen by themselves.
        final boolean playerAction;

        /**
         * True registers a player flag, false a world flag.
         */
        Key(boolean playerAction) { this.playerAction = playerAction; }

        /// The flag identifier: lower case, '-' instead of '_'.
        String id() { return name().toLowerCase(Locale.ROOT).replace('_', '-'); }
    }

    /// Allows everything; used when no area system is available.
    TreeFlags NONE = new TreeFlags() {};
    default boolean allowed(Key key, Location at) { return true; }
    default boolean allowedOrTell(Key key, Player player, Location at) { return true; }

    /**
     * Without support every check allows.
     */
    static TreeFlags create(CustomTreesPlugin plugin, boolean supported) { return supported ? new Registered(plugin) : NONE; }

    final class Registered implements TreeFlags {
        private final EnumMap<Key, AreaFlag> flags = new EnumMap<>(Key.class);

        private Registered(CustomTreesPlugin plugin) {
            AreaFlags registry = plugin.core().area().flags();
            // Every key is registered, so flags.get in allowed never returns null.
            for (Key key : Key.values()) {
                String label = "area-flag." + key.id();
                flags.put(key, registry.register(plugin.owner(), key.id(),
                        key.playerAction ? AreaFlag.Kind.PLAYER : AreaFlag.Kind.WORLD,
                        plugin.lang().ref(label), plugin.lang().ref(label + "-desc")));
            }
        }

        @Override public boolean allowed(Key key, Location at) { return flags.get(key).allowed(at); }
        @Override public boolean allowedOrTell(Key key, Player player, Location at) { return flags.get(key).allowedOrTell(player, at); }
    }
}
