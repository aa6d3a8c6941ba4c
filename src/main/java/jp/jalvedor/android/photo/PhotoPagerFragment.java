/*
 * Shows a swipeable pager of photos described by a list of string maps, with each photo's title
 * and a linked owner name laid over it. onResume either rebuilds the pager from a list it already
 * holds, or asks the host activity to load photos for the lon and lat in the arguments.
 * setPhotoInfoList stores a list and builds the pager from it. The host must implement both nested
 * listener interfaces, which onAttach checks. The selected page is saved under one preference key
 * and restored on rebuild, and the overlay text fades out while a page is dragged.
 */
package jp.jalvedor.android.photo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 写真Pager表示用のフラグメント
 */
public class PhotoPagerFragment extends Fragment {
    // common
    public MainActivity activity;
    /**
     * Inflated in onCreateView and used by onViewCreated for every view lookup, so it is the same
     * view as that method's parameter.
     */
    public View rootView;
    public CommonSurface surface;

    // 広告
    private CommonAd commonAd;

    // view関連
    public FrameLayout outerLayout;
    public Button retryButton;
    public TextView notFoundText;
    private ViewPager photoPager;
    private TextView titleView;
    private TextView ownerView;

    // アニメーション
    private AnimationSet showAnimation;
    private AnimationSet hideAnimation;

    // listener
    private LoadPhotoInfoByLocationListener listener;
    /**
     * Both listeners are the host activity itself, cast in onAttach; they stay null until then.
     */
    private SetToolBarTitleListener listener_callSetToolBarTitle;

    // 画像ロード関連
    DisplayImageOptions displayOptions;

    // 表示する写真情報のリスト
    protected ArrayList<HashMap<String, String>> photoInfoList = null;

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ログ
        String.format("onCreateView");

        // 1. フラグメントのViewを生成
        rootView = inflater.inflate(
                R.layout.fr_photo_pager,
                container,
                false);

