// Stand-in for the app's web API (the *.php scripts under R.string.web_api_url): a small working
// replacement on the JDK's HTTP server that answers every script from the data set in WebApiData.
package webapi;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.railwaymap.R;

import static webapi.WebApiData.*;

public final class WebApiServer {

	private static WebApiServer running;
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final Map<Integer, byte[]> AREA_PNG = new HashMap<>();

	private final HttpServer server;
	/** web_api_url as the app has it, e.g. "http://127.0.0.1:18080/"; absolute image URLs start with it. */
	final String base;

	private WebApiServer(HttpServer server, String base) {
		this.server = server;
		this.base = base;
	}

	/** Starts the server on 127.0.0.1 at the port R.string.web_api_url names; returns the running one if started. */
	public static WebApiServer start(Context context) {
		return start(context.getString(R.string.web_api_url));
	}

	static synchronized WebApiServer start(String webApiUrl) {
		if (running != null) return running;
		URI uri = URI.create(webApiUrl);
		int port = uri.getPort() < 0 ? 80 : uri.getPort();
		String prefix = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		// Robolectric gives each sandbox its own copy of this class; a system property tells a
		// second copy that this JVM already serves the port.
		String key = "webapi.server." + port;
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			WebApiServer s = new WebApiServer(http, webApiUrl);
			http.createContext(prefix, exchange -> s.handle(exchange, prefix));
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "webapi");
				t.setDaemon(true);
				return t;
			}));
			http.start();
			System.setProperty(key, webApiUrl);
			running = s;
		} catch (BindException e) {
			if (System.getProperty(key) == null) throw new IllegalStateException("web API stand-in cannot serve " + webApiUrl, e);
			running = new WebApiServer(null, webApiUrl);
		} catch (IOException e) {
			throw new IllegalStateException("web API stand-in cannot serve " + webApiUrl, e);
		}
		return running;
	}

	public static synchronized void stop() {
		if (running == null) return;
		if (running.server != null) {
			System.clearProperty("webapi.server." + running.server.getAddress().getPort());
			running.server.stop(0);
		}
		running = null;
	}

	/** Start command: java webapi.WebApiServer [path/to/strings.xml]; the port comes from its web_api_url. */
	public static void main(String[] args) throws IOException {
		String xml = new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("name=\"web_api_url\"[^>]*>([^<]+)<").matcher(xml);
		if (!m.find()) throw new IllegalStateException("no web_api_url in " + (args.length > 0 ? args[0] : "strings.xml"));
		System.out.println("web API stand-in serving " + start(m.group(1).trim()).base);
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex, String prefix) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(prefix.length());
			Req r = new Req(ex.getRequestURI().getRawQuery());
			Object body;
			switch (path) {
				case "station_info.php": body = stationInfo(r); break;
				case "station_list_by_name.php": body = stationListByName(r); break;
				case "station_name_by_station.php": body = stationNameByStation(r); break;
				case "line_info.php": body = lineInfo(r); break;
				case "stop_info.php": body = stopInfo(r); break;
				case "photo_info.php": body = photoInfo(r); break;
				case "weather_info.php": body = weatherInfo(r); break;
				case "spot_wifi_list.php": body = spotList(r); break;
				case "spot_wifi_info.php": body = spotInfo(r); break;
				case "app_info.php": body = appInfo(r); break;
				case "app_list.php": body = appList(r); break;
				case "app_version.php": body = appVersion(r); break;
				case "surface_version.php": body = surfaceVersion(r); break;
				case "search_tweets.php": body = searchTweets(r); break;
				case "load_surface_file.php": {
					byte[] file = surfaceFile(r);
					if (file == null) { send(ex, 404, "text/plain", "no such surface file".getBytes(StandardCharsets.UTF_8)); return; }
					send(ex, 200, "application/octet-stream", file);
					return;
				}
				case "load_banner_file.php": {
					int w = r.integer("w", 320), h = r.integer("h", 50);
					String html = "<html><body style=\"margin:0\"><img src=\"" + base + "img/banner.png?w=" + w + "&h=" + h
							+ "\" width=\"100%\" alt=\"banner\"></body></html>";
					send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
					return;
				}
				case "resource.html":
					send(ex, 200, "text/html; charset=UTF-8", "<html><body><p>Sample data set of the web API stand-in.</p></body></html>".getBytes(StandardCharsets.UTF_8));
					return;
				default:
					if (path.startsWith("img/") && path.endsWith(".png")) {
						byte[] png = image(path.substring(4, path.length() - 4), r);
						if (png != null) { send(ex, 200, "image/png", png); return; }
					}
					send(ex, 404, "text/plain", ("no such script: " + path).getBytes(StandardCharsets.UTF_8));
					return;
			}
			send(ex, 200, "application/json; charset=UTF-8", JSON.writeValueAsBytes(body));
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query parameters; the app appends most values raw, and a missing one as the text "null". */
	static final class Req {
		final Map<String, String> p = new HashMap<>();

		Req(String rawQuery) {
			if (rawQuery == null) return;
			for (String pair : rawQuery.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
				try {
					v = URLDecoder.decode(v, "UTF-8");
				} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
					// keep the raw text
				}
				p.put(k, v);
			}
		}

		/** The value, or null when absent, empty or "null". */
		String s(String k) {
			String v = p.get(k);
			return v == null || v.isEmpty() || v.equals("null") ? null : v;
		}

		String s(String k, String def) { return s(k) == null ? def : s(k); }

		double d(String k, double def) {
			try { return s(k) == null ? def : Double.parseDouble(s(k)); } catch (NumberFormatException e) { return def; }
		}

		int integer(String k, int def) { double v = d(k, Double.NaN); return Double.isNaN(v) ? def : (int) Math.round(v); }

		String lc() { return s("lc", "en"); }
	}

	// ------------------------------------------------------------------ envelope

	/** The envelope LoadJson parses: rows rs..rs+rn of all; status 400 when no row is returned. */
	private static Map<String, Object> page(Req r, List<Map<String, Object>> all) {
		int rs = Math.max(0, r.integer("rs", 0)), rn = r.integer("rn", all.size());
		if (rn < 0) rn = all.size();
		return envelope(r, all.size(), rs, new ArrayList<>(all.subList(Math.min(rs, all.size()), Math.min(all.size(), rs + rn))));
	}

	/** A single-record answer (LoadJson reads data[0] only): status 400 when record is null. */
	private static Map<String, Object> one(Req r, Map<String, Object> record) {
		List<Map<String, Object>> data = new ArrayList<>();
		if (record != null) data.add(record);
		return envelope(r, data.size(), 0, data);
	}

	private static Map<String, Object> envelope(Req r, int total, int rs, List<Map<String, Object>> data) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("status", data.isEmpty() ? 400 : 200);
		e.put("id", r.integer("id", 0));
		e.put("dataset", r.s("dataset", ""));
		e.put("row", total);
		e.put("row_start", rs);
		// row_num echoes the page size asked for (rn); the app pages the next line kind with it.
		e.put("row_num", r.integer("rn", data.size()));
		e.put("data", data);
		return e;
	}

	// ------------------------------------------------------------------ geometry

	static double meters(double lon1, double lat1, double lon2, double lat2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static String deg(double v) { return String.format(Locale.ROOT, "%.6f", v); }

	/** zm echoed from the request (surface zoom or map zoom, as the app sent it), else map zoom 15. */
	static String zm(Req r) { return Float.toString((float) r.d("zm", 15.0)); }

	// ------------------------------------------------------------------ stations

	static int groupKind(Station s) {
		int k = s.kind;
		for (Station t : groupOf(s)) k = Math.max(k, t.kind);
		return k;
	}

	static String uniqueName(Station s, String lc) {
		String u = text(s.unique, lc);
		return text(s.name, lc) + (u.isEmpty() ? "" : " (" + u + ")");
	}

	static String alias(Map<String, String> names, Req r) {
		String la = r.s("la"), lc = r.lc();
		if (la == null || la.equals(lc) || !names.containsKey(la)) return "";
		String a = names.get(la);
		return a.equals(text(names, lc)) ? "" : a;
	}

	static String stationNumber(Station s) {
		for (Line l : linesAt(s.cd)) if (!l.numberOf(s.cd).isEmpty()) return l.numberOf(s.cd);
		return "";
	}

	static Map<String, Object> stationCols(Station s, Req r) {
		String lc = r.lc();
		StringBuilder numbers = new StringBuilder();
		for (Line l : linesAt(s.cd)) {
			if (!l.numberOf(s.cd).isEmpty()) numbers.append(l.numberOf(s.cd)).append(',').append(l.color.toUpperCase(Locale.ROOT)).append('#');
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("station_cd", s.cd);
		m.put("station_kind", String.valueOf(s.kind));
		m.put("station_g_cd", s.group);
		m.put("station_g_kind", String.valueOf(groupKind(s)));
		m.put("station_name", text(s.name, lc));
		m.put("station_unique", text(s.unique, lc));
		m.put("station_name_u", uniqueName(s, lc));
		m.put("station_name_a1", alias(s.name, r));
		m.put("station_number", stationNumber(s));
		m.put("station_number_str", numbers.toString());
		m.put("pref_cd", PREF_CD);
		m.put("pref_name", text(PREF, lc));
		m.put("lon", deg(s.lon()));
		m.put("lat", deg(s.lat()));
		m.put("surface_cd", String.valueOf(s.area));
		m.put("surface_version", String.valueOf(s.areaOf().version));
		m.put("surface_sort", String.valueOf(s.area));
		m.put("posx", String.valueOf(s.x));
		m.put("posy", String.valueOf(s.y));
		m.put("zm", zm(r));
		return m;
	}

	/** A point of an area: the nearest station's columns, with the point's own position. */
	static Map<String, Object> pointCols(Area a, int px, int py, Req r) {
		Station near = null;
		for (Station s : STATIONS) {
			if (s.area == a.cd && (near == null || Math.hypot(s.x - px, s.y - py) < Math.hypot(near.x - px, near.y - py))) near = s;
		}
		Map<String, Object> m = stationCols(near, r);
		m.put("surface_cd", String.valueOf(a.cd));
		m.put("surface_version", String.valueOf(a.version));
		m.put("surface_sort", String.valueOf(a.cd));
		m.put("posx", String.valueOf(px));
		m.put("posy", String.valueOf(py));
		m.put("lon", deg(LON0 + (a.ox + px) * DEG));
		m.put("lat", deg(LAT0 - (a.oy + py) * DEG));
		return m;
	}

	/**
	 * station_info.php: sc → that station; px/py on area fc with df ≥ 0 and no zm → the nearest
	 * station within df; with zm → the next area beyond the edge the point lies on (within df);
	 * df &lt; 0 → the point itself (map info); lon/lat with ds → stations within ds metres, nearest
	 * first (rs/rn); lon/lat alone → the nearest station within 30 km.
	 */
	private Map<String, Object> stationInfo(Req r) {
		if (r.s("sc") != null) {
			Station s = station(r.s("sc"));
			return one(r, s == null ? null : stationCols(s, r));
		}
		if (r.s("px") != null && r.s("py") != null) {
			Area a = area(r.integer("fc", 0));
			if (a == null) return one(r, null);
			int px = r.integer("px", 0), py = r.integer("py", 0);
			double df = r.d("df", 0);
			if (df < 0) return one(r, pointCols(a, px, py, r));
			if (r.s("zm") != null) return one(r, nextArea(a, px, py, df, r));
			Station best = null;
			for (Station s : STATIONS) {
				double d = Math.hypot(s.x - px, s.y - py);
				if (s.area == a.cd && d <= df && (best == null || d < Math.hypot(best.x - px, best.y - py))) best = s;
			}
			return one(r, best == null ? null : stationCols(best, r));
		}
		double lon = r.d("lon", Double.NaN), lat = r.d("lat", Double.NaN);
		if (Double.isNaN(lon) || Double.isNaN(lat)) return one(r, null);
		List<Station> near = new ArrayList<>();
		double limit = r.s("ds") != null ? r.d("ds", 0) : 30000;
		for (Station s : STATIONS) if (meters(lon, lat, s.lon(), s.lat()) <= limit) near.add(s);
		near.sort(Comparator.comparingDouble(s -> meters(lon, lat, s.lon(), s.lat())));
		if (r.s("ds") == null) return one(r, near.isEmpty() ? null : stationCols(near.get(0), r));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Station s : near) rows.add(stationCols(s, r));
		return page(r, rows);
	}

	/** The area reached by going on from (px,py) past the edge it lies on, up to df scene units. */
	private static Map<String, Object> nextArea(Area a, int px, int py, double df, Req r) {
		int dx = px <= 0 ? -1 : px >= W ? 1 : 0, dy = py <= 0 ? -1 : py >= H ? 1 : 0;
		double wx = a.ox + px, wy = a.oy + py;
		for (int step = 1; step <= df; step++) {
			double qx = wx + dx * step, qy = wy + dy * step;
			for (Area b : AREAS) {
				if (b != a && qx >= b.ox && qx <= b.ox + W && qy >= b.oy && qy <= b.oy + H) {
					return pointCols(b, (int) Math.round(qx - b.ox), (int) Math.round(qy - b.oy), r);
				}
			}
			if (dx == 0 && dy == 0) break;
		}
		return null;
	}

	/** station_list_by_name.php: stations whose name in any language contains q (case-insensitive). */
	private Map<String, Object> stationListByName(Req r) {
		String q = r.s("q", "").trim().toLowerCase(Locale.ROOT);
		List<Map<String, Object>> rows = new ArrayList<>();
		if (!q.isEmpty()) {
			for (Station s : STATIONS) {
				for (String n : s.name.values()) {
					if (n.toLowerCase(Locale.ROOT).contains(q)) { rows.add(stationCols(s, r)); break; }
				}
			}
		}
		return page(r, rows);
	}

	/** station_name_by_station.php: the station's name rows in lc and in the mother language lm. */
	private Map<String, Object> stationNameByStation(Req r) {
		Station s = station(r.s("sc", ""));
		List<Map<String, Object>> rows = new ArrayList<>();
		List<String> langs = new ArrayList<>();
		if (s != null) {
			for (String lang : new String[]{r.lc(), r.s("lm", "ja")}) {
				if (s.name.containsKey(lang) && !langs.contains(lang)) langs.add(lang);
			}
			if (langs.isEmpty()) langs.add("en");
			for (String lang : langs) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("station_cd", s.cd);
				m.put("station_kind", String.valueOf(s.kind));
				m.put("lang_cd", lang);
				m.put("name_flg", rows.isEmpty() ? "1" : "0");
				m.put("station_name", s.name.get(lang));
				m.put("station_unique", text(s.unique, lang));
				m.put("station_number", stationNumber(s));
				m.put("pref_name", text(PREF, lang));
				m.put("lon", deg(s.lon()));
				m.put("lat", deg(s.lat()));
				rows.add(m);
			}
		}
		return page(r, rows);
	}

	// ------------------------------------------------------------------ lines and stops

	/**
	 * line_info.php: the lines of kind lk (its kind range; lk 0 = the station's own kind) at the
	 * station and at the stations of its group, one row per line and direction that has a next
	 * station, then one "other" row per other group station of that kind; rs/rn page them. A known
	 * station without such lines gives one row of station columns with empty line columns.
	 */
	private Map<String, Object> lineInfo(Req r) {
		Station s = station(r.s("sc", ""));
		if (s == null) return page(r, new ArrayList<>());
		int lk = r.integer("lk", 0);
		int[] range = rangeOf(lk == 0 ? s.kind : lk);
		List<Map<String, Object>> rows = new ArrayList<>();
		List<Station> members = new ArrayList<>();
		for (Station t : groupOf(s)) if (range != null && t.kind >= range[0] && t.kind <= range[1]) members.add(t);
		for (Station t : members) {
			for (Line l : linesAt(t.cd)) {
				int i = l.stops.indexOf(t.cd);
				for (int dir = 1; dir <= 2; dir++) {
					int n = dir == 1 ? i + 1 : i - 1;
					if (n < 0 || n >= l.stops.size()) continue;
					Map<String, Object> m = lineRow(s, t, r);
					Station next = station(l.stops.get(n)), end = station(l.stops.get(dir == 1 ? l.stops.size() - 1 : 0));
					m.put("company_cd", l.company.cd);
					m.put("company_kind", String.valueOf(l.company.kind));
					m.put("company_name", text(l.company.name, r.lc()));
					m.put("line_cd", l.cd);
					m.put("line_g_cd", l.cd);
					m.put("line_kind", String.valueOf(l.kind));
					m.put("line_dir", String.valueOf(dir));
					m.put("line_name", text(l.name, r.lc()));
					m.put("line_name_a1", alias(l.name, r));
					m.put("line_number", l.number);
					m.put("line_color", l.color);
					m.put("station_f_cd_1", end.cd);
					m.put("station_f_name_1", text(end.name, r.lc()));
					m.put("station_n_cd", next.cd);
					m.put("station_n_name", text(next.name, r.lc()));
					m.put("station_n_number", l.numberOf(next.cd));
					m.put("station_n_exists", "1");
					rows.add(m);
				}
			}
		}
		for (Station t : members) {
			if (t != s) {
				Map<String, Object> m = lineRow(s, t, r);
				m.put("station_n_exists", "1");
				rows.add(m);
			}
		}
		if (rows.isEmpty()) {
			Map<String, Object> m = lineRow(s, null, r);
			m.put("line_kind", String.valueOf(lk == 0 ? s.kind : lk));
			return one(r, m);
		}
		return page(r, rows);
	}

	/** Station columns of s, line-station columns of t, every line column empty. */
	private Map<String, Object> lineRow(Station s, Station t, Req r) {
		Map<String, Object> m = stationCols(s, r);
		String[] weather = currentWeather(s);
		Photo photo = null;
		for (Photo p : PHOTOS) if (photo == null && p.stationCd.equals(s.cd)) photo = p;
		m.put("weather_icon", weather == null ? "" : weather[0]);
		m.put("temp", weather == null ? "" : weather[1]);
		m.put("photo_url_thumb", photo == null ? "" : base + "img/photo_" + photo.id + "_t.png");
		m.put("photo_url_org", photo == null ? "" : base + "img/photo_" + photo.id + "_o.png");
		m.put("station_l_cd", t == null ? "" : t.cd);
		m.put("line_station_cd", t == null ? "" : t.cd);
		m.put("line_station_kind", t == null ? "" : String.valueOf(t.kind));
		m.put("line_station_name", t == null ? "" : text(t.name, r.lc()));
		m.put("line_station_unique", t == null ? "" : text(t.unique, r.lc()));
		m.put("line_station_name_u", t == null ? "" : uniqueName(t, r.lc()));
		m.put("line_station_number", t == null ? "" : stationNumber(t));
		for (String k : new String[]{"company_cd", "company_kind", "company_name", "line_cd", "line_g_cd", "line_kind", "line_dir", "line_name",
				"line_name_a1", "line_number", "line_color", "line_type", "station_f_cd_1", "station_f_cd_2", "station_f_cd_3", "station_f_name_1",
				"station_f_name_2", "station_f_name_3", "station_n_cd", "station_n_name", "station_n_number", "station_n_exists"}) {
			m.put(k, "");
		}
		return m;
	}

	/**
	 * stop_info.php: the stops of line lg in line order; each stop has one row per connecting line
	 * (other lines at the stop or at its group stations), at least one row. The stop of sc (or of
	 * its group) carries the arrow: 1 for dr 1 (towards the last stop), 2 for dr 2, else 3.
	 */
	private Map<String, Object> stopInfo(Req r) {
		Line l = line(r.s("lg", ""));
		List<Map<String, Object>> rows = new ArrayList<>();
		Station here = station(r.s("sc", ""));
		if (l != null) {
			for (String cd : l.stops) {
				Station p = station(cd);
				List<Object[]> links = new ArrayList<>();
				for (Station q : groupOf(p)) {
					for (Line m : linesAt(q.cd)) if (m != l) links.add(new Object[]{m, q});
				}
				String arrow = here != null && here.group.equals(p.group) ? (r.s("dr", "0").equals("1") ? "1" : r.s("dr", "0").equals("2") ? "2" : "3") : "0";
				for (int k = 0; k < Math.max(1, links.size()); k++) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("line_cd", l.cd);
					m.put("line_kind", String.valueOf(l.kind));
					m.put("line_number", l.number);
					m.put("line_color", l.color);
					m.put("line_type", "");
					m.put("line_name", text(l.name, r.lc()));
					m.put("line_name_a1", alias(l.name, r));
					m.put("station_cd", p.cd);
					m.put("station_kind", String.valueOf(p.kind));
					m.put("station_name", text(p.name, r.lc()));
					m.put("station_unique", text(p.unique, r.lc()));
					m.put("station_name_u", uniqueName(p, r.lc()));
					m.put("station_name_a1", alias(p.name, r));
					m.put("station_number", l.numberOf(p.cd));
					m.put("pref_cd", PREF_CD);
					m.put("pref_name", text(PREF, r.lc()));
					m.put("dir", r.s("dr", "0"));
					m.put("arrow", arrow);
					m.put("active", "1");
					m.put("station_exists", "1");
					m.put("line_n_exists", String.valueOf(links.size()));
					Line n = links.isEmpty() ? null : (Line) links.get(k)[0];
					Station q = links.isEmpty() ? null : (Station) links.get(k)[1];
					m.put("line_n_cd", n == null ? "" : n.cd);
					m.put("line_n_kind", n == null ? "" : String.valueOf(n.kind));
					m.put("line_n_number", n == null ? "" : n.number);
					m.put("line_n_color", n == null ? "" : n.color);
					m.put("line_n_type", "");
					m.put("line_n_name", n == null ? "" : text(n.name, r.lc()));
					m.put("line_n_name_a1", n == null ? "" : alias(n.name, r));
					m.put("station_n_cd", q == null ? "" : q.cd);
					m.put("station_n_kind", q == null ? "" : String.valueOf(q.kind));
					m.put("station_n_name", q == null ? "" : text(q.name, r.lc()));
					m.put("station_n_unique", q == null ? "" : text(q.unique, r.lc()));
					m.put("station_n_name_u", q == null ? "" : uniqueName(q, r.lc()));
					m.put("station_n_name_a1", q == null ? "" : alias(q.name, r));
					m.put("station_n_number", q == null || n == null ? "" : n.numberOf(q.cd));
					m.put("pref_n_cd", q == null ? "" : PREF_CD);
					m.put("pref_n_name", q == null ? "" : text(PREF, r.lc()));
					rows.add(m);
				}
			}
		}
		return page(r, rows);
	}

	// ------------------------------------------------------------------ photos, weather, spots

	/** photo_info.php: photos of the stations within 3 km of lon/lat, nearest first; rs/rn. */
	private Map<String, Object> photoInfo(Req r) {
		double lon = r.d("lon", Double.NaN), lat = r.d("lat", Double.NaN);
		List<Photo> found = new ArrayList<>();
		for (Photo p : PHOTOS) {
			Station s = station(p.stationCd);
			if (meters(lon, lat, s.lon(), s.lat()) <= 3000) found.add(p);
		}
		found.sort(Comparator.comparingDouble(p -> meters(lon, lat, station(p.stationCd).lon(), station(p.stationCd).lat())));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Photo p : found) {
			Station s = station(p.stationCd);
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("station_cd", s.cd);
			m.put("station_name", text(s.name, r.lc()));
			m.put("station_kind", String.valueOf(s.kind));
			m.put("lat", deg(s.lat()));
			m.put("lon", deg(s.lon()));
			m.put("owner_id", p.ownerId);
			m.put("owner_name", p.ownerName);
			m.put("owner_url", "");
			m.put("photo_id", p.id);
			m.put("photo_title", p.title);
			m.put("url_thumb", base + "img/photo_" + p.id + "_t.png");
			m.put("url_org", base + "img/photo_" + p.id + "_o.png");
			m.put("upload_date", p.date);
			rows.add(m);
		}
		return page(r, rows);
	}

	static WeatherPlace weatherPlace(double lon, double lat) {
		WeatherPlace best = null;
		double bestD = 50000;
		for (WeatherPlace w : WEATHER) {
			Area a = area(w.area);
			double d = meters(lon, lat, LON0 + (a.ox + W / 2.0) * DEG, LAT0 - (a.oy + H / 2.0) * DEG);
			if (d <= bestD) { best = w; bestD = d; }
		}
		return best;
	}

	/** {icon (night icons 18-6 h JST), Kelvin, main, description, clouds, rains} of the 3-hour slot holding t (epoch s). */
	static String[] slot(WeatherPlace w, long t) {
		String[] code = WEATHER_CODES[w.cycle[(int) ((t / 10800) % w.cycle.length)]];
		long hourJst = (t / 3600 + 9) % 24;
		int kelvin = w.baseKelvin + (int) Math.round(4 * Math.sin((hourJst - 9) * Math.PI / 12));
		String icon = hourJst >= 6 && hourJst < 18 ? code[2] : code[2].replace('d', 'n');
		return new String[]{icon, String.valueOf(kelvin), code[0], code[1], code[3], code[4]};
	}

	static String[] currentWeather(Station s) {
		WeatherPlace w = weatherPlace(s.lon(), s.lat());
		return w == null ? null : slot(w, new Date().getTime() / 1000);
	}

	/**
	 * weather_info.php: the forecast of the weather place nearest lon/lat (within 50 km): 8 daily
	 * records (type d, noon JST from today) then 16 three-hour records (type h, from the slot before
	 * now); Kelvin temperatures; rs/rn.
	 */
	private Map<String, Object> weatherInfo(Req r) {
		double lon = r.d("lon", Double.NaN), lat = r.d("lat", Double.NaN);
		WeatherPlace w = Double.isNaN(lon) || Double.isNaN(lat) ? null : weatherPlace(lon, lat);
		List<Map<String, Object>> rows = new ArrayList<>();
		if (w != null) {
			Station near = null;
			for (Station s : STATIONS) if (near == null || meters(lon, lat, s.lon(), s.lat()) < meters(lon, lat, near.lon(), near.lat())) near = s;
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			// wall-clock time, as the app's new Date(): Robolectric may fake System.currentTimeMillis() in this class
			long now = new Date().getTime() / 1000;
			long today = (now + 9 * 3600) / 86400 * 86400 - 9 * 3600;
			for (int i = 0; i < 24; i++) {
				boolean daily = i < 8;
				long dt = daily ? today + i * 86400L + 12 * 3600 : (now / 10800 - 1 + (i - 8)) * 10800;
				String[] sl = slot(w, dt);
				int k = Integer.parseInt(sl[1]);
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("station_cd", near.cd);
				m.put("station_name", text(near.name, r.lc()));
				m.put("station_kind", String.valueOf(near.kind));
				m.put("place_name", text(w.name, r.lc()));
				m.put("type", daily ? "d" : "h");
				m.put("dt_txt", utc.format(new Date(dt * 1000)));
				m.put("dt", String.valueOf(dt));
				m.put("timezone", "Asia/Tokyo");
				m.put("weather_main", sl[2]);
				m.put("weather_description", sl[3]);
				m.put("weather_icon", sl[0]);
				m.put("temp_min", String.valueOf(daily ? k - 4 - i % 3 : k));
				m.put("temp_max", String.valueOf(daily ? k + 3 + i % 2 : k + 1));
				m.put("clouds", sl[4]);
				m.put("rains", sl[5]);
				rows.add(m);
			}
		}
		return page(r, rows);
	}

	private Map<String, Object> spotCols(Spot s, Req r, double lon, double lat) {
		Map<String, Object> m = new LinkedHashMap<>();
		String lc = r.lc();
		m.put("spot_cd", s.cd);
		m.put("spot_kind", s.kind);
		m.put("spot_kind_name", text(s.kind.equals("21") ? WF_KIND_PAID : WF_KIND, lc, r.s("ld"), r.s("l2")));
		m.put("spot_type_name", text(WF_TYPE, lc, r.s("ld"), r.s("l2")));
		m.put("spot_name", text(s.name, lc, r.s("ld"), r.s("l2")));
		m.put("pref_name", text(PREF, lc, r.s("ld"), r.s("l2")));
		m.put("lon", deg(s.lon()));
		m.put("lat", deg(s.lat()));
		m.put("dist", Double.isNaN(lon) ? "0" : String.format(Locale.ROOT, "%.1f", meters(lon, lat, s.lon(), s.lat())));
		m.put("image_url", base + "img/spot_" + s.cd + ".png");
		return m;
	}

	/** spot_wifi_list.php: spots within ds metres of lon/lat (dist in metres), nearest first; rs/rn. */
	private Map<String, Object> spotList(Req r) {
		double lon = r.d("lon", Double.NaN), lat = r.d("lat", Double.NaN), ds = r.d("ds", 100000);
		List<Spot> found = new ArrayList<>();
		for (Spot s : SPOTS) if (meters(lon, lat, s.lon(), s.lat()) <= ds) found.add(s);
		found.sort(Comparator.comparingDouble(s -> meters(lon, lat, s.lon(), s.lat())));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Spot s : found) rows.add(spotCols(s, r, lon, lat));
		return page(r, rows);
	}

	/** spot_wifi_info.php: one row per field of spot sc (or of the spot named sn). */
	private Map<String, Object> spotInfo(Req r) {
		Spot spot = null;
		for (Spot s : SPOTS) {
			if (s.cd.equals(r.s("sc", "")) || (r.s("sc") == null && s.name.containsValue(r.s("sn", "")))) spot = s;
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		boolean ja = "ja".equals(r.lc());
		if (spot != null) {
			for (String[] f : spot.fields) {
				Map<String, Object> m = spotCols(spot, r, Double.NaN, Double.NaN);
				m.put("resource_cd", "1");
				m.put("resource_url", base + "resource.html");
				m.put("resource_name", text(WF_RESOURCE, r.lc(), r.s("ld"), r.s("l2")));
				m.put("zm", zm(r));
				m.put("date_start", "2018-04-01");
				m.put("date_end", "");
				m.put("field_cd", f[0]);
				m.put("field_name", ja ? f[2] : f[1]);
				m.put("field_text", ja ? f[4] : f[3]);
				rows.add(m);
			}
		}
		return page(r, rows);
	}

	// ------------------------------------------------------------------ apps

	private Map<String, Object> appCols(App a, Req r, String platform) {
		Map<String, Object> m = new LinkedHashMap<>();
		String ld = r.s("ld"), l2 = r.s("l2");
		m.put("app_cd", a.cd);
		m.put("country_cd", a.country);
		m.put("app_icon_url", base + "img/app_" + a.cd + ".png");
		m.put("platform", platform);
		m.put("app_address", a.addresses.get(platform));
		m.put("app_name", text(a.name, ld, l2));
		m.put("app_summary", text(a.summary, ld, l2));
		m.put("app_text", text(a.text, ld, l2));
		m.put("app_additional", text(a.additional, ld, l2));
		return m;
	}

	/** app_info.php: app ac, one row per platform. */
	private Map<String, Object> appInfo(Req r) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (App a : APPS) {
			if (a.cd.equals(r.s("ac", ""))) for (String p : a.addresses.keySet()) rows.add(appCols(a, r, p));
		}
		return page(r, rows);
	}

	/** app_list.php: the apps on platform ap. */
	private Map<String, Object> appList(Req r) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (App a : APPS) {
			if (a.addresses.containsKey(r.s("ap", "android"))) rows.add(appCols(a, r, r.s("ap", "android")));
		}
		return page(r, rows);
	}

	/** app_version.php: the notes of version av of app ac. */
	private Map<String, Object> appVersion(Req r) {
		for (Version v : VERSIONS) {
			if (v.appCd.equals(r.s("ac", "")) && v.name.equals(r.s("av", ""))) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("app_cd", v.appCd);
				m.put("version_name", v.name);
				m.put("date_start", v.date);
				m.put("version_text", text(v.text, r.s("ld"), r.s("l2")));
				return one(r, m);
			}
		}
		return one(r, null);
	}

	// ------------------------------------------------------------------ areas and images

	/** The area image: its colour, a border, its lines and a dot per station. */
	static synchronized byte[] areaPng(Area a) {
		byte[] png = AREA_PNG.get(a.cd);
		if (png != null) return png;
		Png img = new Png(W, H, a.rgb);
		int dark = (a.rgb >> 1) & 0x7F7F7F;
		img.rect(0, 0, W, 4, dark);
		img.rect(0, H - 4, W, H, dark);
		img.rect(0, 0, 4, H, dark);
		img.rect(W - 4, 0, W, H, dark);
		for (Line l : LINES) {
			for (int i = 0; i + 1 < l.stops.size(); i++) {
				Station p = station(l.stops.get(i)), q = station(l.stops.get(i + 1));
				img.segment(area(p.area).ox + p.x - a.ox, area(p.area).oy + p.y - a.oy,
						area(q.area).ox + q.x - a.ox, area(q.area).oy + q.y - a.oy, 3, Integer.parseInt(l.color, 16));
			}
		}
		for (Station s : STATIONS) {
			if (s.area == a.cd) {
				img.disc(s.x, s.y, 9, 0x333333);
				img.disc(s.x, s.y, 5, 0xFFFFFF);
			}
		}
		png = img.encode();
		AREA_PNG.put(a.cd, png);
		return png;
	}

	/**
	 * surface_version.php: every area (or area fc) with its version, file_ext (ex, else "png"),
	 * lang_cd = lc, and file_size = the size of what load_surface_file.php returns.
	 */
	private Map<String, Object> surfaceVersion(Req r) {
		List<Map<String, Object>> rows = new ArrayList<>();
		String lc = r.lc();
		for (Area a : AREAS) {
			if (r.s("fc") != null && !r.s("fc").equals(String.valueOf(a.cd))) continue;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("surface_cd", String.valueOf(a.cd));
			m.put("country_cd", r.s("cc", "jp"));
			m.put("lang_cd", lc);
			m.put("surface_version", String.valueOf(a.version));
			m.put("file_ext", r.s("ex", "png"));
			m.put("file_size", areaPng(a).length - 8);
			m.put("surface_name", text(a.name, lc));
			m.put("surface_summary", text(a.summary, lc));
			m.put("pos_x_center", W / 2);
			m.put("pos_y_center", H / 2);
			rows.add(m);
		}
		return page(r, rows);
	}

	/** load_surface_file.php?fn=&lt;code&gt;&lt;lang&gt;_&lt;version&gt;: the area PNG without its 8-byte signature (the app's assets/base.png). */
	private static byte[] surfaceFile(Req r) {
		Matcher m = Pattern.compile("([0-9]+)([-A-Za-z]+)_([0-9]+)").matcher(r.s("fn", ""));
		if (!m.matches()) return null;
		Area a = area(Integer.parseInt(m.group(1)));
		if (a == null || a.version != Integer.parseInt(m.group(3))) return null;
		byte[] png = areaPng(a);
		return Arrays.copyOfRange(png, 8, png.length);
	}

	/** img/area_N, img/photo_ID_t|o, img/app_CD, img/spot_CD, img/banner (w, h). */
	private static byte[] image(String name, Req r) {
		int w = 160, h = 120;
		if (name.startsWith("area_")) {
			Area a = area(Integer.parseInt(name.substring(5).replaceAll("[^0-9]", "0")));
			return a == null ? null : areaPng(a);
		} else if (name.startsWith("photo_") && name.endsWith("_o")) {
			w = 640; h = 480;
		} else if (name.startsWith("app_")) {
			w = 96; h = 96;
		} else if (name.equals("banner")) {
			w = Math.max(1, Math.min(2000, r.integer("w", 320)));
			h = Math.max(1, Math.min(2000, r.integer("h", 50)));
		} else if (!name.startsWith("photo_") && !name.startsWith("spot_")) {
			return null;
		}
		int color = 0x406080 ^ (name.replaceAll("_[to]$", "").hashCode() & 0x3F3F3F);
		Png img = new Png(w, h, color);
		img.rect(w / 4, h / 4, w - w / 4, h - h / 4, color | 0x808080);
		return img.encode();
	}

	// ------------------------------------------------------------------ tweets

	/**
	 * search_tweets.php?q=: the tweets matching a Twitter search query: juxtaposed terms must all
	 * match, OR joins alternatives, parentheses group, "…" is a phrase, a leading - excludes;
	 * terms match case-insensitively anywhere in the text. Newest first.
	 */
	private Map<String, Object> searchTweets(Req r) {
		List<Map<String, Object>> list = new ArrayList<>();
		String q = r.s("q", "").trim();
		if (!q.isEmpty()) {
			Predicate<String> match = new Query(q).parseOr();
			List<Tweet> found = new ArrayList<>();
			for (Tweet t : TWEETS) if (match.test(t.text.toLowerCase(Locale.ROOT))) found.add(t);
			found.sort(Comparator.comparingLong((Tweet t) -> t.id).reversed());
			for (Tweet t : found) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("id", t.id);
				m.put("text", t.text);
				m.put("name", t.name);
				m.put("screen_name", t.screenName);
				m.put("created_at", t.createdAt);
				list.add(m);
			}
		}
		return Collections.singletonMap("tweets", list);
	}

	static final class Query {
		private final List<String> toks = new ArrayList<>();
		private int pos;

		Query(String q) {
			int i = 0;
			while (i < q.length()) {
				char c = q.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '(' || c == ')') {
					toks.add(String.valueOf(c));
					i++;
				} else if (c == '-' && i + 1 < q.length() && !Character.isWhitespace(q.charAt(i + 1))) {
					toks.add("-");
					i++;
				} else if (c == '"') {
					int e = q.indexOf('"', i + 1);
					if (e < 0) e = q.length();
					toks.add("\"" + q.substring(i + 1, e));  // a phrase: marked by its leading quote
					i = e + 1;
				} else {
					int e = i;
					while (e < q.length() && !Character.isWhitespace(q.charAt(e)) && "()\"".indexOf(q.charAt(e)) < 0) e++;
					toks.add(q.substring(i, e));
					i = e;
				}
			}
		}

		Predicate<String> parseOr() {
			Predicate<String> p = parseAnd();
			while (pos < toks.size() && toks.get(pos).equals("OR")) {
				pos++;
				p = p.or(parseAnd());
			}
			return p;
		}

		private Predicate<String> parseAnd() {
			Predicate<String> p = t -> true;
			while (pos < toks.size() && !toks.get(pos).equals(")") && !toks.get(pos).equals("OR")) p = p.and(parseUnary());
			return p;
		}

		private Predicate<String> parseUnary() {
			String t = toks.get(pos++);
			if (t.equals("-")) return pos < toks.size() ? parseUnary().negate() : x -> true;
			if (t.equals("(")) {
				Predicate<String> p = parseOr();
				if (pos < toks.size() && toks.get(pos).equals(")")) pos++;
				return p;
			}
			String word = (t.startsWith("\"") ? t.substring(1) : t).toLowerCase(Locale.ROOT);
			return x -> x.contains(word);
		}
	}
}
