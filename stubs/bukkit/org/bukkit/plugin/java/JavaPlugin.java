/* Stands in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): the host creates a plugin with its description. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private final PluginDescriptionFile description;
    private final Logger logger;

    public JavaPlugin(PluginDescriptionFile description) {
        this.description = description;
        this.logger = Logger.getLogger(description.getName());
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public String getName() {
        return description.getName();
    }

    public File getDataFolder() {
        return new File("plugins", getName());
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * 插件的 jar 文件
     */
    protected File getFile() {
        // Assumes plugins/<name>.jar, whereas Bukkit returns the file the plugin was loaded from.
        return new File("plugins", getName() + ".jar");
    }

    public void onEnable() {
    }
}
