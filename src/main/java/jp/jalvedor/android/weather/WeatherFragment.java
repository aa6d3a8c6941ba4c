/*
 * Shows a location's weather in fixed slot views found by generated resource names: current
 * conditions, up to eight three-hour slots and up to eight days. The host activity must implement
 * LoadWeatherInfoByLocationListener, and loadWeatherInfo sends it the coordinates from the
 * fragment arguments. displayWeather draws from the public weatherInfo list of string maps, each
 * tagged "d" or "h" under its type key. When a load fails, loadWeatherInfoFailure overlays a
 * message with a retry button that calls loadWeatherInfo again. Later loads and draws first remove
 * that overlay, and the retained instance keeps weatherInfo across activity recreation so onResume
 * can redraw it.
 */
package jp.jalvedor.android.weather;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/*
 * 地域の天気表示画面のFragment
 * @see MainActivity
 */
public class WeatherFragment extends Fragment {
    //コンテキスト
    public MainActivity activity;
    private CommonSurface surface;
    /**
     * Inflated in onCreateView; onViewCreated and displayWeather look up every child view through
     * it.
     */
    private View rootView;
    //外側のFrameLayout
    private FrameLayout outerLayout;
    //アニメーション
    private AnimationSet slideDownSet;
    private AnimationSet slideUpSet;
    //天気情報
    public ArrayList<HashMap<String, String>> weatherInfo = null;
    //バナー広告
    private CommonAd commonAd;
    //再読み込みボタン
    public TextView messageView;
    /**
     * Assigned only when loadWeatherInfoFailure adds the retry overlay and stays null until then.
     */
    public Button retryButton;

    //呼び元に実装する(イベントへ通知)
    public interface LoadWeatherInfoByLocationListener {
        /**
         * Receives longitude first, then latitude, plus the dataset tag; loadWeatherInfo passes
         * "weatherInfoByLocation".
         */
        public void requestWeatherByLocation(double lon, double lat, String dataset);
    }
    private LoadWeatherInfoByLocationListener listener;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast to MainActivity happens before the interface check, so a context that is not a
        // MainActivity fails here with ClassCastException.
        activity = (MainActivity)context;

        surface = new CommonSurface(context);

