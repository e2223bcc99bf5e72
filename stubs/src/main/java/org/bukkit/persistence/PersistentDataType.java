// Stand-in of the Bukkit API for the stand-in server: the value types a data container stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Short, Short> SHORT = new Primitive<>(Short.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<Float, Float> FLOAT = new Primitive<>(Float.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);
    PersistentDataType<Byte, Boolean> BOOLEAN = new Simple<>(Byte.class, Boolean.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new Primitive<>(byte[].class);
    PersistentDataType<int[], int[]> INTEGER_ARRAY = new Primitive<>(int[].class);
    PersistentDataType<long[], long[]> LONG_ARRAY = new Primitive<>(long[].class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();

    record Simple<P, C>(Class<P> getPrimitiveType, Class<C> getComplexType) implements PersistentDataType<P, C> {}

    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;
        Primitive(Class<T> type) { this.type = type; }
        public Class<T> getPrimitiveType() { return type; }
        public Class<T> getComplexType() { return type; }
    }
}
