/* Stands in for the Bukkit API (org.bukkit.command.Command). */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public abstract class Command {
    private final String name;
    private String permission;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * 检查权限, 无权限时告知执行者
     *
     * @param sender 执行者
     * @return 是否有权限
     */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || sender.hasPermission(permission)) return true;
        sender.sendMessage("§c你没有权限使用此命令: " + permission);
        return false;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        // Always empty here, whereas Bukkit's default completes the last word with names of online
        // players.
        return Collections.emptyList();
    }
}
