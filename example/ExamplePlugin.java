/*
 * An example plugin that uses the library. Its main plays the host's part with the Bukkit API
 * stand-in (stubs/bukkit) in the current folder; start the update server stand-in first.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import yuan.plugins.serverDo.updater.Updater;
import yuan.plugins.serverDo.updater.bukkit.BukkitUpdater;

/**
 * Only the server address is given: BukkitUpdater fills in the type, name and version from the
 * plugin, and a settings file left in plugins/ExamplePlugin overrides this Conf.
 */
public class ExamplePlugin extends JavaPlugin {
    public ExamplePlugin(PluginDescriptionFile description) {
        super(description);
    }

    @Override
    public void onEnable() {
        BukkitUpdater updater = new BukkitUpdater(this, new Updater.Conf().setBaseUrl("localhost", (short) 8080));
        // Registers /update-ExamplePlugin, which the stub's permission check limits to operators.
        updater.useCmd();
        updater.noticeJoin();
        // Rechecks every 1,728,000 ticks, which is 86,400 s or one day at the 20 ticks a second
        // driven below.
        updater.dailyCheck();
    }

    /**
     * 控制台: join &lt;玩家&gt; [op], tab &lt;命令行&gt;, stop, 其余作为命令执行
     */
    public static void main(String[] args) throws IOException {
        Server server = new Server();
        Bukkit.setServer(server);
        // 服务器主线程: 每 50 ms 一个 tick
        new Timer("Server thread", true).scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Advancing one tick per 50 ms run is what fires timers such as the daily check.
                // The daemon flag lets the JVM exit after stop.
                server.getScheduler().tick(1);
            }
        }, 50, 50);
        // The server must be set first, since the updater reaches it through Bukkit's static
        // accessors.
        new ExamplePlugin(new PluginDescriptionFile("ExamplePlugin", "1.0.0", "ExamplePlugin")).onEnable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            String[] words = line.split(" ");
            if (line.startsWith("join ")) {
                // "join Alice op" makes an operator named Alice, and her messages print as
                // "[Alice] ..." instead of being kept.
                server.getPluginManager().callEvent(new PlayerJoinEvent(new Player(words[1], line.endsWith(" op")) {
                    @Override
                    public void sendMessage(String... messages) {
                        for (String message : messages) System.out.println("[" + getName() + "] " + message);
                    }
                }));
            } else if (line.startsWith("tab ")) {
                System.out.println(server.getCommandMap().tabComplete(server.getConsoleSender(), line.substring(4)));
            } else if (!server.getCommandMap().dispatch(server.getConsoleSender(), line)) {
                System.out.println("Unknown command: " + line);
            }
        }
    }
}