        // 2. レイアウトのViewを返す
        return rootView;
    }

    /**
     * Runs before onCreateView, so both listeners are set before onViewCreated and loadPhotoInfo
     * call them.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // This cast runs before the interface checks, so a host that is not a MainActivity fails
        // here with the runtime's own ClassCastException rather than with the messages below.
        activity = (MainActivity) context;
        surface = new CommonSurface(context);

        // 1. リスナー実装ミスがないようにする
        if (context instanceof LoadPhotoInfoByLocationListener) {
            // 2. リスナーを取得
            listener = (LoadPhotoInfoByLocationListener) context;
        } else {
            // Failing at attach makes a host without this interface break at once, instead of when
            // loadPhotoInfo first calls the listener.
            throw new ClassCastException(
                    "context " +
                            "が " +
                            "LoadPhotoInfoByLocationListener を実装していません.");
        }

        // 3. リスナー実装ミスがないようにする
        if (context instanceof SetToolBarTitleListener) {
            // 4. リスナーを取得
            listener_callSetToolBarTitle =
                    (SetToolBarTitleListener) context;
        } else {
            // The same check for the listener that onViewCreated calls to set the toolbar title.
            throw new ClassCastException(
                    "context " +
                            "が " +
                            "SetToolBarTitleListener を実装していません.");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // setRetainInstance(true) below keeps this instance, and with it photoInfoList, across
        // activity re-creation, so onResume can rebuild the pager without a new load.
        super.onCreate(savedInstanceState);

        // リテインを使う
        setRetainInstance(true);

        // These options apply to every page: a null or empty URL shows the empty drawable and a
        // failed load shows the error drawable. The view is cleared first, so a page never shows
        // an earlier image while loading. Images are cached on disk, scaled exactly to the view,
        // rotated per EXIF and faded in over 300 ms.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.ic_photo_empty);
        builder.showImageOnFail(R.drawable.ic_photo_error);
        builder.resetViewBeforeLoading(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, so a 2000 by 1500 photo decodes
        // to about 6 MB instead of 12 MB, with no alpha channel.
        builder.bitmapConfig(Bitmap.Config.RGB_565); // Bitmap config
        builder.considerExifParams(true);
        builder.displayer(new FadeInBitmapDisplayer(300));
        displayOptions = builder.build();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews
        String.format("initViews");
        outerLayout = (FrameLayout) rootView.findViewById(R.id.photo_pager_outer);

        // 1.ViewPagerのインスタンスを生成
        photoPager = (ViewPager) rootView.findViewById(R.id.pager);

        // 写真のタイトルとOwnerの表示
        titleView = (TextView) rootView.findViewById(R.id.photo_title);
        ownerView = (TextView) rootView.findViewById(R.id.photo_owner);
        // Without LinkMovementMethod, the anchor built by setPhotoInfoText would render but would
        // not respond to taps.
        ownerView.setMovementMethod(LinkMovementMethod.getInstance());

        // PhotoPagerスクロールリスナー
        photoPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                String.format("onPageScrollStateChanged state=%d", state);

                // Dragging hides the overlay and idle shows it; the settling state in between
                // changes nothing, so the text stays hidden until the page comes to rest.
                if(ViewPager.SCROLL_STATE_DRAGGING == state){
                    String.format("onPageScrollStateChanged scroll start", state);
                    setInfoVisibility(false);
                }else if(ViewPager.SCROLL_STATE_IDLE == state){
                    String.format("onPageScrollStateChanged scroll end", state);
                    setInfoVisibility(true);
                }
            }

            @Override
            public void onPageSelected(int position) {
                String.format("setOnPageChangeListener position=%d", position);

                setPhotoInfoText(position);

                // preference保存
                Context context = getActivity();
                // The index is stored under one key for every station and spot, so the next list
                // shown also starts at this index, or at 0 if that list is shorter.
                SharedPreferences.Editor editor =
                        PreferenceManager.
                                getDefaultSharedPreferences(context)
                                .edit();
                editor.putInt("photo_position", position);
                // commit writes synchronously on the UI thread and returns only after the value is
                // stored.
                editor.commit();

                String.format("onPageSelected save preferences photo_position=%d", position);
            }
        });

        // 広告
        commonAd = new CommonAd(activity, rootView);
        CommonAd.initAd("main");

        // アニメーションオブジェクトを作成
        AlphaAnimation alphaAnimationShow = new AlphaAnimation(0.0f, 1.0f);
        // Show fades from transparent to opaque while sliding 20 pixels down into place, both over
        // 250 ms; hide runs the reverse, fading out while moving 20 pixels up.
        alphaAnimationShow.setDuration(250L);
        TranslateAnimation translateAnimationShow = new TranslateAnimation(
                0.0f, 0.0f, -20.0f, 0.0f);
        translateAnimationShow.setDuration(250L);

        AlphaAnimation alphaAnimationHide = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimationHide.setDuration(250L);
        TranslateAnimation translateAnimationHide = new TranslateAnimation(
                0.0f, 0.0f, 0.0f, -20.0f);
        translateAnimationHide.setDuration(250L);

        // false lets each child keep its own interpolator instead of sharing the set's.
        showAnimation = new AnimationSet(false);
        showAnimation.addAnimation(alphaAnimationShow);
        showAnimation.addAnimation(translateAnimationShow);

        hideAnimation = new AnimationSet(false);
        hideAnimation.addAnimation(alphaAnimationHide);
        hideAnimation.addAnimation(translateAnimationHide);

        // タイトルセット
        String.format("setToolBarTitle");
        // data_type must be in the arguments, plus either the three station keys when it is "st"
        // or spot_name for any other value; a missing key makes toString throw a
        // NullPointerException.
        String dataType =
                getArguments().get("data_type").toString();
        // The title is the photo tab label followed by " @" and then either the name
        // CommonSurface.getStationUniqueName returns for a station or the spot name.
        String toolbarTitle =
                activity.getResources().getString(R.string.st_content_tab_photo) +
                        " @";
        if (dataType.equals("st")) {
            toolbarTitle +=
                    CommonSurface.getStationUniqueName(getArguments().get("station_name").toString(),
                            getArguments().get("station_unique").toString(),
                            getArguments().get("station_kind").toString());
        } else {
            toolbarTitle +=
                    getArguments().get("spot_name").toString();
        }

        // 1. ToolBarにタイトルをセット&リスナの実装メソッドを呼ぶ
        String.format("setToolBarTitle title=%s", toolbarTitle);

        listener_callSetToolBarTitle.setToolBarTitle(
                toolbarTitle,
                getResources().getString(R.string.fr_station_content_tag)
        );
    }

    /**
     * 本フラグメントを表示する時の基点となる画像リストをItemsに登録する
     */
    public final void setPhotoInfoList(
            ArrayList<HashMap<String, String>> photoInfoList,
            String dataset) {
        // ログ
        String.format("setPhotoPagerInfo dataset=%s", dataset);

        // 写真リストの表示用Mapに設定
        this.photoInfoList = photoInfoList;

        // 写真PagerInfoを表示する
        initPhotoPager();
    }

    /**
     * Requests photos for the location in the arguments; this is also what the retry click handler
     * runs, after any earlier error view has been removed.
     */
    public final void loadPhotoInfo() {
        // ログ
        String.format("loadPhotoInfo");

        // エラー表示をつけてリトライができてる場合は消す
        try{
            // The catch swallows any failure here, including outerLayout still being null when
            // this runs before onViewCreated.
            View errorView = outerLayout.findViewById(R.id.photo_not_found_retry);
            if (errorView != null) {
                outerLayout.removeView(errorView);
            }
        }catch (Exception e){}

        // 場所情報をセット
        double lon =
                Double.parseDouble(getArguments().get("lon").toString());
        double lat =
                Double.parseDouble(getArguments().get("lat").toString());
        // Longitude goes first and latitude second, matching the interface's parameter order.
        listener.loadPhotoInfoByLocation(lon, lat, "photoPagerByLocation");
    }

    /**
     * Container Activityが実装するインターフェース
     */
    public interface LoadPhotoInfoByLocationListener {
        /**
         * The third argument names which screen asked; loadPhotoInfo always passes
         * "photoPagerByLocation".
         */
        public void loadPhotoInfoByLocation(
                double lon,
                double lat,
                String migrationType);
    }

    // 2.リスナ定義
    public interface SetToolBarTitleListener {
        public void setToolBarTitle(String title, String tag);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // IF GAを使う設定が有効の場合のみGA送信
        if (getResources().getBoolean(R.bool.func_ga)) {
            // GAトラッキング作成
            Tracker tracker =
                    ((App) getActivity().getApplication())
                            .getTracker(
                                    App.TrackerName.APP_TRACKER,
                                    getResources().getString(R.string.ga_property_id));
            // Reached only when the func_ga boolean resource is true; advertising ID collection is
            // switched on, and the screen name is set to this class's simple name before the hit
            // is sent.
            tracker.enableAdvertisingIdCollection(true);
            // Set screen name.
            tracker.set(
                    "&cd",
                    getClass().getSimpleName());

            // Send a screen view.
            tracker.send(
                    new HitBuilders.
                            ScreenViewBuilder().
                            build());
        }
    }

    @Override
    public final void onResume() {
        // ログ
        String.format("onResume");

        // Runs on every resume: a list already held, such as one kept by the retained instance,
        // rebuilds the pager with a fresh adapter; otherwise a load is requested from the host.
        if(photoInfoList != null){
            // 写真PagerInfoを表示する
            initPhotoPager();
        }else{
            // 写真Pagerデータロード
            loadPhotoInfo();
        }

        // super
        super.onResume();
    }

    @Override
    public final void onPause() {
        // ログ
        String.format("onPause");

        // super
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // ログ
        String.format("onDestroy");

        // super
        super.onDestroy();

        // アダプタを解放する
        if (photoPager != null) {
            // Detaching the adapter drops the pager's pages, whose click and load listeners hold
            // references back to this fragment.
            photoPager.setAdapter(null);
        }
    }

    /**
     * Needs photoInfoList to be non-null and the views from onViewCreated to exist; each call
     * replaces the adapter, so all pages are rebuilt.
     */
    private void initPhotoPager() {
        String.format("initPhotoPager");

        // エラー表示をつけてリトライができてる場合は消す
        try{
            View errorView = outerLayout.findViewById(R.id.photo_not_found_retry);
            if (errorView != null) {
                outerLayout.removeView(errorView);
            }
        }catch (Exception e){}

        // preferenceから写真表示位置を読み込む
        Context context = getActivity();
        // Falls back to 0, the first photo, when nothing was saved yet or the saved page is past
        // the end of this list.
        int position =
                PreferenceManager.
                        getDefaultSharedPreferences(context)
                        .getInt(
                                "photo_position",
                                0);
        if (position >= photoInfoList.size()) {
            position = 0;
        }
        String.format("initPhotoPager load preferences photo_position=%d", position);

        // アダプタを設定する
        photoPager.setAdapter(new PhotoPagerAdapter());

        // 初期ページ表示設定
        photoPager.setCurrentItem(position);

        // 初期ページ番号のタイトルをセット
        setPhotoInfoText(position);

        // タイトルやオーナーを初めは表示しておく
        setInfoVisibility(true);
    }

    /**
     * Reads photoInfoList live, so getCount and each page use whatever list the fragment holds at
     * that moment.
     */
    private final class PhotoPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        PhotoPagerAdapter() {
            inflater = LayoutInflater.from(PhotoPagerFragment.this.getActivity());
        }

        @Override
        public final Object instantiateItem(ViewGroup container, final int position) {
            // ViewPager calls this only for pages near the current one and calls destroyItem for
            // pages that move away, so revisiting a page inflates a new layout and starts a new
            // image load.
            View imageLayout = inflater.inflate(R.layout.item_pager_image,
                    container,
                    false);
            assert imageLayout != null;
            final ImageView imageView =
                    (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar loading =
                    (ProgressBar) imageLayout.findViewById(
                            R.id.loading);

            // 画像タップ時の挙動を設定。写真のWEBページを開く
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    // The page URL is the url_photo_page string with photo_id appended; a photo_id
                    // of "123" gives that base followed directly by 123.
                    i.setData(Uri.parse(
                            getResources().
                                    getString(R.string.url_photo_page) +
                                    photoInfoList.get(position).get("photo_id")));
                    startActivity(i);
                }
            });

            // 画像ロード
            ImageLoader.getInstance().displayImage(
                    photoInfoList.get(position).get("url_org"),
                    imageView,
                    displayOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public final void onLoadingStarted(String imageUri, View view) {
                            // ロード開始
                            loading.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Each failure type maps to a short message shown as a toast; the
                            // spinner is hidden here and in onLoadingComplete alike.
                            String message = null;
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "Input/Output error";
                                    break;
                                case DECODING_ERROR:
                                    message = "Image can't be decoded";
                                    break;
                                case NETWORK_DENIED:
                                    message = "Downloads are denied";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "Out Of Memory error";
                                    break;
                                case UNKNOWN:
                                    message = "Unknown error";
                                    break;
                            }
                            // エラー処理
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            loading.setVisibility(View.GONE);
                        }

                        @Override
                        public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // ロード完了
                            loading.setVisibility(View.GONE);
                        }
                    },
                    null
            );

            // The inflated layout itself is the page key returned to ViewPager, which is why
            // isViewFromObject compares the view with it directly.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // View does not override equals, so this is an identity check and a page matches only
            // its own layout.
            return view.equals(object);
        }

        @Override
        public final int getCount() {
            return photoInfoList.size();
        }
    }

    /**
     * 写真のタイトルとOwnerの表示をアニメーション付きで切り替える
     *
     * @param isVisible trueなら表示、falseなら非表示
     */
    private void setInfoVisibility(boolean isVisible) {
        // The same AnimationSet object is started on both views, so they animate in step.
        if(isVisible) {
            titleView.startAnimation(showAnimation);
            titleView.setVisibility(View.VISIBLE);
            ownerView.startAnimation(showAnimation);
            ownerView.setVisibility(View.VISIBLE);
        }else{
            titleView.startAnimation(hideAnimation);
            // INVISIBLE rather than GONE keeps the views' space, so the layout does not shift
            // while the text is hidden.
            titleView.setVisibility(View.INVISIBLE);
            ownerView.startAnimation(hideAnimation);
            ownerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called for the first page by initPhotoPager and on each page change; position must be a
     * valid index into photoInfoList.
     */
    private void setPhotoInfoText(int position) {
        String.format("SetPhotoInfoText position=%d", position);

        String title =
                photoInfoList.get(position).get("photo_title");
        // Builds an HTML anchor; owner_id "42" and owner_name "kumo" give the text by kumo, linked
        // to url_photo_owner_page followed by 42.
        String owner = "";
        owner += "by ";
        owner += "<a href=\"";
        owner +=
                getResources().
                        getString(R.string.url_photo_owner_page);
        owner += photoInfoList.get(position).get("owner_id");
        owner += "\">";
        owner += photoInfoList.get(position).get("owner_name");
        owner += "</a>";

        titleView.setText(title);
        ownerView.setText(Html.fromHtml(owner));
        // Link spans draw in the view's link text color, which is taken here from the link_text
        // resource.
        final int linkColor = ContextCompat.getColor(activity, R.color.link_text);
        ownerView.setLinkTextColor(linkColor);
    }
}
