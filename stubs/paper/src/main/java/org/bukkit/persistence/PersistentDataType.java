// Stand-in for the Paper API (not Paper): the value types a PersistentDataContainer stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<int[], int[]> INTEGER_ARRAY = new PrimitivePersistentDataType<>(int[].class);

    Class<C> getComplexType();

    /**
     * Declares only the complex type; Paper's data types also name a primitive type and convert
     * between the two.
     */
    record PrimitivePersistentDataType<T>(Class<T> type) implements PersistentDataType<T, T> {

        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
