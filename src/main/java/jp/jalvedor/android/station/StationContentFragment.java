/*
 * Shows the extra content for a station or a spot, chosen by the data_type argument. For "st",
 * onCreate counts the enabled tabs and assigns the static tab indices. onViewCreated then reuses
 * or builds one child fragment per tab, binds them to a ViewPager through ViewPagerAdapter and
 * links the TabLayout. Page changes update the toolbar title, start lazy loading and toggle the
 * Twitter bottom sheet. Any other type shows a single StationInfoFragment in a container. The host
 * activity must implement the three listener interfaces, and the arguments must carry data_type
 * plus the keys updateToolBarTitle reads.
 */
package jp.jalvedor.android.station;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.photo.PhotoGridFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.twitter.TwitterFragment;
import jp.jalvedor.android.weather.WeatherFragment;

/**
 * 駅コンテンツを表示する Fragment
 */
public class StationContentFragment extends Fragment {

    /**
     * Set from the context in onAttach; updateToolBarTitle, initTabIcons and onStart all read it,
     * so they need the fragment to be attached.
     */
    private Activity activity = null;
    private CommonSurface commonSurface = null;

    /** 駅名表示リスナー */
    private SetToolBarTitleListener toolBarTitleListener;

    /** ビューページ変更リスナ */
    private OnPageChangeListener pageChangeListener;

    /** 駅内情報 */
    public StationInfoFragment stationInfoFragment = null;
    /** 駅撮影画像 */
    public PhotoGridFragment photoGridFragment = null;
    /** 駅天気情報 */
    public WeatherFragment weatherFragment = null;
    /** 駅Twitter情報 */
    public TwitterFragment twitterFragment = null;

    /** TwitterBottomSheet を開くリスナ */
    private OpenBottomSheetTwitterListener openBottomSheetListener;
    /** TwitterBottomSheet を閉じるリスナ */
    private CloseBottomSheetTwitterListener closeBottomSheetListener;

    /** 付加情報ビュー */
    public TabLayout tabLayout = null;

    /** ビューページ */
    public ViewPager viewPager = null;

    /** ルートビュー */
    public View rootView;

    /** タブ件数 */
    public int tabCount = 0;
    /** タブインデックス:駅内情報 */
    public static int infoTabIndex;
    /** タブインデックス:駅周辺観光スポット */
    public static int sightseeingTabIndex;
    /** タブインデックス:駅撮影画像 */
    public static int photoTabIndex;
    /** タブインデックス:駅天気予報 */
    public static int weatherTabIndex;
    /** タブインデックス:駅Twitter */
    public static int twitterTabIndex;

    /**
     * Runs before onCreate and onCreateView. It casts the context to Activity and throws
     * ClassCastException when the host lacks any of the three listener interfaces, so a wrong host
     * fails at attach time instead of at the first page change.
     */
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        activity = (Activity)context;
        commonSurface = new CommonSurface(context);
        if (! (context instanceof SetToolBarTitleListener)) {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        } else {
            toolBarTitleListener = (SetToolBarTitleListener) context;
        }
        if (! (context instanceof OpenBottomSheetTwitterListener)) {
            throw new ClassCastException("context が OpenBottomSheetTwitterListener を実装していません.");
        } else {
            openBottomSheetListener = (OpenBottomSheetTwitterListener) context;
        }
        if (! (context instanceof CloseBottomSheetTwitterListener)) {
            throw new ClassCastException("context が CloseBottomSheetTwitterListener を実装していません.");
        } else {
            closeBottomSheetListener = (CloseBottomSheetTwitterListener) context;
        }

    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps tabCount and the child fragment fields across configuration
        // changes.
        setRetainInstance(true);

