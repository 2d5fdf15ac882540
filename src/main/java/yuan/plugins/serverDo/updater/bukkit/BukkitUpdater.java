/*
 * Keeps a Bukkit plugin updated by building its updater settings from y-updater.json in the
 * plugin's data folder, fetching version information, selecting a version, loading that version's
 * asset files and downloading one of them. The fields versions, version and assets are shared
 * between scheduler threads under this object's monitor. load publishes versions and calls
 * notifyAll, while loadAssets and the notice task each wait up to one minute for that to happen.
 * Console and op notices report newer versions. An optional registered command lets a sender pick
 * the stable, prerelease or configured version and a specific file, and then downloads it
 * asynchronously.
 */
package yuan.plugins.serverDo.updater.bukkit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import yuan.plugins.serverDo.updater.Updater;

public class BukkitUpdater extends Updater {
    /**
     * Owning plugin: supplies the data folder, logger, name, description and the owner of every
     * scheduled task.
     */
    private final JavaPlugin plugin;

    /**
     * Latest version information from getNewVersion; null until the first successful load, and
     * other threads wait for it to become non-null.
     */
    private VersionInfo versions;
    /**
     * Selected version, compared by identity with versions.getNormal() and getPrerelease() to mark
     * it in notices and to detect a change in loadAssets.
     */
    private SimpleVersion version;
    /**
     * Asset files of the selected version; load clears it, and so does loadAssets when no version
     * is selected, so it is refetched on demand.
     */
    private Assets assets;
    /**
     * Command registered by useCmd; its name is used in hints, and it stays null until
     * registration reaches the command map.
     */
    private Command cmd;

    /**
     * Fills only the fields still null after loading the file, so values already saved in
     * y-updater.json win: type "mc-bukkit", the plugin name, the version from its description, and
     * the server's update folder as temporary directory.
     */
    private static Conf buildConf(JavaPlugin plugin, Conf defaultConf) {
        if (plugin == null) throw new NullPointerException("JavaPlugin cannot be null.");
        return touchPluginConf(plugin, defaultConf == null ? new Conf() : defaultConf
                , (p, conf) -> {
                    PluginDescriptionFile desc = p.getDescription();
                    if (conf.getType() == null) {
                        conf.setType("mc-bukkit");
                    }
                    if (conf.getName() == null) {
                        conf.setName(p.getName());
                    }
                    if (conf.getNowVersion() == null) {
                        conf.setNowVersion(desc.getVersion());
                    }
                    if (conf.getTmpDir() == null) {
                        conf.setTmpDir(Bukkit.getUpdateFolderFile());
                    }
                });
    }

