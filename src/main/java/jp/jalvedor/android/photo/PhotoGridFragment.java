/*
 * Shows a grid of photo thumbnails for the longitude and latitude passed in the fragment's
 * arguments, and opens a photo pager when a thumbnail is tapped. The host activity does the
 * loading and paging through the two listener interfaces declared here, which onAttach binds.
 * loadPhotoInfo asks the host for photos, and the grid reads photoInfoList, which is filled from
 * outside. initPhotoGrid must run only once that list is non-null, because the adapter reads it
 * directly. On failure, showLoadFailure adds a retry view whose button calls loadPhotoInfo again.
 */
package jp.jalvedor.android.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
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
 * 写真のサムネイルを数珠繋ぎにしたフラグメントを定義します。
 * <p/>
 * Activityに{@link OpenPhotoPagerFragmentListener}と
 * {@link LoadPhotoInfoByLocationListener}を実装して置く必要があります。
 * <p/>
 * このフラグメントを開くときにargumentsに以下を指定してください。
 * * lon : 経度
 * * lat : 緯度
 */
public class PhotoGridFragment extends Fragment {

    /**
     * Host callback bound in onAttach; loadPhotoInfo sends the coordinates through it.
     */
    private LoadPhotoInfoByLocationListener locationListener;

    /**
     * Host callback bound in onAttach; each grid tap hands it this fragment's own arguments.
     */
    OpenPhotoPagerFragmentListener pagerListener;

    // 画像表示のオプション
    DisplayImageOptions imageOptions;

    /**
     * Cast before the listener checks, so a host that is not a MainActivity fails here first with
     * a ClassCastException.
     */
    public MainActivity activity;

    public CommonSurface surface;

    public View rootView;

    private FrameLayout outerLayout;

    protected AbsListView gridView;

    public TextView notFoundText;

    public Button retryButton;

    /**
     * One map per photo, and the adapter reads only the "url_thumb" key. It stays null until
     * assigned from outside, and getCount would throw a NullPointerException if the grid were
     * built while it is null.
     */
    public ArrayList<HashMap<String, String>> photoInfoList = null;

    private CommonAd commonAd;

    /**
     * Passed to PauseOnScrollListener with pauseOnFling: by default, loading keeps running during
     * a normal scroll but pauses during a fling.
     */
    protected boolean pauseOnScroll = false;

    protected boolean pauseOnFling = true;


    public PhotoGridFragment() {
    }

    /**
     * Rejects any host that does not implement both listener interfaces, so later calls through
     * them need no null or type checks.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        activity = (MainActivity) context;
        surface = new CommonSurface(context);

        if (!(context instanceof LoadPhotoInfoByLocationListener)) {
            throw new ClassCastException(
                    "context が LoadPhotoInfoByLocationListener を実装していません.");
        }
        locationListener = (LoadPhotoInfoByLocationListener) context;

        if (!(context instanceof OpenPhotoPagerFragmentListener)) {
            throw new ClassCastException(
                    "context が OpenPhotoPagerFragmentListener を実装していません.");
        }
        pagerListener = (OpenPhotoPagerFragmentListener) context;

    }

    /**
     * Because the instance is retained, it and its fields, including photoInfoList and
     * imageOptions, survive a configuration change, and onCreate and onDestroy are not called
     * again for that change. The options show placeholders while loading, for an empty URI and on
     * failure, and cache in memory and on disk. RGB_565 uses 2 bytes per pixel and drops alpha.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment を保持する
        setRetainInstance(true);

        // 画像のデザイン指定.
        // もし透過PNGなどがある場合はARGBで.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(R.drawable.ic_photo_stub);
        optionsBuilder.showImageForEmptyUri(R.drawable.ic_photo_empty);
        optionsBuilder.showImageOnFail(R.drawable.ic_photo_error);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        imageOptions = optionsBuilder
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    /**
     * Inflates without attaching to container, because the fragment framework attaches the view
     * itself; later methods look up children through rootView.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String.format("onCreateView");

        rootView = inflater.inflate(R.layout.fr_photo_grid, container, false);

        return rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String.format("initViews");

        outerLayout = (FrameLayout) rootView.findViewById(R.id.photo_grid_outer);

        // The field is typed AbsListView, but this cast and the later ones require R.id.grid to be
        // a GridView.
        gridView = (GridView) rootView.findViewById(R.id.grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            // commit() writes synchronously, so "photo_position" is stored before openPhotoPager
            // runs. The unchanged arguments give the pager the same lon and lat.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 選択された画像の番号を保存しておく
                SharedPreferences.Editor prefEd =
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                prefEd.putInt("photo_position", position);
                prefEd.commit();
                String.format("onItemClick save preferences photo_position=%d", position);
                // Bundleを引き受けて、写真のPagerに切り替える
                pagerListener.openPhotoPager(getArguments());
            }
        });

        // 広告の設置.
        commonAd = new CommonAd(activity, rootView);
        CommonAd.initAd("main");
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onStart() {
        super.onStart();

        // Analytics runs only when the func_ga resource is true. It sends one screen-view hit per
        // onStart, with the screen name "&cd" set to "PhotoGridFragment".
        if (getResources().getBoolean(R.bool.func_ga)) {
            Tracker tracker = ((App) getActivity().getApplication())
                    .getTracker(App.TrackerName.APP_TRACKER,
                            getResources().getString(R.string.ga_property_id));

            tracker.enableAdvertisingIdCollection(true);
            tracker.set("&cd", this.getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }

    }

    /**
     * Clears any retry view first; the try swallows a NullPointerException if outerLayout is not
     * yet set. The arguments may hold lon and lat as String or number, since both go through
     * toString(). A missing key throws a NullPointerException, and non-numeric text throws a
     * NumberFormatException. Both values are passed with the dataset name "photoGridByLocation".
     */
    public final void loadPhotoInfo() {
        String.format("loadPhotoInfo");

        try {
            // メッセージを消しておく
            View notFoundRetry = outerLayout.findViewById(R.id.photo_not_found_retry);
            if (notFoundRetry != null) {
                outerLayout.removeView(notFoundRetry);
            }
        } catch (Exception e) {
            // nullの場合は無視します。
        }

        // 初回起動のarguments
        double longitude = Double.parseDouble(getArguments().get("lon").toString());
        double latitude = Double.parseDouble(getArguments().get("lat").toString());
        locationListener.loadPhotoInfoByLocation(longitude, latitude, "photoGridByLocation");
    }

