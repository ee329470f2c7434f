// Stand-in for the Paper server API (Bukkit), written for the FarmRush project.
package org.bukkit.configuration.file;

/** Options of a YamlConfiguration: the header written on save and whether defaults are copied. */
public class YamlConfigurationOptions {

    private final YamlConfiguration configuration;
    private String header;
    private boolean copyDefaults;

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    public YamlConfiguration configuration() {
        return configuration;
    }

    public String header() {
        return header;
    }

    /** Text written as "# " comment lines at the top of the saved file; null for none. */
    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** When true, defaults missing from the configuration are copied in on save and getKeys. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
