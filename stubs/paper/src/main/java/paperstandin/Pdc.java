// Stand-in for the Paper server (not Paper): a persistent data container over a map; values are checked
// against the type they are read with.
package paperstandin;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class Pdc implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

    private static Object copy(Object v) {
        return v instanceof int[] a ? a.clone() : v;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The value is stored as the given object, so a data type's toPrimitive and fromPrimitive
        // are never called, and a null value throws NullPointerException; Paper stores the
        // primitive form and throws IllegalArgumentException for null.
        values.put(key, copy(type.getComplexType().cast(Objects.requireNonNull(value))));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) {
            throw new IllegalArgumentException(key + " holds " + v.getClass().getSimpleName() + ", not "
                    + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(copy(v));
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) {
        C v = has(key, type) ? get(key, type) : null;
        return v != null ? v : fallback;
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    Pdc copy() {
        Pdc c = new Pdc();
        values.forEach((k, v) -> c.values.put(k, copy(v)));
        return c;
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pdc p) || !p.values.keySet().equals(values.keySet())) return false;
        return values.entrySet().stream().allMatch(e -> Objects.deepEquals(e.getValue(), p.values.get(e.getKey())));
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }
}
