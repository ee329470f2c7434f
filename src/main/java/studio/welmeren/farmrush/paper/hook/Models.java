/*
 * Attaches a named visual model to a Bukkit entity through one of two optional model plugins,
 * which are reached only at runtime by class name. Each entry point first resolves the plugin's
 * API class (require turns an absent class into ClassNotFoundException). It then looks the model
 * up by id, failing with IllegalArgumentException when the plugin has no such model, and finally
 * binds the model to the entity. The BetterModel path tries several method signatures in a fixed
 * order and stops at the first one that works. No state is kept between calls.
 */
package studio.welmeren.farmrush.paper.hook;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.bukkit.entity.Entity;

/**
 * Asigna el modelo a una entidad mediante ModelEngine o BetterModel. Sus clases no se referencian en
 * compilación: se resuelven y se llaman por reflexión.
 */
final class Models {

    private Models() {}

    static void modelEngine(Entity body, String id) throws ReflectiveOperationException {
        Class<?> api = require("com.ticxo.modelengine.api.ModelEngineAPI");
        // Passing the Class as target makes Reflect.call pick a static createActiveModel that
        // takes one argument; a null result means the id is unknown.
        Object active = Reflect.call(api, "createActiveModel", id);
        if (active == null) {
            throw new IllegalArgumentException("ModelEngine no tiene el modelo «" + id + "»");
        }
        Object modeled = Reflect.call(api, "createModeledEntity", body);
        // The literal true is boxed to Boolean, and Reflect.call matches it against a boolean
        // parameter through its primitive wrapping.
        Reflect.call(modeled, "addModel", active, true);
        // La entidad base se oculta; el modelo la sustituye.
        Reflect.call(modeled, "setBaseEntityVisible", false);
    }

    static void betterModel(Entity body, String id) throws ReflectiveOperationException {
        Class<?> api = require("kr.toxicity.model.api.BetterModel");
        // Null means the model is missing, whether model(...) returned an empty Optional or
        // modelOrNull returned null.
        Object renderer = findRenderer(api, id);
        if (renderer == null) {
            throw new IllegalArgumentException("BetterModel no tiene el modelo «" + id + "»");
        }
        // Con modificador sin sombra si existe; si no, la variante que solo recibe la entidad.
        try {
            // A null modifier (any failure while building it) selects the one-argument getOrCreate
            // instead.
            Object modifier = withoutShadow(api.getClassLoader());
            if (modifier != null) {
                // getMethod matches the exact runtime class of the modifier; if the declared
                // parameter type differs, NoSuchMethodException sends control to the
                // PlatformEntity fallback below.
                renderer.getClass().getMethod("getOrCreate", Entity.class, modifier.getClass())
                        .invoke(renderer, body, modifier);
            } else {
                renderer.getClass().getMethod("getOrCreate", Entity.class).invoke(renderer, body);
            }
            // Returning here skips the fallback once either overload has succeeded.
            return;
        } catch (NoSuchMethodException ignored) {
        } catch (InvocationTargetException e) {
            // The plugin's own exception is unwrapped so callers see the real cause rather than
            // the reflection wrapper.
            throw new ReflectiveOperationException(e.getCause() == null ? e : e.getCause());
        }
        // Plan B: API que no acepta Entity directo (PlatformEntity).
        ClassLoader loader = api.getClassLoader();
        // Both classes are loaded through the API class's loader and initialised, so they resolve
        // from the plugin rather than from this class's loader.
        Class<?> adapter = Class.forName("kr.toxicity.model.api.bukkit.platform.BukkitAdapter", true, loader);
        Class<?> platformEntity = Class.forName("kr.toxicity.model.api.platform.PlatformEntity", true, loader);
        // adapt is invoked with a null receiver, so it must be static.
        Object adapted = adapter.getMethod("adapt", Entity.class).invoke(null, body);
        renderer.getClass().getMethod("getOrCreate", platformEntity).invoke(renderer, adapted);
    }

    /** TrackerModifier.DEFAULT sin sombra, o null si no se pudo. */
    private static Object withoutShadow(ClassLoader loader) {
        try {
            Class<?> type = Class.forName("kr.toxicity.model.api.tracker.TrackerModifier", true, loader);
            // The chain reads the static DEFAULT field, copies it with toBuilder, turns shadow off
            // and builds; a failure at any step yields null.
            Object builder = type.getMethod("toBuilder").invoke(type.getField("DEFAULT").get(null));
            builder.getClass().getMethod("shadow", boolean.class).invoke(builder, false);
            return builder.getClass().getMethod("build").invoke(builder);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null; // descartado: se usa la ruta de aridad 1
        }
    }

    /**
     * Tries model(String) first and unwraps an Optional result. Only when that method does not
     * exist does it fall back to modelOrNull.
     */
    private static Object findRenderer(Class<?> api, String id) throws ReflectiveOperationException {
        try {
            Object result = api.getMethod("model", String.class).invoke(null, id); // puede devolver Optional
            return result instanceof Optional<?> optional ? optional.orElse(null) : result;
        } catch (NoSuchMethodException ignored) {
            // If modelOrNull is also absent, Reflect.call throws NoSuchMethodException, which
            // propagates to the caller.
            return Reflect.call(api, "modelOrNull", id);
        }
    }

    private static Class<?> require(String name) throws ClassNotFoundException {
        Class<?> type = Reflect.find(name);
        if (type == null) {
            throw new ClassNotFoundException(name);
        }
        return type;
    }
}
