/*
 * Small runtime-reflection helpers for optional dependencies. call picks the first public method,
 * inherited ones included, that matches name, argument count, staticness (when the target is a
 * Class) and argument compatibility, then invokes it. callNumeric matches the same way but
 * converts each numeric argument to its parameter's numeric type before invoking. find loads a
 * class and returns null instead of throwing. No state is kept.
 */
package studio.welmeren.farmrush.paper.hook;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Invocación reflexiva mínima para dependencias opcionales cuyas clases no se referencian en compilación.
 */
final class Reflect {

    private Reflect() {}

    /** Llama al método público por nombre+aridad; el target puede ser la instancia o una Class (estático). */
    static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // A Class target always means a static call, so methods of java.lang.Class itself can't be
        // reached this way.
        boolean isStatic = target instanceof Class;
        Class<?> type = isStatic ? (Class<?>) target : target.getClass();
        Method best = null;
        // getMethods has no guaranteed order, so when several overloads of the same arity accept
        // the arguments, the one chosen isn't fixed.
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length
                    || (isStatic && !Modifier.isStatic(m.getModifiers()))) {
                continue;
            }
            if (accepts(m.getParameterTypes(), args)) {
                best = m;
                break;
            }
        }
        if (best == null) {
            throw new NoSuchMethodException(type.getName() + "#" + name + "/" + args.length);
        }
        // Lets invoke reach public methods that are declared on classes which are not themselves
        // public.
        best.setAccessible(true);
        return best.invoke(isStatic ? null : target, args);
    }

    /**
     * A null argument is accepted for any parameter. Any Number is accepted for any numeric
     * wrapper parameter, even when the types differ (an Integer for a Double parameter passes).
     */
    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = wrap(types[i]);
            if (args[i] != null && !t.isInstance(args[i])
                    && !(args[i] instanceof Number && Number.class.isAssignableFrom(t))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only int, long, double, float and boolean are mapped; other primitives are returned
     * unchanged.
     */
    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        return switch (c.getName()) {
            case "int" -> Integer.class;
            case "long" -> Long.class;
            case "double" -> Double.class;
            case "float" -> Float.class;
            case "boolean" -> Boolean.class;
            default -> c;
        };
    }

    /**
     * Llama por nombre+aridad convirtiendo los argumentos numéricos al tipo numérico de cada parámetro.
     */
    static Object callNumeric(Object target, String name, Object... args) throws ReflectiveOperationException {
        boolean isStatic = target instanceof Class;
        Class<?> type = isStatic ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length
                    || (isStatic && !Modifier.isStatic(m.getModifiers()))) {
                continue;
            }
            Class<?>[] pt = m.getParameterTypes();
            Object[] converted = new Object[args.length];
            boolean ok = true;
            // Stops at the first argument that can't be converted and moves on to the next
            // candidate method.
            for (int i = 0; i < pt.length && ok; i++) {
                Class<?> t = wrap(pt[i]);
                Object a = args[i];
                if (a instanceof Number n && Number.class.isAssignableFrom(t)) {
                    // Converts to the parameter's own type: 5 becomes 5.0 for a double, 5L for a
                    // long, and 2.7 truncates to 2 for an int. Any other numeric parameter type
                    // receives a Double.
                    converted[i] = t == Integer.class ? Integer.valueOf(n.intValue())
                            : t == Long.class ? Long.valueOf(n.longValue())
                            : t == Float.class ? (Object) Float.valueOf(n.floatValue())
                            : Double.valueOf(n.doubleValue());
                } else if (a == null || t.isInstance(a)) {
                    converted[i] = a;
                } else {
                    ok = false;
                }
            }
            // The first candidate whose arguments all convert is invoked, with the converted array
            // rather than the originals.
            if (ok) {
                m.setAccessible(true);
                return m.invoke(isStatic ? null : target, converted);
            }
        }
        // Reached only when no public method of that name and arity accepts the arguments.
        throw new NoSuchMethodException(type.getName() + "#" + name + "/" + args.length);
    }

    /** Carga la clase por nombre, o null si no está o no se puede enlazar. */
    static Class<?> find(String className) {
        try {
            // Uses the class loader of Reflect itself and initialises the class.
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
