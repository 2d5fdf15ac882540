/*
 * Tests the updater end to end against a stub update server and a fresh stub Bukkit server per
 * test. The update server is started once on a free local port and serves releases written to a
 * shared temporary folder. Standard output goes into a buffer so the library's console lines can
 * be searched. Each test's plugins start from their default Conf because files under
 * plugins/<name> are deleted beforehand, while updaters made within one test share those files.
 * Checks, commands and notices finish on background threads, so results are polled with await.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import yuan.plugins.serverDo.updater.Updater;
import yuan.plugins.serverDo.updater.Updater.Conf;
import yuan.plugins.serverDo.updater.Updater.SimpleVersion;
import yuan.plugins.serverDo.updater.Updater.VersionInfo;
import yuan.plugins.serverDo.updater.bukkit.BukkitUpdater;

/**
 * 每个功能一个测试: Bukkit 替身作为宿主, 更新服务器替身在本机空闲端口
 */
class UpdaterTest {
    /**
     * Captures standard output from startServer on, and is emptied before each test so counts such
     * as the daily-check ones see only that test.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    static int port;
    static String url;
    /**
     * Static, so it is shared by all tests and filled once by startServer.
     */
    @TempDir
    static Path releases;
    @TempDir
    Path tmp;
    Server server;

    @BeforeAll
    static void startServer() throws IOException {
        // Release 1 has tag 1.0, the version every plugin() reports. So for A the server offers
        // release 2 as stable and 3 as prerelease, and B has nothing newer.
        release("A", 1, "tag=1.0", "A.jar");
        // The match rules keep A-win.jar only when the sent os value contains Windows, and A-x.jar
        // only when edition contains pro. A key the client does not send does not exclude a file.
        release("A", 2, "tag=1.1\ncode=11\nmatch.A-win.jar.os=Windows\nmatch.A-x.jar.edition=pro", "A.jar", "A-lite.jar", "A-win.jar", "A-x.jar");
        release("A", 3, "tag=1.2-beta\npre=true", "A.jar");
        release("B", 1, "tag=1.0", "B.jar");
        HttpServer http = UpdateServer.start(releases.toFile(), 0);
        port = http.getAddress().getPort();
        url = "http://localhost:" + port;
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    static void release(String name, int id, String properties, String... files) throws IOException {
        Path dir = Files.createDirectories(releases.resolve("mc-bukkit/" + name + "/" + id));
        Files.writeString(dir.resolve("release.properties"), properties);
        for (String file : files) Files.writeString(dir.resolve(file), id + " " + file);
    }

    /** 新的服务器, 清空插件的配置文件 */
    @BeforeEach
    void newServer() {
        console.reset();
        // A new Server drops the commands, listeners and timers registered by earlier tests.
        Bukkit.setServer(server = new Server());
        File[] folders = new File("plugins").listFiles();
        // Deletes the saved y-updater.json and its backups in every plugins/<name> folder under
        // the working directory.
        if (folders != null) for (File folder : folders) for (File f : folder.listFiles()) f.delete();
    }

    static JavaPlugin plugin(String name) {
        return new JavaPlugin(new PluginDescriptionFile(name, "1.0", name)) {
        };
    }

    Conf conf() {
        return new Conf().setBaseUrl(url).setTmpDir(tmp.toFile());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s, then fails if the condition still does not
        // hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    static String text(Player player) {
        return String.join("\n", player.getMessages());
    }

    static String console() {
        return console.toString(StandardCharsets.UTF_8);
    }

    String downloaded(String file) throws IOException {
        return Files.readString(tmp.resolve(file));
    }

    @Test
    void configure() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new Updater(new Conf()));
        assertThrows(IllegalArgumentException.class, () -> new Updater(new Conf("mc-bukkit", null)));
        assertThrows(IllegalArgumentException.class, () -> new Updater(new Conf(null, "A")));
        Conf conf = new Conf("mc-bukkit", "A").setBaseUrl("localhost", (short) port).setTmpDir(null);
        assertTrue(new Updater(conf).getNewVersion().hasNew());
        assertTrue(new Updater(conf.setBaseUrl(new URL(url))).getNewVersion().hasNew());
        assertEquals(new File("./update"), conf.getTmpDir());
        assertEquals(new Conf().getBaseUrl(), conf.setBaseUrl((String) null).getBaseUrl());
    }

    @Test
    void newVersionAndSelect() throws IOException {
        Conf conf = new Conf("mc-bukkit", "A").setBaseUrl(url).setNowVersion("1.0");
        VersionInfo versions = new Updater(conf).getNewVersion();
        // The server finds release 1 by tag 1.0. The newer ones are 2 (code 11) and 3, which has
        // no code line, so its v_id is null.
        assertEquals(new VersionInfo(new SimpleVersion(2, 11, "1.1", false), new SimpleVersion(3, null, "1.2-beta", true)), versions);
        assertEquals(versions.getNormal(), versions.select(conf));
        assertFalse(versions.isSelectPrerelease(conf));
        conf.setUsePrerelease(true);
        assertEquals(versions.getPrerelease(), versions.select(conf));
        assertTrue(versions.isSelectPrerelease(conf));
        // 预览版比稳定版旧: 仍选稳定版; 只有预览版: 选预览版
        VersionInfo older = new VersionInfo(versions.getPrerelease(), versions.getNormal());
        assertEquals(versions.getPrerelease(), older.select(conf));
        assertFalse(older.isSelectPrerelease(conf));
        assertTrue(new VersionInfo(null, versions.getPrerelease()).isSelectPrerelease(conf.setUsePrerelease(false)));
        // At 1.2-beta the current release is 3 and nothing is newer.
        assertFalse(new Updater(conf.setNowVersion("1.2-beta")).getNewVersion().hasNew());
        assertNull(new VersionInfo(null, null).select(conf));
    }

    @Test
    void assetsMatchThisMachine() throws IOException {
        // edition=free fails the pro rule, dropping A-x.jar. A-win.jar is expected to be gone too,
        // which needs the os value sent to lack Windows.
        Conf conf = new Conf("mc-bukkit", "A").setBaseUrl(url).setExtraData(Map.of("edition", "free"));
        SimpleVersion v2 = new SimpleVersion(2, 11, "1.1", false);
        Map<String, String> assets = new Updater(conf).getAssets(v2).getData();
        assertEquals(List.of("A-lite.jar", "A.jar"), List.copyOf(assets.keySet()));
        // File URLs are built from the request's Host header plus /files and the release path.
        assertEquals(url + "/files/mc-bukkit/A/2/A.jar", assets.get("A.jar"));
        assertEquals(4, new Updater(conf.setUseMatch(false)).getAssets(v2).getData().size());
    }

    @Test
    void settingsFile() throws Exception {
        JavaPlugin plugin = plugin("A");
        File file = new File(plugin.getDataFolder(), "y-updater.json");
        new BukkitUpdater(plugin, conf());
        // Constructing the updater writes the settings file. nowVersion is left out and taken from
        // the plugin's version, 1.0 below.
        String written = Files.readString(file.toPath());
        assertTrue(written.contains("\"type\":\"mc-bukkit\"") && written.contains("\"name\":\"A\""), written);
        assertFalse(written.contains("nowVersion"), written);
        // 已有的配置优先于插件的默认配置
        Files.writeString(file.toPath(), written.replace("\"usePrerelease\":false", "\"usePrerelease\":true"));
        BukkitUpdater updater = new BukkitUpdater(plugin, new Conf().setBaseUrl("http://localhost:1"));
        assertEquals(url, updater.getConf().getBaseUrl());
        assertTrue(updater.getConf().isUsePrerelease());
        assertEquals("1.0", updater.getConf().getNowVersion());
        // An empty or unparsable file is replaced with the plugin's Conf, and the old bytes are
        // kept in y-updater.json.<number>.bak. The length check finds that backup at 0 or 7 bytes.
        for (String bad : new String[] { "", "{broken" }) {
            Files.writeString(file.toPath(), bad);
            assertEquals(url, new BukkitUpdater(plugin, conf()).getConf().getBaseUrl());
            assertTrue(Files.readString(file.toPath()).contains(url));
            File[] backups = plugin.getDataFolder().listFiles((dir, name) -> name.matches("y-updater\\.json\\.\\d+\\.bak"));
            assertTrue(List.of(backups).stream().anyMatch(f -> f.length() == bad.length()));
            for (File backup : backups) backup.delete();
        }
    }

    @Test
    void backgroundCheckAndAutoUpdate() throws Exception {
        // The constructor starts a check at once. With autoUpdate on, it downloads A-lite.jar from
        // release 2 without any further call.
        BukkitUpdater updater = new BukkitUpdater(plugin("A"), conf().setAutoUpdate(true));
        await(() -> tmp.resolve("A-lite.jar").toFile().length() > 0);
        assertTrue(console().contains("开始检查更新: A v1.0"));
        assertEquals("2 A-lite.jar", downloaded("A-lite.jar"));
        assertEquals(2, updater.getVersions().getNormal().getId());
        // 只有插件参数: 使用上次写下的配置
        BukkitUpdater again = new BukkitUpdater(plugin("A"));
        // Waits for the background check, which uses the base URL stored by the first updater,
        // since files are only cleared between tests.
        await(() -> again.getVersions() != null);
        assertEquals(url, again.getConf().getBaseUrl());
    }

    @Test
    void updateInOneCall() throws Exception {
        JavaPlugin plugin = plugin("A");
        BukkitUpdater updater = new BukkitUpdater(plugin, conf());
        // true picks prerelease 3, whose only file is A.jar. false picks release 2, where the
        // chooser names A-x.jar among several.
        assertEquals("3 A.jar", Files.readString(updater.update(true, null).toPath()));
        assertEquals("2 A-x.jar", Files.readString(updater.update(false, files -> "A-x.jar").toPath()));
        // tryUpdate needs only the plugin and downloads A-lite.jar, the file taken by default from
        // release 2.
        assertTrue(BukkitUpdater.tryUpdate(plugin));
        assertEquals("2 A-lite.jar", downloaded("A-lite.jar"));
        // 无更新: 不下载
        Path other = tmp.resolve("B");
        BukkitUpdater noNew = new BukkitUpdater(plugin("B"), conf().setTmpDir(other.toFile()));
        assertNull(noNew.update(null, null));
        assertFalse(BukkitUpdater.tryUpdate(plugin("B")));
        assertFalse(other.toFile().exists());
    }

    @Test
    void command() throws Exception {
        BukkitUpdater updater = new BukkitUpdater(plugin("A"), conf());
        assertTrue(updater.useCmd());
        Player op = new Player("Alice", true);
        // nor asks for the stable release, which has three matching files, so their names are
        // listed one per message.
        run(op, "update-A nor", "§aA-lite.jar\n§b[自动更新]§aA-x.jar\n§b[自动更新]§aA.jar");
        run(op, "update-A use A-x.jar", "已下载好更新文件");
        assertEquals("2 A-x.jar", downloaded("A-x.jar"));
        run(op, "update-A pre", "已下载好更新文件");
        assertEquals("3 A.jar", downloaded("A.jar"));
        run(op, "update-A def", "检测到多个匹配的资源文件");
        run(op, "update-A use missing.jar", "找不到指定的资源文件: missing.jar");
        run(op, "update-A use", "/update-A use < file>§a 指定更新文件");
        run(op, "update-A", "/update-A <nor/pre/def>");
        run(op, "update-A what", "/update-A <nor/pre/def>");
        Player bob = new Player("Bob", false);
        // A non-operator gets only the stub's permission message, and the command does nothing
        // else.
        run(bob, "update-A nor", "没有权限");
        assertEquals(1, bob.getMessages().size());
        // 自定义名称与权限
        assertTrue(new BukkitUpdater(plugin("B"), conf()).useCmd("up-b", "b.up"));
        run(op, "up-b nor", "暂无更新.");
        assertFalse(Files.exists(tmp.resolve("B.jar")));
    }

    void run(Player sender, String command, String expected) throws InterruptedException {
        sender.getMessages().clear();
        // dispatch is true only when the label exists. The reply comes from a background thread,
        // hence the await.
        assertTrue(server.getCommandMap().dispatch(sender, command));
        await(() -> text(sender).contains(expected));
    }

    @Test
    void tabComplete() throws Exception {
        new BukkitUpdater(plugin("A"), conf()).useCmd();
        Player op = new Player("Alice", true);
        // "update-A " splits into the label and one empty word, so all four subcommands match.
        assertEquals(List.of("normal", "prerelease", "default", "use"), server.getCommandMap().tabComplete(op, "update-A "));
        assertEquals(List.of("use"), server.getCommandMap().tabComplete(op, "update-A u"));
        // No asset names are known before a check, so nothing completes. After nor, they are
        // filtered by the typed prefix.
        assertEquals(List.of(), server.getCommandMap().tabComplete(op, "update-A use A"));
        run(op, "update-A nor", "A.jar");
        assertEquals(List.of("A-lite.jar", "A-x.jar"), server.getCommandMap().tabComplete(op, "update-A use A-"));
    }

    @Test
    void notice() throws Exception {
        BukkitUpdater updater = new BukkitUpdater(plugin("A"), conf());
        updater.useCmd();
        Player alice = new Player("Alice", true), bob = new Player("Bob", false), carol = new Player("Carol", false);
        // A false second argument notifies only operators, so Bob gets nothing. Carol, also not an
        // operator, is notified because true is passed.
        updater.notice(bob, false);
        updater.notice(alice, false);
        updater.notice(carol, true);
        await(() -> alice.getMessages().size() == 7);
        // Seven lines: two borders, the name, the current version, the stable tag with its code in
        // brackets and the selection mark, the prerelease tag, and the command hint.
        assertEquals(List.of("========================", "插件: §6A§a 有更新!", "当前版本: §b1.0", "最新稳定版: §b1.1(11)§e(选定)",
                "最新预览版: §b1.2-beta", "使用命令: §6/update-A§a 更新插件", "========================"),
                alice.getMessages().stream().map(m -> m.replace("§b[自动更新]§a", "")).toList());
        await(() -> carol.getMessages().size() == 7);
        assertEquals(List.of(), bob.getMessages());
    }

    @Test
    void noticeOnJoin() throws Exception {
        new BukkitUpdater(plugin("A"), conf()).noticeJoin();
        Player alice = new Player("Alice", true), bob = new Player("Bob", false);
        server.getPluginManager().callEvent(new PlayerJoinEvent(bob));
        server.getPluginManager().callEvent(new PlayerJoinEvent(alice));
        await(() -> text(alice).contains("最新稳定版: §b1.1(11)"));
        assertEquals(List.of(), bob.getMessages());
    }

    @Test
    void dailyCheck() throws Exception {
        BukkitUpdater updater = new BukkitUpdater(plugin("A"), conf());
        updater.dailyCheck();
        await(() -> console().contains("有更新!"));
        assertEquals("3 A.jar", Files.readString(updater.update(true, null).toPath()));
        // The period is 1,728,000 ticks (24 h × 3600 s × 20). One tick short of it there is still
        // one check, and one more tick starts the second.
        server.getScheduler().tick(1_727_999);
        assertEquals(1, console().split("开始检查更新").length - 1);
        server.getScheduler().tick(1);
        await(() -> console().split("有更新!").length - 1 == 2);
        assertEquals(2, console().split("开始检查更新").length - 1);
        // 重新检查后选稳定版: 下载它的文件, 而非之前加载的预览版的
        assertEquals("2 A.jar", Files.readString(updater.update(false, files -> "A.jar").toPath()));
    }

    @Test
    void unknownPluginLogsWarning() throws Exception {
        List<String> warnings = new CopyOnWriteArrayList<>();
        JavaPlugin plugin = plugin("C");
        plugin.getLogger().addHandler(new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        new BukkitUpdater(plugin, conf());
        // The server answers 404 for C, which has no releases, and the logged warning names a
        // FileNotFoundException.
        await(() -> warnings.stream().anyMatch(w -> w.startsWith("无法获取更新: java.io.FileNotFoundException")));
    }
}
