// Stand-in of the Bukkit API for the stand-in server: the value types a data container stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<long[], long[]> LONG_ARRAY = new Primitive<>(long[].class);

    Class<C> getComplexType();

    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;
        Primitive(Class<T> type) { this.type = type; }
        public Class<T> getComplexType() { return type; }
    }
}
