/*
 * Stand-in for the ROM catalog server the app talks to (test scope). It serves, from the data in
 * stubs/catalog.txt, the client/interface.ashx acts (romlist, romdetail, rlyinsert, download, totalc,
 * updatec, version, insertfeedback, insertfcontent), client/action.ashx?mod=getphonedetail, the
 * images the data names, and the ROM zip files. Every reply is computed from the request and the
 * server's state; comments, feedback and counts are kept in memory.
 *
 * stubs/hosts maps the API and image hosts to 127.0.0.1:80 (the JDK HttpServer) and the ROM file
 * host to 127.0.0.2:80, where the ROM files, fetched by the app's raw-socket downloader
 * (SolranoFileDownLoad), are answered by a small socket server that writes the headers itself.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CatalogServer {

	private static final String DATA = "stubs/catalog.txt";
	private static final String DEFAULT_HEAD = "/head/0.png";
	private static final List<String> ROM_KEYS = Arrays.asList("author", "classid", "classname",
			"downcount", "favcount", "fileext", "filelength", "goodcount", "img", "isopen", "keywords",
			"liuchang", "meihua", "phoneid", "point", "ptid", "rlycount", "romid", "rominfo", "romname",
			"romurl", "romvs", "score", "sharecount", "shengdian", "sysvsid", "sysvsname", "topicid",
			"wending", "writetime", "zonghe");
	private static final List<String> COMMENT_KEYS = Arrays.asList("rid", "topicid", "score", "userid",
			"nick", "content", "quoteuserid", "quotenick", "quote", "rlynums", "parentid", "sort",
			"headimg", "floors", "vsname", "writetime", "topictype", "istop", "infoid");
	private static final Set<String> NUMBERS = new HashSet<String>(Arrays.asList("romid", "phoneid",
			"sysvsid", "classid", "downcount", "score", "liuchang", "meihua", "wending", "zonghe",
			"goodcount", "favcount", "sharecount", "shengdian", "point", "ptid", "isopen", "kb", "rid",
			"pid", "ppid", "cnctnum", "needroot", "checksdcardpath", "sendallmount", "needsdcard",
			"commandtype", "ishor", "sort", "infoid", "userid", "total", "VersionNum"));

	/** The copy of this class that owns the servers: Robolectric loads test classes once per sandbox. */
	private static final Class<?> HOME = home();

	private static HttpServer api;
	private static ServerSocket files;
	private static final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();
	private static final Map<String, byte[]> romFiles = new HashMap<String, byte[]>();
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private static final List<Map<Integer, String>> feedback = new ArrayList<Map<Integer, String>>();
	private static int rootTotal;
	private static String appVersion;

	private CatalogServer() {
	}

	/** Starts the server once per JVM; later calls return at once. */
	public static synchronized void start() {
		if (HOME != CatalogServer.class) {
			call("start", new Class<?>[0]);
			return;
		}
		if (api != null) {
			return;
		}
		try {
			load(new File(DATA));
			HttpServer server = null;
			// Another JVM's tests may hold the ports for a while: wait up to 3 minutes for them.
			for (long giveUp = System.currentTimeMillis() + 180000; server == null; ) {
				files = new ServerSocket();
				try {
					files.setReuseAddress(true);
					files.bind(new InetSocketAddress("127.0.0.2", 80));
					server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				} catch (BindException e) {
					files.close();
					if (System.currentTimeMillis() > giveUp) {
						throw e;
					}
					Thread.sleep(500);
				}
			}
			daemon(CatalogServer::acceptFiles);
			server.createContext("/", CatalogServer::answer);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "catalog-server");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread inherits daemon status from the thread that starts it.
			final HttpServer started = server;
			daemon(() -> started.start()).join();
			api = server;
		} catch (Exception e) {
			throw new IllegalStateException("catalog server stand-in did not start", e);
		}
	}

	/** The bytes of the ROM zip served at the romurl of romId, or null. */
	public static byte[] romFile(int romId) {
		if (HOME != CatalogServer.class) {
			return (byte[]) call("romFile", new Class<?>[] {int.class}, romId);
		}
		synchronized (CatalogServer.class) {
			Map<String, Object> rom = find("rom", "romid", romId);
			return rom == null ? null : romFiles.get(path((String) rom.get("romurl"))).clone();
		}
	}

	/** The contents of the comments on romId, newest first (the order of romdetail typeid=3). */
	@SuppressWarnings("unchecked")
	public static List<String> comments(int romId) {
		if (HOME != CatalogServer.class) {
			return (List<String>) call("comments", new Class<?>[] {int.class}, romId);
		}
		synchronized (CatalogServer.class) {
			List<String> out = new ArrayList<String>();
			for (Map<String, Object> c : commentsOf(romId)) {
				out.add((String) c.get("content"));
			}
			return out;
		}
	}

	/** Every feedback received, in fid order (fid = index + 1): subid (1 contact, 2 message) to content. */
	@SuppressWarnings("unchecked")
	public static List<Map<Integer, String>> feedbacks() {
		if (HOME != CatalogServer.class) {
			return (List<Map<Integer, String>>) call("feedbacks", new Class<?>[0]);
		}
		synchronized (CatalogServer.class) {
			List<Map<Integer, String>> out = new ArrayList<Map<Integer, String>>();
			for (Map<Integer, String> f : feedback) {
				out.add(new LinkedHashMap<Integer, String>(f));
			}
			return out;
		}
	}

	/** Forgets every feedback received: the next act=insertfeedback answers fid 1. */
	public static void clearFeedbacks() {
		if (HOME != CatalogServer.class) {
			call("clearFeedbacks", new Class<?>[0]);
			return;
		}
		synchronized (CatalogServer.class) {
			feedback.clear();
		}
	}

	/** The root total act=totalc answers; act=updatec adds one. */
	public static int rootTotal() {
		if (HOME != CatalogServer.class) {
			return (Integer) call("rootTotal", new Class<?>[0]);
		}
		synchronized (CatalogServer.class) {
			return rootTotal;
		}
	}

	/** The downcount of romId (-1 when unknown); act=download adds one. */
	public static int downCount(int romId) {
		if (HOME != CatalogServer.class) {
			return (Integer) call("downCount", new Class<?>[] {int.class}, romId);
		}
		synchronized (CatalogServer.class) {
			Map<String, Object> rom = find("rom", "romid", romId);
			return rom == null ? -1 : (Integer) rom.get("downcount");
		}
	}

	/** The AppVersion act=version answers from now on; null restores the data file's. */
	public static void setAppVersion(String version) {
		if (HOME != CatalogServer.class) {
			call("setAppVersion", new Class<?>[] {String.class}, version);
			return;
		}
		synchronized (CatalogServer.class) {
			appVersion = version;
		}
	}

	private static Class<?> home() {
		try {
			return Class.forName(CatalogServer.class.getName(), false, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			return CatalogServer.class;
		}
	}

	private static Object call(String name, Class<?>[] types, Object... args) {
		try {
			return HOME.getMethod(name, types).invoke(null, args);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "catalog-server");
		t.setDaemon(true);
		t.start();
		return t;
	}

	// ---- data ----

	private static void load(File file) throws IOException {
		List<Map<String, Object>> rows = null;
		String[] cols = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("@")) {
				int sp = line.indexOf(' ');
				rows = new ArrayList<Map<String, Object>>();
				tables.put(line.substring(1, sp), rows);
				cols = line.substring(sp + 1).split("\\|");
				continue;
			}
			String[] vals = line.split("\\|", -1);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 0; i < cols.length; i++) {
				row.put(cols[i], NUMBERS.contains(cols[i]) ? number(vals[i]) : vals[i]);
			}
			rows.add(row);
		}
		rootTotal = (Integer) tables.get("root").get(0).get("total");
		for (Map<String, Object> rom : tables.get("rom")) {
			romFiles.put(path((String) rom.get("romurl")), zip(rom));
		}
		for (String t : new String[] {"rom", "shot", "comment", "phone"}) {
			for (Map<String, Object> row : tables.get(t)) {
				for (String k : new String[] {"img", "prevurl", "acturl", "headimg", "bigpic", "smallpic"}) {
					if (row.containsKey(k)) {
						String p = path((String) row.get(k));
						boolean shot = t.equals("shot");
						boolean wide = shot && row.get("ishor").equals(1);
						images.put(p, png(p, shot ? (wide ? 200 : 120) : 64, shot ? (wide ? 120 : 200) : 64));
					}
				}
			}
		}
		// The app asks for the "/prev/" form of a ROM's img.
		for (Map<String, Object> rom : tables.get("rom")) {
			String p = path((String) rom.get("img")).replace("/act/", "/prev/");
			images.put(p, png(p, 64, 64));
		}
		images.put(DEFAULT_HEAD, png(DEFAULT_HEAD, 64, 64));
	}

	private static Object number(String s) {
		return s.contains(".") ? (Object) Double.valueOf(s) : (Object) Integer.valueOf(s);
	}

	private static String path(String url) {
		return URI.create(url).getPath();
	}

	private static Map<String, Object> find(String table, String key, int id) {
		for (Map<String, Object> row : tables.get(table)) {
			if (row.get(key).equals(id)) {
				return row;
			}
		}
		return null;
	}

	private static byte[] zip(Map<String, Object> rom) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		long time;
		try {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) rom.get("writetime")).getTime();
		} catch (java.text.ParseException e) {
			throw new IOException(e);
		}
		String script = "ui_print(\"" + rom.get("romname") + "\");\npackage_extract_dir(\"system\", \"/system\");\n";
		String prop = "ro.build.display.id=" + rom.get("romname") + "\nro.build.version.release="
				+ rom.get("romvs") + "\nro.build.author=" + rom.get("author") + "\n";
		byte[] filler = new byte[(Integer) rom.get("kb") * 1024];
		new Random((Integer) rom.get("romid")).nextBytes(filler);
		String[] names = {"META-INF/com/google/android/updater-script", "system/build.prop",
				"system/media/rom.bin"};
		byte[][] data = {script.getBytes(StandardCharsets.UTF_8), prop.getBytes(StandardCharsets.UTF_8), filler};
		for (int i = 0; i < names.length; i++) {
			ZipEntry e = new ZipEntry(names[i]);
			e.setTime(time);
			zip.putNextEntry(e);
			zip.write(data[i]);
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** A solid-colour RGB PNG whose colour follows from the path. */
	private static byte[] png(String path, int w, int h) throws IOException {
		int rgb = (path.hashCode() & 0x7f7f7f) + 0x404040;
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw);
		d.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = data.length;
		out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}

	// ---- API and images (127.0.0.1:80) ----

	private static void answer(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = params(ex);
			String path = ex.getRequestURI().getPath();
			String reply = null;
			String type = "application/json; charset=utf-8";
			byte[] body;
			synchronized (CatalogServer.class) {
				if (path.equalsIgnoreCase("/client/interface.ashx")) {
					String act = q.containsKey("act") ? q.get("act") : "";
					reply = act(act, q);
					if (act.equals("version")) {
						type = "text/xml; charset=utf-8";
					}
				} else if (path.equalsIgnoreCase("/client/action.ashx") && "getphonedetail".equals(q.get("mod"))) {
					reply = phoneDetail(q.get("cname"));
				}
				body = reply != null ? reply.getBytes(StandardCharsets.UTF_8) : images.get(path);
			}
			if (body == null) {
				body = ("{\"result\":0,\"msg\":\"not found: " + path + "\"}").getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(404, body.length);
			} else {
				ex.getResponseHeaders().set("Content-Type", reply != null ? type : "image/png");
				ex.sendResponseHeaders(200, body.length);
			}
			ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	/** The query string's and the UTF-8 form body's parameters (the body's win). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		form(ex.getRequestURI().getRawQuery(), q);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			b.write(buf, 0, n);
		}
		form(new String(b.toByteArray(), StandardCharsets.UTF_8), q);
		return q;
	}

	private static void form(String s, Map<String, String> q) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static int num(Map<String, String> q, String key, int dflt) {
		try {
			return Integer.parseInt(q.get(key).trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private static String act(String act, Map<String, String> q) {
		if (act.equals("romlist")) {
			return romList(q);
		} else if (act.equals("romdetail")) {
			return romDetail(q);
		} else if (act.equals("rlyinsert")) {
			return rlyInsert(q);
		} else if (act.equals("download")) {
			Map<String, Object> rom = find("rom", "romid", num(q, "id", 0));
			if (rom == null) {
				return result(0, "刷机包不存在");
			}
			rom.put("downcount", (Integer) rom.get("downcount") + 1);
			return result(1, "下载数 " + rom.get("downcount"));
		} else if (act.equals("totalc")) {
			return "{\"result\":" + rootTotal + "}";
		} else if (act.equals("updatec")) {
			rootTotal++;
			return "{\"result\":" + rootTotal + "}";
		} else if (act.equals("version")) {
			Map<String, Object> v = tables.get("version").get(0);
			String version = appVersion != null ? appVersion : (String) v.get("AppVersion");
			String digits = version.replaceAll("\\D", "");
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<UpdateInfo>\n<AppName>" + xml(v.get("AppName"))
					+ "</AppName>\n<VersionNum>" + (appVersion != null && !digits.isEmpty() ? digits : v.get("VersionNum"))
					+ "</VersionNum>\n<AppVersion>" + xml(version) + "</AppVersion>\n<Desc>"
					+ xml(v.get("Desc")) + "</Desc>\n</UpdateInfo>\n";
		} else if (act.equals("insertfeedback")) {
			if (num(q, "typeid", 0) <= 0) {
				return result(0, "反馈类型无效");
			}
			feedback.add(new LinkedHashMap<Integer, String>());
			return result(feedback.size(), "反馈已创建");
		} else if (act.equals("insertfcontent")) {
			int fid = num(q, "fid", 0);
			int subid = num(q, "subid", 0);
			String content = q.containsKey("content") ? q.get("content").trim() : "";
			if (fid < 1 || fid > feedback.size()) {
				return result(0, "反馈不存在");
			} else if (subid != 1 && subid != 2) {
				return result(0, "内容类型无效");
			} else if (content.isEmpty()) {
				return result(0, "内容不能为空");
			}
			feedback.get(fid - 1).put(subid, content);
			return result(1, "提交成功");
		}
		return null;
	}

	private static String romList(Map<String, String> q) {
		int page = Math.max(1, num(q, "p", 1));
		int size = num(q, "pagesize", 10);
		size = size < 1 ? 10 : size;
		String os = q.containsKey("sysvsid") ? q.get("sysvsid").trim() : "";
		String key = q.containsKey("searchkey") ? q.get("searchkey").trim().toLowerCase(Locale.ROOT) : "";
		int pid = num(q, "pid", 0);
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> rom : tables.get("rom")) {
			boolean osOk = os.isEmpty() || os.equalsIgnoreCase(rom.get("sysvsid") + ".x");
			boolean keyOk = key.isEmpty() || ((String) rom.get("romname")).toLowerCase(Locale.ROOT).contains(key)
					|| ((String) rom.get("keywords")).toLowerCase(Locale.ROOT).contains(key);
			boolean phoneOk = pid <= 0 || rom.get("phoneid").equals(pid);
			if (osOk && keyOk && phoneOk) {
				hits.add(rom);
			}
		}
		final boolean hot = num(q, "sorttype", 1) == 2;
		Collections.sort(hits, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = hot ? ((Integer) b.get("downcount")).compareTo((Integer) a.get("downcount"))
						: ((String) b.get("writetime")).compareTo((String) a.get("writetime"));
				return c != 0 ? c : ((Integer) b.get("romid")).compareTo((Integer) a.get("romid"));
			}
		});
		List<Object> record = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < hits.size() && i < page * size; i++) {
			record.add(romJson(hits.get(i)));
		}
		return record(record);
	}

	private static Map<String, Object> romJson(Map<String, Object> rom) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		String url = (String) rom.get("romurl");
		for (String k : ROM_KEYS) {
			out.put(k, rom.get(k));
		}
		out.put("fileext", url.substring(url.lastIndexOf('.') + 1));
		out.put("filelength", romFiles.get(path(url)).length);
		out.put("rlycount", commentsOf((Integer) rom.get("romid")).size());
		out.put("topicid", rom.get("romid"));
		return out;
	}

	private static String romDetail(Map<String, String> q) {
		int romId = num(q, "romid", 0);
		int type = num(q, "typeid", 0);
		Map<String, Object> rom = find("rom", "romid", romId);
		List<Object> record = new ArrayList<Object>();
		if (type == 1) {
			if (rom != null) {
				record.add(romJson(rom));
			}
		} else if (type == 2) {
			List<Map<String, Object>> shots = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> s : tables.get("shot")) {
				if (s.get("romid").equals(romId)) {
					shots.add(s);
				}
			}
			Collections.sort(shots, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					return ((Integer) a.get("sort")).compareTo((Integer) b.get("sort"));
				}
			});
			for (Map<String, Object> s : shots) {
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				for (String k : new String[] {"rid", "romid", "prevurl", "acturl"}) {
					o.put(k, s.get(k));
				}
				o.put("filesize", images.get(path((String) s.get("acturl"))).length);
				for (String k : new String[] {"ishor", "sort", "writetime"}) {
					o.put(k, s.get(k));
				}
				record.add(o);
			}
		} else if (type == 3) {
			int page = Math.max(1, num(q, "p", 1));
			int size = num(q, "pagesize", 5);
			size = size < 1 ? 5 : size;
			List<Map<String, Object>> list = commentsOf(romId);
			for (int i = (page - 1) * size; i < list.size() && i < page * size; i++) {
				Map<String, Object> c = list.get(i);
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				for (String k : COMMENT_KEYS) {
					o.put(k, c.containsKey(k) ? c.get(k) : 0); // no quote, replies or pinning
				}
				o.put("quotenick", "");
				o.put("quote", "");
				o.put("topicid", romId);
				o.put("floors", list.size() - i);
				record.add(o);
			}
		} else {
			return result(0, "typeid 无效");
		}
		return record(record);
	}

	/** The comments on romId, newest first. */
	private static List<Map<String, Object>> commentsOf(int romId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : tables.get("comment")) {
			if (c.get("infoid").equals(romId)) {
				list.add(0, c);
			}
		}
		return list;
	}

	private static String rlyInsert(Map<String, String> q) {
		int romId = num(q, "infoid", 0);
		int score = num(q, "score", 0);
		String content = q.containsKey("content") ? q.get("content").trim() : "";
		if (find("rom", "romid", romId) == null) {
			return result(0, "刷机包不存在");
		} else if (content.isEmpty()) {
			return result(0, "评论内容不能为空");
		} else if (score < 1 || score > 5) {
			return result(0, "请先评分");
		}
		List<Map<String, Object>> all = tables.get("comment");
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("rid", all.isEmpty() ? 1 : (Integer) all.get(all.size() - 1).get("rid") + 1);
		c.put("infoid", romId);
		c.put("userid", 0);
		c.put("nick", "");
		c.put("score", score);
		c.put("content", content);
		c.put("headimg", "http://img.example" + DEFAULT_HEAD);
		c.put("vsname", "");
		c.put("writetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		all.add(c);
		return result(1, "评论成功");
	}

	private static String phoneDetail(String cname) {
		for (Map<String, Object> p : tables.get("phone")) {
			if (cname != null && (cname.equalsIgnoreCase((String) p.get("hdwareid"))
					|| cname.equalsIgnoreCase((String) p.get("phonename")))) {
				return json(p);
			}
		}
		return result(0, "未找到机型 " + cname);
	}

	private static String result(int result, String msg) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("result", result);
		o.put("msg", msg);
		return json(o);
	}

	private static String record(List<Object> record) {
		return json(Collections.singletonMap("record", record));
	}

	private static String xml(Object s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@SuppressWarnings("unchecked")
	private static String json(Object v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map) {
			sb.append('{');
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			for (Object o : (List<Object>) v) {
				sb.append(sb.length() > 1 ? "," : "").append(json(o));
			}
			sb.append(']');
		} else if (v instanceof Number) {
			sb.append(v);
		} else {
			sb.append('"');
			for (char c : String.valueOf(v).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
		return sb.toString();
	}

	// ---- ROM files (127.0.0.2:80) ----

	private static void acceptFiles() {
		while (true) {
			try {
				final Socket s = files.accept();
				daemon(() -> serveFile(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One GET of a ROM file; honours "Range: bytes=a-b" and "a-"; closes after it. */
	private static void serveFile(Socket socket) {
		try {
			socket.setSoTimeout(10000);
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (head.size() < 16384) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
				byte[] h = head.toByteArray();
				int n = h.length;
				if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
					break;
				}
			}
			String[] lines = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
			String[] request = lines[0].split(" ");
			String range = null;
			for (String l : lines) {
				if (l.toLowerCase(Locale.ROOT).startsWith("range:")) {
					range = l.substring(6).trim();
				}
			}
			byte[] file = null;
			// Only GET can find a file: a HEAD or any other method gets 404 here, whereas an
			// HTTP/1.1 server answers HEAD with the headers it would send for GET.
			if (request.length >= 2 && request[0].equals("GET")) {
				// URLDecoder decodes form encoding, so a '+' in the path becomes a space, whereas
				// HTTP reads '+' in a path literally; the romFiles keys come from URI.getPath,
				// which leaves '+' as it is, so a file name containing '+' is looked up under a
				// different key.
				String p = URLDecoder.decode(request[1].split("\\?")[0], "UTF-8");
				synchronized (CatalogServer.class) {
					file = romFiles.get(p);
				}
			}
			OutputStream out = socket.getOutputStream();
			if (file == null) {
				out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				return;
			}
			int len = file.length;
			long from = 0;
			long to = len - 1;
			String status = "200 OK";
			String extra = "";
			// A suffix range such as bytes=-500 leaves ab[0] empty, which fails to parse, so the
			// whole file goes out with 200 OK, whereas HTTP would send only the last 500 bytes.
			if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
				String[] ab = range.substring(6).trim().split("-", -1);
				try {
					from = Long.parseLong(ab[0].trim());
					// Nothing checks that the start lies inside the file or before the end: HTTP
					// answers such a range with 416, while here, for bytes=2000- on a 1000-byte
					// file, to is 999 and the headers go out with Content-Length -1000 before the
					// write of a negative length throws.
					to = ab[1].trim().isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(ab[1].trim()));
					status = "206 Partial Content";
					extra = "Content-Range: bytes " + from + "-" + to + "/" + len + "\r\n";
				} catch (NumberFormatException e) {
					from = 0;
					to = len - 1;
				}
			}
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/zip\r\nAccept-Ranges: bytes\r\n" + extra
					+ "Content-Length: " + (to - from + 1) + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(file, (int) from, (int) (to - from + 1));
			out.flush();
		} catch (IOException e) {
			// The size probe closes the connection after the headers.
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}
}
