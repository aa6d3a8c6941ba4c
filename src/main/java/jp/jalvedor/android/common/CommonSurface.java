/*
 * Static helpers for a map app: great-circle distance, resource ids and strings found by building
 * names at run time with default fallbacks, parsing of the "FILES" preference, per-language string
 * lookup, filling a station or spot detail view, launching other apps or a store page, QR bitmaps
 * and the location permission request. The static appContext is shared state. A CommonSurface must
 * have been constructed before any method that reads appContext is called. Methods that take their
 * own Context or Activity do not use it. Station names pass through getStationNameFormatKey and
 * getStringByKey, which turn a station kind into a format string.
 */
package jp.jalvedor.android.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.railwaymap.R;

public class CommonSurface {
    /**
     * Static, so every instance shares one value and the most recently constructed instance wins.
     * It is read by getFileSize, getSurfaceTitle, the station-name helpers,
     * getResourceStringWithLanguage's caller chain, the language helpers and
     * getSurfaceFileListStr. It is null until the constructor has run.
     */
    public static Context appContext;
    /**
     * The constructor only stores the context in the static field. Creating an instance is how
     * callers enable the static helpers that depend on appContext.
     */
    public CommonSurface(Context context) {
        appContext = context;
    }

    /**
     * Get distance between two points(returns kilometers).
     *
     * @param lon1 : longitude 1
     * @param lat1 : latitude 1
     * @param lon2 : longitude 2
     * @param lat2 : latitude 2
     * @return distance : distance between two points
     */
    public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
        // Mean Earth radius in kilometres. The formula is the spherical law of cosines, giving
        // great-circle distance on a sphere. Example: (0,0) to (0,1) gives 6371 × π/180 ≈ 111.19
        // km. Longitude comes before latitude in the arguments. Rounding may push the cosine of
        // two equal points past 1, so it is held at 1.
        double earthRadiusKm = 6371;
        double dis = earthRadiusKm * (
                    Math.acos(Math.min(1,
                            (Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1))
                                * Math.cos(Math.toRadians(lon1) - Math.toRadians(lon2))
                            ) + (Math.sin(Math.toRadians(lat2)) * Math.sin(Math.toRadians(lat1))))
                     )
                 );

        String.format("getDistance distance=%.10f", dis);
        return dis;
    }

    /**
     * Get zooming factor of surface
     *
     * @param activity : the activity
     * @return zoom : the factor of surface
     */
    public static float getSurfaceZoom(Activity activity) {
        // One TypedValue is reused for both lookups; each getValue call overwrites it. Both dimens
        // must be float-typed resources. The result is their product, so for example a zoom of 1.5
        // and a multiplier of 2.0 give 3.0.
        TypedValue value = new TypedValue();
        float zoomDefault;
        float zoomMultiplier;

        // Get Scaling Factor from resource
        activity.getResources().getValue(R.dimen.surface_zoom, value, true);
        zoomDefault = (value.getFloat());

        // Get Scaling Multiplier from resource
        activity.getResources().getValue(R.dimen.surface_zoom_multiplier, value, true);
        zoomMultiplier = (value.getFloat());

        String.format("getSurfaceZoomDefault zoomDefault=%.2f zoomMultiplier=%.1f zoomDefault2=%.2f", zoomDefault, zoomMultiplier, zoomDefault * zoomMultiplier);

        return zoomDefault * zoomMultiplier;
    }

    /**
     * set station or spot marker id to icon name
     *
     * @param activity : Activity
     * @param arrMarker    : Marker array
     * @param nId          : Array id
     *
     * @return int : resource id number
     */
    public static int getStationMarkerResId(ArrayList<HashMap<String, String>> arrMarker, int nId, Activity activity) {
        // Picks a marker drawable for row nId of the list. The id comes from getIdentifier, which
        // returns 0 when no resource has that name. When the kind-specific drawable is missing,
        // the default kind from R.integer is tried instead. If that is missing as well, 0 is
        // returned.
        int markerId = 0;
        String sId;

        // A data_type of "st" selects a station marker; any other value is treated as a spot. A
        // row without the key used in its branch throws on toString.
        if (arrMarker.get(nId).get("data_type").toString().equals("st")) {
            sId = "drawable/marker_st_" + arrMarker.get(nId).get("station_kind").toString();
            markerId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
            if (markerId == 0) {
                sId = "drawable/marker_st_" + Integer.toString(activity.getResources().getInteger(R.integer.station_kind_default));
                markerId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
            }
        } else {
            // Only the first two characters of spot_kind name the marker, so a spot_kind of "0512"
            // gives "drawable/marker_sp_05". A spot_kind shorter than two characters throws
            // StringIndexOutOfBoundsException.
            sId = "drawable/marker_sp_" + arrMarker.get(nId).get("spot_kind").toString().substring(0, 2);
            markerId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
            if (markerId == 0) {
                sId = "drawable/marker_sp_" + Integer.toString(activity.getResources().getInteger(R.integer.spot_kind_default));
                markerId = activity.getResources().getIdentifier(sId, "drawable", activity.getPackageName());
            }
        }

        return markerId;
    }

    /**
     * ファイルサイズを取得
     *
     * @return file_size：ファイルのサイズ
     */
    public static long getFileSize(String file_name) {
        String.format("getFileSize file_name=%s", file_name);
        // The 0 that is returned covers several cases: an empty name (which is never opened), a
        // missing or unreadable file in the app's private files directory (the IOException is
        // swallowed) and a genuinely empty file.
        long file_size = 0;
        FileInputStream fis = null;

        if (file_name.length() == 0) {
            String.format("getFileSize can not open file(%s)", file_name);
            return file_size;
        }

        try {
            fis = appContext.openFileInput(file_name);
            // For a freshly opened FileInputStream, available() reports the bytes left to read,
            // which is the file length. The finally block closes the stream whether or not this
            // succeeds.
            file_size = fis.available();
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
        String.format("getFileSize file(%s) %d bytes", file_name, file_size);

        return file_size;
    }

    /**
     * get station title
     *
     * @return sTitle : station title string
     */
    public static String getSurfaceTitle(int zoom_level) {
        String title;
        String pt_str;
        SharedPreferences data;
        // Each entry in FILES ends with '#', so removing every '#' and comparing lengths counts
        // the entries. For example, "a#b#" is 4 characters before and 2 after, giving 2 entries,
        // so the lookup branch runs. With zero or one entry, the title is just the short app name
        // plus the build suffix.
        String files = PreferenceManager.getDefaultSharedPreferences(appContext).getString("FILES", "");
        String.format("getSurfaceTitle load preference FILES=%s", files);

        // Fewer than two file entries registered
        if (files.length() - files.replaceAll("#", "").length() < 2) {
            title = appContext.getResources().getString(R.string.app_name_short) + appContext.getResources().getString(R.string.build_suffix);
        } else {
            Pattern pt;
            Matcher mc;

            String sTitle = null;

            data = PreferenceManager.getDefaultSharedPreferences(appContext);

            // Get files
            String sFiles = data.getString("FILES", "");
            String sLc = data.getString("lang", "en");

            String.format("getSurfaceName load preference FILES=%s LC=%s", sFiles, sLc);

            // The pattern matches an entry made of the zoom level, the language code, '_', digits,
            // an optional surface extension, then five '|'-separated fields and a closing '#'. The
            // lookbehind stops zoom 2 from matching inside "12en_…". The language falls back to
            // "en" when the preference is unset. The code is inserted into the regex as is.
            pt_str = "(?<![0-9])" + Integer.toString(zoom_level) + sLc +
                     "_([0-9]+)(\\.(" +
                     appContext.getResources().getString(R.string.surface_ext) + "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#";

            pt = Pattern.compile(pt_str);
            String.format("getSurfaceName pt_str=%s", pt_str);

            mc = pt.matcher(sFiles);
            if (mc.find()) {
                // Only the first matching entry is used. Group 4 is the first '|' field after the
                // optional extension, so "12en_3|Title|x|1|2|3#" at zoom 12 gives "Title". With no
                // match, the bracketed suffix is left off.
                sTitle = mc.group(4);
            }

            title = appContext.getResources().getString(R.string.app_name_short) + appContext.getResources().getString(R.string.build_suffix) + (sTitle == null ? "" : " [" + sTitle + "]");
        }
        return title;
    }

    /**
     * get application version
     *
     * @return version_name : the application version
     */
    public static String getVersionName(Context ctx, boolean trim_build_type) {
        // Reads this package's versionName; a lookup failure yields "-". When trim_build_type is
        // set, one trailing ".a" or ".b" is removed.
        String version_name = "";
        PackageManager packageManager = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            version_name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version_name = "-";
        }
        Matcher mc;

        if (trim_build_type) {
            // The whole name must consist of dots, digits and ASCII letters. Backtracking splits
            // "2.3.1.b" into "2.3.1" and ".b". Names such as "1.0" or "2.3-1.a" do not match and
            // are returned unchanged.
            String pt_str = "^([.0-9A-Za-z]+)(\\.[ab])$";
            Pattern pt = Pattern.compile(pt_str);
            mc = pt.matcher(version_name);
            if (mc.find()) { version_name = mc.group(1); }
        }
        String.format("getVersionName version_name=%s trim_build_type=%s", version_name, trim_build_type ? "Y" : "N");

        return version_name;
    }

    /**
     * get station unique remove pref name substring
     *
     * @return station_unique : station_unique string
     */
    public static String getStationUniqueWithoutPrefName(String station_unique, String pref_name) {
        String.format("getStationUniqueWithoutPrefName station_unique=%s pref_name=%s station_delimiter=%s", station_unique, pref_name, appContext.getResources().getString(R.string.station_delimiter));

        // The search token is the prefecture name followed by the station_delimiter string. For
        // example, with a delimiter D, "TokyoDChuo" and "Tokyo" give "Chuo".
        String tmp_search_pref_name = pref_name + appContext.getResources().getString(R.string.station_delimiter);

        // String.replace removes every occurrence of the token, not just a leading one. A value
        // equal to the bare prefecture name becomes empty. The result is always trimmed.
        if (station_unique.indexOf(tmp_search_pref_name) >= 0) {
            station_unique = station_unique.replace(tmp_search_pref_name, "");
        } else if (station_unique.equals(pref_name)) {
            // station_unique is pref_name
            station_unique = "";
        }
        String.format("getStationUniqueWithoutPrefName station_unique=%s", station_unique);
        return station_unique.trim();
    }

    /**
     * get station name use unique name
     *
     * @return station_unique_name : station name
     */
    public static String getStationUniqueName(String station_name, String station_unique, String station_kind) {
        String.format("getStationUniqueName station_name=%s station_unique=%s station_kind=%s", station_name, station_unique, station_kind);
        String.format("getStationSimpleName station_name=%s station_kind=%s", station_name, station_kind);
        // The kind picks a format resource whose %s receives the station name. If no resource
        // exists, getStringByKey returns "", so the formatted name is empty too. station_unique is
        // used exactly as passed; no prefecture prefix is stripped here.
        String station_unique_name = String.format(getStringByKey(getStationNameFormatKey(station_kind)), station_name);
        String.format("getStationSimpleName station_simple_name=%s", station_unique_name);
        // A non-empty unique part is appended in parentheses, e.g. "Name (Chuo)".
        if (station_unique.length() > 0) {
            station_unique_name = station_unique_name + " (" + station_unique + ")";
        }
        String.format("getStationUniqueName station_unique_name=%s", station_unique_name);

        return station_unique_name;
    }

    /**
     * get station sql query
     *
     * @return sQuery : the station sql query
     */
    public static String getStationNameQuery(ArrayList<HashMap<String, String>> station_array, String dataset) {
        String.format("getStationNameQuery dataset=%s", dataset);

        // Builds a search expression: one "(formatted name)" term per row joined by " OR ", plus
        // the non-empty station_unique values joined the same way. Each row's name format string
        // is read in that row's own language. For example, two rows "A" with unique "X" and "B"
        // with none, using format "%s", give "((A) OR (B)) (X)".
        String sQueryName = "";
        String sQueryUnique = "";
        String sStationName;
        String sStationUnique;

        for (int iCounter = 0; iCounter < station_array.size(); iCounter++) {
            String sFormatName;
            String sStationKind = station_array.get(iCounter).get("station_kind").toString();
            String sLangCd = station_array.get(iCounter).get("lang_cd").toString();

            sStationName   = station_array.get(iCounter).get("station_name").toString();
            sStationUnique = station_array.get(iCounter).get("station_unique").toString();

            sFormatName = getStationNameFormatKey(sStationKind);

            // 言語設定

            Resources      resources     = appContext.getResources();
            Configuration  configuration = resources.getConfiguration();
            Locale currentLocale = configuration.locale;

            // 選択した言語の Locale 初期化
            Locale newLocale;
            // The language codes "zh-Hans" and "zh-Hant" become zh_CN and zh_TW, the same codes
            // getLanguageCodeFromLocale produces. Any other code is used as a bare Locale
            // language.
            if (sLangCd.equals("zh-Hans")) {
                newLocale = new Locale("zh", "CN");  // 簡体字
            } else if (sLangCd.equals("zh-Hant")) {
                newLocale = new Locale("zh", "TW");  // 繁体字
            } else {
                newLocale = new Locale(sLangCd);
            }

            // Build.VERSION.SDK_INTでSDKバージョンを動的に判別しメソッドを切り替え！
            Locale myLocale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                myLocale = appContext.getResources().getConfiguration().getLocales().get(0);
            } else {
                myLocale = appContext.getResources().getConfiguration().locale;
            }
            String.format("getLocaleFromLanguageCode lang_cd=%s locale_lang=%s locale_country=%s", sLangCd, myLocale.getLanguage(), myLocale.getCountry());

            // アプリのロケールを選択言語のロケールに変更
            configuration.locale = newLocale;
            // This switches the shared application Resources to the row's locale, so
            // getStringByKey resolves the format string in that language. The null second argument
            // keeps the current display metrics.
            resources.updateConfiguration(configuration, null);  // 引数2はDisplayMetrics

            String sStrName = getStringByKey(sFormatName);
            String.format("getStringByKey sKey=%s lang_cd=%s str=%s", sFormatName, sLangCd, sStrName);

            // 選択言語のロケールを元に戻す
            configuration.locale = currentLocale;
            // Restoring the saved locale straight after the lookup is needed; without it, every
            // later string read through appContext would stay in the last row's language.
            resources.updateConfiguration(configuration, null);

            // " OR " is added only between terms, so a single row gives just "(name)".
            if (sQueryName.length() > 0) { sQueryName = sQueryName + " OR "; }
            sQueryName = sQueryName + "(" + String.format(sStrName, sStationName) + ")";

            if (sStationUnique.length() > 0) {
                if (sQueryUnique.length() > 0) { sQueryUnique = sQueryUnique + " OR "; }
                sQueryUnique = sQueryUnique + "(" + sStationUnique + ")";
            }

            String.format("getStationNameQuery (%d) sStationKind=%s sLangCd=%s sStationName=%s sStationUnique=%s", iCounter, sStationKind, sLangCd, sStationName, sStationUnique);
        }

        // With two or more terms the text starts with "(", so ") OR (" is found at an index above
        // 0 and the whole group gets an outer pair of parentheses. A single term is left
        // unwrapped.
        if (sQueryName.indexOf(") OR (") > 0) { sQueryName = "(" + sQueryName + ")"; }
        if (sQueryUnique.indexOf(") OR (") > 0) { sQueryUnique = "(" + sQueryUnique + ")"; }

        String sQuery = sQueryName;
        // Without any unique values the query is the name group alone, with no trailing space.
        if (sQueryUnique.length() > 0) { sQuery = sQuery + " " + sQueryUnique; }
        String.format("getStationNameQuery sQuery=%s", sQuery);

        return sQuery;
    }

    /**
     * initial ImageLoader
     *
     */
    public static void initImageLoader(Context context) {
        // Sets up the global ImageLoader singleton: thread priority 3, one cached size per image
        // in memory, disk file names from an MD5 hash, a 50 × 1024 × 1024 = 52,428,800 byte disk
        // cache, and LIFO order so the newest request loads first. This must run before
        // ImageLoader is used.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * generate station and spot handle
     *
     */
    public static void dispStationHandle(Bundle bundle, View view, Activity acv) {

        // Every key read here must be present in the bundle, because each value is turned into a
        // string with toString and a missing one throws. The "st" branch fills the station layout;
        // all other types use the spot branch.
        String dataset  = bundle.get("dataset").toString();
        String data_type= bundle.get("data_type").toString();

        String.format("dispStationHandle dataset=%s data_type=%s lon=%s lat=%s", dataset, data_type, bundle.get("lon").toString(), bundle.get("lat").toString());

        if (data_type.equals("st")) {
            // 駅マーカー/ハンドルを表示
            LinearLayout station_handle_layout  = (LinearLayout)view.findViewById(R.id.st_handle);
            ImageView    station_handle_ic      = (ImageView)view.findViewById(R.id.st_handle_station_kind_ic);
            TextView     station_handle_name_u  = (TextView)view.findViewById(R.id.st_handle_station_name_u);
            TextView     station_handle_name_a1 = (TextView)view.findViewById(R.id.st_handle_station_name_a1);
            TextView     station_handle_pref_name = (TextView)view.findViewById(R.id.st_handle_pref_name);

            bundle.get("data_type").toString();
            String station_cd = bundle.get("station_cd").toString();
            String station_name = bundle.get("station_name").toString();
            String station_unique = bundle.get("station_unique").toString();
            String pref_name = bundle.get("pref_name").toString();

            String station_kind = bundle.get("station_kind").toString();
            String station_number_str = bundle.get("station_number_str").toString();
            String station_unique_name = station_name;

            // The prefecture prefix is stripped before display, so the headline shows "Name
            // (rest)" and the prefecture appears once, in its own label.
            station_unique = getStationUniqueWithoutPrefName(station_unique, pref_name);

            if (station_unique.length() > 0) {
                station_unique_name = station_unique_name + " (" + station_unique + ")";
            }

            String sPackageName = acv.getPackageName();
            Resources r = acv.getResources();
            int resId = 0;
            String sId = "st_handle_bg";
            // The colour id is found by name; the station handle always uses st_handle_bg.
            resId = r.getIdentifier(sId, "color", sPackageName);
            String.format("dispStationHandleStation sId=%s resId=%s", sId, resId);
            station_handle_layout.setBackgroundColor(r.getColor(resId));

            station_handle_name_u.setText(station_unique_name);
            station_handle_pref_name.setText(pref_name);

            // 都道府県名の表示幅を考慮して駅名の折り返し幅を変更させる
            int iWidthPrefName = 0;
            // measure(0, 0) passes unspecified specs, which yields the label's natural width. That
            // width becomes the sub-name's right margin, so the sub-name wraps before it runs
            // under the prefecture label. The sub-name's layout params must be MarginLayoutParams
            // or the cast fails.
            station_handle_pref_name.measure(0, 0);
            iWidthPrefName = station_handle_pref_name.getMeasuredWidth();
            String.format("dispStationHandleStation iWidthPrefName=%d", iWidthPrefName);

            // 指定のWidgetから、そのレイアウト設定を取得
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) station_handle_name_a1.getLayoutParams();

            // 変更したい数値の設定(px)
            mlp.rightMargin = iWidthPrefName;

            // 変更したレイアウト設定を適用
            station_handle_name_a1.setLayoutParams(mlp);

            // 副駅名の有無による表示制御
            if (bundle.get("station_name_a1").toString().length() > 0) {
                // The sub-name is shown only when station_name_a1 is non-empty. GONE also frees
                // its space.
                station_handle_name_a1.setVisibility(View.VISIBLE);
                station_handle_name_a1.setText(bundle.get("station_name_a1").toString());
            } else {
                station_handle_name_a1.setVisibility(View.GONE);
            }

            station_handle_name_u.setEllipsize(TextUtils.TruncateAt.END);
            station_handle_name_a1.setEllipsize(TextUtils.TruncateAt.END);

            sId = "st_handle_bg";
            // resId still holds the background colour; a kind of "0" or none takes the default icon.
            resId = 0;
            // An empty kind or "0" skips the lookup and falls back to the default tpt_kind icon,
            // as does a kind with no drawable.
            if (station_kind.length() > 0) {
                if (!station_kind.equals("0")) {
                    sId = "drawable/tpt_kind_" + station_kind;
                    resId = r.getIdentifier(sId, "drawable", sPackageName);
                }
            }
            if (resId == 0) {
                sId = "drawable/tpt_kind_" + Integer.toString(r.getInteger(R.integer.station_kind_default));
                resId = r.getIdentifier(sId, "drawable", sPackageName);
            }
            String.format("dispStationHandleStation station_cd=%s station_name=%s station_kind=%s station_number_str=%s pref_name=%s sId=%s", station_cd, station_unique_name, station_kind, station_number_str, pref_name, sId);
            station_handle_ic.setImageDrawable(r.getDrawable(resId));

            // 駅ナンバリング文字列出力
            if (station_number_str.length() > 0) {
                // 複数ナンバリング対応

                ViewFlipper stations_numbering_vf = (ViewFlipper)view.findViewById(R.id.st_handle_station_number_outer);

                // Set in Animation
                AlphaAnimation alphaInAnim = new AlphaAnimation(0.f, 1.f);
                // The incoming numbering page fades in and slides up from one name-row height
                // below. Both parts last 250 ms. AnimationSet(false) lets each child keep its own
                // interpolator.
                alphaInAnim.setDuration(250);
                TranslateAnimation transInAnim = new TranslateAnimation(
                    0.f,
                    0.f,
                    r.getDimensionPixelSize(R.dimen.st_handle_station_name_height),
                    0.f);
                transInAnim.setDuration(250);
                AnimationSet inAnimSet = new AnimationSet(false);
                inAnimSet.addAnimation(alphaInAnim);
                inAnimSet.addAnimation(transInAnim );
                stations_numbering_vf.setInAnimation(inAnimSet);

                // Set out Animation
                AlphaAnimation alphaOutAnim = new AlphaAnimation(1.f, 0.f);
                // The outgoing page fades out while sliding up by the same height, so the pages
                // appear to scroll upward.
                alphaOutAnim.setDuration(250);
                TranslateAnimation transOutAnim = new TranslateAnimation(
                    0.f,
                    0.f,
                    0.f,
                    -r.getDimensionPixelSize(R.dimen.st_handle_station_name_height)
                );

                transOutAnim.setDuration(250);
                AnimationSet outAnimSet = new AnimationSet(false);
                outAnimSet.addAnimation(alphaOutAnim);
                outAnimSet.addAnimation(transOutAnim);
                stations_numbering_vf.setOutAnimation(outAnimSet);

                LayoutInflater inflater = acv.getLayoutInflater();
                LinearLayout numberingPage = (LinearLayout)inflater.inflate(R.layout.st_handle_station_number_inner, null);
                int numbering_num = r.getInteger(R.integer.st_handle_station_number_num);

                // station_number_str holds entries of the form "label,HEX#", e.g.
                // "A1,FF0000#B2,0000FF#". An entry whose colour has lowercase letters or lacks its
                // '#' is skipped.
                String pt_str = "([^,]+),([A-F0-9]+)#";
                Pattern pt = Pattern.compile(pt_str);
                Matcher mc = pt.matcher(station_number_str);
                int iCounter = 0;

                // Entries are grouped numbering_num per page. When the counter reaches 1 modulo
                // numbering_num, the filled page is added and a new one started. With
                // numbering_num 2 and 5 entries, pages are added at counts 3 and 5, and the last
                // page is added after the loop: {1,2}, {3,4}, {5}. With numbering_num 1 this test
                // never holds, so every entry lands on one page.
                while (mc.find()) {
                    iCounter++;

                    // Start a new page after every numbering_num entries
                    if (iCounter >= 2) {
                        if (iCounter % numbering_num == 1) {
                            stations_numbering_vf.addView(numberingPage);
                            stations_numbering_vf.setAutoStart(true);
                            stations_numbering_vf.setFlipInterval(3500);  // flip duration in milliseconds

                            numberingPage = (LinearLayout)inflater.inflate(R.layout.st_handle_station_number_inner, null);
                        }
                    }

                    String station_number = mc.group(1);
                    // "#FF" is prefixed as an opaque alpha. The hex group must be exactly six
                    // digits to form #AARRGGBB; any other length makes parseColor throw
                    // IllegalArgumentException.
                    int station_number_color = Color.parseColor("#FF" + mc.group(2));
                    String.format("dispStationHandleStation station_number(%d) station_number=%s station_number_color=%s", iCounter, station_number, mc.group(2));


                    TextView textView = (TextView)inflater.inflate(R.layout.st_handle_station_number, null);
                    textView.setText(station_number);

                    GradientDrawable gd = new GradientDrawable();
                    // The 4 px stroke is fully transparent, so it only insets the coloured fill
                    // from the badge's edges. The zero corner radius keeps the corners square.
                    gd.setStroke(4, Color.parseColor("#00FFFFFF"));
                    gd.setCornerRadius(0F);
                    gd.setColor(station_number_color);

                    // setBackground exists only from API 16; older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        textView.setBackground(gd);
                    } else {
                        textView.setBackgroundDrawable(gd);
                    }

                    numberingPage.addView(textView);
                }
                // The last, possibly partial, page is always added, so any numbering string with
                // at least one entry gives at least one page.
                stations_numbering_vf.addView(numberingPage);
                stations_numbering_vf.startFlipping();
                // When all entries fit on one page (count ≤ numbering_num), flipping is stopped so
                // that single page stays still.
                if (iCounter <= numbering_num) { stations_numbering_vf.stopFlipping(); }
            }
        } else {
            // スポットマーカー/ハンドルを表示
            LinearLayout station_handle_layout  = (LinearLayout)view.findViewById(R.id.st_handle);
            ImageView    station_handle_ic      = (ImageView)view.findViewById(R.id.st_handle_station_kind_ic);
            TextView     station_handle_name_u  = (TextView)view.findViewById(R.id.st_handle_station_name_u);
            TextView     station_handle_name_a1 = (TextView)view.findViewById(R.id.st_handle_station_name_a1);
            TextView     station_handle_pref_name = (TextView)view.findViewById(R.id.st_handle_pref_name);

            bundle.get("data_type").toString();
            String spot_cd = bundle.get("spot_cd").toString();
            String spot_name = bundle.get("spot_name").toString();
            String pref_name = bundle.get("pref_name").toString();
            String spot_kind = bundle.get("spot_kind").toString();

            String sPackageName = acv.getPackageName();
            Resources r = acv.getResources();
            int resId = 0;
            // The spot background colour is keyed by the first character of spot_kind and falls
            // back to st_handle_bg. An empty spot_kind throws here.
            String sId = "st_handle_spot_bg_" + spot_kind.substring(0,1);
            resId = r.getIdentifier(sId, "color", sPackageName);
            if (resId == 0) {
                sId = "st_handle_bg";
                resId = r.getIdentifier(sId, "color", sPackageName);
            }
            String.format("dispStationHandleSpot sId=%s resId=%s", sId, resId);
            station_handle_layout.setBackgroundColor(r.getColor(resId));

            station_handle_name_u.setText(spot_name);
            station_handle_pref_name.setText(pref_name);
            // For spots, the second line shows the kind's display name instead of a station
            // sub-name.
            station_handle_name_a1.setText(bundle.get("spot_kind_name").toString());

            // resId still holds the background colour; a kind of "0" takes the default icon.
            resId = 0;
            if (spot_kind.length() > 0) {
                if (!spot_kind.equals("0")) {
                    // Like the marker lookup, the icon uses the first two characters of spot_kind.
                    // "0" and missing drawables fall back to the default spot kind.
                    sId = "drawable/sp_kind_" + spot_kind.substring(0,2);
                    resId = r.getIdentifier(sId, "drawable", sPackageName);
                }
            }
            if (resId == 0) {
                sId = "drawable/sp_kind_" + Integer.toString(r.getInteger(R.integer.spot_kind_default));
                resId = r.getIdentifier(sId, "drawable", sPackageName);
            }
            String.format("dispStationHandleSpot spot_cd=%s spot_name=%s spot_kind=%s pref_name=%s sId=%s", spot_cd, spot_name, spot_kind, pref_name, sId);

            station_handle_ic.setImageDrawable(r.getDrawable(resId));

            station_handle_name_u.setEllipsize(TextUtils.TruncateAt.END);
            station_handle_name_a1.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * check app installed
     *
     * @return boolean : true is installed, false is not installed
     *
     *
     */
    public static boolean appInstalledOrNot(Context context, String app_address) {

        String.format("appInstalledOrNot app_address=%s", app_address);
        PackageManager pm = context.getPackageManager();
        boolean app_installed;

        try {
            // Installed means getPackageInfo returns without NameNotFoundException; the
            // PackageInfo itself is not used.
            pm.getPackageInfo(app_address, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        String.format("appInstalledOrNot app_installed=%s", app_installed ? "Y" : "N");

        return app_installed;
    }

    // url encoding
    public static String urlEncode(String url_str) {
        try{
            // URLEncoder does form encoding, which turns spaces into "+" and leaves "*" and "-" as
            // they are. The three replacements then give %20, %2a and %2d. Encoding runs first, so
            // a literal "+" in the input is already "%2B" and is not changed. For example, "a
            // b*-c" becomes "a%20b%2a%2dc".
            url_str = URLEncoder.encode(url_str, "utf-8");
            url_str = url_str.replace("+", "%20");
            url_str = url_str.replace("*", "%2a");
            url_str = url_str.replace("-", "%2d");
        } catch (UnsupportedEncodingException e) {
            return url_str;
        }
        return url_str;
    }

    // station full name of neighbor station
    public static String setStationFName(String station_f_name_1, String station_f_name_2, String station_f_name_3) {
        String.format(
            "SetStationFName station_f_name_1=%s station_f_name_2=%s station_f_name_3=%s station_full_name=%s station_f_name=%s",
            station_f_name_1,
            station_f_name_2,
            station_f_name_3,
            appContext.getResources().getString(R.string.station_delimiter),
            appContext.getResources().getString(R.string.fm_station_f)
        );

        String sFName = "";

        // Parts 2 and 3 are joined with station_delimiter only when non-empty, and only if part 1
        // is non-empty. An empty first part returns "". So "A", "", "C" gives "A" D "C" passed
        // through the fm_station_f format.
        if (station_f_name_1.length() > 0) {
            sFName = sFName + station_f_name_1;
            if (station_f_name_2.length() > 0) {
                sFName = sFName + appContext.getResources().getString(R.string.station_delimiter) + station_f_name_2;
            }
            if (station_f_name_3.length() > 0) {
                sFName = sFName + appContext.getResources().getString(R.string.station_delimiter) + station_f_name_3;
            }
            sFName = String.format(appContext.getResources().getString(R.string.fm_station_f), sFName);
        }

        String.format("SetStationFName s=%s", sFName);
        return sFName;
    }

    // open any app
    public static boolean openOtherApp(Context context, String app_address) {

        String.format("openOtherApp app_address=%s", app_address);

        // アプリ起動用インテントを作成
        PackageManager pm = context.getPackageManager();
        // Any exception thrown while starting, including when the package has no launch intent, is
        // caught and reported as false.
        Intent app_Intent = pm.getLaunchIntentForPackage(app_address);

        try {
            // アプリ起動
            context.startActivity(app_Intent);
            String.format("openOtherApp open app succeed");
            return true;
        } catch ( Exception e ) {
            String.format("openOtherApp open app failed");
            return false;
        }
    }

    // generate QR
    public static Bitmap generateQR(String qr_text) throws com.google.zxing.WriterException {
        int qr_size = 150;

        String.format("generateQR qrText=%s size=%d", qr_text, qr_size);

        // QR画像の作成
        com.google.zxing.qrcode.encoder.ByteMatrix bitMatrix = com.google.zxing.qrcode.encoder.Encoder.encode(qr_text, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.H).getMatrix();

        // Encoder.encode builds the raw module matrix at error-correction level H. A cell value of
        // 1 is a dark module and is drawn black; every other cell is drawn white. Text too long to
        // encode throws WriterException to the caller.
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        for (int x = 0; x < width; x++){
            for (int y = 0; y < height; y++){
                bmp.setPixel(x, y, bitMatrix.get(x, y) == 1 ? Color.BLACK : Color.WHITE);
            }
        }
        // Filtering is off, so scaling to 150 × 150 px uses nearest-neighbour sampling and keeps
        // module edges hard instead of blurring them.
        bmp = Bitmap.createScaledBitmap(bmp, qr_size, qr_size, false);

        return bmp;
    }

    /**
     * Opens a store page for app_address. The url_app_market string is tried first, and
     * url_app_android when no activity can handle it. Both strings are format patterns taking the
     * target package and this app's package. If the fallback also fails, its exception propagates,
     * so a returned value is always true. FLAG_ACTIVITY_NEW_TASK allows a non-Activity context to
     * start the activity.
     */
    public static boolean openAppMarket(Context context, String app_address) {
        String.format("openAppMarket app_address=%s", app_address);
        String sPackageName = context.getPackageName();
        Resources r = context.getResources();
        String path;

        try {
            // The resource is looked up by name through getIdentifier rather than an R constant.
            path = String.format(r.getString(r.getIdentifier("url_app_market", "string", sPackageName)), app_address, sPackageName);
            String.format("openAppMarket url=%s", path);

            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {

            // The fallback URL is started in the same way.
            path = String.format(r.getString(r.getIdentifier("url_app_android", "string", sPackageName)), app_address, sPackageName);
            String.format("openAppMarket url=%s", path);

            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
        }
        String.format("openAppMarket open app market succeed");
        return true;
    }

    /**
     * 言語に応じた文字列を取得
     *
     * @param id: string resource ID
     * @param context: the context
     */
    public static String getResourceStringWithLanguage(Context context, String id) {
        String str = "";

        String sLc = getLanguageCode();
        String sLcDefault = context.getResources().getString(R.string.def_lang_cd);
        String sOrgId;
        String sId;
        int resId;
        String.format("getResourceStringWithLanguage lc_default=%s", sLcDefault);

        sOrgId = id;

        // The lookup order is id_lang, then id_default-lang, then the bare id. Codes are
        // lowercased and '-' becomes '_', so id "help" with "zh-Hans" tries "help_zh_hans". When
        // no language is stored, the first try is "help_".
        sId = id + "_" + sLc.toLowerCase().replace("-", "_");
        resId = context.getResources().getIdentifier(sId, "string", context.getPackageName());
        // getIdentifier returns 0 when there is no match, which moves to the next fallback. If all
        // three miss, the method returns "".
        if (resId == 0) {
            sId = id + "_" + sLcDefault.toLowerCase().replace("-", "_");
            resId = context.getResources().getIdentifier(sId, "string", context.getPackageName());
            if (resId == 0) {
                resId = context.getResources().getIdentifier(id, "string", context.getPackageName());
                sId = id;
            }
        }
        if (resId > 0) {
            str = context.getResources().getString(resId);
        }
        String.format("getResourceStringWithLanguage prefix=%s sId=%s str=%s", sOrgId, sId, str);

        return str;
    }
    
    /**
     * 言語に応じた駅名書式設定を取得
     *
     * @param sKind : station kind
     */
    private static String getStationNameFormatKey(String sKind) {
        // An empty kind and "0" both use the default kind from R.integer. The result keeps its
        // "string/" prefix so getStringByKey can pass it straight to getIdentifier.
        String sId = "string/fm_station_name_" + Integer.toString(appContext.getResources().getInteger(R.integer.station_kind_default));
        if (sKind.length() > 0) {
            if (!sKind.equals("0")) {
                sId = "string/fm_station_name_" + sKind;
            }
        }
        String.format("getStationNameFormatKey station_kind=%s sKey=%s", sKind, sId);
    
        return sId;
    }

    /**
     * 文字列を取得
     *
     * @param sKey : string key
     */
    private static String getStringByKey(String sKey) {
        String str = "";
        Resources r = appContext.getResources();
        // The key may be type-qualified ("string/…"). An unknown key gives resId 0 and an empty
        // string.
        int resId = r.getIdentifier(sKey, "string", appContext.getPackageName());
        if (resId > 0) {
            try {
                str = r.getString(resId);
            } catch (Resources.NotFoundException e) {
            }
        }
        String.format("getStringByKey sKey=%s resId=%d str=%s", sKey, resId, str);

        return str;
    } 

    public static String getLanguageCode() {
        // SharedPreferences data
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Returns "" when no language has been saved, unlike getSurfaceTitle and
        // getSurfaceFileListStr, which default to "en".
        String sLc = data.getString("lang", "");
        String.format("getLanguageCode load preferences lc=%s", sLc);

        return sLc;
    }

    public static String getLanguageCodeFromLocale() {
        String myLcountry;
        String myLanguage;
        Locale myLocale;

        // Build.VERSION.SDK_INTでSDKバージョンを動的に判別しメソッドを切り替え！
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            myLocale = appContext.getResources().getConfiguration().getLocales().get(0);
        } else {
            myLocale = appContext.getResources().getConfiguration().locale;
        }

        myLanguage = myLocale.getLanguage();
        myLcountry = myLocale.getCountry();
        String.format("getLanguageCodeFromLocale org locale_lang=%s locale_country=%s", myLanguage, myLcountry);
        // Chinese is split by script: China and Singapore give "zh-Hans", and any other country
        // (including none) gives "zh-Hant". All other languages are returned as the bare ISO
        // language, e.g. "ja".
        if (myLanguage.equals("zh")) {
            if (myLcountry.equals("CN") || myLcountry.equals("SG")) {
                myLanguage = "zh-Hans";
            } else {
                myLanguage = "zh-Hant";
            }
        }
        String.format("getLanguageCodeFromLocale after locale_lang=%s", myLanguage);

        return myLanguage;
    }

    /**
     * 言語別路線図情報取得
     *
     * @return sFileListStr : comma separated surface file list
     */
    public static String getSurfaceFileListStr() {
        SharedPreferences data;
        String pt_str;

        data = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Get files
        String sFiles = data.getString("FILES", "");
        String sLc = data.getString("lang", "en");

        String.format("getSurfaceFileListStr load preference FILES=%s LC=%s", sFiles, sLc);

        String sFileListStr = "";

        // The pattern captures the digits before the language code and the digits after '_'. For
        // example, FILES "12en_3|…#14en_5|…#" with lang "en" gives "12_3,14_5".
        pt_str = "([0-9]+)" + sLc + "_([0-9]+)";
        Pattern pt = Pattern.compile(pt_str);
        String.format("getSurfaceFileListStr pt_str=%s", pt_str);

        Matcher mc = pt.matcher(sFiles);
        // Every match is kept in FILES order, joined by commas without a trailing comma. No match
        // gives "".
        while (mc.find()) {
            if (sFileListStr.length() > 0) { sFileListStr = sFileListStr + ","; }
            sFileListStr = sFileListStr + mc.group(1) + "_" + mc.group(2);
        }
        String.format("getSurfaceFileListStr file_list_str=%s", sFileListStr);

        return sFileListStr;
    }

    /**
     * Unlike the other helpers this is an instance method, so a CommonSurface object is needed.
     * The outcome reaches the activity's permission-result callback with requestCode.
     */
    public final void requestLocationPermission(final Activity activity, final int requestCode) {
        // Show an explanation first when the system asks for one
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The rationale dialog has only an OK button, and the request is sent only from its
            // click handler, so cancelling the dialog sends no request.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(R.string.mes_allow_location))
                    .setMessage(activity.getResources().getString(R.string.mes_permission_location_notice))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                        }
                    })
                    .create()
                    .show();
        } else {
            // With no rationale to show, the system prompt is requested directly.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }
}
