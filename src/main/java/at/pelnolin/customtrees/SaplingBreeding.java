/*
 * Breeds the two growth saplings a player holds, one in each hand, into one child sapling of the
 * same species. Each of the child's crown form and growth class comes from a random parent, with
 * an optional mutation. breed(Player, Parents) checks things in this order: the approved snapshot,
 * the feature toggle, the permission, the game mode, a per-player cooldown kept in the player's
 * persistent data, and the held items. It then builds the child with inherit and
 * GrowthSapling.create and stamps a generation one above the higher parent. Next it fires
 * SaplingBreedEvent, checks the player and both hands again, and only then swaps the items and
 * stores the next cooldown. Outcomes are SaplingResult language keys, and Parents holds cloned
 * hand items so that a later confirmation can tell whether they changed.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Sapling breeding: a child inherits crown form and growth class from two parents of one species. */
final class SaplingBreeding {
    /**
     * Integer generation stored on the sapling's item meta; an absent value is read as generation
     * 0.
     */
    static final NamespacedKey GENERATION = new NamespacedKey("customtrees", "breeding_generation");
    /**
     * Epoch milliseconds at which the player may breed again, stored on the player; when absent it
     * defaults to 0, so the player is ready at once.
     */
    static final NamespacedKey COOLDOWN = new NamespacedKey("customtrees", "breeding_ready");

    private final CustomTreesPlugin plugin;

    SaplingBreeding(CustomTreesPlugin plugin) { this.plugin = plugin; }

    /**
     * Each trait is picked by its own coin flip. With probability mutation, one of the two traits
     * then changes: the crown becomes a uniformly random form, which may be the same one, or the
     * growth class moves one ordinal up or down. Species always comes from first; the check below
     * ensures both parents share it.
     */
    static GrowthSapling.Spec inherit(
            GrowthSapling.Spec first, GrowthSapling.Spec second, RandomGenerator random, double mutation) {
        if (first.species() != second.species()) {
            throw new IllegalArgumentException("Parents must have the same species");
        }
        GrowthSapling.CrownForm crown =
                random.nextBoolean() ? first.crownForm() : second.crownForm();
        GrowthSapling.GrowthClass growth =
                random.nextBoolean() ? first.growthClass() : second.growthClass();
        if (random.nextDouble() < mutation) {
            if (random.nextBoolean()) {
                GrowthSapling.CrownForm[] forms = GrowthSapling.CrownForm.values();
                crown = forms[random.nextInt(forms.length)];
            } else {
                GrowthSapling.GrowthClass[] classes = GrowthSapling.GrowthClass.values();
                // The step is clamped to the valid ordinals, so at ordinal 0 a -1 step clamps back
                // to 0 and the class is left unchanged.
                growth = classes[Math.clamp(
                        growth.ordinal() + (random.nextBoolean() ? 1 : -1), 0, classes.length - 1)];
            }
        }
        return new GrowthSapling.Spec(first.species(), crown, growth);
    }

    /**
     * Absent means 0. A stored value outside 0 to 999,999 throws, and inside breed the outer catch
     * turns that into breeding.unavailable.
     */
    static int generation(ItemStack item) {
        Integer stored = item.getItemMeta().getPersistentDataContainer()
                .get(GENERATION, PersistentDataType.INTEGER);
        if (stored != null && (stored < 0 || stored >= 1_000_000)) {
            throw new IllegalArgumentException("Invalid breeding generation");
        }
        return stored == null ? 0 : stored;
    }

    /**
     * Snapshot of both held items, cloned so later inventory changes cannot alter it; matches
     * compares the snapshot with the current hands using equals.
     */
    record Parents(ItemStack main, ItemStack off) {
        static Parents held(Player player) {
            PlayerInventory inventory = player.getInventory();
            return new Parents(inventory.getItemInMainHand().clone(), inventory.getItemInOffHand().clone());
        }

        boolean matches(Player player) {
            PlayerInventory inventory = player.getInventory();
            return main.equals(inventory.getItemInMainHand())
                    && off.equals(inventory.getItemInOffHand());
        }

        String description(CustomTreesPlugin plugin, Player player) {
            return plugin.lang().plain(player, "qol.parents", "main", describe(plugin, player, main),
                    "off", describe(plugin, player, off));
        }

        /**
         * A non-sapling reads as amount and material key, for example "64 × stick". A sapling
         * reads as four localized parts joined by " / ": species, crown, class and generation. The
         * generation here defaults to 0 and gets none of the range check that generation()
         * applies.
         */
        static String describe(CustomTreesPlugin plugin, Player player, ItemStack item) {
            Optional<GrowthSapling.Spec> spec = GrowthSapling.read(item);
            if (spec.isEmpty()) {
                return item.getAmount() + " × " + item.getType().getKey().getKey();
            }
            Lang lang = plugin.lang();
            GrowthSapling.Spec current = spec.get();
            return String.join(" / ",
                    lang.plain(player, "growth-sapling.species."
                            + current.species().name().toLowerCase(Locale.ROOT)),
                    lang.plain(player, "growth-sapling.crown."
                            + current.crownForm().name().toLowerCase(Locale.ROOT)),
                    lang.plain(player, "growth-sapling.class."
                            + current.growthClass().name().toLowerCase(Locale.ROOT)),
                    lang.plain(player, "breeding.generation", "generation",
                            item.getItemMeta().getPersistentDataContainer()
                                    .getOrDefault(GENERATION, PersistentDataType.INTEGER, 0)));
        }
    }

    /**
     * Passes no snapshot, so the approved-match check is skipped, and sends the result to the
     * player as a message.
     */
    void breed(Player player) {
        breed(player, null).send(plugin, player);
    }

