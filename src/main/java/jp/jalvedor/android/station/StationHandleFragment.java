/*
 * Shows a clickable handle bar for a station or a spot and opens its content through the host.
 * onAttach checks that the host implements four listener interfaces, and onCreateView inflates the
 * bar and sets its icon. On first display, onResume either clears the back stack when no data_type
 * was passed, or fills the bar through CommonSurface.dispStationHandle and may open the content at
 * once. openStationContent copies the place's arguments into a one-entry list of string maps and
 * sends it, with a dataset keyword, to DispStationContentListener. openContentFlag records that
 * this has happened.
 */
package jp.jalvedor.android.station;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;

/**
 * 駅ハンドルを表示する Fragment
 */
public class StationHandleFragment extends Fragment {

    /**
     * Matches, at the start of the text, a run of digits, then letters or hyphens, an underscore
     * and more digits, capturing each run; for example "12AB_3" gives the groups 12, AB and 3.
     */
    private static final Pattern STATION_CODE_PATTERN = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

    private Activity activity = null;
    private CommonSurface commonSurface = null;

    /**
     * Set to true by openStationContent and never cleared in this class. Together with the
     * retained instance, this means onResume opens content automatically at most once per
     * fragment.
     */
    private boolean openContentFlag = false;

    /** 駅情報ロードリスナー */
    private LoadStationInfoListener loadStationInfoListener;

    /** 駅コンテンツ表示リスナー */
    private DispStationContentListener dispStationContentListener;

    /** フラグメントクリアバックスタックリスナ */
    private ClearBackStackFragmentsListener clearBackStackFragmentsListener;

    /** Toastリスナ */
    private ToastListener toastListener;

    /** ハンドル全体 */
    public LinearLayout handleLayout = null;

    /** ハンドルアイコン */
    public ImageView handleIcon;

    /** 駅名テキスト */
    public TextView stationNameText = null;

    /** ルートビュー */
    public View rootView = null;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Reads activity, so it relies on onAttach having run first, as the fragment lifecycle
        // requires.
        rootView = inflater.inflate(R.layout.fr_station_handle, container, false);

        // 駅ハンドルの表示
        handleLayout = (LinearLayout) rootView.findViewById(R.id.st_handle);
        handleIcon = (ImageView) rootView.findViewById(R.id.st_handle_ic);
        stationNameText = (TextView) rootView.findViewById(R.id.st_handle_station_name_u);

        String identifierName = "drawable/ic_handle_open";

        // Looks up the icon by resource name; getIdentifier returns 0 when no drawable has that
        // name.
        int identifier = activity.getResources().getIdentifier(identifierName, "drawable",
                activity.getPackageName());

        handleIcon.setImageDrawable(activity.getResources().getDrawable(identifier));