    /**
     * Loads the saved configuration or falls back to the default, lets builder fill it in, writes
     * it back, and returns it. For example, an unreadable file is renamed to
     * y-updater.json.<millis>.bak, and a new file holding the filled-in default is written in its
     * place.
     */
    private static Conf touchPluginConf(JavaPlugin plugin, Conf def, BiConsumer<JavaPlugin, Conf> builder) {
        // The folder must exist or the FileWriter below cannot create the file on first run.
        plugin.getDataFolder().mkdirs();
        File file = new File(plugin.getDataFolder(), "y-updater.json");
        if (file.exists()) {
            // The message is built by a supplier, so the permission probes run only when INFO is
            // loggable.
            plugin.getLogger().info(() -> {
                char r = file.canRead() ? 'r' : '-';
                char w = file.canWrite() ? 'w' : '-';
                char x = file.canExecute() ? 'x' : '-';
                return "[DEBUG] 文件: " + file + ", rwx: " + r + w + x;
            });
            try (FileInputStream in = new FileInputStream(file)) {
                Conf loaded = JSON.parseObject(in, Conf.class);
                if (null == loaded) {
                    // Null from the parser is treated as a read failure; the message notes when
                    // the file is empty.
                    throw new NullPointerException("Null conf" + (file.length() > 0 ? "" : ": Empty File"));
                }
                def = loaded;
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, e, () -> String.format("无法读取插件 %s 的更新配置文件: %s", plugin.getName(), file));
                // The passed default is not filled in directly; its clone receives the builder's
                // values and is what gets saved and returned.
                def = def.clone();
                // The bad file is moved aside so that the rewrite below does not overwrite it.
                file.renameTo(new File(file.getParentFile(), file.getName() + "." + System.currentTimeMillis() + ".bak"));
            }
        } else {
            def = def.clone();
        }
        // A failing builder is only logged, so a partly filled configuration is still saved and
        // returned.
        try {
            builder.accept(plugin, def);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, e, () -> String.format("无法初始化插件 %s 的更新配置: ", plugin.getName()));
        }
        // Rewrites the file even after a good load, so fields the builder filled are persisted;
        // false means overwrite rather than append.
        try (FileWriter writer = new FileWriter(file, false)) {
            JSON.writeJSONString(writer, def, SerializerFeature.PrettyFormat);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, e, () -> String.format("无法保存插件 %s 的更新配置文件: %s", plugin.getName(), file));
        }
        return def;
    }

    /**
     * Tries to (auto) update the passed plugin. See {@link BukkitUpdater#auto()}
     *
     * @param plugin The plugin to update
     * @return {@code true} if an update file was downloaded
     */
    public static boolean tryUpdate(final JavaPlugin plugin) {
        // The private constructor loads versions on the calling thread, so auto sees them already
        // loaded.
        return new BukkitUpdater(plugin, true)
                .auto();
    }

    /**
     * Constructs a new Updater and checks for a new version in the background.
     *
     * @param plugin The plugin related to this updater
     */
    public BukkitUpdater(@NonNull JavaPlugin plugin) {
        // A null Conf makes buildConf start from a new default Conf.
        this(plugin, null);
    }


    /**
     * Runs load on the calling thread before returning, unlike the public constructor, which
     * schedules it.
     */
    private BukkitUpdater(@NonNull JavaPlugin plugin, boolean auto) {
        super(buildConf(plugin, null));
        this.plugin = plugin;
        load();
    }

    /**
     * Constructs a new Updater and checks for a new version in the background.
     * Runs an automatic update as well if the configuration enables it.
     *
     * @param plugin The plugin related to this updater
     * @param conf   The updater configuration, or null for the default one
     */
    public BukkitUpdater(@NonNull JavaPlugin plugin, Conf conf) {
        super(buildConf(plugin, conf));
        this.plugin = plugin;

        // load and auto are separate async tasks; auto may start first, in which case loadAssets
        // blocks up to a minute waiting for versions.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::load);
        // this.conf is the configuration built above and handed to the superclass.
        if (this.conf.isAutoUpdate()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::auto);
        }
    }

    /**
     * Checks if there is new version. Then run update if needed.
     *
     * @return {@code true} if an update file was downloaded
     */
    public boolean auto() {
        try {
            // A null pre means the configured choice; when several files match, the selector takes
            // the first key the set iterates. An IOException is printed and reported as false.
            return update(null, x -> x.iterator().next()) != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Notifies the console immediately, then every 24 hours (20 ticks × 3600 × 24 = 1,728,000
     * ticks) reloads and notifies again.
     */
    public void dailyCheck() {
        this.notice(Bukkit.getConsoleSender(), true);
        // Bukkit 定时单位为 tick (20 tick = 1 秒)
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The timer fires on the main thread, so the network reload is handed to an async
            // task.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                this.load();
                this.notice(Bukkit.getConsoleSender(), true);
            });
        }, 20L * 60 * 60 * 24, 20L * 60 * 60 * 24);
    }

    /**
     * Download the asset
     *
     * @param name name of the downloaded file
     * @return downloaded file
     * @throws IOException
     */
    private File download(@NonNull String name) throws IOException {
        // Precondition: loadAssets must have run first; null data means there is nothing to
        // download.
        if (assets == null) throw new NullPointerException("assets not load!");
        if (assets.getData() == null) return null;
        String url = assets.getData().get(name);
        return super.download(url, name);
    }

    /**
     * Return the current plugin file
     *
     * @return current plugin file
     */
    File getPluginFile() {
        // JavaPlugin.getFile is not public, so it is called reflectively with access forced;
        // reflective failures become an unchecked RuntimeException.
        if (plugin == null) return null;
        try {
            final Method methodFile = JavaPlugin.class.getDeclaredMethod("getFile");
            methodFile.setAccessible(true);
            return (File) methodFile.invoke(plugin);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not get plugin file", e);
        }
    }


    /**
     * Holds the monitor during the network fetch, so loadAssets and notice block until it
     * finishes. On an IOException, versions keeps its old value, and threads that are waiting time
     * out.
     */
    private synchronized void load() {
        sendMsg(Bukkit.getConsoleSender(),
                "开始检查更新: " + plugin.getDescription().getFullName());
        try {
            versions = getNewVersion();
            version = versions.select(conf);
            // Loaded assets belong to the version selected before; loadAssets fetches them again.
            assets = null;
            // Wakes threads blocked in loadAssets or notice waiting for versions.
            notifyAll();
        } catch (IOException e) {
            plugin.getLogger().warning("无法获取更新: " + e);
            e.printStackTrace();
        }
    }

    /**
     * 加载更新
     *
     * @param sender 通知目标
     * @param pre    是否预览版
     * @throws IOException
     */
    private synchronized void loadAssets(CommandSender sender, Boolean pre) throws IOException {
        // wait releases the monitor so load can run; it waits once and may end by notify or
        // timeout, hence the re-check below.
        if (versions == null) {
            try {
                wait(1000 * 60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (versions == null) {
            sendMsg(sender, "§c查询新版本失败...");
            return;
        }
        final SimpleVersion v;
        // true picks the prerelease, false the stable release, and null the version the
        // configuration selects.
        if (pre != null) v = pre ? versions.getPrerelease() : versions.getNormal();
        else v = versions.select(conf);
        // Identity check: a different object means the cached assets belong to another version.
        final boolean change = version != v;
        version = v;
        if (v == null) {
            sendMsg(sender, "插件 §6" + plugin.getName() + "§a " + "暂无更新.");
            assets = null;
            return;
        }
        // Assets are fetched only when the version changed or none are cached, so repeated
        // commands reuse them.
        if (change || assets == null) {
            assets = getAssets(v);
        }
    }


    /**
     * 通知更新: 检查是否配置拒绝通知
     *
     * @param sender 通知目标
     * @return 是否配置拒绝通知
     */
    protected boolean noNotice(@NonNull CommandSender sender) {
        // By default only operators receive notices; subclasses can override this.
        return !sender.isOp();
    }

    /**
     * 通知更新
     *
     * @param sender 通知目标
     * @param force  是否强制通知? (是: 不判断配置是否拒绝通知)
     */
    public void notice(@NonNull CommandSender sender, boolean force) {
        // force skips the opt-out check; the console calls use it.
        if (!force) {
            if (noNotice(sender)) return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // wait needs the monitor; versions is then read after the block without holding it.
            synchronized (BukkitUpdater.this) {
                if (this.versions == null) {
                    try {
                        BukkitUpdater.this.wait(1000 * 60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Nothing is sent when versions failed to load or holds nothing newer.
            if (this.versions == null || !this.versions.hasNew()) return;

            String v_nor = null, v_pre = null;
            if (this.versions.getNormal() != null)
                v_nor = this.versions.getNormal().info() + (this.version == this.versions.getNormal() ? "§e(选定)" : "");
            if (this.versions.getPrerelease() != null)
                v_pre = this.versions.getPrerelease().info() + (this.version == this.versions.getPrerelease() ? "§e(选定)" : "");
            // Lines left null (no stable, no prerelease, no command) are dropped by sendMsg.
            sendMsg(sender, "========================",
                    "插件: §6" + plugin.getName() + "§a 有更新!",
                    "当前版本: §b" + plugin.getDescription().getVersion(),
                    v_nor == null ? null : "最新稳定版: §b" + v_nor,
                    v_pre == null ? null : "最新预览版: §b" + v_pre,
                    cmd == null ? null : "使用命令: §6/" + cmd.getName() + "§a 更新插件",
                    "========================");
        });
    }

    public void noticeJoin() {
        Bukkit.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent e) {
                // Uses force false, so noNotice decides per player.
                notice(e.getPlayer(), false);
            }
        }, plugin);
    }

    /**
     * A null sender silences all messages, which the public update relies on. Null entries are
     * dropped and the rest get the prefix, so ("a", null, "b") sends two lines.
     */
    private void sendMsg(CommandSender sender, String... messages) {
        if (sender == null) return;
        int j = 0;
        String[] strs = new String[messages.length];
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null)
                strs[j++] = "§b[自动更新]§a" + messages[i];
        }
        messages = new String[j];
        System.arraycopy(strs, 0, messages, 0, j);
        sender.sendMessage(messages);
    }

    /**
     * 更新插件
     *
     * @param pre      是否预览版
     * @param selector 选择文件
     * @return 下载文件
     * @throws IOException
     */
    public File update(final Boolean pre, final Function<Set<String>, String> selector) throws IOException {
        // A null sender keeps loadAssets silent; absent or empty asset data yields null.
        loadAssets(null, pre);
        if (assets == null || assets.getData() == null) return null;
        int amount = assets.getData().size();
        if (amount == 0) return null;
        String select;
        if (amount > 1) {
            select = selector == null ? null :
                    selector.apply(assets.getData().keySet());
        } else {
            // A single file is used without consulting the selector.
            select = assets.getData().firstKey();
        }
        return download(select);
    }

    /**
     * 更新插件 (后台通知)
     *
     * @param sender 通知目标
     * @param pre    是否预览版
     * @param select 更新文件
     * @return 下载文件
     */
    private File update(final CommandSender sender, final Boolean pre, String select) {
        // Command-side update: every outcome, including IO errors, is reported to the sender
        // instead of thrown.
        try {
            loadAssets(sender, pre);
            if (assets == null) return null;
        } catch (IOException e) {
            e.printStackTrace();
            sendMsg(sender, "§c检查时发生IO错误", "§c" + e);
            return null;
        }
        int amount = assets.getData() != null ? assets.getData().size() : 0;
        if (amount == 0) {
            sendMsg(sender, "未检测到对应的资源文件, 请手动更新!");
            return null;
        }
        if (amount > 1 && select == null) {
            final ArrayList<String> msgs = new ArrayList<>(amount + 2);
            msgs.add("检测到多个匹配的资源文件");
            msgs.add("使用命令: §6/" + cmd.getName() + " use < file>§a 更新插件:");
            assets.getData().keySet().forEach(msgs::add);
            sendMsg(sender, msgs.toArray(new String[msgs.size()]));
            return null;
        }
        String url;
        // With exactly one file, any given select is replaced by that file's name.
        if (amount == 1) {
            Map.Entry<String, String> e = assets.getData().firstEntry();
            url = e.getValue();
            select = e.getKey();
        } else {
            // An explicit choice must match a key exactly.
            url = assets.getData().get(select);
            if (url == null) {
                sendMsg(sender, "§c找不到指定的资源文件: " + select);
                return null;
            }
        }
        String full = plugin.getDescription().getFullName();
        sendMsg(sender,
                "准备开始更新",
                "当前插件: §6" + full,
                "新文件: §6" + select,
                "地址: §6" + url);
        try {
            // download resolves the URL again from the file name and returns null if the asset
            // data is missing.
            final File f = download(select);
            if (f == null) {
                sendMsg(sender, "下载 §6" + full + " §a时出现未知错误. 更新失败!");
            } else {
                sendMsg(sender, "已下载好更新文件: §6" + f.getPath() + "§a for §e" + full);
            }
            return f;
        } catch (IOException e) {
            e.printStackTrace();
            sendMsg(sender, "§c下载时发生IO错误", "§c" + e);
        }
        return null;
    }

    /**
     * 添加更新命令
     *
     * @return 是否添加成功
     */
    public boolean useCmd() {
        return useCmd(null, null);
    }

    /**
     * 添加更新命令
     *
     * @param cmdName       更新命令名称
     * @param cmdPermission 更新命令权限 (若名称/权限为null则创建默认)
     * @return 是否添加成功
     */
    public boolean useCmd(final String cmdName, final String cmdPermission) {
        // Defaults derive from the plugin name: for plugin Foo, the command is /update-Foo and the
        // permission is update.Foo.
        final String name = cmdName == null ? "update-" + plugin.getName() : cmdName;
        final String permission = cmdPermission == null ? "update." + plugin.getName() : cmdPermission;

        final Command cmd = new Command(name) {
            // Completion candidates for the first argument.
            final List<String> TAB = Arrays.asList("normal", "prerelease", "default", "use");

            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                // testPermission reports a denial to the sender; returning true keeps Bukkit from
                // printing usage text.
                if (!testPermission(sender)) return true;
                Boolean selectPrerelease = null;
                String selectAssets = null;
                if (args.length > 0) {
                    // Only the first letter counts, so "n", "nor" and "normal" all select the
                    // stable version; "use" also needs a file name.
                    final String arg = args[0].toLowerCase();
                    if (arg.startsWith("n")) {
                        selectPrerelease = false;
                    } else if (arg.startsWith("p")) {
                        selectPrerelease = true;
                    } else if (arg.startsWith("d")) {
                        selectPrerelease = null;
                    } else if (arg.startsWith("u")) {
                        if (args.length > 1) selectAssets = args[1];
                        else {
                            sendMsg(sender, "使用命令: §6/" + BukkitUpdater.this.cmd.getName()
                                    + " use < file>§a 指定更新文件");
                            return true;
                        }
                    } else {
                        return help(sender);
                    }
                    final Boolean _selectPrerelease = selectPrerelease;
                    final String _selectAssets = selectAssets;
                    // update runs async because it does network IO and may wait up to a minute for
                    // versions.
                    Bukkit.getScheduler().runTaskAsynchronously(plugin,
                            () -> update(sender, _selectPrerelease, _selectAssets));
                } else return help(sender);
                return true;
            }

            // Case-insensitive prefix filter that returns candidates in their original case.
            private List<String> getList(String prefix, Collection<String> candidates) {
                prefix = prefix.toLowerCase();
                final ArrayList<String> list = new ArrayList<>(candidates.size());
                for (String candidate : candidates) {
                    if (candidate.toLowerCase().startsWith(prefix)) list.add(candidate);
                }
                return list;
            }

            private boolean help(CommandSender sender) {
                String cmd = "/" + BukkitUpdater.this.cmd.getName();
                sendMsg(sender, cmd + " <nor/pre/def> §6更新稳定/预览/默认版本", cmd + " use < file> §6指定更新文件");
                return true;
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
                if (args.length == 1) {
                    return getList(args[0], TAB);
                } else if (args.length == 2) {
                    // File names complete only from assets already cached; completion never loads
                    // them.
                    if (assets == null || assets.getData() == null) return Collections.emptyList();
                    return getList(args[1], assets.getData().keySet());
                }
                return Collections.emptyList();
            }
        };
        cmd.setPermission(permission);
        try {
            // The command map is looked up reflectively on the server's runtime class.
            Method method = Bukkit.getServer().getClass().getMethod("getCommandMap");
            CommandMap cmdm = (CommandMap) method.invoke(Bukkit.getServer());
            // register returns false when the label was taken and only the plugin-prefixed
            // fallback was registered; that command still runs, so it is stored in this.cmd too.
            boolean registered = cmdm.register(plugin.getName(), cmd);
            this.cmd = cmd;
            return registered;
        } catch (Exception ex) {
            // On failure, this.cmd keeps its previous value and the error goes to both stderr and
            // the plugin log.
            System.err.println("CAN NOT REGISTER COMMAND: " + ex.toString());
            plugin.getLogger().warning("CAN NOT REGISTER COMMAND: " + ex.toString());
            return false;
        }
    }

    /**
     * Null until the first successful load.
     */
    public VersionInfo getVersions() {
        return versions;
    }

    public SimpleVersion getVersion() {
        return version;
    }

    /**
     * Null until loadAssets fetches assets, and cleared again by each load.
     */
    public Assets getAssets() {
        return assets;
    }
}
