/* Stands in for the Bukkit API (org.bukkit.Bukkit): the host sets the server, the library reaches it here. */
package org.bukkit;

import java.io.File;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * 由宿主设置服务器
     *
     * @param server 服务器
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static File getUpdateFolderFile() {
        return server.getUpdateFolderFile();
    }
}
