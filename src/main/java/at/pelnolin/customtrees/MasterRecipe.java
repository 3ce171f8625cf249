/*
 * Turns one recipe section of a Bukkit YAML configuration into an immutable MasterRecipe. Bad
 * input raises a RecipeException that names the offending path, or an UnknownBlock when a
 * well-formed block name resolves to no Material. parse checks the plant blocks, palette, radius,
 * rune block settings and orientation, then passes each entry of the pieces list to piece. piece
 * checks every setting against the static SCHEMA and stores it as a Value of expressions, an
 * integer, a boolean, a word, an expression list or a list of nested Pieces. Numeric settings stay
 * unevaluated Expr objects until eval is given a height and a crown radius, and source keeps the
 * section as YAML text that fromSource runs through the same parse checks again.
 */
package at.pelnolin.customtrees;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A master recipe: parsed, validated configuration section.
 * Numbers are kept as expressions of <code>H</code> (height), <code>R</code> (crown radius) and
 * <code>S</code> (leaf scale).
 */
record MasterRecipe(String key, java.util.List<Material> plants, Map<String, Material> palette,
                    int radius, String rune, Material froglight, Material terracotta,
                    Expr runeBottom, boolean orientFacing, double orientOffset, double orientJitter,
                    java.util.List<Piece> pieces, String source) {

    /** A value written in the recipe, evaluated against a height and a crown radius. */
    record Expr(double c, double h, double r, double s) {
        /**
         * Evaluates to 0 for any height and radius, since all four coefficients are zero.
         */
        static final Expr ZERO = new Expr(0, 0, 0, 0);

        static Expr of(double value) {
            // A plain constant: only c is set, so eval returns value whatever height and radius
            // are.
            return new Expr(value, 0, 0, 0);
        }

        /** The leaf scale follows the square root of the radius relative to 44. */
        double eval(double height, double radius) {
            // Linear in height and radius, plus the square-root scale term. For Expr(14, 0.17, 0,
            // 0) at height 100 the result is 14 + 17 = 31. An S coefficient of 2 adds 2 at radius
            // 44 but 4 at radius 176, where sqrt(176 / 44) is 2.
            return c + h * height + r * radius + s * Math.sqrt(radius / 44.0);
        }

        // Grammar: terms joined by "+" or "-", a term being a number or [number]("H"|"R"|"S").
        static Expr parse(Object raw, String path) throws RecipeException {
            // YAML numbers become constants directly; any other non-string value, null included,
            // is rejected.
            if (raw instanceof Number n) {
                return of(n.doubleValue());
            }
            if (!(raw instanceof String text)) {
                throw new RecipeException(path, "must be a number or an expression like 0.17H + 14");
            }
            // Spaces are dropped and letters upper-cased, so "0.17 h + 14" reads as "0.17H+14" and
            // lower-case units are accepted.
            String s = text.replace(" ", "").toUpperCase(Locale.ROOT);
            if (s.isEmpty()) {
                throw new RecipeException(path, "is empty");
            }
            // One coefficient per unit. Terms with the same unit add up, so "H+2H" gives h = 3.
            double c = 0;
            double h = 0;
            double r = 0;
            double sc = 0;
            int i = 0;
            while (i < s.length()) {
                // A leading sign is optional for each term, the first included. Only one sign is
                // consumed, so "--5" leaves neither digits nor a unit and fails below.
                double sign = 1;
                if (s.charAt(i) == '+' || s.charAt(i) == '-') {
                    sign = s.charAt(i) == '-' ? -1 : 1;
                    i++;
                }
                int start = i;
                // Digits and dots are collected greedily; a malformed run such as "1..2" is caught
                // by Double.parseDouble below.
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                double number;
                if (start == i) {
                    number = 1; // a bare R/S/H stands for itself
                } else {
                    try {
                        number = Double.parseDouble(s.substring(start, i));
                    } catch (NumberFormatException bad) {
                        throw new RecipeException(path, "'" + text + "' is no valid number");
                    }
                }
                // At most one letter is taken as the unit; 0 marks that no letter follows the
                // digits.
                char unit = i < s.length() && Character.isLetter(s.charAt(i)) ? s.charAt(i++) : 0;
                switch (unit) {
                    case 0 -> {
                        // A term with neither digits nor a unit, as after the trailing "+" in
                        // "5+", is an error. i is unchanged here because no unit was consumed.
                        if (start == i) {
                            throw new RecipeException(path, "'" + text + "' is no valid expression");
                        }
                        c += sign * number;
                    }
                    // The sign applies to the term's number, so "-2R" gives r = -2 and a bare "-R"
                    // gives r = -1.
                    case 'H' -> h += sign * number;
                    case 'R' -> r += sign * number;
                    case 'S' -> sc += sign * number;
                    default -> throw new RecipeException(path, "'" + text
                            + "': only H (height), R (crown radius) and S (leaf scale) may follow a number");
                }
                // Only a sign may follow a term, so "2H3" or "2HR" fails here. Trace of
                // "0.17H+14": the first pass reads 0.17 with unit H and stops at "+", then the
                // second pass reads 14 with no unit, giving Expr(14, 0.17, 0, 0).
                if (i < s.length() && s.charAt(i) != '+' && s.charAt(i) != '-') {
                    throw new RecipeException(path, "'" + text + "' is no valid expression");
                }
            }
            return new Expr(c, h, r, sc);
        }
    }

    /** A number or an inclusive range, both still as expressions. */
    record Value(Expr lo, Expr hi) {
        /**
         * A single number is stored with hi null. A two-item YAML list becomes lo and hi in list
         * order.
         */
        boolean range() {
            return hi != null;
        }
    }

    /** One shape: its settings as parsed, unbound values keyed by name. */
    record Piece(String type, String path, Map<String, Object> values) {
        /**
         * values holds whatever piece stored for the setting's kind: a Value for NUMBER, an
         * Integer for INT, a Boolean, a lower-case String for WORD, a List of Expr for NUMBERS or
         * a List of nested Piece for ENTRIES. Settings absent from the recipe have no key.
         */
        boolean has(String k) {
            return values.containsKey(k);
        }

        Object get(String k) {
            return values.get(k);
        }
    }

    static final class RecipeException extends Exception {
        /**
         * The message is the dotted recipe path, a colon and the problem, so each error points at
         * the setting that caused it.
         */
        RecipeException(String path, String problem) {
            super(path + ": " + problem);
        }
    }

    static final class UnknownBlock extends Exception {
        /**
         * Separate from RecipeException, so a caller can catch an unresolvable block name on its
         * own. The message is the normalized name only.
         */
        UnknownBlock(String name) {
            super(name);
        }
    }

    /**
     * Decides how piece checks and stores a setting; only NUMBER accepts either one expression or
     * a two-value range.
     */
    enum Kind { NUMBER, INT, BOOL, WORD, NUMBERS, ENTRIES }

    /** Schema entry: how a setting has to look. */
    record Field(Kind kind, Set<String> words, Map<String, Field> entry, boolean required) {
        /**
         * words is set only by word and entry only by entries; the other factories leave both
         * null.
         */
        static Field num() {
            return new Field(Kind.NUMBER, null, null, false);
        }

        /**
         * The only factory that sets required, so only NUMBER settings can be mandatory. piece
         * reports a missing one after reading every given setting.
         */
        static Field req() {
            return new Field(Kind.NUMBER, null, null, true);
        }

        static Field integer() {
            return new Field(Kind.INT, null, null, false);
        }

        static Field bool() {
            return new Field(Kind.BOOL, null, null, false);
        }

        static Field word(String... words) {
            // Set.of throws IllegalArgumentException on duplicates, so a word list with a repeated
            // word fails class initialization.
            return new Field(Kind.WORD, Set.of(words), null, false);
        }

        static Field nums() {
            return new Field(Kind.NUMBERS, null, null, false);
        }

        static Field entries(Map<String, Field> entry) {
            return new Field(Kind.ENTRIES, null, entry, false);
        }
    }

    // The schema: every piece type and every setting it accepts.
    private static Map<String, Field> fields(Object... pairs) {
        // Pairs alternate between key and Field. The LinkedHashMap keeps declaration order, which
        // is the order listed in unknown-setting messages, and a repeated key keeps the later
        // Field.
        Map<String, Field> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], (Field) pairs[i + 1]);
        }
        return java.util.Collections.unmodifiableMap(m);
    }

    /**
     * Shared with the drapes schema, whose block setting accepts exactly these words.
     */
    static final String[] DRAPE_BLOCKS =
            {"leaves", "vine", "hanging", "glow-berries", "hanging-roots", "propagule"};

    /**
     * Maps each piece type to its accepted settings; the key order is the order listed when a
     * piece type is unknown.
     */
    static final Map<String, Map<String, Field>> SCHEMA;

    /**
     * The only palette keys a recipe may use; parse additionally requires log, wood and leaves.
     */
    static final java.util.List<String> PALETTE_KEYS;

    static {
        // Built in a static block because several types reuse values made here, such as n for
        // plain numbers and the limb, cap and scaffold-limb entry schemas.
        var s = new java.util.LinkedHashMap<String, Map<String, Field>>();

        var n = Field.num();
        s.put("stem", fields("from", n, "top", Field.req(), "base", Field.nums(), "to", Field.nums(),
                "lean", n, "r0", Field.req(), "r1", Field.req(),
                "flare", n, "flare-length", n, "taper", n, "lobes", Field.integer(), "lobe-amp", n,
                "twist", n, "gnarl", n, "fissure", n, "hollow", Field.bool(), "spine", Field.bool()));
        s.put("burls", fields("count", Field.integer()));
        s.put("roots", fields("gap", n, "gap-angle", n, "count", Field.integer(), "reach", n, "start", n, "r0", n,
                "style", Field.word("surface", "fin", "arch")));
        // Entry schema for each map in the limbs list. Entries carry no "piece" key, and their
        // keys are checked against this map alone.
        var limb = fields("angle", n, "start", n, "reach", n, "tip", n,
                "dome-rx", n, "dome-ry", n, "lead", Field.bool());
        s.put("limbs", fields("list", Field.entries(limb),
                "count", Field.integer(), "angle", n, "jitter", n, "start", n, "reach", n, "tip", n,
                "reach-jitter", n, "sweep", n, "droop", n, "dome-rx", n, "dome-ry", n,
                "dome-along", n, "dome-lift", n));
        s.put("sag-limbs", fields("list", Field.entries(fields("angle", n, "reach", n, "tip", n)),
                "fork", n, "rise", n, "r0", n, "r1", n, "tip-dome-rx", n, "tip-dome-ry", n,
                "tip-dome-lift", n, "mid-dome-rx", n, "mid-dome-ry", n, "mid-dome-lift", n));
        s.put("dome", fields("x", n, "z", n, "angle", n, "distance", n,
                "y", Field.req(), "rx", Field.req(), "ry", Field.req()));
        s.put("crown", fields("points", Field.integer(), "tropism", n, "wobble", n, "from", n, "to", n,
                "reach", n, "lump", n, "shell", n, "limb-r", n, "leaf", n, "flat", n,
                "holes", n, "draw-seeds", Field.bool()));
        s.put("clear-zone", fields("below", Field.req(), "radius", Field.req()));
        s.put("gaps", fields("count", Field.integer(), "from", n, "to", n, "spread", n, "size", n));
        s.put("dead-limbs", fields("anchor", Field.word("trunk", "lead"),
                "count", Field.integer(), "from", n, "step", n, "angle", n, "angle-step", n, "up", n,
                "length", n, "r0", n, "forks", Field.integer()));
        s.put("opening", fields("angle", n, "relative", Field.word("facing", "tree"),
                "from", n, "to", Field.req(), "width", Field.req(),
                "shape", Field.word("rect", "arch", "taper"), "lining", Field.word("none", "charred")));
        s.put("fallen-limb", fields("angle", n, "distance", n, "length", n, "r", n));
        s.put("nests", fields("count", Field.integer(), "from", n, "to", n));
        s.put("snow", fields("from", n, "chance", n));
        s.put("whorls", fields("from", n, "top-gap", n, "spacing", n, "branches", n, "skip", n,
                "missing", n, "reach", n, "stagger", n));
        s.put("stubs", fields("from", n, "to", n, "step", n, "length", n));
        s.put("leaders", fields("count", Field.integer(), "start", n, "top", n, "lower-last", n,
                "out", n, "radius", n));
        s.put("snag-top", fields("length", n, "radius", n));
        s.put("torch-stems", fields("tops", Field.nums(), "angles", Field.nums(), "spread", n,
                "r-centre", n, "r", n, "foot-radius", n, "foot-height", n));
        s.put("torch-crown", fields("limbs", Field.integer(), "radius-centre", n, "radius", n, "from", n,
                "points", Field.integer(), "tropism", n, "wobble", n, "limb-r", n, "leaf", n, "flat", n,
                "holes", n, "tip", n, "flame-start", n));
        s.put("leaf-bands", fields("from", n, "low", n, "high", n));
        s.put("stem-cluster", fields("count", Field.integer(), "tops", n, "reach", n, "jitter", n, "base", n,
                "from", n, "turn", n, "r0", n, "r0-step", n, "r1", n, "flare", n, "twist", n, "gnarl", n,
                "seed-from", n, "dome-rx", n, "dome-ry", n, "dome-along", n, "dome-at", n, "dome-lift", n));
        s.put("lattice", fields("strands", Field.integer(), "top", Field.req(), "helix", n, "turn", n, "r", n,
                "fused", n, "fused-r", n, "lean", n, "bend", n, "taper", n, "lean-angle", n));
        s.put("strands", fields("list", Field.entries(fields("angle", n, "from", n, "reach", n, "to", n,
                "r0", n, "r1", n, "feet", Field.integer(), "sag", n)),
                "block", Field.word("wood", "root")));
        s.put("root-drops", fields("count", Field.integer(), "height", n, "distance", n, "mid-air", n,
                "drift", n, "spacing", n, "bow", n, "block", Field.word("wood", "root")));
        s.put("loops", fields("count", Field.integer(), "height", n, "span", n, "sag", n, "r", n));
        s.put("plates", fields("list", Field.entries(fields("angle", n, "offset", n, "height", n, "radius", n)),
                "fork", n, "lean-angle", n, "shift", n, "knee", n,
                "stem-r0", n, "stem-r1", n, "spokes", Field.integer(), "thickness", n, "holes", n, "top-scale", n));
        s.put("legs", fields("count", Field.integer(), "out", n, "to", n, "top", n, "r0", n, "r1", n,
                "gate-radius", n, "gate-height", n, "roots", Field.integer(), "root-reach", n));
        var cap = fields("angle", n, "height", n, "offset", n, "radius", n, "thickness", n, "dome", n,
                "droop", n, "curl", n, "tilt", n);
        s.put("caps", fields("list", Field.entries(cap), "arm", Field.word("bezier", "stem", "none"),
                "arm-from", n, "arm-r0", n, "arm-r1", n, "base-offset", n,
                "sink", n, "vines-down", n, "vines-up", n, "lights", n, "holes", n, "edge", n));
        s.put("spiral-shelves", fields("count", Field.integer(), "step", n, "from", n, "to", n,
                "size", n, "size-swell", n, "offset", n, "tilt", n, "curl", n, "dome", n, "thickness", n,
                "vines-up", n, "lights", n, "holes", n,
                "top-radius", n, "top-height", n, "top-tilt", n, "top-dome", n, "top-thickness", n));
        s.put("tiers", fields("list", Field.entries(fields("height", n, "radius", n, "dome", n, "thickness", n)),
                "droop", n, "neck-from", n, "neck-r0", n, "neck-r1", n));
        s.put("skirt", fields("height", n, "width", n, "fall", n));
        s.put("spots", fields("from", n, "threshold", n));
        s.put("foot-bark", fields("to", n, "share", n));
        s.put("brackets", fields("count", Field.integer(), "from", n, "size", n, "thickness", n));
        s.put("up-vines", fields("count", Field.integer(), "distance", n, "length", n));
        s.put("aerial-roots", fields("count", Field.integer(), "style", Field.word("mangrove", "wood")));
        s.put("moss", fields("threshold", n, "to", n));
        s.put("trunk-vines", fields("density", n));
        s.put("drapes", fields("block", Field.word(DRAPE_BLOCKS), "chance", n, "length", n, "from", n,
                "beside", Field.bool(), "clump", n, "clear", n));
        s.put("ground-cover", fields("block", Field.word("petals", "carpet"), "from", n, "to", n, "chance", n));
        s.put("mound", fields("radius", n, "height", n, "slope", n, "dirt", n));
        s.put("leaf-mix", fields("share", n, "patch", n));
        s.put("cocoa", fields("count", Field.integer(), "from", n, "to", n));
        s.put("hearts", fields("count", Field.integer(), "from", n, "step", n, "angle", n));
        var scaffoldLimb = fields("angle", n, "start", n, "reach", n, "tip", n, "r0", n, "r1", n,
                "forks", Field.integer(), "origin", Field.nums(), "dome-rx", n, "dome-ry", n);
        s.put("scaffold", fields("list", Field.entries(scaffoldLimb),
                "rise", n, "fork-at", n, "fork-spread", n, "fork-reach", n, "fork-rise", n,
                "dome-rx", n, "dome-ry", n, "sub-domes", Field.integer(), "sub-spread", n, "sub-size", n,
                "jitter", n, "fork-leaves", n));
        // A bark piece accepts no setting besides its piece key.
        s.put("bark", fields());
        // Both collections are unmodifiable, so the schema cannot change after class
        // initialization.
        SCHEMA = java.util.Collections.unmodifiableMap(s);
        PALETTE_KEYS = java.util.List.of("log", "wood", "root", "leaves", "leaves-low", "leaves-high", "vine",
                "hanging", "carpet", "light", "spot", "petals", "glow-berries", "hanging-roots",
                "propagule", "snow", "nest", "heart", "up-vine", "moss-block", "rooted-dirt");
    }

    static MasterRecipe parse(String key, ConfigurationSection s, String path)
            throws RecipeException, UnknownBlock {
        java.util.List<Material> plants = new java.util.ArrayList<>();
        // plant accepts a single value or a list; a missing key becomes an empty list and is
        // reported as missing.
        Object plantValue = s.get("plant");
        java.util.List<?> plantNames = plantValue instanceof java.util.List<?> l ? l
                : plantValue == null ? java.util.List.of() : java.util.List.of(plantValue);
        if (plantNames.isEmpty()) {
            throw new RecipeException(path + ".plant", "is missing (the block of the 25x25 square)");
        }
        for (Object name : plantNames) {
            // Each name is resolved through block, so an unknown plant block throws UnknownBlock;
            // duplicate names are kept.
            plants.add(block(String.valueOf(name), path + ".plant"));
        }

        Map<String, Material> palette = new java.util.LinkedHashMap<>();
        ConfigurationSection p = s.getConfigurationSection("palette");
        if (p == null) {
            throw new RecipeException(path + ".palette", "is missing");
        }
        // Only the direct keys of the palette section are read; each must be a known palette key
        // and name a resolvable block.
        for (String k : p.getKeys(false)) {
            if (!PALETTE_KEYS.contains(k)) {
                throw new RecipeException(path + ".palette." + k,
                        "unknown palette key (known: " + String.join(", ", PALETTE_KEYS) + ")");
            }
            palette.put(k, block(p.getString(k), path + ".palette." + k));
        }
        for (String needed : java.util.List.of("log", "wood", "leaves")) {
            if (!palette.containsKey(needed)) {
                throw new RecipeException(path + ".palette." + needed, "is missing");
            }
        }

        // A missing radius falls back to -1, which the 20 to 200 check then rejects.
        int radius = s.getInt("radius", -1);
        if (radius < 20 || radius > 200) {
            throw new RecipeException(path + ".radius",
                    "must be a whole number from 20 to 200 (crown radius at height 255)");
        }

        ConfigurationSection r = s.getConfigurationSection("rune");
        if (r == null) {
            throw new RecipeException(path + ".rune", "is missing");
        }
        String rune = r.getString("default", "");
        // A negative result from MasterRunes.index rejects the name; a missing default is read as
        // the empty string.
        if (MasterRunes.index(rune) < 0) {
            throw new RecipeException(path + ".rune.default",
                    "'" + rune + "' is no Elder Futhark rune (" + String.join(", ", MasterRunes.NAMES) + ")");
        }
        String froglightName = r.getString("froglight", "");
        // A blank name goes to block as the empty string and fails as missing. Otherwise a suffix
        // is added, so "verdant" resolves as "verdant_froglight". This lookup runs before the word
        // check below, so a name whose block does not exist throws UnknownBlock first.
        Material froglight = block(froglightName.isBlank() ? "" : froglightName + "_froglight", path + ".rune.froglight");
        if (!froglightName.matches("ochre|verdant|pearlescent")) {
            throw new RecipeException(path + ".rune.froglight", "must be ochre, verdant or pearlescent");
        }
        String terracottaName = r.getString("terracotta", "");
        // Same suffix rule with no word list: any colour whose "_terracotta" block resolves is
        // accepted, so "cyan" gives cyan_terracotta.
        Material terracotta = block(terracottaName.isBlank() ? "" : terracottaName + "_terracotta",
                path + ".rune.terracotta");
        // Without a bottom setting the expression is the constant 16.
        Expr bottom = Expr.parse(r.get("bottom", 16), path + ".rune.bottom");

        // Only the exact words random and facing pass, and orientFacing is true only for facing.
        String orient = s.getString("orient", "random");
        if (!orient.equals("random") && !orient.equals("facing")) {
            throw new RecipeException(path + ".orient", "must be random or facing");
        }
        // The offset is not range-checked, while the jitter must lie between 0 and 360 inclusive.
        double offset = s.getDouble("orient-offset", 0);
        double jitter = s.getDouble("orient-jitter", 0);
        if (jitter < 0 || jitter > 360) {
            throw new RecipeException(path + ".orient-jitter", "must be 0 to 360 degrees");
        }

        java.util.List<?> list = s.getList("pieces");
        if (list == null || list.isEmpty()) {
            throw new RecipeException(path + ".pieces", "is missing or empty");
        }
        java.util.List<Piece> pieces = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String pp = path + ".pieces[" + i + "]";
            // Each list item must be a map; its "piece" value names the schema its other keys are
            // checked against.
            if (!(list.get(i) instanceof Map<?, ?> raw)) {
                throw new RecipeException(pp, "must be a map like {piece: stem, ...}");
            }
            Object type = raw.get("piece");
            if (type == null || !SCHEMA.containsKey(String.valueOf(type))) {
                throw new RecipeException(pp + ".piece",
                        "'" + type + "' is no piece type (" + String.join(", ", SCHEMA.keySet()) + ")");
            }
            // top is true, so the "piece" key itself is skipped and not taken for a setting.
            pieces.add(piece(String.valueOf(type), raw, SCHEMA.get(String.valueOf(type)), pp, true));
        }
        // The trunk has to come first.
        if (!"stem".equals(pieces.getFirst().type()) && !"lattice".equals(pieces.getFirst().type())
                && !"torch-stems".equals(pieces.getFirst().type())) {
            // Reached when the first piece is any other type. getFirst cannot fail here, since the
            // list was non-empty and every item either added a Piece or threw.
            throw new RecipeException(path + ".pieces[0]",
                    "must be a stem, lattice or torch-stems (the trunk comes first)");
        }
        // The lists are copied and the palette wrapped unmodifiable. source keeps the section as
        // YAML text for fromSource.
        return new MasterRecipe(key, java.util.List.copyOf(plants), java.util.Collections.unmodifiableMap(palette),
                radius, rune, froglight, terracotta, bottom, orient.equals("facing"), offset, jitter,
                java.util.List.copyOf(pieces), source(s));
    }

    /**
     * Shared by top-level pieces and list entries. top is false for entries, so a "piece" key
     * inside an entry counts as an unknown setting. Entries receive the parent's type, which
     * appears in their error messages and in the returned Piece.
     */
    private static Piece piece(String type, Map<?, ?> raw, Map<String, Field> schema, String path, boolean top)
            throws RecipeException {
        Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (var e : raw.entrySet()) {
            String k = String.valueOf(e.getKey());
            if (top && k.equals("piece")) {
                continue;
            }
            Field f = schema.get(k);
            String fp = path + "." + k;
            // Any key outside the schema is an error, so a misspelt setting is reported and not
            // ignored.
            if (f == null) {
                throw new RecipeException(fp, "unknown setting of " + type + " (known: "
                        + String.join(", ", schema.keySet()) + ")");
            }
            Object v = e.getValue();
            switch (f.kind()) {
                case NUMBER -> {
                    // A two-item list is a range: reach: [0.2H, 0.4H] becomes Value(Expr(0, 0.2,
                    // 0, 0), Expr(0, 0.4, 0, 0)). A list of any other length fails.
                    if (v instanceof java.util.List<?> range) {
                        if (range.size() != 2) {
                            throw new RecipeException(fp, "a range needs exactly two values [min, max]");
                        }
                        values.put(k, new Value(Expr.parse(range.get(0), fp + "[0]"),
                                Expr.parse(range.get(1), fp + "[1]")));
                    } else {
                        values.put(k, new Value(Expr.parse(v, fp), null));
                    }
                }
                case INT -> {
                    // Only a YAML number with no fraction passes. For example, 3.0 is stored as 3,
                    // while 2.5 and the text "3" fail. Values past int range are compared as
                    // doubles and fail the upper bound.
                    if (!(v instanceof Number num) || num.doubleValue() != Math.rint(num.doubleValue())
                            || num.doubleValue() < 0 || num.doubleValue() > 10000) {
                        throw new RecipeException(fp, "must be a whole number from 0 to 10000");
                    }
                    values.put(k, num.intValue());
                }
                case BOOL -> {
                    if (!(v instanceof Boolean b)) {
                        throw new RecipeException(fp, "must be true or false");
                    }
                    values.put(k, b);
                }
                case WORD -> {
                    // Matching ignores case and the lower-case form is stored; a null value reads
                    // as "null" and fails.
                    String w = String.valueOf(v).toLowerCase(Locale.ROOT);
                    if (!f.words().contains(w)) {
                        // Set.of has no fixed iteration order, so the words are sorted for a
                        // stable message.
                        throw new RecipeException(fp, "'" + v + "' is not one of "
                                + String.join(", ", f.words().stream().sorted().toList()));
                    }
                    values.put(k, w);
                }
                case NUMBERS -> {
                    // Each item is parsed as its own Expr, with the item index in its error path.
                    if (!(v instanceof java.util.List<?> l) || l.isEmpty() || l.size() > 32) {
                        throw new RecipeException(fp, "must be a list of 1 to 32 numbers");
                    }
                    java.util.List<Expr> out = new java.util.ArrayList<>();
                    for (int i = 0; i < l.size(); i++) {
                        out.add(Expr.parse(l.get(i), fp + "[" + i + "]"));
                    }
                    values.put(k, java.util.List.copyOf(out));
                }
                case ENTRIES -> {
                    if (!(v instanceof java.util.List<?> l) || l.isEmpty() || l.size() > 32) {
                        throw new RecipeException(fp, "must be a list of 1 to 32 entries");
                    }
                    java.util.List<Piece> out = new java.util.ArrayList<>();
                    for (int i = 0; i < l.size(); i++) {
                        if (!(l.get(i) instanceof Map<?, ?> m)) {
                            throw new RecipeException(fp + "[" + i + "]", "must be a map");
                        }
                        // Recurses with the entry schema. No entry schema in SCHEMA holds an
                        // ENTRIES field, so nesting stops one level deep.
                        out.add(piece(type, m, f.entry(), fp + "[" + i + "]", false));
                    }
                    values.put(k, java.util.List.copyOf(out));
                }
            }
        }
        // Runs after every given setting has been read, so a missing required one is reported only
        // once the others have passed; a dome, for example, needs y, rx and ry.
        for (var e : schema.entrySet()) {
            if (e.getValue().required() && !values.containsKey(e.getKey())) {
                throw new RecipeException(path + "." + e.getKey(), "is missing");
            }
        }
        // The settings are wrapped unmodifiable, and the path is kept in the Piece.
        return new Piece(type, path, java.util.Collections.unmodifiableMap(values));
    }

    static Material block(String name, String path) throws RecipeException, UnknownBlock {
        // Blank names, including the empty string passed for a blank froglight or terracotta, are
        // reported as missing.
        if (name == null || name.isBlank()) {
            throw new RecipeException(path, "is missing");
        }
        // " Minecraft:Oak_Log" becomes "oak_log"; every "minecraft:" occurrence is removed after
        // lower-casing.
        String n = name.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "");
        // Only lower-case letters, digits and underscores may remain, so other namespaces and
        // names with spaces fail here.
        if (!n.matches("[a-z0-9_]+")) {
            throw new RecipeException(path, "'" + name + "' is no block name");
        }
        // Material.matchMaterial resolves the normalized name; an unresolved name becomes an
        // UnknownBlock carrying that normalized name.
        Material m = Material.matchMaterial(n);
        if (m == null) {
            throw new UnknownBlock(n);
        }
        return m;
    }

    private static String source(ConfigurationSection s) {
        // Copies only the top-level keys of the section into a fresh YamlConfiguration, so
        // saveToString yields YAML holding the same keys that parse reads.
        YamlConfiguration y = new YamlConfiguration();
        for (String k : s.getKeys(false)) {
            y.set(k, s.get(k));
        }
        return y.saveToString();
    }

    static MasterRecipe fromSource(String key, String source) throws RecipeException, UnknownBlock {
        YamlConfiguration y = new YamlConfiguration();
        try {
            // A syntax error becomes a RecipeException under the path "stored recipe". Valid YAML
            // is then checked again by parse, with paths prefixed by "stored " and the key.
            y.loadFromString(source);
        } catch (org.bukkit.configuration.InvalidConfigurationException broken) {
            throw new RecipeException("stored recipe", broken.getMessage());
        }
        return parse(key, y, "stored " + key);
    }

    boolean plant(Material material) {
        // Linear lookup in the plant list; true for any of the listed plant blocks.
        return plants.contains(material);
    }
}
