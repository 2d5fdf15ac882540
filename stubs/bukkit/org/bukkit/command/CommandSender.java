/* Stands in for the Bukkit API (org.bukkit.command.CommandSender). */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String... messages);

    boolean isOp();

    /**
     * 操作员拥有所有权限
     */
    default boolean hasPermission(String name) {
        return isOp();
    }
}