        // A tabCount above zero means this instance has already counted its tabs, so counting is
        // skipped and tabCount cannot grow past the real number of tabs.
        if (tabCount > 0){
            // すでにインデクスが初期化されている場合は何もしない。
            String.format("initTabIndex iTabCount=%d", tabCount);
        } else {
            // The arguments must contain data_type; Bundle.get returns null for a missing key, and
            // toString then throws NullPointerException.
            String dataType = getArguments().get("data_type").toString();

            // インデクスがまだ初期化されていない場合はここで実行。
            infoTabIndex = tabCount;
            // Indices are handed out in display order by incrementing tabCount after each use.
            // With photo and Twitter both enabled this gives info 0, photo 1, weather 2, Twitter 3
            // and tabCount 4. With photo off it gives info 0, weather 1, Twitter 2 and tabCount 3.
            tabCount++;

            // 駅の場合
            if (dataType.equals("st")) {
                // 駅撮影画像タブ
                if (getResources().getBoolean(R.bool.func_photo)) {
                    // The indices are static, so all instances share them, and the last instance
                    // to count its tabs decides their values.
                    photoTabIndex = tabCount;
                    tabCount++;
                }
                // 駅天気情報タブ
                weatherTabIndex = tabCount;
                // The weather tab has no feature switch, so a station always gets at least the
                // info and weather tabs.
                tabCount++;
                // 駅Twitterタブ
                if (getResources().getBoolean(R.bool.func_twitter)) {
                    twitterTabIndex = tabCount;
                    tabCount++;
                }
            }
            String.format("initTabIndex iTabCount=%d", tabCount);

            // 写真タブ位置を保存
            final SharedPreferences.Editor editor = PreferenceManager.
                    getDefaultSharedPreferences(getActivity()).edit();
            // commit writes synchronously, and photo_position goes back to -1 each time the
            // indices are computed.
            editor.putInt("photo_position", -1);
            editor.commit();
            String.format("initTabIndex save preferences photo_position=%d", -1);
        }
    }

    /**
     * Only inflates the layout and stores it in rootView; onViewCreated looks up views in
     * rootView, so it depends on this step.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // データ種別を取得。
        final String dataType = getArguments().get("data_type").toString();

        String.format("onCreateView data_type=%s", dataType);
        // 駅の場合
        if (dataType.equals("st")) {
            // 付加情報
            rootView = inflater.inflate(R.layout.fr_station_content, container, false);
        } else {
            // 観光地/商業施設画面表示
            rootView = inflater.inflate(R.layout.fr_station_content_spot, container, false);
        }

        return rootView;
    }

    @Override
    public final void onViewCreated(final View v, final Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);

        // データ種別を取得。
        final String dataType = getArguments().get("data_type").toString();

        // 駅の場合
        if (dataType.equals("st")) {
            // 既に作成済みのフラグメントがある場合はそれを使用する。
            final FragmentManager fm = getChildFragmentManager();
            // Walks every tab index. A child fragment the child FragmentManager already holds,
            // such as one restored after recreation, is reused; otherwise a new one is built with
            // this fragment's arguments.
            for (int i = 0; i < tabCount; i++) {
                // すでに同じIDでフラグメントが生成されているか検索する。
                final String tag  = "android:switcher:" + R.id.view_pager + ":" + i;
                String.format("initViewsStation tag(%d)=%s", i, tag);
                // The tag built above matches the one FragmentPagerAdapter gives the fragments it
                // adds: the pager view id, then the item id, which here equals the position. So
                // this lookup finds pages the adapter added earlier.
                Fragment fragment = fm.findFragmentByTag(tag);
                if (fragment != null) {
                    String.format("initViewsStation fragment(%d) is already existing", i);
                    // The index tests run in this fixed order, and a static index that was never
                    // assigned keeps its default of 0. Position 0 therefore always resolves to the
                    // info tab first.
                    if (i == infoTabIndex) {
                        // 駅内情報
                        stationInfoFragment = (StationInfoFragment) fragment;

                    } else if (i == sightseeingTabIndex) {
                        // 駅周辺観光スポット（使用していない）

                    } else if (i == photoTabIndex) {
                        // 駅撮影画像
                        photoGridFragment = (PhotoGridFragment) fragment;

                    } else if (i == weatherTabIndex) {
                        // 駅天気情報
                        weatherFragment = (WeatherFragment) fragment;

                    } else if (i == twitterTabIndex) {
                        // 駅Twitter情報
                        twitterFragment = (TwitterFragment) fragment;

                    }
                } else {
                    String.format("initViewsStation fragment(%d) is not existing", i);
                    if (i == infoTabIndex) {
                        // 駅内情報
                        stationInfoFragment = new StationInfoFragment();
                        stationInfoFragment.setArguments(getArguments());

                    } else if (i == sightseeingTabIndex) {
                        // 駅周辺観光スポット（使用していない）

                    } else if (i == photoTabIndex) {
                        // 駅撮影画像
                        photoGridFragment = new PhotoGridFragment();
                        photoGridFragment.setArguments(getArguments());

                    } else if (i == weatherTabIndex) {
                        // 駅天気情報
                        weatherFragment = new WeatherFragment();
                        weatherFragment.setArguments(getArguments());

                    } else if (i == twitterTabIndex) {
                        // 駅Twitter情報
                        twitterFragment = new TwitterFragment();
                        twitterFragment.setArguments(getArguments());

                    }
                }
            }

            // TABの取得
            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

            // ViewPagerの取得
            viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);

            // The adapter takes its pages from the fields filled in the loop, so the loop must
            // finish first. It uses the same child FragmentManager that the tag lookup searched.
            ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(adapter);

            // TabLayoutとViewPagerを連携
            tabLayout.setupWithViewPager(viewPager);

            // タブにアイコンを設定
            initTabIcons();

            // ページ変更時のアクションをリスナに設定
            pageChangeListener = new OnPageChangeListener();
            // onPageSelected does not fire for the page shown first, so the title is set by hand
            // next. A new listener reports position 0, the info tab, whose title gets no prefix.
            viewPager.addOnPageChangeListener(pageChangeListener);

            // タイトルの設定
            updateToolBarTitle(pageChangeListener.getCurrentPage());

        } else {
            // 観光地/商業施設情報表示。
            // 既に作成済みのフラグメントがある場合は何もしない。
            final FragmentManager fm = getChildFragmentManager();
            // The transaction is started here but committed only when a new fragment is added.
            FragmentTransaction ft = fm.beginTransaction();
            // すでに同じタグでフラグメントが生成されているか検索する。
            final String tag  = getResources().getString(R.string.fr_station_info_tag);
            Fragment fragment = fm.findFragmentByTag(tag);
            // When the tagged fragment is already present it is left in place, so it keeps its
            // state instead of being replaced by a new instance.
            if (fragment == null) {
                // 観光地/商業施設画面表示
                stationInfoFragment = new StationInfoFragment();
                stationInfoFragment.setArguments(getArguments());
                ft.replace(R.id.st_content_container, stationInfoFragment, tag);
                ft.commit();
            }
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // func_ga turns analytics off completely. When it is on, each start sends one screen view
        // named after this class's simple name.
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
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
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

    /**
     * ViewPagerのアダプタ。
     * フラグメントクラスを保持しておいてgetItemにより現在の位置に応じたフラグメントを返す。
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment is stored under the page's tag. It
         * returns the instance made or reused in onViewCreated, and null for a position that
         * matches no index.
         */
        @Override
        public final Fragment getItem(final int position) {
            String.format("getItem position=%s", position);
            Fragment fragment = null;
            if (position == infoTabIndex) {
                fragment = stationInfoFragment;
            } else if (position == photoTabIndex) {
                fragment = photoGridFragment;
            } else if (position == weatherTabIndex) {
                fragment = weatherFragment;
            } else if (position == twitterTabIndex){
                fragment = twitterFragment;
            }
            return fragment;
        }

        /**
         * Returning null leaves the tabs made by setupWithViewPager without text, so they show
         * only the icons set by initTabIcons.
         */
        @Override
        public final CharSequence getPageTitle(final int position) {
            return null;
        }

        /**
         * Uses the tabCount from onCreate, so the pager has one page per enabled tab.
         */
        @Override
        public int getCount() {
            return tabCount;
        }
    }

    /**
     * ページ変更リスナ。
     */
    public class OnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Starts at 0 and then holds the last position passed to onPageSelected; getViewPagerIndex
         * reads it.
         */
        private int selectedPosition;

        /**
         * Photo and weather data are loaded only while their data field is still null, so
         * returning to the tab does not reload them. The Twitter bottom sheet is opened only on
         * the Twitter page and closed on every other page.
         */
        @Override
        public final void onPageSelected(final int position) {
            String.format("onPageSelected position=%d", position);
            this.selectedPosition = position;

            // ツールバーのタイトルとして駅名を設定。
            updateToolBarTitle(position);

            if (position == StationContentFragment.photoTabIndex) {
                // 駅撮影画像。
                if (photoGridFragment != null) {
                    // A null photoInfoList means nothing has been loaded yet; after the first load
                    // this call is skipped.
                    if (photoGridFragment.photoInfoList == null) {
                        // 写真情報を読み込む
                        photoGridFragment.loadPhotoInfo();
                    }
                }
                // BottomSheetDialog 非表示
                closeBottomSheetListener.closeBottomSheetTwitter();
            } else if (position == StationContentFragment.weatherTabIndex) {
                // 駅天気情報
                if (weatherFragment != null) {
                    if (weatherFragment.weatherInfo == null) {
                        weatherFragment.loadWeatherInfo();
                    }
                }
                // BottomSheetDialog 非表示
                closeBottomSheetListener.closeBottomSheetTwitter();
            } else if (position == StationContentFragment.twitterTabIndex) {
                // BottomSheetDialog 表示
                openBottomSheetListener.setBottomSheetOpen(true);
                if (twitterFragment != null) {
                    if (twitterFragment.query == "") {
                        twitterFragment.loadStationName();
                    }
                }
            } else {
                // BottomSheetDialog 非表示
                closeBottomSheetListener.closeBottomSheetTwitter();
            }
        }

        // 現在のページを取得。
        public final int getCurrentPage () {
            return this.selectedPosition;
        }
    }

    /**
     * タブにアイコンを設定する
     */
    private void initTabIcons() {
        // Gives each tab the icon for its index, then tints all icons with one colour state list.
        // It must run after setupWithViewPager has created the tabs, because getTabAt is called
        // for every position below tabCount.
        for (int i = 0; i < tabCount; i++) {
            int iconResId = -1;

            if (i == infoTabIndex) {
                // アイコン：情報
                iconResId = R.drawable.ic_tab_info;

            } else if (i == sightseeingTabIndex) {
                // アイコン：観光スポット
                iconResId = R.drawable.ic_tab_sightseeing;
            } else if (i == photoTabIndex) {
                // アイコン：写真
                iconResId = R.drawable.ic_tab_photo;
            } else if (i == weatherTabIndex) {
                // アイコン：天気
                iconResId = R.drawable.ic_tab_weather;
            } else if (i == twitterTabIndex) {
                // アイコン：Twitter
                iconResId = R.drawable.ic_tab_twitter;
            }
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setIcon(iconResId);
        }

        final ColorStateList csl;
        // The getColorStateList overload that takes a theme exists from API 23; older releases use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            csl = getResources().getColorStateList(R.color.color_ic_tab, activity.getTheme());
        } else {
            //noinspection deprecation
            csl =  getResources().getColorStateList(R.color.color_ic_tab);
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            final Drawable icon = tab.getIcon();
            if (icon != null) {
                // DrawableCompat.wrap lets setTintList work on releases without built-in tinting.
                // The tint is applied to the wrapper, so the wrapper has to be set back on the
                // tab.
                final Drawable wrappedIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTintList(wrappedIcon, csl);
                tab.setIcon(wrappedIcon);
            }
        }
    }

    /**
     * Builds the title from a tab-label prefix plus the place name and passes it to the host
     * together with this fragment's tag. For a station on the weather tab the title is the weather
     * label, then " @", then the unique station name. On the info tab the prefix stays empty and
     * the title is just the name.
     */
    private void updateToolBarTitle(final int position) {

        // ツールバーのタイトルとして駅名を設定。
        String.format("setToolBarTitle position=%d", position);

        // データ種別を取得。
        final String dataType = getArguments().get("data_type").toString();

        String title = "";
        // 現在の位置情報で処理を変える。
        if (position == infoTabIndex) {
            // 駅内情報
        } else if (position == photoTabIndex) {
            // 駅写真
            title = activity.getResources().getString(R.string.st_content_tab_photo) + " @";
        } else if (position == weatherTabIndex) {
            // 駅天気
            title = activity.getResources().getString(R.string.st_content_tab_weather) + " @";
        } else if (position == twitterTabIndex) {
            // 駅twitter
            title = activity.getResources().getString(R.string.st_content_tab_twitter) + " @";
        }
        // 駅の場合
        if (dataType.equals("st")) {
            // 駅名取得
            final String stationName = getArguments().get("station_name").toString();
            // 駅ユニーク名
            String stationUnique = getArguments().get("station_unique").toString();

            // ユニーク駅名にする。
            stationUnique = CommonSurface.getStationUniqueWithoutPrefName(stationUnique, getArguments().get("pref_name").toString());
            // 駅ユニーク名
            stationUnique = CommonSurface.getStationUniqueName(
                    stationName, stationUnique, getArguments().get("station_kind").toString());

            // The appended name is built in two steps: station_unique and pref_name go to
            // getStationUniqueWithoutPrefName, then that result, station_name and station_kind go
            // to getStationUniqueName. All four keys must be in the arguments, or toString throws.
            title = title + stationUnique;
        }
        // ツールバータイトルを観光地/商業施設名に変更。
        else {
            // Spot content needs spot_name in the arguments instead of the station keys.
            final String spotName = getArguments().get("spot_name").toString();
            title = title + spotName;
        }
        String.format("setToolBarTitle title=%s", title);

        // Fragment Tag設定
        final String tag = getResources().getString(R.string.fr_station_content_tag);

        // ツールバータイトルの設定
        toolBarTitleListener.setToolBarTitle(title, tag);
    }

    /**
     * Implemented by the host activity; onAttach rejects any context that does not implement it.
     */
    public interface SetToolBarTitleListener {
        void setToolBarTitle(String title, String tag);
    }

    /**
     * 現在表示しているページのインデックスを取得する。
     */
    public int getViewPagerIndex(){
        // Returns -1 while no page listener exists, which is the case for spot content and before
        // onViewCreated. Otherwise it returns the last selected page, which stays 0 until the user
        // switches.
        int index = -1;
        if (pageChangeListener != null) {
            index = pageChangeListener.getCurrentPage();
        }
        String.format("getViewPagerIndex index=%d", index);
        return index;
    }


    /**
     *  BottomSheetDialog を開く為のリスナ
     *  ※ StationContentFragment オブジェクトが読み込まれている Activity で実装されている必要あり。
     */
    public interface OpenBottomSheetTwitterListener {
        /**
         * Called with true only when the Twitter page is selected.
         */
        void setBottomSheetOpen(boolean bottomSheetDialogShow);
    }

    /**
     *  BottomSheetDialog を閉じる為のリスナ
     *  ※ StationContentFragment オブジェクトが読み込まれている Activity で実装されている必要あり。
     */
    public interface CloseBottomSheetTwitterListener {
        /**
         * Called whenever a page other than Twitter is selected.
         */
        void closeBottomSheetTwitter();
    }
}
