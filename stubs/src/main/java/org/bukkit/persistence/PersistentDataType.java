// Stand-in for the Paper server API, written for this project.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    /**
     * Only these five types exist in this stub; the public interface also declares others, such as
     * SHORT, FLOAT and BOOLEAN.
     */
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> primitiveType;

        PrimitivePersistentDataType(Class<P> primitiveType) { this.primitiveType = primitiveType; }

        @Override
        public Class<P> getPrimitiveType() { return primitiveType; }

        @Override
        public Class<P> getComplexType() { return primitiveType; }

        @Override
        public P toPrimitive(P complex, PersistentDataAdapterContext context) { return complex; }

        @Override
        public P fromPrimitive(P primitive, PersistentDataAdapterContext context) { return primitive; }
    }
}
