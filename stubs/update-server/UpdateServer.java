/*
 * Stands in for the update server that the library talks to: serves the releases of a folder,
 * <folder>/<type>/<name>/<id>/ with release.properties and the release's files.
 * Start: java stubs/update-server/UpdateServer.java <releases folder> <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Update server on http://localhost:" + server.getAddress().getPort() + "/");
	}

	/**
	 * 在 127.0.0.1 上启动
	 *
	 * @param releases 发布目录
	 * @param port     端口 (0: 任意空闲端口)
	 * @return 已启动的服务器
	 */
	public static HttpServer start(File releases, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try (ex) {
				String[] path = ex.getRequestURI().getPath().split("/");
				Map<String, String> query = query(ex.getRequestURI().getRawQuery());
				byte[] body = null;
				if (path.length == 5 && path[1].equals("update") && path[2].equals("version"))
					body = version(new File(releases, path[3] + "/" + path[4]), query);
				else if (path.length == 6 && path[1].equals("update") && path[2].equals("assets"))
					body = assets(ex, new File(releases, path[3] + "/" + path[4] + "/" + path[5]), query);
				else if (path.length == 6 && path[1].equals("files") && !path[5].equals("release.properties")) {
					File file = new File(releases, ex.getRequestURI().getPath().substring("/files/".length()));
					if (file.isFile()) body = Files.readAllBytes(file.toPath());
				}
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
		return server;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return query;
	}

	private static Properties release(File dir) throws IOException {
		Properties properties = new Properties();
		try (FileReader in = new FileReader(new File(dir, "release.properties"), StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * 比当前版本 (id, 否则 tag) 新的最新稳定版与预览版
	 */
	private static byte[] version(File plugin, Map<String, String> query) throws IOException {
		File[] dirs = plugin.listFiles(File::isDirectory);
		if (dirs == null) return null;
		TreeMap<Integer, Properties> releases = new TreeMap<>();
		for (File dir : dirs)
			releases.put(Integer.parseInt(dir.getName()), release(dir));
		// 当前版本: id 为 N 的, 否则 tag 为 T 的; 都找不到时所有版本都更新
		int current = Integer.MIN_VALUE;
		for (Map.Entry<Integer, Properties> e : releases.entrySet())
			if (e.getKey().toString().equals(query.get("id"))
					|| current == Integer.MIN_VALUE && e.getValue().getProperty("tag").equals(query.get("tag")))
				current = e.getKey();
		Map<Boolean, String> newest = new TreeMap<>();
		for (Map.Entry<Integer, Properties> e : releases.tailMap(current, false).entrySet()) {
			Properties p = e.getValue();
			String code = p.getProperty("code");
			boolean pre = Boolean.parseBoolean(p.getProperty("pre"));
			newest.put(pre, String.format("{\"id\":%d,\"v_id\":%s,\"v_tag\":%s,\"pre\":%b}",
					e.getKey(), code == null ? "null" : code, string(p.getProperty("tag")), pre));
		}
		StringJoiner json = new StringJoiner(",", "{", "}");
		if (newest.containsKey(false)) json.add("\"normal\":" + newest.get(false));
		if (newest.containsKey(true)) json.add("\"prerelease\":" + newest.get(true));
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * 该版本中匹配规则都成立的文件
	 */
	private static byte[] assets(HttpExchange ex, File dir, Map<String, String> query) throws IOException {
		if (!new File(dir, "release.properties").isFile()) return null;
		Properties p = release(dir);
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files"
				+ ex.getRequestURI().getPath().substring("/update/assets".length()) + "/";
		StringJoiner json = new StringJoiner(",", "{\"data\":{", "}}");
		files: for (File file : dir.listFiles(File::isFile)) {
			String name = file.getName();
			if (name.equals("release.properties")) continue;
			String prefix = "match." + name + ".";
			for (String key : p.stringPropertyNames()) {
				if (!key.startsWith(prefix)) continue;
				String value = query.get(key.substring(prefix.length()));
				if (value != null && !Pattern.compile(p.getProperty(key)).matcher(value).find())
					continue files;
			}
			json.add(string(name) + ":" + string(base + name));
		}
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String string(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
