// Stand-in for the app's web API: the small data set the replacement server (WebApiServer) answers from.
package webapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Areas ("surfaces"), stations, lines, spots, photos, weather places, apps, versions and tweets.
 * Each area is a 1200x900 image placed in one world plane (scene units); a station is given by
 * its area and its position on that area's image, and its longitude/latitude follow from the
 * world position: lon = LON0 + wx * DEG, lat = LAT0 - wy * DEG.
 */
final class WebApiData {

	static final double LON0 = 135.10, LAT0 = 34.74, DEG = 0.0001;
	static final int W = 1200, H = 900;
	static final String PREF_CD = "28";
	static final Map<String, String> PREF = names("en", "Hyogo", "ja", "兵庫県", "ja-Hrkt", "ひょうごけん", "ko", "효고현", "zh-Hans", "兵库县", "zh-Hant", "兵庫縣");

	/** Kind ranges (station_kind, line_kind) as the app's integers line_kind_*_start/_end: train, bus, international air, domestic air. */
	static final int[][] KIND_RANGES = {{1, 9}, {10, 19}, {20, 24}, {25, 29}};

	static int[] rangeOf(int kind) {
		for (int[] r : KIND_RANGES) {
			if (kind >= r[0] && kind <= r[1]) return r;
		}
		return null;
	}

