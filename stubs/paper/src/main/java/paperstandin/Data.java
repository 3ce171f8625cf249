// Stand-in for the Paper server (not Paper): BlockData as a proxy over a property map, so that instanceof
// checks hold per material and getAsString/createBlockData round-trip in the vanilla "ns:id[k=v,...]" form.
package paperstandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Hangable;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Cocoa;
import org.bukkit.block.data.type.CreakingHeart;
import org.bukkit.block.data.type.HangingMoss;
import org.bukkit.block.data.type.Leaves;

public final class Data implements InvocationHandler {
    private static final List<BlockFace> FACES = List.of(BlockFace.values());
    final Material material;
    final TreeMap<String, Object> props;

    private Data(Material material, TreeMap<String, Object> props) {
        this.material = material;
        this.props = props;
    }

    /** Fresh block data of the material with vanilla default properties. */
    public static BlockData of(Material m) {
        String n = m.name();
        List<Class<?>> kinds = new ArrayList<>(List.of(BlockData.class));
        TreeMap<String, Object> p = new TreeMap<>();
        if (Kinds.orientable(m)) {
            kinds.add(m == Material.CREAKING_HEART ? CreakingHeart.class : Orientable.class);
            p.put("axis", Axis.Y);
            if (m == Material.CREAKING_HEART) {
                p.put("creaking_heart_state", CreakingHeart.State.UPROOTED);
                p.put("natural", false);
            }
        }
        if (Kinds.leaves(m)) {
            kinds.add(Leaves.class);
            p.put("distance", 7);
            p.put("persistent", false);
        }
        if (Kinds.leaves(m) || Set.of("MANGROVE_ROOTS", "MANGROVE_PROPAGULE", "LANTERN", "HANGING_ROOTS", "GLOW_LICHEN",
                "SEA_PICKLE", "BIG_DRIPLEAF", "SMALL_DRIPLEAF", "POINTED_DRIPSTONE", "AMETHYST_CLUSTER",
                "SCULK_VEIN", "RESIN_CLUMP").contains(n)) {
            kinds.add(Waterlogged.class);
            p.put("waterlogged", false);
        }
        int maxAge = Kinds.maxAge(m);
        if (maxAge > 0) {
            kinds.add(m == Material.COCOA ? Cocoa.class : Ageable.class);
            p.put("age", 0);
        }
        if (m == Material.COCOA || m == Material.BEE_NEST) {
            // Bee nests get only a facing here. Paper's bee nest data is a Beehive with a
            // honey_level, so instanceof Beehive is false here and honey level calls find no
            // property.
            if (m == Material.BEE_NEST) kinds.add(Directional.class);
            p.put("facing", BlockFace.NORTH);
        }
        if (m == Material.LANTERN || m == Material.MANGROVE_PROPAGULE) {
            kinds.add(Hangable.class);
            p.put("hanging", false);
        }
        if (m == Material.PALE_HANGING_MOSS) {
            kinds.add(HangingMoss.class);
            p.put("tip", true);
        }
        if (Kinds.multipleFacing(m)) {
            kinds.add(MultipleFacing.class);
            boolean all = n.contains("MUSHROOM");
            for (BlockFace f : FACES) {
                if (all || f != BlockFace.DOWN) p.put(f.name().toLowerCase(Locale.ROOT), all);
            }
        }
        // Saplings carry stage as a raw property but not Paper's Sapling interface, so instanceof
        // Sapling is false and stage is reached only through get and set.
        if (Kinds.sapling(m)) p.put("stage", 0);
        return new Data(m, p).proxy(kinds);
    }

    /** Parses "minecraft:oak_leaves[distance=3,persistent=true]" (namespace and properties optional). */
    public static BlockData parse(String text) {
        int open = text.indexOf('[');
        String id = open < 0 ? text : text.substring(0, open);
        Material m = Material.matchMaterial(id);
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Unknown block: " + text);
        BlockData data = of(m);
        if (open < 0) return data;
        if (!text.endsWith("]")) throw new IllegalArgumentException("Bad block data: " + text);
        Map<String, Object> p = of(data).props;
        String body = text.substring(open + 1, text.length() - 1);
        for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
            String[] kv = pair.split("=", 2);
            Object old = kv.length == 2 ? p.get(kv[0].trim()) : null;
            if (old == null) throw new IllegalArgumentException("Unknown property in " + text);
            String v = kv[1].trim();
            Object value = switch (old) {
                case Boolean b -> Boolean.parseBoolean(v);
                case Integer i -> Integer.parseInt(v);
                case Enum<?> e -> Enum.valueOf(e.getDeclaringClass(), v.toUpperCase(Locale.ROOT));
                default -> throw new IllegalStateException();
            };
            p.put(kv[0].trim(), value);
        }
        return data;
    }

    public static Data of(BlockData data) {
        return (Data) Proxy.getInvocationHandler(data);
    }

    /** Raw property access for the server (e.g. sapling stage). */
    Object get(String property) {
        return props.get(property);
    }

    void set(String property, Object value) {
        props.put(property, value);
    }

    private BlockData proxy(List<Class<?>> kinds) {
        return (BlockData) Proxy.newProxyInstance(Data.class.getClassLoader(), kinds.toArray(Class<?>[]::new), this);
    }

    String asString() {
        StringBuilder s = new StringBuilder(material.getKey().toString());
        if (!props.isEmpty()) {
            s.append('[');
            props.forEach((k, v) -> s.append(k).append('=').append(v.toString().toLowerCase(Locale.ROOT)).append(','));
            s.setCharAt(s.length() - 1, ']');
        }
        return s.toString();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        switch (name) {
            case "getMaterial": return material;
            case "getAsString": case "toString": return asString();
            case "hashCode": return asString().hashCode();
            case "equals": return args[0] instanceof BlockData o && Proxy.isProxyClass(o.getClass())
                    && of(o).asString().equals(asString());
            case "clone": return new Data(material, new TreeMap<>(props)).proxy(List.of(proxy.getClass().getInterfaces()));
            case "isSupported": return Kinds.supported(material, props, (Block) args[0]);
            case "getMaximumAge": return Kinds.maxAge(material);
            case "setFace":
                if (!props.containsKey(face(args[0]))) throw new IllegalArgumentException("No face " + args[0]);
                props.put(face(args[0]), args[1]);
                return null;
            default:
        }
        // Methods not handled above map by name to a property. So calls such as getFaces or
        // hasFace find none and give null (an error where a primitive is returned), unlike Paper.
        String prop = property(name.replaceFirst("^(get|set|is)", ""));
        if (name.startsWith("set")) {
            Object v = args[0];
            if (v == null) throw new IllegalArgumentException(prop + " may not be null");
            // Any other integer is checked against 0 to the material's maximum age, so leaves
            // accept distance 0 here, while in Paper they take 1 to 7.
            if (v instanceof Integer i && (i < 0 || i > ("distance".equals(prop) ? 7 : Kinds.maxAge(material)))) {
                throw new IllegalArgumentException(prop + " out of range: " + i);
            }
            props.put(prop, v);
            return null;
        }
        return props.get(prop);
    }

    private static String face(Object f) {
        return ((BlockFace) f).name().toLowerCase(Locale.ROOT);
    }

    /** "CreakingHeartState" -> "creaking_heart_state". */
    private static String property(String camel) {
        return camel.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }
}
