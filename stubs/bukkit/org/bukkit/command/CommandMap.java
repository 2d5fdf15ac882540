/* Stands in for the Bukkit API (org.bukkit.command.CommandMap): the server's registered commands. */
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMap {
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    /**
     * 注册命令: 总是注册 fallbackPrefix:name, name 空闲时也注册 name
     *
     * @return name 是否空闲
     */
    public boolean register(String fallbackPrefix, Command command) {
        commands.put(fallbackPrefix + ":" + command.getName(), command);
        return commands.putIfAbsent(command.getName(), command) == null;
    }

    /**
     * 执行命令行
     *
     * @return 是否找到命令
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        // The label is looked up as typed, whereas Bukkit's SimpleCommandMap lowercases it first.
        Command command = commands.get(words[0]);
        if (command == null) return false;
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = commands.get(words[0]);
        return command == null ? null : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