	static Map<String, String> names(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** Text in lang, else in each fallback, else English, else "". */
	static String text(Map<String, String> m, String lang, String... fallbacks) {
		if (m == null) return "";
		if (lang != null && m.containsKey(lang)) return m.get(lang);
		for (String f : fallbacks) {
			if (f != null && m.containsKey(f)) return m.get(f);
		}
		return m.containsKey("en") ? m.get("en") : "";
	}

	static final class Area {
		final int cd, version, ox, oy, rgb;
		final Map<String, String> name, summary;

		Area(int cd, int version, int ox, int oy, int rgb, Map<String, String> name, Map<String, String> summary) {
			this.cd = cd; this.version = version; this.ox = ox; this.oy = oy; this.rgb = rgb; this.name = name; this.summary = summary;
		}
	}

	static final class Station {
		final String cd, group;
		final int kind, area, x, y;
		final Map<String, String> name, unique;

		Station(String cd, int kind, String group, int area, int x, int y, Map<String, String> name, Map<String, String> unique) {
			this.cd = cd; this.kind = kind; this.group = group; this.area = area; this.x = x; this.y = y; this.name = name; this.unique = unique;
		}

		Area areaOf() { return area(area); }
		double lon() { return LON0 + (areaOf().ox + x) * DEG; }
		double lat() { return LAT0 - (areaOf().oy + y) * DEG; }
	}

	static final class Company {
		final String cd; final int kind; final Map<String, String> name;
		Company(String cd, int kind, Map<String, String> name) { this.cd = cd; this.kind = kind; this.name = name; }
	}

	static final class Line {
		final String cd, number, color; final int kind; final Company company; final Map<String, String> name; final List<String> stops;

		Line(String cd, int kind, String number, String color, Company company, Map<String, String> name, String... stops) {
			this.cd = cd; this.kind = kind; this.number = number; this.color = color; this.company = company; this.name = name; this.stops = Arrays.asList(stops);
		}

		/** Station number on this line, e.g. "A03"; bus lines number no stops. */
		String numberOf(String stationCd) {
			int i = stops.indexOf(stationCd);
			if (i < 0 || rangeOf(kind) != KIND_RANGES[0]) return "";
			return String.format("%s%02d", number, i + 1);
		}
	}

	static final class Spot {
		final String cd, kind; final int area, x, y; final Map<String, String> name; final String[][] fields;
		Spot(String cd, String kind, int area, int x, int y, Map<String, String> name, String[][] fields) {
			this.cd = cd; this.kind = kind; this.area = area; this.x = x; this.y = y; this.name = name; this.fields = fields;
		}
		double lon() { return LON0 + (area(area).ox + x) * DEG; }
		double lat() { return LAT0 - (area(area).oy + y) * DEG; }
	}

	static final class Photo {
		final String id, stationCd, title, ownerId, ownerName, date;
		Photo(String id, String stationCd, String title, String ownerId, String ownerName, String date) {
			this.id = id; this.stationCd = stationCd; this.title = title; this.ownerId = ownerId; this.ownerName = ownerName; this.date = date;
		}
	}

	/** A weather place: the area whose centre is nearest; base temperature (K) and a code cycle. */
	static final class WeatherPlace {
		final int area, baseKelvin; final Map<String, String> name; final int[] cycle;
		WeatherPlace(int area, int baseKelvin, Map<String, String> name, int... cycle) {
			this.area = area; this.baseKelvin = baseKelvin; this.name = name; this.cycle = cycle;
		}
	}

	/** main, description, icon, clouds (%), rain (mm / 3 h). */
	static final String[][] WEATHER_CODES = {
			{"Clear", "clear sky", "01d", "0", "0"},
			{"Clouds", "few clouds", "02d", "20", "0"},
			{"Clouds", "scattered clouds", "03d", "40", "0"},
			{"Clouds", "broken clouds", "04d", "75", "0"},
			{"Rain", "shower rain", "09d", "90", "2.5"},
			{"Rain", "light rain", "10d", "85", "0.8"},
			{"Thunderstorm", "thunderstorm", "11d", "95", "6.0"},
			{"Snow", "light snow", "13d", "90", "0.4"},
			{"Mist", "mist", "50d", "60", "0"},
	};

	static final class App {
		/** addresses: platform → package (android) or store id (ios). */
		final String cd, country; final Map<String, String> addresses, name, summary, text, additional;
		App(String cd, String country, Map<String, String> addresses, Map<String, String> name, Map<String, String> summary, Map<String, String> text, Map<String, String> additional) {
			this.cd = cd; this.country = country; this.addresses = addresses; this.name = name; this.summary = summary; this.text = text; this.additional = additional;
		}
	}

	static final class Version {
		final String appCd, name, date; final Map<String, String> text;
		Version(String appCd, String name, String date, Map<String, String> text) { this.appCd = appCd; this.name = name; this.date = date; this.text = text; }
	}

	static final class Tweet {
		final long id; final String text, name, screenName, createdAt;
		Tweet(long id, String text, String name, String screenName, String createdAt) {
			this.id = id; this.text = text; this.name = name; this.screenName = screenName; this.createdAt = createdAt;
		}
	}

	// ---- areas: 1 west, 2 east of it, 3 south of 2 ----
	static final List<Area> AREAS = Arrays.asList(
			new Area(1, 3, 0, 0, 0xDCEFD8, names("en", "Kobe Central", "ja", "神戸中央", "ko", "고베 중앙", "zh-Hans", "神户中央", "zh-Hant", "神戶中央"),
					names("en", "Shin-Nagata to Shin-Kobe", "ja", "新長田から新神戸まで")),
			new Area(2, 2, W, 0, 0xD8E4F2, names("en", "Higashinada", "ja", "東灘", "ko", "히가시나다", "zh-Hans", "东滩", "zh-Hant", "東灘"),
					names("en", "Rokkomichi to Ashiya", "ja", "六甲道から芦屋まで")),
			new Area(3, 1, W, H, 0xF4E6CF, names("en", "Bay Area", "ja", "ベイエリア", "ko", "베이 에어리어", "zh-Hans", "湾区", "zh-Hant", "灣區"),
					names("en", "Port Liner and Kobe Airport", "ja", "ポートライナーと神戸空港")));

	static Area area(int cd) {
		for (Area a : AREAS) if (a.cd == cd) return a;
		return null;
	}

	static final Map<String, String> NO_UNIQUE = names();

	// ---- stations: code, kind, group, area, x, y on the area image ----
	static final List<Station> STATIONS = Arrays.asList(
			new Station("1001", 1, "1001", 1, 260, 700, names("en", "Shin-Nagata", "ja", "新長田", "ja-Hrkt", "しんながた", "ko", "신나가타", "zh-Hans", "新长田", "zh-Hant", "新長田"), NO_UNIQUE),
			new Station("1007", 2, "1001", 1, 275, 718, names("en", "Shin-Nagata", "ja", "新長田", "ja-Hrkt", "しんながた", "ko", "신나가타", "zh-Hans", "新长田", "zh-Hant", "新長田"), names("en", "Subway", "ja", "地下鉄")),
			new Station("1002", 1, "1002", 1, 620, 620, names("en", "Kobe", "ja", "神戸", "ja-Hrkt", "こうべ", "ko", "고베", "zh-Hans", "神户", "zh-Hant", "神戶"), NO_UNIQUE),
			new Station("1003", 1, "1003", 1, 900, 470, names("en", "Sannomiya", "ja", "三ノ宮", "ja-Hrkt", "さんのみや", "ko", "산노미야", "zh-Hans", "三之宫", "zh-Hant", "三之宮"), NO_UNIQUE),
			new Station("1004", 2, "1003", 1, 918, 452, names("en", "Sannomiya", "ja", "三宮", "ja-Hrkt", "さんのみや", "ko", "산노미야", "zh-Hans", "三宫", "zh-Hant", "三宮"), names("en", "Subway", "ja", "地下鉄")),
			new Station("1008", 1, "1003", 1, 940, 488, names("en", "Sannomiya", "ja", "三宮", "ja-Hrkt", "さんのみや", "ko", "산노미야", "zh-Hans", "三宫", "zh-Hant", "三宮"), names("en", "Port Liner", "ja", "ポートライナー")),
			new Station("1005", 10, "1003", 1, 930, 510, names("en", "Sannomiya Bus Terminal", "ja", "三宮バスターミナル", "ja-Hrkt", "さんのみやばすたーみなる", "ko", "산노미야 버스 터미널", "zh-Hans", "三宫巴士总站", "zh-Hant", "三宮巴士總站"), NO_UNIQUE),
			new Station("1006", 2, "1006", 1, 880, 250, names("en", "Shin-Kobe", "ja", "新神戸", "ja-Hrkt", "しんこうべ", "ko", "신고베", "zh-Hans", "新神户", "zh-Hant", "新神戶"), NO_UNIQUE),
			new Station("2001", 1, "2001", 2, 160, 260, names("en", "Rokkomichi", "ja", "六甲道", "ja-Hrkt", "ろっこうみち", "ko", "롯코미치", "zh-Hans", "六甲道", "zh-Hant", "六甲道"), NO_UNIQUE),
			new Station("2002", 1, "2002", 2, 430, 200, names("en", "Sumiyoshi", "ja", "住吉", "ja-Hrkt", "すみよし", "ko", "스미요시", "zh-Hans", "住吉", "zh-Hant", "住吉"), names("en", "JR", "ja", "JR")),
			new Station("2003", 10, "2002", 2, 448, 222, names("en", "Sumiyoshi Station", "ja", "住吉駅前", "ja-Hrkt", "すみよしえきまえ", "ko", "스미요시역 앞", "zh-Hans", "住吉站前", "zh-Hant", "住吉站前"), NO_UNIQUE),
			new Station("2004", 1, "2004", 2, 830, 80, names("en", "Ashiya", "ja", "芦屋", "ja-Hrkt", "あしや", "ko", "아시야", "zh-Hans", "芦屋", "zh-Hant", "蘆屋"), NO_UNIQUE),
			new Station("3001", 1, "3001", 3, 150, 120, names("en", "Shimin-Hiroba", "ja", "市民広場", "ja-Hrkt", "しみんひろば", "ko", "시민히로바", "zh-Hans", "市民广场", "zh-Hant", "市民廣場"), NO_UNIQUE),
			new Station("3002", 1, "3002", 3, 300, 400, names("en", "Kobe Airport", "ja", "神戸空港", "ja-Hrkt", "こうべくうこう", "ko", "고베 공항", "zh-Hans", "神户机场", "zh-Hant", "神戶機場"), NO_UNIQUE),
			new Station("3003", 25, "3002", 3, 330, 440, names("en", "Kobe Airport", "ja", "神戸空港", "ja-Hrkt", "こうべくうこう", "ko", "고베 공항", "zh-Hans", "神户机场", "zh-Hant", "神戶機場"), names("en", "Terminal", "ja", "ターミナル")),
			new Station("3004", 10, "3002", 3, 280, 440, names("en", "Kobe Airport", "ja", "神戸空港", "ja-Hrkt", "こうべくうこう", "ko", "고베 공항", "zh-Hans", "神户机场", "zh-Hant", "神戶機場"), names("en", "Bus", "ja", "バス")));

	static Station station(String cd) {
		for (Station s : STATIONS) if (s.cd.equals(cd)) return s;
		return null;
	}

	static final Company JR = new Company("1", 1, names("en", "JR West", "ja", "JR西日本"));
	static final Company SUBWAY = new Company("2", 2, names("en", "Kobe Municipal Subway", "ja", "神戸市営地下鉄"));
	static final Company KNT = new Company("3", 1, names("en", "Kobe New Transit", "ja", "神戸新交通"));
	static final Company BUS = new Company("4", 10, names("en", "Kobe City Bus", "ja", "神戸市バス"));

	// ---- lines: code (= group code), kind, number, colour, company, name, stops in order ----
	static final List<Line> LINES = Arrays.asList(
			new Line("11", 1, "A", "0072BC", JR, names("en", "JR Kobe Line", "ja", "JR神戸線", "ja-Hrkt", "じぇいあーるこうべせん", "ko", "JR 고베선", "zh-Hans", "JR神户线", "zh-Hant", "JR神戶線"),
					"1001", "1002", "1003", "2001", "2002", "2004"),
			new Line("21", 2, "S", "008000", SUBWAY, names("en", "Seishin-Yamate Line", "ja", "西神・山手線", "ja-Hrkt", "せいしん・やまてせん", "ko", "세이신·야마테선", "zh-Hans", "西神·山手线", "zh-Hant", "西神·山手線"),
					"1007", "1004", "1006"),
			new Line("31", 1, "P", "00A0E9", KNT, names("en", "Port Liner", "ja", "ポートライナー", "ja-Hrkt", "ぽーとらいなー", "ko", "포트 라이너", "zh-Hans", "港湾线", "zh-Hant", "港灣線"),
					"1008", "3001", "3002"),
			new Line("41", 10, "2", "F39800", BUS, names("en", "City Bus Route 2", "ja", "市バス2系統", "ja-Hrkt", "しばすにけいとう"),
					"1005", "2003"),
			new Line("42", 10, "AP", "8B4513", BUS, names("en", "Airport Bus", "ja", "空港バス", "ja-Hrkt", "くうこうばす"),
					"1005", "3004"));

	static Line line(String cd) {
		for (Line l : LINES) if (l.cd.equals(cd)) return l;
		return null;
	}

	static List<Line> linesAt(String stationCd) {
		List<Line> r = new ArrayList<>();
		for (Line l : LINES) if (l.stops.contains(stationCd)) r.add(l);
		return r;
	}

	static List<Station> groupOf(Station s) {
		List<Station> r = new ArrayList<>();
		r.add(s);
		for (Station t : STATIONS) if (t != s && t.group.equals(s.group)) r.add(t);
		return r;
	}

	// ---- spots (kind "11": free Wi-Fi, "21": paid Wi-Fi); fields: {field_cd, name en, name ja, text en, text ja} ----
	static final Map<String, String> WF_KIND = names("en", "Free Wi-Fi", "ja", "無料Wi-Fi");
	static final Map<String, String> WF_KIND_PAID = names("en", "Paid Wi-Fi", "ja", "有料Wi-Fi");
	static final Map<String, String> WF_TYPE = names("en", "Wi-Fi spots", "ja", "Wi-Fiスポット");
	static final Map<String, String> WF_RESOURCE = names("en", "Kobe Free Wi-Fi list", "ja", "神戸フリーWi-Fi一覧");
	static final List<Spot> SPOTS = Arrays.asList(
			new Spot("W01", "11", 1, 925, 530, names("en", "Sannomiya Center Street Wi-Fi", "ja", "三宮センター街Wi-Fi"),
					new String[][]{{"1", "SSID", "SSID", "KOBE_FREE_WIFI", "KOBE_FREE_WIFI"}, {"2", "Hours", "利用時間", "24 hours", "24時間"}}),
			new Spot("W02", "11", 1, 650, 690, names("en", "Harborland Wi-Fi", "ja", "ハーバーランドWi-Fi"),
					new String[][]{{"1", "SSID", "SSID", "HARBOR_WIFI", "HARBOR_WIFI"}, {"2", "Hours", "利用時間", "10:00-21:00", "10時から21時"}}),
			new Spot("W03", "11", 2, 440, 215, names("en", "Sumiyoshi Station Wi-Fi", "ja", "住吉駅Wi-Fi"),
					new String[][]{{"1", "SSID", "SSID", "JR_WEST_FREE", "JR_WEST_FREE"}}),
			new Spot("W04", "21", 3, 315, 420, names("en", "Kobe Airport Lounge Wi-Fi", "ja", "神戸空港ラウンジWi-Fi"),
					new String[][]{{"1", "SSID", "SSID", "UKB_FREE", "UKB_FREE"}, {"2", "Place", "場所", "<b>Terminal</b> 1F-2F", "<b>ターミナル</b>1階・2階"}}));

	static final List<Photo> PHOTOS = Arrays.asList(
			new Photo("91001", "1002", "Kobe Station at dusk", "u01", "hanako", "2018-05-03 18:10:00"),
			new Photo("91002", "1002", "Old station roof", "u02", "taro", "2018-06-11 09:30:00"),
			new Photo("91003", "1003", "Sannomiya crossing", "u01", "hanako", "2018-07-21 12:05:00"),
			new Photo("91004", "1004", "Subway platform", "u03", "kenji", "2018-08-02 08:15:00"),
			new Photo("91005", "1006", "Shin-Kobe and the hills", "u02", "taro", "2018-09-15 15:40:00"),
			new Photo("91006", "2002", "Rapid train at Sumiyoshi", "u03", "kenji", "2018-10-01 07:50:00"),
			new Photo("91007", "3002", "Port Liner at the airport", "u01", "hanako", "2018-11-23 16:20:00"),
			new Photo("91008", "3003", "Runway view", "u04", "yuki", "2018-12-24 10:00:00"));

	static final List<WeatherPlace> WEATHER = Arrays.asList(
			new WeatherPlace(1, 289, names("en", "Kobe", "ja", "神戸"), 0, 1, 2, 3, 5, 4, 3, 1, 0, 8, 2),
			new WeatherPlace(2, 288, names("en", "Higashinada", "ja", "東灘"), 1, 2, 3, 3, 5, 6, 4, 2, 1, 0),
			new WeatherPlace(3, 290, names("en", "Kobe Airport", "ja", "神戸空港"), 0, 0, 1, 8, 2, 3, 4, 7, 3));

	static final List<App> APPS = Arrays.asList(
			new App("railwaymap", "jp", names("android", "jp.jalvedor.android.railwaymap", "ios", "id1000000001"),
					names("en", "Railway Map", "ja", "鉄道マップ"), names("en", "Area maps of stations and lines", "ja", "駅と路線のエリアマップ"),
					names("en", "<p>Scroll the area map, tap a station and see its lines, stops, spots, photos, weather and tweets.</p>",
							"ja", "<p>エリアマップをスクロールし、駅をタップすると路線・停車駅・スポット・写真・天気・ツイートを表示します。</p>"),
					names("en", "Map data: sample data set.", "ja", "地図データ：サンプルデータ")),
			new App("busmap", "jp", names("android", "jp.jalvedor.android.busmap"),
					names("en", "Bus Map", "ja", "バスマップ"), names("en", "Bus stops and routes", "ja", "バス停と路線"),
					names("en", "<p>Bus stops and routes on a map.</p>", "ja", "<p>バス停と路線を地図で表示します。</p>"), names()),
			new App("stationclock", "jp", names("android", "jp.jalvedor.android.stationclock"),
					names("en", "Station Clock", "ja", "駅の時計"), names("en", "A station-style clock", "ja", "駅の時計風の時計"),
					names("en", "<p>A clock.</p>", "ja", "<p>時計です。</p>"), names()));

	static final List<Version> VERSIONS = Arrays.asList(
			new Version("railwaymap", "0.9", "2026-10-01", names("en", "Test release.", "ja", "テスト版です。")),
			new Version("railwaymap", "1.0", "2026-12-01", names("en", "First release.\nThree areas around Kobe.\nStation search.", "ja", "最初の版です。\n神戸周辺の3エリア。\n駅検索。")));

	static final List<Tweet> TWEETS = Arrays.asList(
			new Tweet(1001001L, "三ノ宮駅で乗り換え。今朝も混んでる", "はなこ", "hanako_k", "Mon Dec 14 23:10:00 +0000 2026"),
			new Tweet(1001002L, "Changed trains at Sannomiya Station, the platforms are busy this morning.", "Taro", "taro_rail", "Mon Dec 14 23:20:00 +0000 2026"),
			new Tweet(1001003L, "I'm at 三ノ宮駅 in 神戸市, 兵庫県", "けんじ", "kenji_checkin", "Tue Dec 15 01:00:00 +0000 2026"),
			new Tweet(1001004L, "I'm at Sannomiya Station (Kobe, Hyogo)", "Kenji", "kenji_checkin", "Tue Dec 15 01:05:00 +0000 2026"),
			new Tweet(1001005L, "神戸駅のホームから見える夕焼けがきれい", "ゆき", "yuki_photo", "Tue Dec 15 08:30:00 +0000 2026"),
			new Tweet(1001006L, "Kobe Station still has its lovely old roof.", "Yuki", "yuki_photo", "Tue Dec 15 08:40:00 +0000 2026"),
			new Tweet(1001007L, "住吉駅 (JR) で新快速待ち", "たろう", "taro_rail", "Tue Dec 15 22:50:00 +0000 2026"),
			new Tweet(1001008L, "Waiting for the rapid service at Sumiyoshi Station, JR side.", "Taro", "taro_rail", "Tue Dec 15 22:55:00 +0000 2026"),
			new Tweet(1001009L, "神戸空港駅からポートライナーで三宮へ", "はなこ", "hanako_k", "Wed Dec 16 02:00:00 +0000 2026"),
			new Tweet(1001010L, "Flying out today, Port Liner to Kobe Airport Station first.", "Hanako", "hanako_k", "Wed Dec 16 02:10:00 +0000 2026"),
			new Tweet(1001011L, "新神戸駅から新幹線で東京へ", "けんじ", "kenji_checkin", "Wed Dec 16 03:00:00 +0000 2026"),
			new Tweet(1001012L, "Shin-Kobe Station, then the Shinkansen to Tokyo.", "Kenji", "kenji_checkin", "Wed Dec 16 03:05:00 +0000 2026"),
			new Tweet(1001013L, "六甲道駅の近くでランチ", "ゆき", "yuki_photo", "Wed Dec 16 04:00:00 +0000 2026"),
			new Tweet(1001014L, "芦屋駅のまわりを散歩", "たろう", "taro_rail", "Wed Dec 16 05:00:00 +0000 2026"));

	private WebApiData() {
	}
}
