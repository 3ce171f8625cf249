package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * One parsed tree form from {@code forms.yml}. The parse is the only place that
 * knows about YAML; everything below it works on typed values.
 *
 * <p>Parsing is strict: unknown keys and out-of-range values are rejected with a
 * {@link FormException}. Some palette blocks unknown to this server come up as
 * {@link UnknownBlock} so the loader can skip the form quietly.
 */
record TreeForm(String species, String id,
                double weight, Map<String, Double> biomes,
                Palette palette, Trunk trunk, Branches branches,
                List<Crown> crown, Roots roots, Extras extras, Limits limits) {

    /** Inclusive number range; a fixed value is a range of itself. */
    record Range(double min, double max) {
        static Range of(double value) {
            return new Range(value, value);
        }

        double roll(Random random) {
            // A fixed range returns min without drawing from random, so the random sequence is not
            // advanced.
            return max <= min ? min : min + random.nextDouble() * (max - min);
        }

        /** Whole number within the range, for counts. */
        int rollInt(Random random) {
            // Ends are rounded first, then both are included: [1.4, 3.6] gives 1 to 4.
            int lo = (int) Math.round(min);
            int hi = (int) Math.round(max);
            return hi <= lo ? lo : lo + random.nextInt(hi - lo + 1);
        }

        @Override
        public String toString() {
            return min == max ? fmt(min) : "[" + fmt(min) + ", " + fmt(max) + "]";
        }

        private static String fmt(double v) {
            // Whole values print without a fraction: 3.0 prints as 3, 2.5 as 2.5.
            return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
        }
    }

    /**
     * The blocks a tree is made of. The optional blocks may be null; the short
     * constructor leaves light and rising unset.
     */
    record Palette(Material log, Material wood, Material leaves,
                   Material flowering, double floweringShare,
                   Material root, Material hanging, Material light, Material rising) {

        Palette(Material log, Material wood, Material leaves,
                Material flowering, double floweringShare,
                Material root, Material hanging) {
            this(log, wood, leaves, flowering, floweringShare, root, hanging, null, null);
        }

        /** True when the leaves block is not a real leaves block. */
        boolean caps() {
            // Any leaves material whose name lacks the _LEAVES suffix counts.
            return !leaves.name().endsWith("_LEAVES");
        }
    }

    /** The stem: its height, width, lean and forks. */
    record Trunk(Range height, Range heightWide,
                 int width,
                 Range lean, Range leanFrom,
                 Range forks, Range forkLength, Range forkRise) {}

    /** Branches off the trunk; NONE means no branches. */
    record Branches(Range count, Range start, Range length, Range rise, Range sub) {
        /**
         * Count 0 grows no branches; start 0.5 matches the parse default.
         */
        static final Branches NONE = new Branches(
                Range.of(0), Range.of(0.5), Range.of(0), Range.of(0), Range.of(0));
    }

    enum Shape { BLOB, DISC, TIERS, CONE, UMBRELLA, WEEPING, PADS, DOME, HAT, DIAMOND }

    /** Where a crown piece sits on the tree. */
    enum Anchor { TOP, BRANCHES, TRUNK, FORKS }

    /**
     * One piece of crown; several pieces make a crown. The short constructor
     * leaves {@code radius-wide} unset, {@code sparse} at 0, {@code taper} at -1
     * and {@code width} at 0.
     */
    record Crown(Shape shape, Anchor anchor, Range radius, Range height, Range offset,
                 double ragged, Range from, Range to, Range spacing, Range hang,
                 Range radiusWide, double sparse, double taper, int width) {

        Crown(Shape shape, Anchor anchor, Range radius, Range height, Range offset,
              double ragged, Range from, Range to, Range spacing, Range hang) {
            // These defaults match the parse defaults for the four unset keys.
            this(shape, anchor, radius, height, offset, ragged, from, to, spacing,
                    hang, null, 0.0, -1.0, 0);
        }
    }

    /** How roots are grown; ARCH needs a root block in the palette. */
    enum RootStyle { NONE, BUTTRESS, ARCH }

    /** Roots of a form: style, how many, how far they reach and how high they lift. */
    record Roots(RootStyle style, Range count, Range reach, Range lift) {
        static final Roots NONE = new Roots(RootStyle.NONE, Range.of(0), Range.of(0), Range.of(0));
    }

    /** Per-form doses of the shared flourishes. */
    record Extras(double trunkVines, double crownVines, double hanging, double beeNest,
                  Range hangingLength, double lights, double rising, Range risingLength) {

        /** Only the four doses; the rest take their defaults. */
        Extras(double trunkVines, double crownVines, double hanging, double beeNest) {
            // Both lengths default to 1, the lowest value the parse allows.
            this(trunkVines, crownVines, hanging, beeNest, Range.of(1), 0.0, 0.0, Range.of(1));
        }

        static final Extras NONE = new Extras(0, 0, 0, 0);
    }

    /** Hard ceilings; the trunk height is checked against maxHeight. */
    record Limits(int maxLogs, int maxRadius, int maxHeight) {}

    /** Strict parse failure; the message already says where and what. */
    static class FormException extends IllegalArgumentException {
        /**
         * Kept apart from the message so callers can tell which key failed.
         */
        final String path;

        FormException(String path, String message) {
            super(path + ": " + message);
            this.path = path;
        }
    }

    static final List<String> KEYS = List.of(
            "weight", "biomes", "palette", "trunk", "branches", "crown", "roots",
            "extras", "limits");

    /**
     * Parse one variant. Palette blocks unknown to this server may surface as
     * {@link UnknownBlock} so the loader can skip a newer form quietly; every
     * malformed value is a {@link FormException}.
     */
    static TreeForm parse(String species, String id, ConfigurationSection s, Palette speciesPalette) {
        // Every error message starts from this path, so a failure reads like
        // species.oak.variants.tall.trunk.height.
        String at = "species." + species + ".variants." + id;
        // Only the top-level keys are checked here; each nested section checks its own keys, and
        // the number and range helpers ignore keys they are not asked for.
        for (String key : s.getKeys(false)) {
            if (!KEYS.contains(key)) {
                throw new FormException(at + "." + key, "unknown setting (known: " + KEYS + ")");
            }
        }

        // A weight of 0 is allowed: such a form is only picked in biomes that give it a positive
        // weight of its own.
        double weight = number(s, at, "weight", 1.0, 0, 1000);
        Map<String, Double> biomes = new LinkedHashMap<>();
        ConfigurationSection b = s.getConfigurationSection("biomes");
        if (b != null) {
            for (String biome : b.getKeys(false)) {
                // Biome names are stored lower case without the minecraft: prefix, so
                // Minecraft:Plains and plains share one key. A listed biome without a value gets
                // weight 1.
                biomes.put(biome.toLowerCase(Locale.ROOT).replace("minecraft:", ""),
                        number(b, at + ".biomes", biome, 1.0, 0, 1000));
            }
        }

        Palette palette = palette(s.getConfigurationSection("palette"), at + ".palette", speciesPalette);

        ConfigurationSection t = section(s, at, "trunk", true);
        String ta = at + ".trunk";
        // A null fallback makes trunk.height required; height-wide then defaults to this same
        // range.
        Range th = range(t, ta, "height", null, 1, 4096);
        Trunk trunk = new Trunk(th,
                range(t, ta, "height-wide", th, 1, 4096),
                (int) number(t, ta, "width", 0, 0, 25),
                range(t, ta, "lean", Range.of(0), 0, 12),
                range(t, ta, "lean-from", Range.of(0.3), 0, 1),
                range(t, ta, "forks", Range.of(0), 0, 6),
                range(t, ta, "fork-length", Range.of(2), 0, 12),
                range(t, ta, "fork-rise", Range.of(1), 0, 4));

        Branches branches = Branches.NONE;
        ConfigurationSection br = s.getConfigurationSection("branches");
        if (br != null) {
            String a = at + ".branches";
            branches = new Branches(
                    range(br, a, "count", Range.of(0), 0, 16),
                    range(br, a, "start", Range.of(0.5), 0, 1),
                    range(br, a, "length", Range.of(2), 0, 16),
                    range(br, a, "rise", Range.of(0.4), -1, 3),
                    range(br, a, "sub", Range.of(0), 0, 4));
        }

        List<Crown> crown = new ArrayList<>();
        List<?> pieces = s.getList("crown");
        if (pieces == null || pieces.isEmpty()) {
            throw new FormException(at + ".crown", "needs at least one crown piece");
        }
        for (int i = 0; i < pieces.size(); i++) {
            String a = at + ".crown[" + (i + 1) + "]";
            // Each list entry must be a YAML mapping; positions in messages count from 1.
            if (!(pieces.get(i) instanceof Map<?, ?> map)) {
                throw new FormException(a, "must be a block like {shape: blob, radius: [2, 3]}");
            }
            crown.add(crown(map, a));
        }

        Roots roots = Roots.NONE;
        ConfigurationSection r = s.getConfigurationSection("roots");
        if (r != null) {
            String a = at + ".roots";
            RootStyle style = choice(r.getString("style", "none"), RootStyle.class, a + ".style");
            roots = new Roots(style,
                    range(r, a, "count", Range.of(0), 0, 16),
                    range(r, a, "reach", Range.of(2), 0, 12),
                    range(r, a, "lift", Range.of(0), 0, 8));
            // Checked after the palette is resolved, so an inherited species root block also
            // satisfies this.
            if (style == RootStyle.ARCH && palette.root() == null) {
                throw new FormException(a + ".style", "arch roots need palette.root");
            }
        }

        Extras extras = Extras.NONE;
        ConfigurationSection e = s.getConfigurationSection("extras");
        if (e != null) {
            String a = at + ".extras";
            // Checked here because the number and range helpers never reject keys they are not
            // asked for.
            List<String> known = List.of("trunk-vines", "crown-vines", "hanging", "hanging-length",
                    "bee-nest", "lights", "rising", "rising-length");
            for (String key : e.getKeys(false)) {
                if (!known.contains(key)) {
                    throw new FormException(a + "." + key, "unknown setting (known: " + known + ")");
                }
            }
            extras = new Extras(
                    number(e, a, "trunk-vines", 0, 0, 1),
                    number(e, a, "crown-vines", 0, 0, 1),
                    number(e, a, "hanging", 0, 0, 1),
                    number(e, a, "bee-nest", 0, 0, 1),
                    range(e, a, "hanging-length", Range.of(1), 1, 12),
                    number(e, a, "lights", 0, 0, 1),
                    number(e, a, "rising", 0, 0, 1),
                    range(e, a, "rising-length", Range.of(1), 1, 12));
            // A dose above 0 needs its block. A dose of 0 needs none, so the block may stay unset.
            if (extras.hanging() > 0 && palette.hanging() == null) {
                throw new FormException(a + ".hanging", "needs palette.hanging");
            }
            if (extras.lights() > 0 && palette.light() == null) {
                throw new FormException(a + ".lights", "needs palette.light");
            }
            if (extras.rising() > 0 && palette.rising() == null) {
                throw new FormException(a + ".rising", "needs palette.rising");
            }
        }

        ConfigurationSection l = section(s, at, "limits", true);
        String la = at + ".limits";
        // A fallback of 0 lies below every minimum here, so number() reports each of these keys as
        // missing when absent.
        Limits limits = new Limits(
                (int) number(l, la, "max-logs", 0, 1, 10_000_000),
                (int) number(l, la, "max-radius", 0, 1, 256),
                (int) number(l, la, "max-height", 0, 2, 4096));
        // Both heights are checked. Example: height [8, 12], height-wide 20 and max-height 16 are
        // rejected on height-wide.
        if (Math.max(trunk.height().max(), trunk.heightWide().max()) > limits.maxHeight()) {
            throw new FormException(ta + (trunk.height().max() > limits.maxHeight() ? ".height" : ".height-wide"),
                    "is higher than limits.max-height " + limits.maxHeight());
        }

        return new TreeForm(species, id, weight, Map.copyOf(biomes), palette, trunk, branches,
                List.copyOf(crown), roots, extras, limits);
    }

    /**
     * The palette: its own block keys, or the species base for everything it is
     * missing. Without its own palette the form uses the species base.
     *
     * @throws UnknownBlock when a block does not exist on this server (skip the form)
     */
    static Palette palette(ConfigurationSection p, String at, Palette base) {
        if (p == null) {
            if (base == null) {
                throw new FormException(at, "missing (log and leaves are needed)");
            }
            return base;
        }
        // Every key is read before log and leaves are checked, so an unknown block in any key is
        // thrown before a missing log or leaves is reported.
        Material log = material(p, at, "log", base == null ? null : base.log(), true);
        Material leaves = material(p, at, "leaves", base == null ? null : base.leaves(), true);
        // Without a species base, wood defaults to the log block.
        Material wood = material(p, at, "wood", base == null ? log : base.wood(), false);
        Material flowering = material(p, at, "flowering", base == null ? null : base.flowering(), false);
        Material root = material(p, at, "root", base == null ? null : base.root(), false);
        Material hanging = material(p, at, "hanging", base == null ? null : base.hanging(), false);
        Material light = material(p, at, "light", base == null ? null : base.light(), false);
        Material rising = material(p, at, "rising", base == null ? null : base.rising(), false);
        double share = number(p, at, "flowering-share", base == null ? 0 : base.floweringShare(), 0, 1);
        if (log == null) {
            throw new FormException(at + ".log", "missing");
        }
        if (leaves == null) {
            throw new FormException(at + ".leaves", "missing");
        }
        // Wood can still be null when the base itself has none; the log is used then.
        return new Palette(log, wood == null ? log : wood, leaves, flowering, share, root, hanging, light, rising);
    }

    /**
     * One palette block. Missing falls back to the inherited value (null when
     * there is none). An unknown poplar or pale_ block throws {@link UnknownBlock}
     * so the loader skips the form; any other unknown block is a
     * {@link FormException}.
     */
    static Material material(ConfigurationSection s, String at, String key, Material inherited, boolean required) {
        String wanted = s.getString(key);
        if (wanted == null) {
            return inherited;
        }
        // matchMaterial gets the upper-case name with any MINECRAFT: prefix removed.
        Material material = Material.matchMaterial(wanted.trim().toUpperCase(Locale.ROOT)
                .replace("MINECRAFT:", ""));
        if (material == null) {
            String bare = wanted.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "");
            // Only these names become UnknownBlock and skip the form quietly; every other
            // unmatched name rejects it as malformed.
            if (bare.contains("poplar") || bare.startsWith("pale_")) {
                throw new UnknownBlock(at + "." + key, wanted);
            }
            throw new FormException(at + "." + key, "unknown block '" + wanted + "'");
        }
        return material;
    }

    /** Palette block this server does not have: skip the form, not the files. */
    static final class UnknownBlock extends FormException {
        UnknownBlock(String path, String name) {
            super(path, "unknown block '" + name + "' on this server");
        }
    }

    private static Crown crown(Map<?, ?> map, String at) {
        // Copying the map into a section lets the same number, range and choice helpers read crown
        // pieces; keys become strings.
        MemoryConfiguration c = new MemoryConfiguration();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            c.set(String.valueOf(e.getKey()), e.getValue());
        }
        List<String> known = List.of("shape", "anchor", "radius", "radius-wide",
                "height", "offset", "ragged", "sparse", "taper", "width", "from", "to",
                "spacing", "hang");
        for (String key : c.getKeys(false)) {
            if (!known.contains(key)) {
                throw new FormException(at + "." + key, "unknown setting (known: " + known + ")");
            }
        }
        Shape shape = choice(c.getString("shape"), Shape.class, at + ".shape");
        // TIERS sits on the trunk by default, every other shape on top.
        Anchor anchor = choice(c.getString("anchor", shape == Shape.TIERS ? "trunk" : "top"),
                Anchor.class, at + ".anchor");
        return new Crown(shape, anchor,
                range(c, at, "radius", null, 0.5, 12),
                range(c, at, "height", Range.of(2), 1, 24),
                range(c, at, "offset", Range.of(0), -12, 12),
                number(c, at, "ragged", 0.15, 0, 0.9),
                range(c, at, "from", Range.of(0.3), 0, 1),
                range(c, at, "to", Range.of(1.0), 0, 1.2),
                range(c, at, "spacing", Range.of(2), 1, 6),
                range(c, at, "hang", Range.of(0), 0, 12),
                range(c, at, "radius-wide", null, 0.5, 14, true),
                number(c, at, "sparse", 0, 0, 0.6),
                number(c, at, "taper", -1, -1, 4),
                (int) number(c, at, "width", 0, 0, 2));
    }

    /** Case-insensitive enum lookup that accepts dashes for underscores. */
    static <E extends Enum<E>> E choice(String value, Class<E> type, String at) {
        if (value == null) {
            throw new FormException(at, "missing");
        }
        try {
            // Accepts any case and dashes, so Weeping, weeping and WEEPING all match, and a dash
            // stands for an underscore.
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException wrong) {
            List<String> names = new ArrayList<>();
            for (E e : type.getEnumConstants()) {
                // The error lists names in the same lower-case, dashed form the file uses.
                names.add(e.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            }
            throw new FormException(at, "'" + value + "' is none of " + names);
        }
    }

    private static ConfigurationSection section(ConfigurationSection s, String at, String key, boolean required) {
        ConfigurationSection c = s.getConfigurationSection(key);
        // With required false, an absent section returns null.
        if (c == null && required) {
            throw new FormException(at + "." + key, "missing");
        }
        return c;
    }

    /**
     * A number within limits: anything out of range rejects the whole form. A
     * fallback outside the limits makes the key required.
     */
    static double number(ConfigurationSection s, String at, String key,
                                 double fallback, double min, double max) {
        Object v = s.get(key);
        if (v == null) {
            // A fallback outside the limits cannot be returned, so an absent key is reported as
            // missing.
            if (fallback < min || fallback > max) {
                throw new FormException(at + "." + key, "missing");
            }
            return fallback;
        }
        // Only YAML numbers pass; a quoted "3" is rejected.
        if (!(v instanceof Number n)) {
            throw new FormException(at + "." + key, "'" + v + "' is no number");
        }
        double d = n.doubleValue();
        if (d < min || d > max) {
            throw new FormException(at + "." + key,
                    Range.fmt(d) + " is outside " + Range.fmt(min) + " to " + Range.fmt(max));
        }
        return d;
    }

    /** A fixed number or a [min, max] pair, both checked against the limits. */
    static Range range(ConfigurationSection s, String at, String key, Range fallback,
                               double min, double max) {
        return range(s, at, key, fallback, min, max, false);
    }

    /**
     * As {@link #range}; with {@code optional} an absent key returns the
     * fallback even when it is null, without it an absent key with a null
     * fallback is reported as missing.
     */
    static Range range(ConfigurationSection s, String at, String key, Range fallback,
                               double min, double max, boolean optional) {
        Object v = s.get(key);
        String path = at + "." + key;
        if (v == null) {
            if (fallback == null && !optional) {
                throw new FormException(path, "missing");
            }
            return fallback;
        }
        Range r;
        if (v instanceof Number n) {
            r = Range.of(n.doubleValue());
        } else if (v instanceof List<?> list && list.size() == 2
                && list.get(0) instanceof Number a && list.get(1) instanceof Number b) {
            r = new Range(a.doubleValue(), b.doubleValue());
        } else {
            throw new FormException(path, "'" + v + "' must be a number or [min, max]");
        }
        // An inverted pair is rejected before the bounds are checked, so the message names the
        // inversion.
        if (r.min() > r.max()) {
            throw new FormException(path, "min " + Range.fmt(r.min()) + " is above max " + Range.fmt(r.max()));
        }
        if (r.min() < min || r.max() > max) {
            throw new FormException(path, r + " is outside " + Range.fmt(min) + " to " + Range.fmt(max));
        }
        return r;
    }
}
