// Stand-in for the Paper server API (Bukkit), written for the FarmRush project.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object a configuration can store. Its YAML form is a map whose "==" key holds the fully
 * qualified class name, followed by the entries of serialize(). The class must also offer
 * {@code public static deserialize(Map<String, Object>)}.
 */
public interface ConfigurationSerializable {

    /** Plain YAML values (String, Number, Boolean, List, Map) or nested serializable objects. */
    Map<String, Object> serialize();
}
