/* Stands in for the Bukkit API (org.bukkit.command.ConsoleCommandSender): prints on standard output. */
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) System.out.println(message);
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
