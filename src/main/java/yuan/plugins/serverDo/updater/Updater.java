/*
 * Queries an HTTP update service for the newest release and for the asset list of a chosen
 * release, and saves remote files under a temporary directory. An Updater validates the Conf it is
 * given and keeps a clone, so later setter calls on the caller's Conf do not change its requests.
 * getNewVersion returns a VersionInfo, whose select picks a SimpleVersion using the Conf's
 * prerelease flag. That version's id feeds getAssets, whose JSON reply becomes an Assets, and
 * download writes a URL's content to a file under tmpDir.
 */
package yuan.plugins.serverDo.updater;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 表示一个更新类
 */
public class Updater {
	protected final Conf conf;

	public Updater(@NonNull Conf conf) {
		// Runs before the config check, so an unrelocated package throws IllegalStateException
		// even when the Conf is valid.
		checkRelocation();
		if (!conf.check())
			throw new IllegalArgumentException("bad config");
		this.conf = conf.clone();
	}

	private final void checkRelocation() {
		// The check is skipped only when the property equals exactly "false"; when it is absent or
		// has any other value, the check runs.
		if (System.getProperty("acme-updater.relocatecheck") == null
				|| !System.getProperty("acme-updater.relocatecheck").equals("false")) {
			String defaultPackage = new String(
					new byte[] { 99, 110, 46, 109, 97, 112, 108, 97, 110, 100, 46, 121, 117, 97, 110, 108, 117, 46, 117,
							112, 100, 97, 116, 101, 114 });
			String examplePackage = new String(
					new byte[] { 121, 111, 117, 114, 46, 112, 97, 99, 107, 97, 103, 101 });
			// Matches by package-name prefix against two names built from byte arrays; either
			// match throws.
			if (Updater.class.getPackage().getName().startsWith(defaultPackage)
					|| Updater.class.getPackage().getName().startsWith(examplePackage)) {
				throw new IllegalStateException("Updater class has not been relocated correctly!");
			}
		}
	}

	protected File download(String _url, @NonNull String name) throws IOException {
		// A null URL returns null without creating any directory or file.
		if (_url == null) {
			return null;
		}
		URL url = new URL(_url);
		File f = new File(conf.tmpDir, name);
		// Creates tmpDir and any subdirectory given in name; an existing file of that name is
		// overwritten.
		Files.createDirectories(f.getParentFile().toPath());
		try (InputStream in = url.openStream(); FileOutputStream out = new FileOutputStream(f)) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		return f;
	}