    /**
     * A non-null approved snapshot must still equal both hands. This lets a confirmation flow
     * refuse with qol.changed if the items were swapped in the meantime.
     */
    SaplingResult breed(Player player, Parents approved) {
        if (approved != null && !approved.matches(player)) {
            return new SaplingResult(false, "qol.changed");
        }
        if (!CustomTreesPlugin.enabled(plugin, Feature.BREEDING)) {
            return new SaplingResult(false, "feature-off");
        }
        if (!player.hasPermission("customtrees.breed")) {
            return new SaplingResult(false, "breeding.unavailable");
        }
        if (player.getGameMode() != GameMode.SURVIVAL && player.getGameMode() != GameMode.ADVENTURE) {
            return new SaplingResult(false, "breeding.survival");
        }
        long now = System.currentTimeMillis();
        long ready = player.getPersistentDataContainer()
                .getOrDefault(COOLDOWN, PersistentDataType.LONG, 0L);
        // Remaining time is rounded up to whole seconds; with 1500 ms left, (1500 + 999) / 1000 =
        // 2.
        if (now < ready) {
            return new SaplingResult(false, "breeding.cooldown",
                    "seconds", (ready - now + 999L) / 1000L);
        }
        // Clones are kept so the later equals checks compare against the state before the event,
        // and so the rollback can restore these exact items.
        ItemStack main = player.getInventory().getItemInMainHand().clone();
        ItemStack off = player.getInventory().getItemInOffHand().clone();
        Optional<GrowthSapling.Spec> mainSpec = GrowthSapling.read(main);
        Optional<GrowthSapling.Spec> offSpec = GrowthSapling.read(off);
        // Each hand must hold exactly one sapling; a stack of two or more is refused.
        if (main.getAmount() != 1 || mainSpec.isEmpty()) {
            return new SaplingResult(false, "qol.main");
        }
        if (off.getAmount() != 1 || offSpec.isEmpty()) {
            return new SaplingResult(false, "qol.off");
        }
        if (mainSpec.get().species() != offSpec.get().species()) {
            return new SaplingResult(false, "breeding.parents");
        }

        try {
            // Parents at generations 2 and 5 give a child at generation 6; an invalid stored
            // generation throws into the catch below.
            int generation = Math.max(generation(main), generation(off)) + 1;
            double mutation = plugin.getConfig().getDouble("breeding.mutation-chance", 0.1);
            // A non-finite value such as NaN becomes 0 and is then clamped to 0 to 0.25, so 0.4
            // gives 0.25 and -1 gives 0.
            if (!Double.isFinite(mutation)) {
                mutation = 0.0;
            }
            mutation = Math.clamp(mutation, 0.0, 0.25);
            GrowthSapling.Spec child = inherit(mainSpec.get(), offSpec.get(),
                    ThreadLocalRandom.current(), mutation);
            Lang lang = plugin.lang();
            String locale = lang.language(player);
            ItemStack sapling = GrowthSapling.create(plugin.core().compat().platform(), lang, locale,
                    child.species(), child.crownForm(), child.growthClass());
            ItemMeta meta = sapling.getItemMeta();
            meta.getPersistentDataContainer().set(GENERATION, PersistentDataType.INTEGER, generation);
            // The existing lore is copied into a mutable list, with null treated as empty, and the
            // generation line is appended.
            ArrayList<Component> childLore = new ArrayList<>(Optional.ofNullable(
                    plugin.core().compat().platform().lore(meta)).orElse(List.of()));
            childLore.add(lang.component(player, "breeding.generation", "generation", generation));
            plugin.core().compat().platform().lore(meta, childLore);
            sapling.setItemMeta(meta);

            // Listeners receive both parent clones and the finished child, and they may cancel
            // before any inventory change.
            SaplingBreedEvent breedEvent = new SaplingBreedEvent(player, main, off, sapling);
            Bukkit.getPluginManager().callEvent(breedEvent);
            if (breedEvent.isCancelled()) {
                return new SaplingResult(false, "breeding.cancelled");
            }
            // Listeners run before the swap, so online and alive status, permission, game mode and
            // both hands are checked again; any difference refuses the breed.
            if (!player.isOnline() || player.isDead() || !player.hasPermission("customtrees.breed")
                    || (player.getGameMode() != GameMode.SURVIVAL && player.getGameMode() != GameMode.ADVENTURE)
                    || !main.equals(player.getInventory().getItemInMainHand())
                    || !off.equals(player.getInventory().getItemInOffHand())) {
                return new SaplingResult(false, "breeding.cancelled");
            }
            // Configured seconds are clamped to 0 to 3600, so the default of 30 gives now + 30000
            // ms.
            long nextReady = now + Math.clamp(
                    plugin.getConfig().getLong("breeding.cooldown-seconds", 30L), 0, 3600) * 1000;
            try {
                player.getInventory().setItemInMainHand(sapling);
                // Both parents are used up: the child takes the main hand and the off hand is
                // emptied.
                player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                player.getPersistentDataContainer().set(COOLDOWN, PersistentDataType.LONG, nextReady);
                player.saveData();
            } catch (RuntimeException inventoryFailure) {
                player.getInventory().setItemInMainHand(main);
                player.getInventory().setItemInOffHand(off);
                player.getPersistentDataContainer().set(COOLDOWN, PersistentDataType.LONG, ready);
                throw inventoryFailure;
            }
            return new SaplingResult(true, "breeding.success", "generation", generation);
        } catch (RuntimeException exception) {
            // Every RuntimeException in the build, event and swap steps, including an invalid
            // generation, ends up here with only its message logged.
            plugin.getLogger().warning("Sapling breeding refused safely: " + exception.getMessage());
            return new SaplingResult(false, "breeding.unavailable");
        }
    }
}
