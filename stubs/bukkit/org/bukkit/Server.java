/* Stands in for the Bukkit API (org.bukkit.Server): one server in the current folder. */
package org.bukkit;

import java.io.File;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender();
    private final CommandMap commandMap = new CommandMap();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    /**
     * Fixed to plugins/update under the working folder, whereas a real server reads the folder
     * name from bukkit.yml.
     */
    public File getUpdateFolderFile() {
        return new File("plugins", "update");
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }
}
