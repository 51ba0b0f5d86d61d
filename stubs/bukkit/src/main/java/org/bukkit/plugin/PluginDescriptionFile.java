// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.plugin;

/** What plugin.yml says about a plugin. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    /** Name and version, such as "SolvaTia v1.0.1". */
    public String getFullName() { return name + " v" + version; }
}
