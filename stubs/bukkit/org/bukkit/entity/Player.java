/* Stands in for the Bukkit API (org.bukkit.entity.Player): a named sender that keeps what it is sent. */
package org.bukkit.entity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final boolean op;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void sendMessage(String... messages) {
        this.messages.addAll(Arrays.asList(messages));
    }

    public List<String> getMessages() {
        return messages;
    }
}