	/**
	 * 获取文件资源列表
	 *
	 * @param version 使用的版本
	 * @throws IOException         发送请求错误
	 */
	public Assets getAssets(@NonNull SimpleVersion version) throws IOException {
		HashMap<String, String> data = new HashMap<>();
		// Match data is collected only when useMatch is set; otherwise the query string is left
		// off the request entirely.
		if (conf.useMatch) {
			String os = System.getProperty("os.name");
			String javaVersion = System.getProperty("java.version");
			String platform = System.getProperty("os.arch");
			// The value is the OS name followed by its space-free form, e.g. "Windows 10" becomes
			// "Windows 10Windows10".
			data.put("os", os + os.replace(" ", ""));
			data.put("java", javaVersion);
			// For example, "amd64" gives "amd64;x64;;" and "x86" gives "x86;;x86;".
			data.put("platform",
					String.format("%s;%s;%s;", platform, platform.indexOf("64") > -1 ? "x64" : "",
							platform.indexOf("86") > -1 ? "x86" : ""));
			if (conf.extraData != null)
				conf.extraData.forEach((k, v) -> data.put(k, data.containsKey(k) ? data.get(k) + v : String.valueOf(v)));
		}
		StringJoiner sj = new StringJoiner("&", "?", "");
		data.forEach((k, v) -> sj.add(k + "=" + URLEncoder.encode(v)));
		// The relative path resolves against baseUrl, so a base path without a trailing slash has
		// its last segment replaced.
		URL url = new URL(new URL(conf.baseUrl),
				String.format("update/assets/%s/%s/%d%s", conf.type, conf.name, version.getId(), conf.useMatch ? sj : ""));
		URLConnection conn = url.openConnection();
		try (InputStreamReader in = new InputStreamReader(conn.getInputStream())) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			int count;
			while ((count = in.read(buf)) > 0)
				sb.append(buf, 0, count);
			return JSON.parseObject(sb.toString(), Assets.class);
		}
	}

	/**
	 * 获取最新的版本
	 *
	 * @return 结果
	 * @throws IOException 错误
	 */
	public @NonNull VersionInfo getNewVersion() throws IOException {
		StringJoiner sj = new StringJoiner("&", "?", "");
		// With neither id nor tag set, the joiner still yields its "?" prefix, so the URL ends in
		// a bare "?".
		if (conf.nowVersionId != null)
			sj.add("id=" + conf.nowVersionId);
		if (conf.nowVersion != null)
			sj.add("tag=" + URLEncoder.encode(conf.nowVersion));
		URL url = new URL(new URL(conf.baseUrl), String.format("update/version/%s/%s%s", conf.type, conf.name, sj));
		URLConnection conn = url.openConnection();
		try (InputStreamReader in = new InputStreamReader(conn.getInputStream())) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			int count;
			while ((count = in.read(buf)) > 0)
				sb.append(buf, 0, count);
			VersionInfo v = JSON.parseObject(sb.toString(), VersionInfo.class);
			// An empty or "null" body gives a VersionInfo with both versions null, so hasNew is
			// false and select returns null.
			return v == null ? new VersionInfo(null, null) : v;
		}
	}

	/**
	 * 获取目前的配置
	 * @return 配置
	 */
	public Conf getConf() {
		return conf;
	}

	@AllArgsConstructor
	@Getter
	@EqualsAndHashCode
	@ToString
	public static final class VersionInfo {
		private final SimpleVersion normal;
		private final SimpleVersion prerelease;

		/**
		 * 是否存在更高的版本
		 * 
		 * @return 是否存在更高的版本
		 */
		public boolean hasNew() {
			return normal != null || prerelease != null;
		}

		/**
		 * 是否选择prerelease
		 *
		 * @param conf 配置资源
		 * @return 是否选择prerelease
		 */
		public Boolean isSelectPrerelease(Conf conf) {
			if (prerelease == null && normal == null)
				return null;
			// Normal id 5 with prerelease id 7 and usePrerelease set gives true, while a
			// prerelease id of 4 gives false. When normal is null, the result is true whatever the
			// flag is.
			return normal == null || conf.usePrerelease && prerelease != null && prerelease.id > normal.id;
		}

		/**
		 * 选择要使用的版本
		 *
		 * @param conf 配置资源
		 * @return 使用的版本
		 */
		public SimpleVersion select(Conf conf) {
			if (prerelease == null && normal == null)
				return null;
			// Uses the same rule as isSelectPrerelease; it returns null only when both versions
			// are missing.
			boolean pre = normal == null || conf.usePrerelease && prerelease != null && prerelease.id > normal.id;
			return pre ? prerelease : normal;
		}
	}

	@AllArgsConstructor
	@Getter
	@EqualsAndHashCode
	@ToString
	public static final class SimpleVersion {
		private final int id;
		private final Integer v_id;
		private final String v_tag;
		private final boolean pre;

		/**
		 * Tag "1.2" with v_id 12 gives "1.2(12)"; a tag with no id gives the tag alone; with
		 * neither set, the result is "null".
		 */
		public String info() {
			if (v_tag != null) {
				return v_id == null ? v_tag : String.format("%s(%d)", v_tag, v_id);
			} else {
				return String.valueOf(v_id);
			}
		}
	}

	@Getter
	@Setter
	@ToString
	@Accessors(chain = true)
	@NoArgsConstructor
	@AllArgsConstructor
	public static final class Conf implements Cloneable, Serializable {
		private static final long serialVersionUID = 5639490470303296268L;
		/**
		 * Provides the fallback values that setBaseUrl and setTmpDir use when they are passed
		 * null.
		 */
		private static final Conf DEFAULT = new Conf();
		private String baseUrl;
		private String type;
		private String name;
		/**
		 * The current-version fields are transient, so serialization drops them.
		 */
		private transient String nowVersion;
		private transient Integer nowVersionId;
		private Map<String, Object> extraData;
		private boolean useMatch;
		private File tmpDir;
		private boolean usePrerelease;
		private boolean autoUpdate;
		@Setter(AccessLevel.NONE)
		private boolean noticeUser;

		// 初始化默认值
		{
			// The initializer runs before every constructor body, so the all-args constructor
			// overrides these defaults while the no-args and two-arg constructors keep them.
			useMatch = true;
			tmpDir = new File("./update");
			noticeUser = true;
			baseUrl = "https://update.example";
		}

		public Conf(String type, String name) {
			this.type = type;
			this.name = name;
		}

		public boolean check() {
			// Only name and type are required; baseUrl and tmpDir are not checked here.
			return !(name == null || type == null);
		}

		@Override
		public Conf clone() {
			try {
				// Makes a shallow copy, so the clone shares the extraData map and the tmpDir File
				// with the original.
				return (Conf) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}

		public Conf setBaseUrl(String baseUrl) {
			this.baseUrl = baseUrl == null ? DEFAULT.getBaseUrl() : baseUrl;
			return this;
		}

		public Conf setBaseUrl(String host, short port) {
			// The port is printed as unsigned, e.g. (short) -1 becomes 65535, so ports above 32767
			// can be passed.
			return setBaseUrl(String.format("http://%s:%d", host, Short.toUnsignedInt(port)));
		}

		public Conf setBaseUrl(URL baseUrl) {
			return setBaseUrl(baseUrl.toString());
		}

		public Conf setTmpDir(File tmpDir) {
			this.tmpDir = tmpDir == null ? DEFAULT.getTmpDir() : tmpDir;
			return this;
		}
	}

	@Getter
	@EqualsAndHashCode
	@ToString
	public static final class Assets {
		/**
		 * Lombok's null check makes the constructor throw NullPointerException when data is null.
		 */
		@NonNull
		private final TreeMap<String, String> data;
		private final String filename;
		private final String reg;

		public Assets(@NonNull TreeMap<String, String> data, String filename, String reg) {
			this.data = data;
			this.filename = filename;
			this.reg = reg;
		}
	}
}
