/* Stands in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile). */
package org.bukkit.plugin;

public class PluginDescriptionFile {
    private final String name;
    private final String version;

    /**
     * @param main 插件主类 (替身中不使用)
     */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
