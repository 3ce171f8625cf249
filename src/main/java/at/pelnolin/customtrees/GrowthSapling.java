/*
 * Defines a growth profile made of species, crown form and growth class, writes it onto a single
 * sapling item as persistent data plus a localized name and lore, and reads it back. The species
 * is never stored: it is derived from the item's material. Because of that, read succeeds only for
 * a sapling whose material maps to a species and whose version, crown and class entries are all
 * present and valid.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

final class GrowthSapling {
    private static final int VERSION = 1;
    static final NamespacedKey VERSION_KEY = new NamespacedKey("customtrees", "growth_sapling_version");
    static final NamespacedKey CROWN_KEY = new NamespacedKey("customtrees", "growth_sapling_crown");
    static final NamespacedKey CLASS_KEY = new NamespacedKey("customtrees", "growth_sapling_class");
    enum GrowthClass {
        /**
         * side is the footprint edge length; the lore shows side*side-1 fillers, so COLOSSAL gives
         * 5*5-1 = 24.
         */
        NORMAL(1), MEDIUM(2), GIANT(3), COLOSSAL(5); final int side; GrowthClass(int side) { this.side = side; }
    }
    enum CrownForm {
        RANDOM, OPEN_GROWN, FOREST, WINDSWEPT, ANCIENT;
        /**
         * Accepts command spellings such as "open-grown", which becomes OPEN_GROWN; an unknown
         * name throws IllegalArgumentException from valueOf.
         */
        static CrownForm parseCommand(String value) { return CrownForm.valueOf(value.replace('-', '_').toUpperCase(Locale.ROOT)); }
    }
    record Spec(TreeSpecies species, CrownForm crownForm, GrowthClass growthClass) {
        /**
         * Rejects a null component at construction, so every Spec has all three parts.
         */
        Spec { Objects.requireNonNull(species, "species"); Objects.requireNonNull(crownForm, "crownForm"); Objects.requireNonNull(growthClass, "growthClass"); }
    }
    private GrowthSapling() {}
    static ItemStack create(PlatformCompatInterface platform, Lang lang, String language, TreeSpecies species,
                            CrownForm crownForm, GrowthClass growthClass) {
        Spec spec = new Spec(species, crownForm, growthClass);
        return write(platform, new ItemStack(species.sapling, 1), lang, language, spec);
    }
    /**
     * Requires a single item whose material maps to the spec's species, and throws
     * IllegalArgumentException otherwise. It replaces the whole display name and lore, and returns
     * the same stack it was given.
     */
    static ItemStack write(PlatformCompatInterface compat, ItemStack item, Lang lang, String language, Spec spec) {
        Objects.requireNonNull(item, "item"); Objects.requireNonNull(lang, "lang");
        Objects.requireNonNull(language, "language"); Objects.requireNonNull(spec, "spec");
        if (item.getAmount() != 1 || TreeSpecies.fromSapling(item.getType()) != spec.species())
            throw new IllegalArgumentException("Growth profile must tag exactly one matching sapling");
        ItemMeta meta = item.getItemMeta();
        if (meta == null) throw new IllegalArgumentException("Sapling has no item metadata");
        var data = meta.getPersistentDataContainer();
        data.set(VERSION_KEY, PersistentDataType.INTEGER, VERSION);
        data.set(CROWN_KEY, PersistentDataType.STRING, spec.crownForm().name());
        data.set(CLASS_KEY, PersistentDataType.STRING, spec.growthClass().name());
        // Language keys are built from lowercased enum names; crown form OPEN_GROWN, for example,
        // looks up "growth-sapling.crown.open_grown".
        String speciesKey = "growth-sapling.species." + spec.species().name().toLowerCase(Locale.ROOT);
        String crownKey = "growth-sapling.crown." + spec.crownForm().name().toLowerCase(Locale.ROOT);
        String classKey = "growth-sapling.class." + spec.growthClass().name().toLowerCase(Locale.ROOT);
        Component name = lang.component(language, "growth-sapling.name", "species", lang.plain(language, speciesKey));
        List<Component> lore = List.of(
            lang.component(language, "growth-sapling.form", "form", lang.plain(language, crownKey)),
            lang.component(language, "growth-sapling.size", "growthClass", lang.plain(language, classKey)),
            lang.component(language, "growth.footprint", "side", spec.growthClass().side,
                "fillers", spec.growthClass().side * spec.growthClass().side - 1));
        compat.displayName(meta, name);
        compat.lore(meta, lore);
        item.setItemMeta(meta);
        return item;
    }
    /**
     * Every failure gives an empty result rather than an exception, including unknown enum names
     * caught below.
     */
    static Optional<Spec> read(ItemStack item) {
        if (item == null) return Optional.empty();
        TreeSpecies species = TreeSpecies.fromSapling(item.getType());
        if (species == null) return Optional.empty();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return Optional.empty();
        var data = meta.getPersistentDataContainer();
        try {
            Integer version = data.get(VERSION_KEY, PersistentDataType.INTEGER);
            // Data with a missing version, or a version other than 1, is treated as no profile at
            // all.
            if (version == null || version != VERSION) return Optional.empty();
            String crownName = data.get(CROWN_KEY, PersistentDataType.STRING);
            String className = data.get(CLASS_KEY, PersistentDataType.STRING);
            if (crownName == null || className == null) return Optional.empty();
            var crown = CrownForm.valueOf(crownName);
            var growthClass = GrowthClass.valueOf(className);
            return Optional.of(new Spec(species, crown, growthClass));
        } catch (RuntimeException malformedData) { return Optional.empty(); }
    }
}
