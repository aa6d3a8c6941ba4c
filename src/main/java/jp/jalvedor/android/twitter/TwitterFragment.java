/*
 * Shows a Twitter search timeline in a fragment whose host activity must supply login state,
 * station-name lookup and a loading indicator through the three callback interfaces checked in
 * onAttach. displayTimeline searches for the text in the public query field, wraps the resulting
 * SearchTimeline in a list adapter and requests the first page. The adapter is attached and the
 * panel shown only when that page arrives. Pull-to-refresh on either the list or its empty view
 * hides the panel and reruns the search. loadStationName asks the host for the station name again,
 * but only when the user is logged in.
 */
package jp.jalvedor.android.twitter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/*
 * 駅名からのTwitter表示画面のFragment
 */
public class TwitterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    //コンテキスト
    public MainActivity activity;
    public CommonSurface surface;
    /**
     * Inflated in onCreateView and searched by onViewCreated for every child view, so
     * onViewCreated relies on onCreateView having run first.
     */
    private View rootView;
    //外側のLinearLayout
    public LinearLayout outerLayout;
    //Twitter情報
    public String query = "";
    /**
     * Gets its adapter only when a search page loads; onRefresh detaches its empty view so the
     * empty text does not show while reloading.
     */
    private ListView listView;
    private TextView emptyView;
    //検索非該当時の再読み込み用貼り付けビュー
    public TextView notFoundMessage;
    public Button retryButton;
    //広告
    private CommonAd commonAd;
    //呼び元に実装する(イベントへ通知)
    public interface GetTwitterLoginListener {
        /**
         * Returns whether the host considers the user logged in; loadStationName does nothing when
         * this is false.
         */
        public boolean getTwitterLogin();
    }
    public interface LoadStaionNameByStationLister {
        /**
         * Called by loadStationName with the station_cd argument and the dataset tag
         * "twitterStationNameByStation".
         */
        public void requestStationName(String station_cd, String dataset);
    }
    public interface ToggleDisplayLoadingDialogLister {
        /**
         * Called with true when a search starts and with false from both the success and the
         * failure callback.
         */
        public void showLoading(boolean isShow);
    }
    private GetTwitterLoginListener twitterLoginListener;
    private LoadStaionNameByStationLister stationNameListener;
    private ToggleDisplayLoadingDialogLister loadingDialogListener;
    //スワイプリフレッシュ
    public SwipeRefreshLayout listRefresh;
    /**
     * Two SwipeRefreshLayouts wrap the list and its empty view, so a pull works whether or not
     * tweets are shown; both report to this fragment's onRefresh.
     */
    public SwipeRefreshLayout emptyRefresh;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that is not a MainActivity throws ClassCastException here, before the
        // interface checks below run.
        activity = (MainActivity)context;
        surface = new CommonSurface(context);

        // The three host interfaces are checked in turn and the first missing one aborts
        // attachment; with a retained instance this runs again for each new activity, so the
        // listeners follow the current host.
        if (!(context instanceof GetTwitterLoginListener)) {
            throw new ClassCastException("context が GetTwitterLoginListener を実装していません.");
        }
        twitterLoginListener = (GetTwitterLoginListener)context;
        if (!(context instanceof LoadStaionNameByStationLister)) {
            throw new ClassCastException("context が LoadStaionNameByStationLister を実装していません.");
        }
        stationNameListener = (LoadStaionNameByStationLister)context;
        if (!(context instanceof ToggleDisplayLoadingDialogLister)) {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }
        loadingDialogListener = (ToggleDisplayLoadingDialogLister)context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_twitter, container, false);

        return rootView;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps query and the listener fields alive across activity
        // recreation, which lets onResume redraw without a new lookup.
        super.onCreate(savedInstanceState);

        //画面回転時もインスタンスを保持する
        setRetainInstance (true);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String.format("initViews");
        // rootView is the same view that onCreateView returned, which is also the view passed in
        // here.
        outerLayout = (LinearLayout)rootView.findViewById(R.id.twitter_outer);
        listView = (ListView)rootView.findViewById(R.id.twitter_list);
        emptyView = (TextView)rootView.findViewById(R.id.twitter_list_empty);

        //スワイプリフレッシュ
        listRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_list);
        // Both layouts share this fragment as listener, so onRefresh cannot tell which one was
        // pulled.
        listRefresh.setOnRefreshListener(this);

        emptyRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_empty);
        emptyRefresh.setOnRefreshListener(this);

        //バナー広告
        commonAd = new CommonAd(activity, rootView);
        // Ad setup needs the inflated rootView, so it waits until the view exists.
        commonAd.initAd("main");
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onResume() {
        //読み込み済であれば表示させる
        if (getArguments() != null && getArguments().containsKey("dataset")
               &&  query != "") {
            // Redraws the timeline on each resume once the arguments hold a dataset key and query
            // has been changed from its initial value.
            displayTimeline();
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
     * Twitterからのツイート読み込み完了後、描画
     */
    public void displayTimeline() {
        String.format("dispTimeline twitterQuery=%s", query);
        // With the initial empty query no search is made, but the refresh spinners below are still
        // stopped.
        if (query != "") {
            final TweetTimelineListAdapter adapter;

            loadingDialogListener.showLoading(true);

            // Both codes keep only their first two characters, so a locale language code or
            // mother_lang_cd string shorter than two characters throws
            // StringIndexOutOfBoundsException.
            String sLangageCode = CommonSurface.getLanguageCodeFromLocale().substring(0, 2);
            String motherLangCode = activity.getResources().getString(R.string.mother_lang_cd).substring(0, 2);
            String.format("dispTimeline current_lang_cd=%s mother_lang_cd=%s", sLangageCode, motherLangCode);

            //チェックイン投稿を除外する
            String sQuery = query + " -\"I'm at \"";
            String.format("dispTimeline sQuery=%s", sQuery);

            //データのロード(コールバックをセット)
            final SearchTimeline.Builder tweetBuilder = new SearchTimeline.Builder();
            final SearchTimeline timeline = tweetBuilder.query(sQuery).build();

            final TweetTimelineListAdapter.Builder builder = new TweetTimelineListAdapter.Builder(activity);
            // The adapter is built here but attached to the list only in success, so a failed
            // first page leaves whatever adapter the list already had.
            adapter = builder.setTimeline(timeline).build();

            Callback<TimelineResult<Tweet>> callback;
            callback = new Callback<TimelineResult<Tweet>>() {
                // Runs when the page requested by timeline.next arrives; this is the only place
                // the outer layout is made visible again, undoing the INVISIBLE state set by
                // onRefresh.
                @Override
                public void success(Result<TimelineResult<Tweet>> result) {
                    //プログレスバー表示終了
                    loadingDialogListener.showLoading(false);

                    //完了
                    listView.setAdapter(adapter);
                    listView.setEmptyView(emptyView);
                    outerLayout.setVisibility(View.VISIBLE);
                }
                // On failure only the loading indicator is hidden; the outer layout keeps its
                // current visibility, so after onRefresh it stays INVISIBLE.
                @Override
                public void failure(TwitterException e) {
                    //プログレスバー表示終了
                    loadingDialogListener.showLoading(false);
                }
            };

            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    String.format("dispTimeline onChanged count=%d", adapter.getCount());
                }
                @Override
                public void onInvalidated() {
                    String.format("dispTimeline onInvalidated");
                }
            });
            // A null sinceId puts no lower bound on tweet ids, so the newest matching tweets are
            // requested; the result goes to the callback above.
            timeline.next(null, callback);
        }

        //スワイプの状態更新を停止
        if (listRefresh.isRefreshing())
            listRefresh.setRefreshing(false);
        // This runs right after the request is issued, not when it completes, so only the loading
        // dialog shows progress during the load; listRefresh and emptyRefresh must already be set,
        // so displayTimeline needs onViewCreated to have run.
        if (emptyRefresh.isRefreshing())
            emptyRefresh.setRefreshing(false);

    }


    /*
     * スワイプリフレッシュ：ツイートの読み込み
     */
    @Override
    public void onRefresh() {
        //一旦もろもろ非表示に
        listView.setEmptyView(null);
        // The layout comes back only through a successful load.
        outerLayout.setVisibility(View.INVISIBLE);

        displayTimeline();
    }


    /*
     * 検索条件読み込みボタン処理
     */
    public void loadStationName() {
        String.format("loadStationName");

        //再読み込み不能時のメッセージが表示されていたら一旦削除
        try {
            // The catch swallows any exception, including one from outerLayout still being null
            // before onViewCreated, so the login check and the request below still run.
            View notFoundRetry = outerLayout.findViewById(R.id.not_found_retry);
            if (notFoundRetry != null)
                outerLayout.removeView(notFoundRetry);
        } catch (Exception e) {
        }

        //Twitterログイン済みの場合のみ実行
        if (twitterLoginListener.getTwitterLogin()) {
            // getArguments() must be non-null here; a missing station_cd key gives null, which is
            // passed to the host as is.
            String station_cd = getArguments().getString("station_cd");

            stationNameListener.requestStationName(station_cd, "twitterStationNameByStation");
        }
    }

}