    /**
     * Each call installs a new scroll listener and a new adapter over the current photoInfoList,
     * so it also serves as a full refresh.
     */
    public final void initPhotoGrid() {
        String.format("initPhotoGrid");

        try {
            // メッセージを消しておく
            View notFoundRetry = outerLayout.findViewById(R.id.photo_not_found_retry);
            if (notFoundRetry != null) {
                outerLayout.removeView(notFoundRetry);
            }
        } catch (Exception e) {
            // nullの場合は無視します。
        }

        gridView.setOnScrollListener(new PauseOnScrollListener(
                ImageLoader.getInstance(),
                pauseOnScroll,
                pauseOnFling));

        ((GridView) gridView).setAdapter(new ImageAdapter());
    }

    /**
     * Rebuilds the grid on every resume, for example after a retained instance gets a new view,
     * but only once the photo list has arrived.
     */
    @Override
    public final void onResume() {
        String.format("onResume");

        if (photoInfoList != null) {
            initPhotoGrid();
        }

        super.onResume();
    }

    @Override
    public final void onPause() {
        String.format("onPause");

        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        String.format("onDestroy");
        // Detaching the adapter drops the grid's reference to the adapter, which holds this
        // fragment.
        if (gridView != null) {
            ((GridView) gridView).setAdapter(null);
        }
    }

    /**
     * The message is used only in the format call. Inflating with a null parent ignores the root's
     * layout_* attributes. Any failure, such as getActivity() returning null after detach, is
     * swallowed, leaving no retry view. The button re-runs loadPhotoInfo, which removes this view
     * before requesting again.
     */
    public final void showLoadFailure(String message) {
        String.format("loadPhotoInfoFailure dataset=%s", message);
        try {
            // 再起動ボタンによる入口
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View mainView = layoutInflater.inflate(R.layout.photo_not_found_retry, null);
            outerLayout.addView(mainView);
            notFoundText = (TextView) outerLayout.findViewById(R.id.mes_not_found);
            retryButton = (Button) outerLayout.findViewById(R.id.bt_not_found_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadPhotoInfo();
                }
            });
        } catch (Exception e) {
            String.format("loadPhotoInfoFailure cannot display not_found retry");
            // 何もしない
        }
    }

    /**
     * Caches a cell's child views in its tag, so a recycled cell needs no findViewById.
     */
    static final class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }

    public class ImageAdapter extends BaseAdapter {

        /**
         * Built when initPhotoGrid creates the adapter, so the fragment must be attached at that
         * moment.
         */
        private LayoutInflater inflater =
                LayoutInflater.from(PhotoGridFragment.this.getActivity());

        ImageAdapter() {
        }

        @Override
        public int getCount() {
            return photoInfoList.size();
        }

        /**
         * Returns null because clicks use only the position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;
            // A null convertView means a new cell must be inflated and tagged; otherwise the
            // holder is reused.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_grid_image, parent, false);
                holder = new ViewHolder();
                assert view != null;
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A null or empty "url_thumb" shows the empty-URI drawable. The listeners capture this
            // cell's holder, so on a recycled cell a slower earlier load can still move its
            // progress bar.
            ImageLoader.getInstance().displayImage(photoInfoList.get(position).get("url_thumb"),
                    holder.imageView, imageOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.progressBar.setProgress(0);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Converts bytes to a percentage: current 512 of total 2048 gives
                            // Math.round(25.0f), which is 25. A total of 0 gives NaN, which rounds
                            // to 0, or infinity, which rounds to Integer.MAX_VALUE.
                            holder.progressBar.setProgress(Math.round(100.0f * current / total));
                        }
                    });

            return view;
        }

    }

    /**
     * Implemented by the host; it receives this fragment's arguments unchanged.
     */
    public interface OpenPhotoPagerFragmentListener {
        void openPhotoPager(Bundle bundle);
    }

    /**
     * 対象の座標に存在する写真のリストを読み込みます。
     */
    public interface LoadPhotoInfoByLocationListener {
        /**
         * The dataset label tags the request; this fragment always passes "photoGridByLocation".
         */
        void loadPhotoInfoByLocation(
                double longitude, double latitude, String dataset);
    }


}