        // 駅ハンドルのリスナを設定。
        handleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Each tap calls openStationContent again, so the content is sent to the host
                // again on every tap.
                openStationContent();
            }
        });

        return rootView;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onAttach(final Context context) {
        // Throws ClassCastException unless the host implements all four listener interfaces,
        // including those that declare no methods.
        super.onAttach(context);
        activity = (Activity)context;
        commonSurface = new CommonSurface(context);
        // 選択された駅の情報をロードするためのリスナ。
        if (! (context instanceof LoadStationInfoListener)) {
            throw new ClassCastException("context が LoadStationInfoListener を実装していません.");
        } else {
            loadStationInfoListener = (LoadStationInfoListener) context;
        }
        // 駅の付加情報を取得して表示するためのリスナ。
        if (! (context instanceof DispStationContentListener)) {
            throw new ClassCastException("context が DispStationContentListener を実装していません.");
        } else {
            dispStationContentListener = (DispStationContentListener) context;
        }
        if (! (context instanceof ClearBackStackFragmentsListener)) {
            throw new ClassCastException("context が ClearBackStackFragmentsListener を実装していません.");
        } else {
            clearBackStackFragmentsListener = (ClearBackStackFragmentsListener) context;
        }
        if (! (context instanceof ToastListener)) {
            throw new ClassCastException("context が ToastListener を実装していません.");
        } else {
            toastListener = (ToastListener) context;
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps openContentFlag. When the view is rebuilt after a
        // configuration change, onResume therefore does not open the content a second time.
        setRetainInstance(true);
    }

    /**
     * 駅の付加情報を表示する。
     */
    public final void openStationContent() {
        // データ種別を取得。
        final String dataType = getArguments().get("data_type").toString();

        // data_typeの指定の場合は処理を実行する。
        String.format("openStationContent data_type=%s", dataType);
        // An empty data_type sends nothing. The key itself must still be present, or toString
        // throws.
        if (dataType.length() != 0) {
            // 駅コンテンツ表示フラグをON
            openContentFlag = true;

            // 次画のフラグメントに送る引数
            final HashMap<String, String> hmDataType = new HashMap<String, String> ();
            hmDataType.put("data_type", dataType);

            // 駅の場合
            String dataset = "";
            // Any data_type other than "st" is treated as a spot and gets the spot keys and
            // dataset.
            if (dataType.equals("st")) {
                // データセットを設定。
                dataset = "loadLineInfoByHandleStation";
                hmDataType.put("lon", getArguments().get("lon").toString());
                hmDataType.put("lat", getArguments().get("lat").toString());
                // The zoom is an integer resource passed on as a float string, so a value of 15
                // becomes "15.0".
                hmDataType.put("zm", Float.toString(getResources().getInteger(R.integer.st_content_map_zoom_station)));
                hmDataType.put("station_cd", getArguments().get("station_cd").toString());
                hmDataType.put("station_name", getArguments().get("station_name").toString());
                hmDataType.put("station_unique", getArguments().get("station_unique").toString());
                hmDataType.put("station_name_u", getArguments().get("station_name_u").toString());
                hmDataType.put("station_name_a1", getArguments().get("station_name_a1").toString());
                hmDataType.put("station_kind", getArguments().get("station_kind").toString());
                hmDataType.put("station_number_str", getArguments().get("station_number_str").toString());
                hmDataType.put("pref_name", getArguments().get("pref_name").toString());
            }
            // 観光地/商業施設の場合
            else {
                dataset = "loadSpotInfoByHandleSpot";
                hmDataType.put("lon", getArguments().get("lon").toString());
                hmDataType.put("lat", getArguments().get("lat").toString());
                hmDataType.put("zm", Float.toString(getResources().getInteger(R.integer.st_content_map_zoom_spot)));
                hmDataType.put("spot_cd", getArguments().get("spot_cd").toString());
                hmDataType.put("spot_name", getArguments().get("spot_name").toString());
                hmDataType.put("spot_kind", getArguments().get("spot_kind").toString());
                hmDataType.put("spot_kind_name", getArguments().get("spot_kind_name").toString());
                hmDataType.put("pref_name", getArguments().get("pref_name").toString());
            }
            // The receiver takes a list of maps; here the list always holds exactly one entry
            // describing this place.
            final ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
            result.add(hmDataType);

            // 駅コンテンツを表示するリスナを呼ぶ。
            dispStationContentListener.dispStationContent(result, dataset);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Sends one screen view per start, named after this class, and only when func_ga is on.
        if(getResources().getBoolean(R.bool.func_ga)) {
            // Get tracker.
            final App application = (App)activity.getApplication();
            final Tracker t = application.getTracker(
                    App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            t.enableAdvertisingIdCollection(true);
            // Set screen name.
            t.set("&cd", getClass().getSimpleName());
            // Send a screen view.
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public final void onActivityCreated(final Bundle currentState) {
        super.onActivityCreated(currentState);
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public final void onResume() {
        // The block runs only while stationNameText is empty. Once the text has been set, later
        // resumes of the same view skip it entirely.
        super.onResume();

        // 初期表示時のみ処理する。
        if (stationNameText.getText().length() <= 0) {
            // With no arguments or no data_type there is nothing to show, so the host is asked to
            // clear the back stack instead.
            if (getArguments() == null || ! getArguments().containsKey("data_type")) {
                // バックスタックのフラグメントをクリアする。
                clearBackStackFragmentsListener.clearBackStackFragments();
            } else {
                String.format("onResume data_type=%s bOpenContentFlg=%s",
                        getArguments().get("data_type").toString(), openContentFlag ? "true" : "false");

                // データを読み込んで駅ハンドルを表示する。
                String.format("dispStationHandle");
                // Needs rootView from onCreateView and activity from onAttach.
                CommonSurface.dispStationHandle(getArguments(), rootView, activity);
                rootView.findViewById(R.id.st_handle);

                // 駅コンテンツが表示されていない場合、データセットに応じた処理を実行。
                if (!openContentFlag) {
                    // データセットがある場合は、開く処理を実行。
                    if (getArguments().containsKey("dataset")) {
                        String dataset = getArguments().get("dataset").toString();

                        String.format("onResume dataset=%s", dataset);
                        // Only the value "stationInfoByOtherStation" opens content automatically.
                        // Any other value, or no dataset at all, leaves the bar closed until it is
                        // tapped.
                        switch (dataset) {
                            // 駅詳細画面からの別駅設定の場合。
                            case "stationInfoByOtherStation":
                                // 開く処理を実行。
                                openStationContent();
                                break;

                            default:
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    Timer timer = null;

    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that constructs
     * the fragment.
     */
    Handler handler = new Handler();

    /**
     * Toastリスナ。
     */
    public interface ToastListener {
    }

    /**
     * 選択された駅の情報をロードするためのリスナ。
     */
    public interface LoadStationInfoListener {
    }

    /**
     * 選択された駅の情報を表示するためのリスナ。
     */
    public interface DispStationContentListener {

        /**
         * FragmentがアタッチされたActivityから駅情報を表示するために呼ばれる。
         *
         * @param result 表示する駅/観光地の情報。
         * @param dataset データセットキーワード。
         */
        void dispStationContent(ArrayList<HashMap<String,String>> result, String dataset);
    }

    /**
     * Fragmentクリアバックスタックリスナ。
     */
    public interface ClearBackStackFragmentsListener {

        /**
         * FragmentがアタッチされたActivityからフラグメントクリアバックスタックを呼び出す。
         */
        void clearBackStackFragments();
    }
}
