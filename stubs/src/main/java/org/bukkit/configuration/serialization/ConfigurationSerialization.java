// Stand-in for the Paper server API (Bukkit), written for the FarmRush project.
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/** Rebuilds ConfigurationSerializable objects from their "==" map form. */
public class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private ConfigurationSerialization() {
    }

    /**
     * Loads the class named by "==" and calls its public static deserialize(Map). The map is
     * handed over whole, "==" included, with nested objects already rebuilt.
     *
     * @throws IllegalArgumentException when the class is missing or cannot be deserialized
     */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object name = args.get(SERIALIZED_TYPE_KEY);
        if (name == null) throw new IllegalArgumentException("No '" + SERIALIZED_TYPE_KEY + "' key with a class name");
        Class<?> type;
        try {
            type = Class.forName(name.toString(), true, ConfigurationSerialization.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Specified class does not exist ('" + name + "')", e);
        }
        if (!ConfigurationSerializable.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(name + " is not ConfigurationSerializable");
        }
        try {
            Method method = type.getMethod("deserialize", Map.class);
            if (!Modifier.isStatic(method.getModifiers())) throw new NoSuchMethodException(name + ".deserialize is not static");
            return (ConfigurationSerializable) method.invoke(null, args);
        } catch (NoSuchMethodException | IllegalAccessException | ClassCastException e) {
            throw new IllegalArgumentException(name + " has no public static deserialize(Map)", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException cause) throw cause;
            throw new IllegalArgumentException("Could not deserialize " + name, e.getCause());
        }
    }
}