        // Attachment is refused unless the host implements the listener; after a configuration
        // change the retained fragment attaches again and listener is rebound to the new activity.
        if (!(context instanceof LoadWeatherInfoByLocationListener)) {
            throw new ClassCastException("context が LoadWeatherInfoByLocationListener を実装していません.");
        }
        listener = (LoadWeatherInfoByLocationListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_weather, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeping the instance means weatherInfo survives activity recreation, which is what lets
        // onResume redraw without reloading.
        super.onCreate(savedInstanceState);

        //画面回転時もインスタンスを保持する
        setRetainInstance (true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String.format("initViews");
        // Only outerLayout is cached; the slot views are looked up by name in displayWeather on
        // every draw.
        outerLayout = (FrameLayout)rootView.findViewById(R.id.weather_outer);

        commonAd = new CommonAd(activity, rootView);
        commonAd.initAd("main");

        //アニメーション
        //下から出てくるアニメーション
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        // Fade from transparent to opaque over 500 ms; the same fade object goes into both sets
        // below.
        alpha.setDuration(500);
        // Moves from 100 pixels below to the final position, so with the fade the view rises into
        // place.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 100, 0);
        anim.setDuration(500);
        // false lets each child keep its own interpolator instead of sharing the set's.
        slideDownSet = new AnimationSet(false);
        slideDownSet.addAnimation(alpha);
        slideDownSet.addAnimation(anim);
        //上から出てくるアニメーション
        TranslateAnimation anim2 = new TranslateAnimation(0, 0, -200, 0);
        // Starts 200 pixels above its final position.
        anim2.setDuration(500);
        slideUpSet = new AnimationSet(false);
        slideUpSet.addAnimation(alpha);
        slideUpSet.addAnimation(anim2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        //読み込み済であれば表示させる
        if (getArguments() != null &&
                getArguments().containsKey("dataset") &&
                weatherInfo != null) {
            // Redraws on each resume once the arguments carry a dataset key and weatherInfo has
            // been filled; without the null check displayWeather would throw on
            // weatherInfo.size().
            displayWeather();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        //GAトラッキング
        if (getResources().getBoolean(R.bool.func_ga)) {
            // Analytics runs only when the func_ga resource flag is true; the hit carries this
            // class's simple name as the screen name in the &cd field and is sent as an app-view
            // hit on every start.
            Tracker tracker = ((App)getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            tracker.enableAdvertisingIdCollection(true);
            tracker.set("&cd", this.getClass().getSimpleName());
            HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();
            tracker.send(appViewBuilder.build());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * 気温の単位を変換します
     *return 変換後の気温
     */
    private static int convertTemperature(int originTemp, String baseUnit) {
        // Input is Kelvin, and Celsius is truncated toward zero before any Fahrenheit step: 300 K
        // gives (int)26.85 = 26, and with unit F (int)(26*1.8+32) = (int)78.8 = 78. 270 K gives
        // (int)-3.15 = -3. Any unit other than exactly "F" returns Celsius, and a null baseUnit
        // throws.
        int convertTemp = (int)(originTemp - 273.15);
        if (baseUnit.equals("F")) {
            convertTemp = (int)(convertTemp * 1.8 + 32);
        }
        return convertTemp;
    }

    /*
     * 天気情報の描画
     */
    public void displayWeather() {
        String.format("dispWeather");
        int count_h;
        int count_d;

        //再読み込み不能時のメッセージが表示されていたら一旦削除
        try {
            // The catch swallows any exception, including one from outerLayout being null, so
            // drawing continues.
            View notFoundRetry = outerLayout.findViewById(R.id.not_found_retry);
            if (notFoundRetry != null)
                outerLayout.removeView(notFoundRetry);
        } catch (Exception e) {
        }

        String pkg_name = getActivity().getPackageName();
        Resources resources = getResources();

        // Every format gets the forecast time zone below, so day, date and weekday agree.
        SimpleDateFormat dtFormatDay = new SimpleDateFormat("yyyyMMdd");
        // d is the unpadded day of month and E the short weekday name in the default locale.
        SimpleDateFormat dtFormatDate = new SimpleDateFormat("d");
        SimpleDateFormat dtFormatWeekday = new SimpleDateFormat("E");
        // H is the hour of day, 0 to 23, without padding.
        SimpleDateFormat dtFormatHour = new SimpleDateFormat("H");
        DateFormat dft = DateFormat.getInstance();

        count_h = 0;
        count_d = 0;
        // weatherInfo must be non-null here, or size() throws NullPointerException.
        String.format("dispWeather weatherInfo size=%d", weatherInfo.size());
        // With an empty list nothing is filled, but the three sections are still made visible
        // below with whatever they already held.
        if (weatherInfo.size() > 0) {
            // The first entry's timezone string sets the zone for every row, including "today"
            // below; TimeZone.getTimeZone falls back to GMT for an unknown ID.
            TimeZone timeZone = TimeZone.getTimeZone(weatherInfo.get(0).get("timezone"));
            dtFormatDay.setTimeZone(timeZone);
            dtFormatDate.setTimeZone(timeZone);
            dtFormatWeekday.setTimeZone(timeZone);
            dtFormatHour.setTimeZone(timeZone);
            String.format("dispWeather timezone=%s", weatherInfo.get(0).get("timezone"));

            // A missing preference defaults to F. Only F converts to Fahrenheit, and any other
            // value shows Celsius but is still printed as the unit label.
            String sUnit = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("unit_temp", "F");
            String.format("dispWeather unit_temp=%s", sUnit);

            //日と時間でデータが分かれているので日→時間の順番ではなく配列のように数字を増やす
            for (int i=0; i < weatherInfo.size(); i++) {
                int resId;

                String.format("dispWeather i=%d,type=%s", i, weatherInfo.get(i).get("type"));
                // Every row needs a type key, since a missing one makes equals throw
                // NullPointerException; rows of other types are skipped.
                if (weatherInfo.get(i).get("type").equals("d")) {
                    //過去の日は表示しない
                    Long dt;
                    Long dt_now;
                    // dt is epoch seconds, multiplied by 1000 for Date and formatted as yyyyMMdd
                    // in the forecast zone. Comparing these eight-digit numbers orders days
                    // correctly because the year, month and day fields are fixed width, with the
                    // most significant first.
                    dt = Long.parseLong(dtFormatDay.format(new Date(Long.parseLong(weatherInfo.get(i).get("dt")) * 1000)));
                    dt_now = Long.parseLong(dtFormatDay.format(new Date()));
                    String.format("dispWeather dt=%d, dt_now=%d", dt, dt_now);
                    // Equal numbers pass, so today's row is shown.
                    if (dt >= dt_now) {
                        count_d++;
                        // count_d rises for every non-past day, but only the first eight fill
                        // slots 1 to 8; later days are counted and ignored.
                        if (count_d <= 8) {
                            //日付
                            Date date = new Date(Long.parseLong(weatherInfo.get(i).get("dt")) * 1000);
                            // %n is the platform line separator, putting the weekday under the day
                            // number.
                            String s = String.format("%s%n%s",
                                    dtFormatDate.format(date),
                                    dtFormatWeekday.format(date));
                            String s_id = "weather_d_date_" + Integer.toString(count_d);
                            // Slot views are found by building names such as weather_d_date_3 and
                            // resolving them with getIdentifier, so the layout must provide views
                            // under these names for slots 1 to 8.
                            resId = resources.getIdentifier(s_id, "id", pkg_name);
                            TextView tv = (TextView)rootView.findViewById(resId);
                            tv.setText(s);
                            String.format("dispWeather i=%d, id=%s, s=%s", i, s_id, s);

                            //アイコン
                            s = "weather_" + weatherInfo.get(i).get("weather_icon");
                            // The drawable is looked up by the name weather_ plus the row's
                            // weather_icon value.
                            Bitmap bmp = BitmapFactory.decodeResource(resources, resources.getIdentifier(s, "drawable", pkg_name));
                            s_id = "weather_d_icon_" + Integer.toString(count_d);
                            resId = resources.getIdentifier(s_id, "id", pkg_name);
                            ImageView iv = (ImageView)rootView.findViewById(resId);
                            iv.setImageBitmap(bmp);
                            String.format("dispWeather i=%d, id=%s, s=%s", i, s_id, s);

                            //気温
                            s = Integer.toString(convertTemperature(Integer.parseInt(weatherInfo.get(i).get("temp_max")), sUnit)) + "°"
                                    + "\n"
                                    + Integer.toString(convertTemperature(Integer.parseInt(weatherInfo.get(i).get("temp_min")), sUnit)) + "°";
                            // temp_max and temp_min must be whole numbers of Kelvin, since
                            // parseInt rejects decimals with NumberFormatException; the cell shows
                            // the maximum above the minimum, each with a degree sign.
                            s_id = "weather_d_temp_" + Integer.toString(count_d);
                            resId = resources.getIdentifier(s_id, "id", pkg_name);
                            tv = (TextView)rootView.findViewById(resId);
                            tv.setText(s);
                            String.format("dispWeather i=%d, id=%s, s=%s", i, s_id, s);
                        }
                    }
                } else if (weatherInfo.get(i).get("type").equals("h")) {
                    //3時間枠の終わりが現在時刻以降のもの
                    Date date;
                        // The row's dt is taken as the start of a three-hour window, and adding
                        // 10800 s gives its end, so a slot starting at 12:00 is kept up to 15:00
                        // and dropped after that.
                        date = new Date(
                                (Long.parseLong(weatherInfo.get(i).get("dt")) + 60 * 60 * 3) * 1000
                        );

                    //現在時刻以前は表示しない
                    if (date.compareTo(new Date()) >= 0) {
                        // count_h rises for every slot still running or ahead; only the first also
                        // fills the current-weather block, and the first eight fill the hourly
                        // slots.
                        count_h++;
                        if (count_h == 1) {

                            //先頭のみ現在の天気として表示
                            //アイコン
                            String s = "weather_" + weatherInfo.get(i).get("weather_icon");
                            Bitmap bmp = BitmapFactory.decodeResource(resources, resources.getIdentifier(s, "drawable", pkg_name));
                            String s_id = "weather_t_icon";
                            resId = resources.getIdentifier(s_id, "id", pkg_name);
                            ImageView iv = (ImageView)rootView.findViewById(resId);
                            iv.setImageBitmap(bmp);
                            String.format("dispWeather i=%d, id=%s, s=%s", i, s_id, s);

                            //気温
                            s = Integer.toString(convertTemperature(Integer.parseInt(weatherInfo.get(i).get("temp_min")), sUnit));
                            // The current temperature is the slot's temp_min after conversion,
                            // shown without a degree sign; the unit label is set separately below.
                            s_id = "weather_t_temp";
                            resId = resources.getIdentifier(s_id, "id", pkg_name);
                            TextView tv = (TextView)rootView.findViewById(resId);
                            tv.setText(s);
                            String.format("dispWeather i=%d, id=%s, s=%s", i, s_id, s);

                            //単位
                            s = "°" + sUnit;
                            // The label is a degree sign plus the preference value, e.g. °F for
                            // the default.
                            s_id = "weather_t_unit_temp";
                            resId = resources.getIdentifier(s_id, "id", pkg_name);
                            tv = (TextView)rootView.findViewById(resId);
                            tv.setText(s);
                            String.format("dispWeather i=%d, id=%s, s=%s", i, s_id, s);
                        }

                        // Also true for the first slot, so it appears both as current weather and
                        // as hourly slot 1.
                        if (count_h <= 8) {
                            //時刻
                            String s = dtFormatHour.format(new Date(Long.parseLong(weatherInfo.get(i).get("dt")) * 1000));
                            // The hour shown is the window's start hour in the forecast zone, not
                            // its end.
                            String s_id = "weather_h_time_" + Integer.toString(count_h);
                            resId = resources.getIdentifier(s_id, "id", pkg_name);
                            TextView tv = (TextView) rootView.findViewById(resId);
                            tv.setText(s);
                            String.format("dispWeather i=%d, id=%s, s=%s", i, s_id, s);

                            //アイコン
                            s = "weather_" + weatherInfo.get(i).get("weather_icon");
                            Bitmap bmp = BitmapFactory.decodeResource(resources, resources.getIdentifier(s, "drawable", pkg_name));
                            s_id = "weather_h_icon_" + Integer.toString(count_h);
                            resId = resources.getIdentifier(s_id, "id", pkg_name);
                            ImageView iv = (ImageView) rootView.findViewById(resId);
                            iv.setImageBitmap(bmp);
                            String.format("dispWeather i=%d, id=%s, s=%s", i, s_id, s);

                            //降水量
                            s = weatherInfo.get(i).get("rains");
                            //先頭のみ単位を付ける
                            if (count_h == 1) {
                                // The rains value is shown as given, with no conversion; only slot
                                // 1 adds the mm unit on a new line.
                                s += "\n" + "mm";
                            }
                            // The rain text goes into the views named weather_h_clouds_1 to
                            // weather_h_clouds_8.
                            s_id = "weather_h_clouds_" + Integer.toString(count_h);
                            resId = resources.getIdentifier(s_id, "id", pkg_name);
                            tv = (TextView) rootView.findViewById(resId);
                            tv.setText(s);
                            String.format("dispWeather i=%d, id=%s, s=%s", i, s_id, s);
                        }
                    }
                }
            }
        }

        // These three sections are made visible on every call, including when the list is empty or
        // no row passed the date checks.
        rootView.findViewById(resources.getIdentifier("weather_t", "id", pkg_name)).setVisibility(View.VISIBLE);
        rootView.findViewById(resources.getIdentifier("weather_h", "id", pkg_name)).setVisibility(View.VISIBLE);
        rootView.findViewById(resources.getIdentifier("weather_d", "id", pkg_name)).setVisibility(View.VISIBLE);

        //天気情報表示サイトのリンク
        String str_a = "<a href=\"" + getResources().getString(R.string.weather_site_url) + "\">"
                + getResources().getString(R.string.weather_site_name) + "</a>";
        // The anchor is built from string resources and parsed with Html.fromHtml;
        // LinkMovementMethod makes the link open on tap, and its colour comes from the link_text
        // colour resource.
        TextView siteName = (TextView)rootView.findViewById(resources.getIdentifier("weather_site_name", "id", pkg_name));
        siteName.setText(Html.fromHtml(str_a));
        siteName.setMovementMethod(LinkMovementMethod.getInstance());
        siteName.setLinkTextColor(ContextCompat.getColor(activity, R.color.link_text));
    }

    /*
     * 天気情報の読み込み
     */
    public void loadWeatherInfo() {
        String.format("loadWeatherInfo");

        //再読み込み不能時のメッセージが表示されていたら一旦削除
        try {
            // The overlay is removed just as in displayWeather, so a retry starts without the old
            // message.
            View notFoundRetry = outerLayout.findViewById(R.id.not_found_retry);
            if (notFoundRetry != null)
                outerLayout.removeView(notFoundRetry);
        } catch (Exception e) {
        }

        // get(...).toString() accepts a coordinate stored either as a number or as text; a missing
        // key throws NullPointerException and non-numeric text throws NumberFormatException.
        double lon = Double.parseDouble(getArguments().get("lon").toString());
        double lat = Double.parseDouble(getArguments().get("lat").toString());

        //呼び元に天気情報の読み込みを依頼する
        listener.requestWeatherByLocation(lon, lat, "weatherInfoByLocation");
    }

    /*
     * 再読み込み不能時のメッセージを表示する
     */
    public void loadWeatherInfoFailure(String dataset) {
        String.format("loadWeatherInfoFailure dataset=%s", dataset);

        try {
            // Inflated with no parent, so the root's own layout attributes are dropped and the
            // FrameLayout applies its default layout parameters when the view is added.
            View notFoundRetry = getActivity().getLayoutInflater().inflate(R.layout.not_found_retry, null);
            // As the last child of the FrameLayout, the overlay is drawn on top of the forecast
            // views.
            outerLayout.addView(notFoundRetry);

            // Lookups go through outerLayout, so the first matching message and button under it
            // are the ones taken.
            messageView = (TextView)outerLayout.findViewById(R.id.mes_not_found);
            retryButton =  (Button)outerLayout.findViewById(R.id.bt_not_found_retry);
            retryButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry reruns loadWeatherInfo, which removes this overlay before
                            // asking the host again.
                            loadWeatherInfo();
                        }
                    }
            );
        } catch (Exception e) {
            // Any failure while building the overlay is swallowed, and no retry control is shown.
            String.format("loadWeatherInfoFailure cannot display not_found retry");
        }
    }
}
