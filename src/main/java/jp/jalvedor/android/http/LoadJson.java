/*
 * Turns a JSON response string from the API into a list of string maps, then routes that list to
 * the screen waiting for it. parseJson resets the header fields and reads status, id, dataset and
 * row counters. For status 200 it copies each element of the data array into a HashMap whose keys
 * depend on the dataset name. notifyActivity then posts a main-thread task that switches on that
 * name, clears the host activity's matching request timer and hands the list on.
 * sendAnalyticsEvent reports the same parsed state, so it belongs after parseJson.
 */
package jp.jalvedor.android.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.common.AboutFragment;
import jp.jalvedor.android.common.AppListFragment;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.map.MapFragment;
import jp.jalvedor.android.photo.PhotoGridFragment;
import jp.jalvedor.android.photo.PhotoPagerFragment;
import jp.jalvedor.android.photo.PhotoRetryClickListener;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.search.QueryFragment;
import jp.jalvedor.android.station.StationInfoFragment;
import jp.jalvedor.android.stop.StopFragment;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.surface.SurfaceFragment;
import jp.jalvedor.android.twitter.TwitterFragment;
import jp.jalvedor.android.weather.WeatherFragment;

/**
 * APIから受け取ったJSONデータ（String）をList形式に変換し
 */
public class LoadJson {

    /**
     * Context
     */
    public static Context context;

    /**
     * レスポンスステータス
     */
    public int status;

    /**
     * レスポンスID
     */
    public int requestId;

    /**
     * データセット名
     */
    public String dataset;

    /**
     * 検索データ件数
     */
    public int rowTotal;

    /**
     * 返却が開始されたデータ開始番号
     */
    public int rowStart;

    /**
     * 返却された件数
     */
    public int rowNum;


    /**
     * ログタグ
     */
    private static String logTag = "LoadJson";

    /**
     * JSON文字列
     */
    public String json;

    /**
     * リスト形式のJSONデータ
     */
    protected ArrayList<HashMap<String, String>> content = null;


    /**
     * コンストラクタ
     * @param c:context
     */
    public LoadJson(Context c) {

        // This writes the shared static field, so constructing another LoadJson replaces the
        // context seen by every instance, including tasks already posted by notifyActivity and
        // later sendAnalyticsEvent calls. notifyActivity casts this context to MainActivity, while
        // sendAnalyticsEvent only reads its resources.
        context = c;

    }

    /**
     * json文字列をJsonNodeに変換する
     * @param s:String
     * @return JsonNode
     */
    private JsonNode parseTree(String s) {

        // A new ObjectMapper is built on every call, so no parser state is kept between responses.
        // The method returns either the parsed tree or null, and parseJson treats null like a
        // response with no header fields: status stays 0 and dataset stays null.
        ObjectMapper mapper = new ObjectMapper();

        JsonNode root = null;
        try {
            // Malformed text makes readTree throw a JsonProcessingException. That is an
            // IOException subtype, so it lands in the catch below and root keeps its null value.
            root = mapper.readTree(s);
        } catch (IOException e) {
			String className = this.getClass().getName();
			String message = e.getMessage();
        }

        // Null after a parse failure, so the caller checks it before walking the tree.
        return root;

    }

    /**
     *  APIから呼ばれる画面描画処理
     *
     */
    public final void notifyActivity() {

        //メインスレッド処理
        final ArrayList<HashMap<String, String>> contentList = content;
        // content and dataset are copied into final locals before posting because the runnable
        // runs later on the main thread. parseJson assigns a new list and a new dataset on each
        // parse, so these captures keep this call's values even if another parse happens first.
        // rowTotal, rowStart and rowNum are not captured; they are read from the fields when the
        // runnable actually runs.
        final String dataset = this.dataset;

        // The cast requires the stored context to be a MainActivity; any other Context throws
        // ClassCastException here, on the calling thread, before anything is posted. Every branch
        // below works through this host's timer fields, fragment lookups and helper methods.
        final MainActivity host = (MainActivity) context;

        // A Handler bound to the main looper lets this method be called from a network thread
        // while all fragment and view work below runs on the UI thread, in the order the tasks
        // were posted.
        Handler mainThreadHandler = new Handler(
        Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {

            @Override
            public final void run() {

                // A String switch throws NullPointerException on null, so this task needs
                // parseJson to have read a dataset name. An unknown name reaches the default
                // branch and does nothing. Most branches share one pattern: if the host's timer
                // for that request is still set, it is cleared and the result applied. Because the
                // field is nulled, a second response for the same request finds null and is not
                // applied.
                switch(dataset) {
                    // The position lookup hands the list to showStationHandle without a size
                    // check, so the handle receives an empty list when no station came back.
                    case "stationInfoByPosition" :
                        //位置情報から駅情報を取得
                        if (host.stationInfoTimer != null) {
                            // cancel stops the timer's pending tasks, purge drops the cancelled
                            // tasks from its queue, and setting the field to null marks this
                            // request as answered for every later response.
                            host.stationInfoTimer.cancel();
                            host.stationInfoTimer.purge();
                            host.stationInfoTimer = null;
                            host.showStationHandle(contentList, dataset);
                        }
                        break;

                    // Unlike the position case above, the map is opened only when at least one
                    // record came back; an empty result just clears the timer.
                    case "mapInfoByPosition" :
                        if (host.stationInfoTimer != null) {
                            host.stationInfoTimer.cancel();
                            host.stationInfoTimer.purge();
                            host.stationInfoTimer = null;
                            if (contentList.size() > 0) {
                                host.openMap(contentList, dataset);
                            }
                        }
                        break;

                    case "stationListByName" : {
                        //駅名から駅情報を取得
                        if (host.stationListTimer != null) {
                            host.stationListTimer.cancel();
                            host.stationListTimer.purge();
                            host.stationListTimer = null;
                            // The query screen is found by its fragment tag; if it is no longer
                            // attached, the timer is still cleared but the result list is dropped.
                            QueryFragment queryFragment = (QueryFragment) host.getSupportFragmentManager()
                                    .findFragmentByTag(host.getResources().getString(R.string.fr_query_tag));
                            if (queryFragment != null) {
                                String.format("dispStationList content.size=%d", contentList.size());
                                // The fragment's list is emptied first so the rows below replace,
                                // rather than extend, the previous search results.
                                if (queryFragment.stations.size() > 0) {
                                    queryFragment.stations.clear();
                                }
                                for (int i = 0; i < contentList.size(); i++) {
                                    // The query list stores station_name_u under the key
                                    // "station_name". Readers of queryFragment.stations see the other
                                    // name form under that key. The map values are present for
                                    // every key that parseJson writes for this dataset, so
                                    // toString() has a value to work on.
                                    String stationCd = contentList.get(i).get("station_cd").toString();
                                    String stationKind = contentList.get(i).get("station_kind").toString();
                                    String stationName = contentList.get(i).get("station_name_u").toString();
                                    String stationNameA1 = contentList.get(i).get("station_name_a1").toString();
                                    String prefName = contentList.get(i).get("pref_name").toString();
                                    String.format("dispStationList i=%d station_name=%s station_name_a1=%s pref_name=%s",
                                            i, stationName, stationNameA1, prefName);
                                    HashMap<String, String> hashMap = new HashMap<String, String>();
                                    hashMap.put("station_cd", stationCd);
                                    hashMap.put("station_kind", stationKind);
                                    hashMap.put("station_name", stationName);
                                    hashMap.put("station_name_a1", stationNameA1);
                                    hashMap.put("pref_name", prefName);
                                    queryFragment.stations.add(hashMap);
                                }
                                String.format("dispStationList data.size=%d", queryFragment.stations.size());
                                // The adapter is attached only when rows exist. With an empty
                                // result the list was still cleared above, but setAdapter is not
                                // called again.
                                if (queryFragment.stations.size() > 0) {
                                    queryFragment.stationList.setAdapter(queryFragment.stationAdapter);
                                }
                            }
                        }
                        break;
                    }

                    // Seven station-code datasets share one gate on stationInfoTimer. An empty
                    // list takes the else branch below and shows the detail-load failure message,
                    // which the position cases above never do.
                    case "stationInfoByStation" :
                    case "stationInfoByHandleStation" :
                    case "stationInfoByStopStation" :
                    case "stationInfoByNextStation" :
                    case "stationInfoByOtherStation" :
                    case "stationInfoByQueryStation" :
                    case "stationInfoByMapStation" : {
                        //駅コードから駅情報を取得
                        String.format("loadStationInfoByStationOnLoad dataset=%s", dataset);
                        if (host.stationInfoTimer != null) {
                            host.stationInfoTimer.cancel();
                            host.stationInfoTimer.purge();
                            host.stationInfoTimer = null;
                            if (contentList.size() > 0) {
                                // Handle and map lookups only show the station handle. The other
                                // five datasets first store the first record's surface position in
                                // preferences, then call judgeSurfaceDrawable, and only then show
                                // the handle.
                                switch (dataset) {
                                    case "stationInfoByHandleStation":
                                    case "stationInfoByMapStation":
                                        host.showStationHandle(contentList, dataset);
                                        break;
                                    case "stationInfoByStation":
                                    case "stationInfoByStopStation":
                                    case "stationInfoByNextStation":
                                    case "stationInfoByQueryStation":
                                    case "stationInfoByOtherStation": {
                                        //駅の位置を一時保存してから構内図を表示する
                                        int surfaceCd = Integer.parseInt(contentList.get(0).get("surface_cd"));
                                        int posX = Math.round(Float.parseFloat(contentList.get(0).get("posx")));
                                        int posY = Math.round(Float.parseFloat(contentList.get(0).get("posy")));
                                        // The zoom comes from host.getSurfaceZoom() rather than
                                        // from the record's zm field, even though parseJson copies
                                        // zm for these datasets too.
                                        float surfaceZoom = host.getSurfaceZoom();
                                        // TMP_FC, TMP_X, TMP_Y and TMP_Z receive the surface code,
                                        // the rounded position and the zoom, and PLOT is set true.
                                        // commit() writes synchronously, so the values are stored
                                        // before judgeSurfaceDrawable and showStationHandle run.
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(host).edit();
                                        editor.putInt("TMP_FC", surfaceCd);
                                        editor.putInt("TMP_X", posX);
                                        editor.putInt("TMP_Y", posY);
                                        editor.putFloat("TMP_Z", surfaceZoom);
                                        editor.putBoolean("PLOT", true);
                                        editor.commit();
                                        String.format("loadStationInfoByStationOnLoad save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f PLOT=%s",
                                                surfaceCd, posX, posY, surfaceZoom, "Y");
                                        host.judgeSurfaceDrawable(dataset);
                                        host.showStationHandle(contentList, dataset);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else {
                                // An empty result for any of the seven station-code datasets shows
                                // the failure message, and the station handle is not shown.
                                host.showMessage(host.getResources().getString(R.string.mes_load_detail_failure));
                            }
                        }
                        break;
                    }

                    case "twitterStationNameByStation" : {
                        //駅コードからツイッター用駅名を取得
                        if (host.stationNameTimer != null) {
                            host.stationNameTimer.cancel();
                            host.stationNameTimer.purge();
                            host.stationNameTimer = null;
                            // The search query is built from all the returned name rows by
                            // CommonSurface.getStationNameQuery and stored on the fragment before
                            // displayTimeline runs, so the timeline uses the new query. If the
                            // fragment is gone, only the timer is cleared.
                            TwitterFragment twitterFragment = host.getTwitterFragment();
                            if (twitterFragment != null) {
                                String.format("setTwitterQuery dataset=%s", dataset);
                                twitterFragment.query = CommonSurface.getStationNameQuery(contentList, dataset);
                                String.format("setTwitterQuery twitterQuery=%s", twitterFragment.query);
                                twitterFragment.displayTimeline();
                            }
                        }
                        break;
                    }

                    case "nextSurfaceInfoByPosition" : {
                        if (host.stationInfoTimer != null) {
                            host.stationInfoTimer.cancel();
                            host.stationInfoTimer.purge();
                            host.stationInfoTimer = null;
                            if (contentList.size() > 0) {
                                // Here posx and posy go through Integer.parseInt rather than the
                                // float rounding used for station lookups. They must therefore be
                                // integer text such as 120; a value like 120.5 throws
                                // NumberFormatException. The zoom comes from the record's zm
                                // field, and PLOT is not written, so it keeps its earlier value.
                                int surfaceCd = Integer.parseInt(contentList.get(0).get("surface_cd"));
                                int posX = Integer.parseInt(contentList.get(0).get("posx"));
                                int posY = Integer.parseInt(contentList.get(0).get("posy"));
                                float zoom = Float.parseFloat(contentList.get(0).get("zm"));
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(host).edit();
                                editor.putInt("TMP_FC", surfaceCd);
                                editor.putInt("TMP_X", posX);
                                editor.putInt("TMP_Y", posY);
                                editor.putFloat("TMP_Z", zoom);
                                editor.commit();
                                String.format("loadNextSurfaceInfoByPositionOnLoad save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f",
                                        surfaceCd, posX, posY, zoom);
                                host.judgeSurfaceDrawable(dataset);
                            }
                        }
                        break;
                    }

                    // Three location-list datasets share stationListTimer. The station-info
                    // variant only adds markers to the station info fragment. The two map variants
                    // add markers and also store the first record's position for the surface view.
                    case "stationListByStationInfoMapLocation" :
                    case "stationListByMapLocation" :
                    case "stationListByInstallLocation" : {
                        //地図場所から駅情報リストを取得
                        String.format("loadStationListByMapLocationOnLoad content.size=%d", contentList.size());
                        if (host.stationListTimer != null) {
                            host.stationListTimer.cancel();
                            host.stationListTimer.purge();
                            host.stationListTimer = null;
                            FragmentManager fragmentManager = host.getSupportFragmentManager();
                            if (contentList.size() > 0) {
                                // The preferences and editor are prepared for the map branch; the
                                // station-info branch below never writes through them.
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host);
                                SharedPreferences.Editor editor = preferences.edit();
                                switch (dataset) {
                                    case "stationListByStationInfoMapLocation": {
                                        StationInfoFragment stationInfoFragment = host.getStationInfoFragment();
                                        if (stationInfoFragment != null) {
                                            stationInfoFragment.setMapMarkers(contentList, dataset);
                                        }
                                        break;
                                    }
                                    case "stationListByMapLocation":
                                    case "stationListByInstallLocation": {
                                        MapFragment mapFragment = (MapFragment) fragmentManager.findFragmentByTag(
                                                host.getResources().getString(R.string.fr_map_tag));
                                        // Markers are set only when the map fragment exists and
                                        // its mapView is non-null. The preference write and
                                        // judgeSurfaceDrawable below still run when it does not.
                                        if (mapFragment != null && mapFragment.mapView != null) {
                                            mapFragment.setMarkers(contentList, dataset);
                                        }
                                        String.format("loadStationListByMapLocationOnLoad surface_cd=%s pos=(%s,%s) zm=%s station_name=%s",
                                                contentList.get(0).get("surface_cd"),
                                                contentList.get(0).get("posx"),
                                                contentList.get(0).get("posy"),
                                                contentList.get(0).get("zm"),
                                                contentList.get(0).get("station_name_u"));
                                        String.format("loadStationListByMapLocationOnLoad load preferences FC=%d",
                                                preferences.getInt("FC", 0));
                                        // The position comes from the first record, which the size
                                        // check above guarantees exists. surface_cd, posx and posy
                                        // must all be integer text here.
                                        int surfaceCd = Integer.parseInt(contentList.get(0).get("surface_cd"));
                                        int posX = Integer.parseInt(contentList.get(0).get("posx"));
                                        int posY = Integer.parseInt(contentList.get(0).get("posy"));
                                        //初回インストール時は既定の倍率を使う
                                        float zoom;
                                        // For stationListByMapLocation the record's zm text is
                                        // parsed as a float, so a record with zm 1.5 stores TMP_Z
                                        // = 1.5f.
                                        if (dataset.equals("stationListByInstallLocation")) {
                                            zoom = CommonSurface.getSurfaceZoom(host);
                                        } else {
                                            zoom = Float.parseFloat(contentList.get(0).get("zm"));
                                        }
                                        editor.putInt("TMP_FC", surfaceCd);
                                        editor.putInt("TMP_X", posX);
                                        editor.putInt("TMP_Y", posY);
                                        editor.putFloat("TMP_Z", zoom);
                                        editor.commit();
                                        String.format("loadStationListByMapLocationOnLoad save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f",
                                                surfaceCd, posX, posY, zoom);
                                        host.judgeSurfaceDrawable(dataset);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else if (dataset.equals("stationListByInstallLocation")) {
                                host.showSnackbar(host.getResources().getString(R.string.welcome), "start");
                            }
                        }
                        break;
                    }

                    case "stationInfoByCurrentLocation" :
                    case "stationInfoByInstallLocation" : {
                        //現在地から駅情報を取得
                        String.format("loadStationInfoByCurrentLocationOnLoad dataset=%s content.size=%d", dataset,
                                contentList.size());
                        // Location updates stop whenever a listener exists. This runs before and
                        // apart from the timer gate, so even a response that is not applied ends
                        // location tracking.
                        if (host.locationListener != null) {
                            host.stopLocationUpdates();
                        }
                        if (host.stationInfoTimer != null) {
                            host.stationInfoTimer.cancel();
                            host.stationInfoTimer.purge();
                            host.stationInfoTimer = null;
                            if (contentList.size() > 0) {
                                // Both datasets report success. The current-location case uses
                                // showMessage; the install case uses a snackbar with no action
                                // text.
                                if (dataset.equals("stationInfoByCurrentLocation")) {
                                    host.showMessage(host.getResources().getString(R.string.mes_success_location));
                                } else if (dataset.equals("stationInfoByInstallLocation")) {
                                    host.showSnackbar(host.getResources().getString(R.string.mes_success_location), "");
                                }
                                String.format("loadStationInfoByCurrentLocationOnLoad surface_cd=%s pos=(%s,%s)",
                                        contentList.get(0).get("surface_cd"),
                                        contentList.get(0).get("posx"), contentList.get(0).get("posy"));
                                int surfaceCd = Integer.parseInt(contentList.get(0).get("surface_cd"));
                                int posX = Integer.parseInt(contentList.get(0).get("posx"));
                                int posY = Integer.parseInt(contentList.get(0).get("posy"));
                                float surfaceZoom = host.getSurfaceZoom();
                                //構内図が表示中ならその倍率を引き継ぐ
                                if ((SurfaceFragment) host.getSupportFragmentManager()
                                        .findFragmentByTag(host.getResources().getString(R.string.fr_surface_tag)) != null
                                        && SurfaceFragment.surfaceView != null) {
                                    surfaceZoom = SurfaceFragment.surfaceView.getZoom();
                                }
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(host).edit();
                                editor.putInt("TMP_FC", surfaceCd);
                                editor.putInt("TMP_X", posX);
                                editor.putInt("TMP_Y", posY);
                                editor.putFloat("TMP_Z", surfaceZoom);
                                editor.putBoolean("PLOT", true);
                                editor.commit();
                                String.format("loadStationInfoByCurrentLocationOnLoad save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f PLOT=%s",
                                        surfaceCd, posX, posY, surfaceZoom, "Y");
                                host.judgeSurfaceDrawable(dataset);
                                // Only the current-location case shows the station handle. The
                                // install case stops after storing the position and calling
                                // judgeSurfaceDrawable.
                                if (dataset.equals("stationInfoByCurrentLocation")) {
                                    host.showStationHandle(contentList, dataset);
                                }
                            } else {
                                // An empty result calls the host's location failure handler. A
                                // response that arrives after the timer was cleared triggers
                                // neither success nor failure.
                                host.getCurrentLocationFailure();
                            }
                        }
                        break;
                    }

                    case "lineInfoByStation" :
                    case "lineInfoByStationFirst" :
                    case "addLineInfoByStation" :
                    case "lineInfoByStationWithPhotoWithWeather" : {
                        //駅コードから路線情報を取得
                        StationInfoFragment stationInfoFragment = host.getStationInfoFragment();
                        if (host.lineInfoTimer != null) {
                            host.lineInfoTimer.cancel();
                            host.lineInfoTimer.purge();
                            host.lineInfoTimer = null;
                            if (contentList.size() > 0 && stationInfoFragment != null) {
                                // lineInfoByStation and addLineInfoByStation call addLineList; the
                                // first-load and photo-weather datasets call showStationInfo. Both
                                // receive the row counters read from this object's fields at run
                                // time, so a parseJson on the same instance before this task runs
                                // changes the values they see.
                                if (!dataset.equals("lineInfoByStationWithPhotoWithWeather")
                                        && !dataset.equals("lineInfoByStationFirst")) {
                                    stationInfoFragment.addLineList(contentList, rowTotal, rowStart, rowNum);
                                } else {
                                    stationInfoFragment.showStationInfo(contentList, rowTotal, rowStart, rowNum);
                                }
                            }
                        } else if (stationInfoFragment != null) {
                            stationInfoFragment.loadStationInfoFailure(dataset);
                        }
                        break;
                    }

                    case "stopInfoByLine" :
                    case "stopInfoByLineStation" :
                    case "stopInfoByLineStopStation" : {
                        //路線コードから停車駅情報を取得
                        StopFragment stopFragment = (StopFragment) host.getSupportFragmentManager()
                                .findFragmentByTag(host.getResources().getString(R.string.fr_stop_tag));
                        // The stop list can be filled once the fragment's view exists.
                        // The same readiness check also gates the failure display.
                        boolean isStopViewReady = stopFragment != null && stopFragment.rootView != null;
                        // setStopContent receives the list even when it is empty; only the
                        // fragment's readiness is checked, not the record count.
                        if (host.stopInfoTimer != null) {
                            host.stopInfoTimer.cancel();
                            host.stopInfoTimer.purge();
                            host.stopInfoTimer = null;
                            if (isStopViewReady) {
                                stopFragment.setStopContent(contentList);
                            }
                        } else if (isStopViewReady) {
                            stopFragment.showNotFoundRetry();
                        }
                        break;
                    }

                    // There is no timer gate for surface updates; every response for these two
                    // datasets, empty or not, goes to updateSurfaceInfosOnLoad.
                    case "updateSurfaceInfos" :
                    case "installSurfaceInfos" :
                        //構内図情報を更新
                        host.updateSurfaceInfosOnLoad(contentList, dataset);
                        break;

                    case "photoGridByLocation" :
                    case "photoPagerByLocation" : {
                        //地図場所から写真リストを取得
                        String.format("loadPhotoInfoByLocationOnLoaded content.size=%d", contentList.size());
                        // Both photo datasets share photoInfoTimer. Whichever response arrives
                        // first clears it, so a second photo response of either kind takes its
                        // failure path.
                        switch (dataset) {
                            case "photoGridByLocation": {
                                PhotoGridFragment photoGridFragment = host.getPhotoGridFragment();
                                if (host.photoInfoTimer != null) {
                                    host.photoInfoTimer.cancel();
                                    host.photoInfoTimer.purge();
                                    host.photoInfoTimer = null;
                                    // While the timer is set, the grid is rebuilt only when
                                    // records came back and the fragment exists; an empty result
                                    // leaves the grid untouched.
                                    if (contentList.size() > 0 && photoGridFragment != null) {
                                        String.format("setPhotoGridInfo dataset=%s", dataset);
                                        // The fragment keeps this same list object, not a copy,
                                        // and initPhotoGrid builds from it.
                                        photoGridFragment.photoInfoList = contentList;
                                        photoGridFragment.initPhotoGrid();
                                    }
                                } else if (photoGridFragment != null) {
                                    photoGridFragment.showLoadFailure(dataset);
                                }
                                break;
                            }
                            case "photoPagerByLocation": {
                                final PhotoPagerFragment photoPagerFragment = (PhotoPagerFragment) host.getSupportFragmentManager()
                                        .findFragmentByTag(host.getResources().getString(R.string.fr_photo_pager_tag));
                                if (host.photoInfoTimer != null) {
                                    host.photoInfoTimer.cancel();
                                    host.photoInfoTimer.purge();
                                    host.photoInfoTimer = null;
                                    // The pager receives the list together with the dataset name,
                                    // again only for a non-empty result with the fragment
                                    // attached.
                                    if (contentList.size() > 0 && photoPagerFragment != null) {
                                        photoPagerFragment.setPhotoInfoList(contentList, dataset);
                                    }
                                } else if (photoPagerFragment != null) {
                                    //取得できなかった場合は再試行ボタンを表示する
                                    String.format("loadPhotoInfoFailure dataset=%s", dataset);
                                    try {
                                        // The retry layout is inflated with no parent and added to
                                        // the fragment's outer layout. Its text and button are
                                        // then looked up inside that layout and stored on the
                                        // fragment. getActivity() returns null for a detached
                                        // fragment, and any exception in this step is caught, so
                                        // the task ends without the retry view.
                                        View view = photoPagerFragment.getActivity().getLayoutInflater()
                                                .inflate(R.layout.photo_not_found_retry, null);
                                        photoPagerFragment.outerLayout.addView(view);
                                        photoPagerFragment.notFoundText = (TextView) photoPagerFragment.outerLayout.findViewById(R.id.mes_not_found);
                                        photoPagerFragment.retryButton = (Button) photoPagerFragment.outerLayout.findViewById(R.id.bt_not_found_retry);
                                        // The retry button runs the pager's own reload.
                                        photoPagerFragment.retryButton.setOnClickListener(new PhotoRetryClickListener(photoPagerFragment));
                                    } catch (Exception e) {
                                        String.format("loadPhotoInfoFailure cannot display not_found retry");
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }

                    case "weatherInfoByLocation" : {
                        //駅コードから天気情報を取得
                        String.format("loadWeatherInfoByLocationOnLoaded content.size=%d", contentList.size());
                        // The whole weather block runs only when records exist. An empty response
                        // therefore neither clears weatherTimer nor calls loadWeatherInfoFailure.
                        // With records and an already cleared timer, the failure method still
                        // runs.
                        if (contentList.size() != 0) {
                            WeatherFragment weatherFragment = host.getWeatherFragment();
                            if (host.weatherTimer != null) {
                                host.weatherTimer.cancel();
                                host.weatherTimer.purge();
                                host.weatherTimer = null;
                                if (contentList.size() > 0 && weatherFragment != null) {
                                    String.format("setWeatherInfo dataset=%s", dataset);
                                    weatherFragment.weatherInfo = contentList;
                                    weatherFragment.displayWeather();
                                }
                            } else if (weatherFragment != null) {
                                weatherFragment.loadWeatherInfoFailure(dataset);
                            }
                        }
                        break;
                    }

                    case "spotListByStationInfoMapLocation" :
                    case "spotListByMapLocation" : {
                        //地図場所からスポットリストを取得
                        String.format("loadSpotListInfoByMapLocationOnLoad content.size=%d", contentList.size());
                        // The spot timer is cleared when set but does not gate the result: markers
                        // are still applied when it was already null.
                        if (host.spotListTimer != null) {
                            host.spotListTimer.cancel();
                            host.spotListTimer.purge();
                            host.spotListTimer = null;
                        }
                        FragmentManager fragmentManager = host.getSupportFragmentManager();
                        // An empty spot list is ignored. The station-info variant sends markers to
                        // the station info fragment, and the map variant sends them to the map
                        // fragment when its mapView exists.
                        if (contentList.size() > 0) {
                            switch (dataset) {
                                case "spotListByStationInfoMapLocation": {
                                    StationInfoFragment stationInfoFragment = host.getStationInfoFragment();
                                    if (stationInfoFragment != null) {
                                        stationInfoFragment.setMapMarkers(contentList, dataset);
                                    }
                                    break;
                                }
                                case "spotListByMapLocation": {
                                    MapFragment mapFragment = (MapFragment) fragmentManager.findFragmentByTag(
                                            host.getResources().getString(R.string.fr_map_tag));
                                    if (mapFragment != null && mapFragment.mapView != null) {
                                        mapFragment.setMarkers(contentList, dataset);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }

                    case "spotInfoBySpot" : {
                        //スポットコードからスポット情報を取得
                        String.format("loadSpotInfoBySpotOnLoad content.size=%d", contentList.size());
                        StationInfoFragment stationInfoFragment = host.getStationInfoFragment();
                        // Spot details reach showSpotInfo only when records came back. An already
                        // cleared timer routes to loadStationInfoFailure with this dataset name,
                        // the same failure method the line lookups use.
                        if (host.spotInfoTimer != null) {
                            host.spotInfoTimer.cancel();
                            host.spotInfoTimer.purge();
                            host.spotInfoTimer = null;
                            if (contentList.size() > 0 && stationInfoFragment != null) {
                                stationInfoFragment.showSpotInfo(contentList);
                            }
                        } else if (stationInfoFragment != null) {
                            stationInfoFragment.loadStationInfoFailure(dataset);
                        }
                        break;
                    }

                    case "appInfo" : {
                        AboutFragment aboutFragment = (AboutFragment) host.getSupportFragmentManager()
                                .findFragmentByTag(host.getResources().getString(R.string.fr_about_tag));
                        // setAppInfoBody is called even for an empty list. When the timer was
                        // already cleared, the about screen calls showCopyright instead.
                        if (host.appInfoTimer != null) {
                            host.appInfoTimer.cancel();
                            host.appInfoTimer.purge();
                            host.appInfoTimer = null;
                            if (aboutFragment != null) {
                                aboutFragment.setAppInfoBody(contentList);
                            }
                        } else if (aboutFragment != null) {
                            aboutFragment.showCopyright();
                        }
                        break;
                    }

                    case "appList" : {
                        AppListFragment appListFragment = (AppListFragment) host.getSupportFragmentManager()
                                .findFragmentByTag(host.getResources().getString(R.string.fr_app_list_tag));
                        // Readiness needs both the fragment and its rootView. With the timer still
                        // set, the list is applied, empty or not; with it cleared, showNotFound
                        // runs. If the view is not ready, neither happens.
                        boolean isAppListReady = appListFragment != null && appListFragment.rootView != null;
                        if (host.appListTimer != null) {
                            host.appListTimer.cancel();
                            host.appListTimer.purge();
                            host.appListTimer = null;
                            if (isAppListReady) {
                                appListFragment.setAppListContent(contentList);
                            }
                        } else if (isAppListReady) {
                            appListFragment.showNotFound();
                        }
                        break;
                    }

                    case "appListForDrawer" :
                        // The drawer list has no timer and no size check; the host receives every
                        // response for this dataset.
                        host.setDrawerAppList(contentList);
                        break;

                    case "appVersionInfo" : {
                        //バージョン情報ダイアログを表示する
                        if (host.appVersionTimer != null) {
                            host.appVersionTimer.cancel();
                            host.appVersionTimer.purge();
                            host.appVersionTimer = null;
                            String title = host.getResources().getString(R.string.app_name);
                            String versionName = CommonSurface.getVersionName(host, false);
                            String versionLabel = host.getResources().getString(R.string.version);
                            String header = versionLabel + " " + versionName + "<br><br>";
                            // The text is the version label, the installed version name, two <br>
                            // tags, then the first record's version_text with each newline turned
                            // into <br>. Html.fromHtml(...).toString() turns those tags back into
                            // plain line breaks and drops other markup. parseJson always adds one
                            // map for this dataset on status 200, so the first branch is taken
                            // then; other statuses give only the header.
                            String message = contentList.size() > 0
                                    ? header + contentList.get(0).get("version_text").toString().replace("\n", "<br>")
                                    : header;
                            Bundle bundle = new Bundle();
                            bundle.putString("title_string", title);
                            bundle.putString("message_string", Html.fromHtml(message).toString());
                            bundle.putInt("label_positive", R.string.bt_ok);
                            bundle.putInt("icon", R.drawable.ic_launcher);
                            // The dialog is set up only through its argument bundle: title and
                            // message strings, an OK label resource and the launcher icon, then
                            // shown under the version dialog tag.
                            CommonDialogFragment dialogFragment = new CommonDialogFragment();
                            dialogFragment.setArguments(bundle);
                            dialogFragment.show(host.getSupportFragmentManager(),
                                    host.getResources().getString(R.string.version_dialog_tag));
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        });


    }

    /**
     * Googleアナリティクス送信
     * @param t:Tracker
     */
    public final void sendAnalyticsEvent(Tracker t) {

        // Nothing is sent unless the func_ga boolean resource is true. Below, cat and act are
        // chosen from the parsed state, lab carries the dataset name, and act carries a record
        // identifier on success.
        if(context.getResources().getBoolean(R.bool.func_ga)) {

            String cat = null;
            String act = null;
            String lab = null;

            // json is null when parseJson received null or was never called. In that case only the
            // no-response category and action are set, and lab stays null.
            if(json == null) {
                cat = context.getResources().getString(R.string.ga_event_cat_load_data_failure);
                act = context.getResources().getString(R.string.ga_event_act_no_response);
            } else {
                // Status 0 covers unparseable text and any response without a status field,
                // because parseJson resets status to 0 and asInt gives 0 for a missing node. 400,
                // 500 and 200 have their own branches; any other status leaves cat, act and lab
                // null.
                if(status == 0) {
                    cat = context.getResources().getString(R.string.ga_event_cat_load_data_failure);
                    act = context.getResources().getString(R.string.ga_event_act_illegal_response);
                    lab = dataset;
                } else if (status == 400) {
                    cat = context.getResources().getString(R.string.ga_event_cat_load_data_failure);
                    act = context.getResources().getString(R.string.ga_event_act_no_data);
                    lab = dataset;
                } else if (status == 500) {
                    cat = context.getResources().getString(R.string.ga_event_cat_load_data_failure);
                    act = context.getResources().getString(R.string.ga_event_act_server_error);
                    lab = dataset;
                } else if (status == 200) {
                    // Success events set lab to the dataset name before the record check, so they
                    // carry it even when act stays null.
                    cat = context.getResources().getString(R.string.ga_event_cat_load_data_success);
                    lab = dataset;
                    // An empty data array leaves act null.
                    if (content.size() > 0) switch (dataset) {
                        case "stationInfoByPosition":
                        case "mapInfoByPosition":
                        case "stationInfoByStation":
                        case "stationInfoByHandleStation":
                        case "stationInfoByStopStation":
                        case "stationInfoByNextStation":
                        case "stationInfoByOtherStation":
                        case "stationInfoByQueryStation":
                        case "stationInfoByMapStation":
                            //駅情報
                        case "nextSurfaceInfoByPosition":
                        case "stationInfoByCurrentLocation":
                        case "stationInfoByInstallLocation":
                            //駅情報（ハンドルなし）
                        case "twitterStationNameByStation":
                            //ツイッター駅名
                        case "lineInfoByStation":
                        case "lineInfoByStationFirst":
                        case "addLineInfoByStation":
                        case "lineInfoByStationWithPhotoWithWeather":
                            //路線情報
                            act = content.get(0).get("station_cd");
                            break;
                        case "stopInfoByLine" :
                        case "stopInfoByLineStation" :
                        case "stopInfoByLineStopStation" :
                            //路線停車駅情報
                            act = content.get(0).get("line_cd");
                            break;
                        case "spotInfoBySpot" :
                            //スポット詳細
                            act = content.get(0).get("spot_cd");
                            break;
                        default:
                            act = null;
                            break;
                    }
                }
            }


            // The builder swaps the two values: lab, the dataset name, becomes the event action,
            // and act, the identifier, becomes the label. For example, a 200 response for
            // stopInfoByLine whose first line_cd is 100 sends the success category, action
            // stopInfoByLine and label 100.
            t.send(new HitBuilders.EventBuilder().setCategory(cat).setAction(lab).setLabel(act).build());

        }


    }

    /**
     * JSON文字列パース後、リスト形式に変換
     * @param s:String
     */
    public final void parseJson(String s) {

        //一度破棄
        dataset = null;

        // The header fields are reset before parsing so a failed or partial parse cannot keep
        // values from the previous response. An unparseable string ends with status 0, requestId
        // 0, zero row counters and dataset null.
        json = s;
        requestId = 0;
        status = 0;
        rowTotal = 0;
        rowStart = 0;
        rowNum = 0;

        // A null string stops here. json becomes null for sendAnalyticsEvent, but content is not
        // replaced, so getContent still returns the list from the previous parse, or null if there
        // was none.
        if (json != null) {
        //受け取ったデータをリスト形式に変換する
            JsonNode jsonNode = parseTree(json);

            // A new list is assigned rather than the old one cleared. Lists already returned by
            // getContent or captured by a posted notifyActivity task keep their data. The new list
            // stays empty when the tree is null or the status is not 200.
            content = new ArrayList<HashMap<String, String>>();

            //JsonNodeをリスト形式に変換する
            if (jsonNode != null) {
                // Missing header fields fall back to Jackson defaults through path(); asInt gives
                // 0, so a response without status is handled as a failure. row, row_start and
                // row_num become rowTotal, rowStart and rowNum, which notifyActivity later passes
                // to the line-info screens.
                status = jsonNode.path("status").asInt();
                requestId = jsonNode.path("id").asInt();
                dataset = jsonNode.path("dataset").asText();
                rowTotal = jsonNode.path("row").asInt();
                rowStart = jsonNode.path("row_start").asInt();
                rowNum = jsonNode.path("row_num").asInt();

                String.format("parseJson id=%s status=%s dataset=%s row_total=%d row_start=%d row_num=%d",
                         requestId,
                        status,
                        dataset,
                        rowTotal,
                        rowStart,
                        rowNum
                );


                // Records are read only for status 200; other statuses keep the header values and
                // leave content empty, which notifyActivity's size checks treat as no data. Each
                // case copies a fixed field set, so every key its case writes is present in every
                // map. An unknown dataset adds nothing.
                if (status == 200) {
                    //データのレコード分ループ
                    //データセットに合わせて対応する
                    switch (dataset) {
                        case "stationInfoByPosition":
                        case "mapInfoByPosition":
                        case "stationInfoByStation":
                        case "stationInfoByHandleStation":
                        case "stationInfoByStopStation":
                        case "stationInfoByNextStation":
                        case "stationInfoByOtherStation":
                        case "stationInfoByQueryStation":
                        case "stationInfoByMapStation":
                            //駅情報
                        case "nextSurfaceInfoByPosition":
                        case "stationInfoByCurrentLocation":
                        case "stationInfoByInstallLocation":
                            //駅情報（ハンドルなし）
                        {
                            //駅マーカー
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            // These single-record datasets read only data[0] and add one map
                            // when it exists. Path lookups on missing fields still give text, so
                            // every key is present. An empty data array leaves content empty, so
                            // the size() > 0 checks in notifyActivity take their failure branch.
                            hashMap.put("data_type", "st");
                            hashMap.put("station_cd", jsonNode.path("data").path(0).path("station_cd").asText());
                            hashMap.put("station_kind", jsonNode.path("data").path(0).path("station_kind").asText());
                            hashMap.put("station_g_cd", jsonNode.path("data").path(0).path("station_g_cd").asText());
                            hashMap.put("station_g_kind", jsonNode.path("data").path(0).path("station_g_kind").asText());
                            hashMap.put("station_name", jsonNode.path("data").path(0).path("station_name").asText());
                            hashMap.put("station_unique", jsonNode.path("data").path(0).path("station_unique").asText());
                            hashMap.put("station_name_u", jsonNode.path("data").path(0).path("station_name_u").asText());
                            hashMap.put("station_name_a1", jsonNode.path("data").path(0).path("station_name_a1").asText());
                            hashMap.put("station_number", jsonNode.path("data").path(0).path("station_number").asText());
                            hashMap.put("station_number_str", jsonNode.path("data").path(0).path("station_number_str").asText());
                            hashMap.put("pref_name", jsonNode.path("data").path(0).path("pref_name").asText());
                            hashMap.put("lon", jsonNode.path("data").path(0).path("lon").asText());
                            hashMap.put("lat", jsonNode.path("data").path(0).path("lat").asText());
                            hashMap.put("surface_cd", jsonNode.path("data").path(0).path("surface_cd").asText());
                            hashMap.put("surface_version", jsonNode.path("data").path(0).path("surface_version").asText());
                            hashMap.put("surface_sort", jsonNode.path("data").path(0).path("surface_sort").asText());
                            hashMap.put("posx", jsonNode.path("data").path(0).path("posx").asText());
                            hashMap.put("posy", jsonNode.path("data").path(0).path("posy").asText());
                            hashMap.put("zm", jsonNode.path("data").path(0).path("zm").asText());

                            if (jsonNode.path("data").get(0) != null) content.add(hashMap);

                            break;
                        }
                        case "stationListByName":
                            //駅名から駅情報を取得
                            int i = 0;

                            // The loop runs from index 0 until data.get(i) returns null, which
                            // happens past the last element or when data is missing or not an
                            // array. For a three-element array, maps are added for i = 0, 1 and 2,
                            // and the loop stops at 3. Every later list case uses the same loop.
                            while (jsonNode.path("data").get(i) != null) {

                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                // data_type is fixed to st for station records; the spot cases
                                // below write sp under the same key.
                                hashMap.put("data_type", "st");
                                hashMap.put("station_cd", jsonNode.path("data").path(i).path("station_cd").asText());
                                hashMap.put("station_kind", jsonNode.path("data").path(i).path("station_kind").asText());
                                hashMap.put("station_name", jsonNode.path("data").path(i).path("station_name").asText());
                                hashMap.put("station_unique", jsonNode.path("data").path(i).path("station_unique").asText());
                                hashMap.put("station_name_u", jsonNode.path("data").path(i).path("station_name_u").asText());
                                hashMap.put("station_name_a1", jsonNode.path("data").path(i).path("station_name_a1").asText());
                                hashMap.put("station_number", jsonNode.path("data").path(i).path("station_number").asText());
                                hashMap.put("pref_name", jsonNode.path("data").path(i).path("pref_name").asText());

                                content.add(hashMap);

                                i++;
                            }

                            break;
                        case "stationListByStationInfoMapLocation":
                        case "stationListByMapLocation":
                        case "stationListByInstallLocation":
                            // i was declared in the stationListByName case and stays in scope for
                            // the later cases because they share the switch block; each case
                            // resets it to 0 before its loop.
                            i = 0;

                            while (jsonNode.path("data").get(i) != null) {

                                //駅マーカー
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                // Each map-location record carries the same field set as the
                                // single-station case, including surface_cd, posx, posy and zm,
                                // which notifyActivity parses from the first record.
                                hashMap.put("data_type", "st");
                                hashMap.put("station_cd", jsonNode.path("data").path(i).path("station_cd").asText());
                                hashMap.put("station_kind", jsonNode.path("data").path(i).path("station_kind").asText());
                                hashMap.put("station_g_cd", jsonNode.path("data").path(i).path("station_g_cd").asText());
                                hashMap.put("station_g_kind", jsonNode.path("data").path(i).path("station_g_kind").asText());
                                hashMap.put("station_name", jsonNode.path("data").path(i).path("station_name").asText());
                                hashMap.put("station_unique", jsonNode.path("data").path(i).path("station_unique").asText());
                                hashMap.put("station_name_u", jsonNode.path("data").path(i).path("station_name_u").asText());
                                hashMap.put("station_name_a1", jsonNode.path("data").path(i).path("station_name_a1").asText());
                                hashMap.put("station_number", jsonNode.path("data").path(i).path("station_number").asText());
                                hashMap.put("station_number_str", jsonNode.path("data").path(i).path("station_number_str").asText());
                                hashMap.put("pref_name", jsonNode.path("data").path(i).path("pref_name").asText());
                                hashMap.put("lon", jsonNode.path("data").path(i).path("lon").asText());
                                hashMap.put("lat", jsonNode.path("data").path(i).path("lat").asText());
                                hashMap.put("surface_cd", jsonNode.path("data").path(i).path("surface_cd").asText());
                                hashMap.put("surface_version", jsonNode.path("data").path(i).path("surface_version").asText());
                                hashMap.put("surface_sort", jsonNode.path("data").path(i).path("surface_sort").asText());
                                hashMap.put("posx", jsonNode.path("data").path(i).path("posx").asText());
                                hashMap.put("posy", jsonNode.path("data").path(i).path("posy").asText());
                                hashMap.put("zm", jsonNode.path("data").path(i).path("zm").asText());

                                content.add(hashMap);

                                i++;

                            }

                            break;
                        case "twitterStationNameByStation":
                            //駅コードからツイッター用駅名を取得
                            i = 0;

                            while (jsonNode.path("data").get(i) != null) {

                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                // Name rows carry lang_cd and name_flg but no data_type; every
                                // element becomes one entry for CommonSurface.getStationNameQuery.
                                hashMap.put("station_cd", jsonNode.path("data").path(i).path("station_cd").asText());
                                hashMap.put("station_kind", jsonNode.path("data").path(i).path("station_kind").asText());
                                hashMap.put("lang_cd", jsonNode.path("data").path(i).path("lang_cd").asText());
                                hashMap.put("name_flg", jsonNode.path("data").path(i).path("name_flg").asText());
                                hashMap.put("station_name", jsonNode.path("data").path(i).path("station_name").asText());
                                hashMap.put("station_unique", jsonNode.path("data").path(i).path("station_unique").asText());
                                hashMap.put("station_number", jsonNode.path("data").path(i).path("station_number").asText());
                                hashMap.put("pref_name", jsonNode.path("data").path(i).path("pref_name").asText());
                                hashMap.put("lon", jsonNode.path("data").path(i).path("lon").asText());
                                hashMap.put("lat", jsonNode.path("data").path(i).path("lat").asText());

                                content.add(hashMap);

                                i++;
                            }

                            break;
                        case "lineInfoByStation":
                        case "lineInfoByStationFirst":
                        case "addLineInfoByStation":
                        case "lineInfoByStationWithPhotoWithWeather":
                            i = 0;

                            while (jsonNode.path("data").get(i) != null) {

                                HashMap<String, String> hashMap = new HashMap<String, String>();

                                // Line rows flatten station, weather, photo, company and line
                                // fields, plus the station_f_* and station_n_* fields, into one
                                // map per element, all as text.
                                hashMap.put("data_type", "st");
                                hashMap.put("station_cd", jsonNode.path("data").path(i).path("station_cd").asText());
                                hashMap.put("station_kind", jsonNode.path("data").path(i).path("station_kind").asText());
                                hashMap.put("station_g_cd", jsonNode.path("data").path(i).path("station_g_cd").asText());
                                hashMap.put("station_g_kind", jsonNode.path("data").path(i).path("station_g_kind").asText());
                                hashMap.put("station_name", jsonNode.path("data").path(i).path("station_name").asText());
                                hashMap.put("station_unique", jsonNode.path("data").path(i).path("station_unique").asText());
                                hashMap.put("station_name_u", jsonNode.path("data").path(i).path("station_name_u").asText());
                                hashMap.put("station_name_a1", jsonNode.path("data").path(i).path("station_name_a1").asText());
                                hashMap.put("station_number", jsonNode.path("data").path(i).path("station_number").asText());
                                hashMap.put("pref_name", jsonNode.path("data").path(i).path("pref_name").asText());
                                hashMap.put("lon", jsonNode.path("data").path(i).path("lon").asText());
                                hashMap.put("lat", jsonNode.path("data").path(i).path("lat").asText());
                                hashMap.put("zm", jsonNode.path("data").path(i).path("zm").asText());
                                hashMap.put("weather_icon", jsonNode.path("data").path(i).path("weather_icon").asText());
                                hashMap.put("temp", jsonNode.path("data").path(i).path("temp").asText());
                                hashMap.put("photo_url_thumb", jsonNode.path("data").path(i).path("photo_url_thumb").asText());
                                hashMap.put("photo_url_org", jsonNode.path("data").path(i).path("photo_url_org").asText());

                                hashMap.put("station_l_cd", jsonNode.path("data").path(i).path("station_l_cd").asText());
                                hashMap.put("line_station_cd", jsonNode.path("data").path(i).path("line_station_cd").asText());
                                hashMap.put("line_station_kind", jsonNode.path("data").path(i).path("line_station_kind").asText());
                                hashMap.put("line_station_name", jsonNode.path("data").path(i).path("line_station_name").asText());
                                hashMap.put("line_station_unique", jsonNode.path("data").path(i).path("line_station_unique").asText());
                                hashMap.put("line_station_name_u", jsonNode.path("data").path(i).path("line_station_name_u").asText());
                                hashMap.put("line_station_number", jsonNode.path("data").path(i).path("line_station_number").asText());
                                hashMap.put("company_cd", jsonNode.path("data").path(i).path("company_cd").asText());
                                hashMap.put("company_kind", jsonNode.path("data").path(i).path("company_kind").asText());
                                hashMap.put("company_name", jsonNode.path("data").path(i).path("company_name").asText());
                                hashMap.put("line_cd", jsonNode.path("data").path(i).path("line_cd").asText());
                                hashMap.put("line_g_cd", jsonNode.path("data").path(i).path("line_g_cd").asText());
                                hashMap.put("line_kind", jsonNode.path("data").path(i).path("line_kind").asText());
                                hashMap.put("line_dir", jsonNode.path("data").path(i).path("line_dir").asText());
                                hashMap.put("line_name", jsonNode.path("data").path(i).path("line_name").asText());
                                hashMap.put("line_name_a1", jsonNode.path("data").path(i).path("line_name_a1").asText());
                                hashMap.put("line_number", jsonNode.path("data").path(i).path("line_number").asText());
                                hashMap.put("line_color", jsonNode.path("data").path(i).path("line_color").asText());
                                hashMap.put("line_type", jsonNode.path("data").path(i).path("line_type").asText());
                                hashMap.put("station_f_cd_1", jsonNode.path("data").path(i).path("station_f_cd_1").asText());
                                hashMap.put("station_f_cd_2", jsonNode.path("data").path(i).path("station_f_cd_2").asText());
                                hashMap.put("station_f_cd_3", jsonNode.path("data").path(i).path("station_f_cd_3").asText());
                                hashMap.put("station_f_name_1", jsonNode.path("data").path(i).path("station_f_name_1").asText());
                                hashMap.put("station_f_name_2", jsonNode.path("data").path(i).path("station_f_name_2").asText());
                                hashMap.put("station_f_name_3", jsonNode.path("data").path(i).path("station_f_name_3").asText());
                                hashMap.put("station_n_cd", jsonNode.path("data").path(i).path("station_n_cd").asText());
                                hashMap.put("station_n_name", jsonNode.path("data").path(i).path("station_n_name").asText());
                                hashMap.put("station_n_number", jsonNode.path("data").path(i).path("station_n_number").asText());
                                hashMap.put("station_n_exists", jsonNode.path("data").path(i).path("station_n_exists").asText());

                                content.add(hashMap);

                                i++;
                            }

                            break;
                        case "stopInfoByLine":
                        case "stopInfoByLineStation":
                        case "stopInfoByLineStopStation":
                            i = 0;

                            while (jsonNode.path("data").get(i) != null) {

                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                // Stop rows pair each station with its line fields and the *_n_*
                                // fields, all as text; setStopContent receives these maps
                                // unchanged.
                                hashMap.put("line_cd", jsonNode.path("data").path(i).path("line_cd").asText());
                                hashMap.put("line_kind", jsonNode.path("data").path(i).path("line_kind").asText());
                                hashMap.put("line_number", jsonNode.path("data").path(i).path("line_number").asText());
                                hashMap.put("line_color", jsonNode.path("data").path(i).path("line_color").asText());
                                hashMap.put("line_type", jsonNode.path("data").path(i).path("line_type").asText());
                                hashMap.put("line_name", jsonNode.path("data").path(i).path("line_name").asText());
                                hashMap.put("line_name_a1", jsonNode.path("data").path(i).path("line_name_a1").asText());
                                hashMap.put("station_cd", jsonNode.path("data").path(i).path("station_cd").asText());
                                hashMap.put("station_kind", jsonNode.path("data").path(i).path("station_kind").asText());
                                hashMap.put("station_name", jsonNode.path("data").path(i).path("station_name").asText());
                                hashMap.put("station_unique", jsonNode.path("data").path(i).path("station_unique").asText());
                                hashMap.put("station_name_u", jsonNode.path("data").path(i).path("station_name_u").asText());
                                hashMap.put("station_name_a1", jsonNode.path("data").path(i).path("station_name_a1").asText());
                                hashMap.put("station_number", jsonNode.path("data").path(i).path("station_number").asText());
                                hashMap.put("pref_cd", jsonNode.path("data").path(i).path("pref_cd").asText());
                                hashMap.put("pref_name", jsonNode.path("data").path(i).path("pref_name").asText());
                                hashMap.put("dir", jsonNode.path("data").path(i).path("dir").asText());
                                hashMap.put("arrow", jsonNode.path("data").path(i).path("arrow").asText());
                                hashMap.put("active", jsonNode.path("data").path(i).path("active").asText());
                                hashMap.put("station_exists", jsonNode.path("data").path(i).path("station_exists").asText());
                                hashMap.put("line_n_exists", jsonNode.path("data").path(i).path("line_n_exists").asText());
                                hashMap.put("line_n_cd", jsonNode.path("data").path(i).path("line_n_cd").asText());
                                hashMap.put("line_n_kind", jsonNode.path("data").path(i).path("line_n_kind").asText());
                                hashMap.put("line_n_number", jsonNode.path("data").path(i).path("line_n_number").asText());
                                hashMap.put("line_n_color", jsonNode.path("data").path(i).path("line_n_color").asText());
                                hashMap.put("line_n_type", jsonNode.path("data").path(i).path("line_n_type").asText());
                                hashMap.put("line_n_name", jsonNode.path("data").path(i).path("line_n_name").asText());
                                hashMap.put("line_n_name_a1", jsonNode.path("data").path(i).path("line_n_name_a1").asText());
                                hashMap.put("station_n_cd", jsonNode.path("data").path(i).path("station_n_cd").asText());
                                hashMap.put("station_n_kind", jsonNode.path("data").path(i).path("station_n_kind").asText());
                                hashMap.put("station_n_name", jsonNode.path("data").path(i).path("station_n_name").asText());
                                hashMap.put("station_n_unique", jsonNode.path("data").path(i).path("station_n_unique").asText());
                                hashMap.put("station_n_name_u", jsonNode.path("data").path(i).path("station_n_name_u").asText());
                                hashMap.put("station_n_name_a1", jsonNode.path("data").path(i).path("station_n_name_a1").asText());
                                hashMap.put("station_n_number", jsonNode.path("data").path(i).path("station_n_number").asText());
                                hashMap.put("pref_n_cd", jsonNode.path("data").path(i).path("pref_n_cd").asText());
                                hashMap.put("pref_n_name", jsonNode.path("data").path(i).path("pref_n_name").asText());

                                content.add(hashMap);

                                i++;
                            }
                            break;
                        // Five surface datasets share one field set. notifyActivity has cases only
                        // for updateSurfaceInfos and installSurfaceInfos, so the other three reach
                        // its default branch.
                        case "surfaceVersion":
                        case "loadSurfaceFile":
                        case "dispSurfaceFile":
                        case "updateSurfaceInfos":
                        case "installSurfaceInfos":
                            i = 0;

                            while (jsonNode.path("data").get(i) != null) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("surface_cd", jsonNode.path("data").path(i).path("surface_cd").asText());
                                hashMap.put("country_cd", jsonNode.path("data").path(i).path("country_cd").asText());
                                hashMap.put("lang_cd", jsonNode.path("data").path(i).path("lang_cd").asText());
                                hashMap.put("surface_version", jsonNode.path("data").path(i).path("surface_version").asText());
                                hashMap.put("file_ext", jsonNode.path("data").path(i).path("file_ext").asText());
                                hashMap.put("file_size", jsonNode.path("data").path(i).path("file_size").asText());
                                hashMap.put("surface_name", jsonNode.path("data").path(i).path("surface_name").asText());
                                hashMap.put("surface_summary", jsonNode.path("data").path(i).path("surface_summary").asText());
                                hashMap.put("pos_x_center", jsonNode.path("data").path(i).path("pos_x_center").asText());
                                hashMap.put("pos_y_center", jsonNode.path("data").path(i).path("pos_y_center").asText());

                                content.add(hashMap);

                                i++;
                            }
                            break;
                        case "photoGridByLocation":
                        case "photoPagerByLocation":
                            i = 0;

                            while (jsonNode.path("data").get(i) != null) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                // Photo rows are tagged st and carry station, owner and photo
                                // fields; the grid and pager datasets produce the same shape.
                                hashMap.put("data_type", "st");
                                hashMap.put("station_cd", jsonNode.path("data").path(i).path("station_cd").asText());
                                hashMap.put("station_name", jsonNode.path("data").path(i).path("station_name").asText());
                                hashMap.put("station_kind", jsonNode.path("data").path(i).path("station_kind").asText());
                                hashMap.put("lat", jsonNode.path("data").path(i).path("lat").asText());
                                hashMap.put("lon", jsonNode.path("data").path(i).path("lon").asText());
                                hashMap.put("owner_id", jsonNode.path("data").path(i).path("owner_id").asText());
                                hashMap.put("owner_name", jsonNode.path("data").path(i).path("owner_name").asText());
                                hashMap.put("owner_url", jsonNode.path("data").path(i).path("owner_url").asText());
                                hashMap.put("photo_id", jsonNode.path("data").path(i).path("photo_id").asText());
                                hashMap.put("photo_title", jsonNode.path("data").path(i).path("photo_title").asText());
                                hashMap.put("url_thumb", jsonNode.path("data").path(i).path("url_thumb").asText());
                                hashMap.put("url_org", jsonNode.path("data").path(i).path("url_org").asText());
                                hashMap.put("upload_date", jsonNode.path("data").path(i).path("upload_date").asText());

                                content.add(hashMap);

                                i++;
                            }
                            break;

                        case "weatherInfoByLocation":
                            i = 0;

                            while (jsonNode.path("data").get(i) != null) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("data_type", "st");
                                hashMap.put("station_cd", jsonNode.path("data").path(i).path("station_cd").asText());
                                hashMap.put("station_name", jsonNode.path("data").path(i).path("station_name").asText());
                                hashMap.put("station_kind", jsonNode.path("data").path(i).path("station_kind").asText());
                                hashMap.put("place_name", jsonNode.path("data").path(i).path("place_name").asText());
                                hashMap.put("type", jsonNode.path("data").path(i).path("type").asText());
                                hashMap.put("dt_txt", jsonNode.path("data").path(i).path("dt_txt").asText());
                                hashMap.put("dt", jsonNode.path("data").path(i).path("dt").asText());
                                // timezone is not read from the response: every weather record
                                // gets the fixed zone ID Asia/Tokyo.
                                hashMap.put("timezone", "Asia/Tokyo");
                                hashMap.put("weather_main", jsonNode.path("data").path(i).path("weather_main").asText());
                                hashMap.put("weather_description", jsonNode.path("data").path(i).path("weather_description").asText());
                                hashMap.put("weather_icon", jsonNode.path("data").path(i).path("weather_icon").asText());
                                hashMap.put("temp_min", jsonNode.path("data").path(i).path("temp_min").asText());
                                hashMap.put("temp_max", jsonNode.path("data").path(i).path("temp_max").asText());
                                hashMap.put("clouds", jsonNode.path("data").path(i).path("clouds").asText());
                                hashMap.put("rains", jsonNode.path("data").path(i).path("rains").asText());

                                content.add(hashMap);

                                i++;
                            }
                            break;
                        case "spotListByStationInfoMapLocation":
                        case "spotListByMapLocation":
                            i = 0;

                            while (jsonNode.path("data").get(i) != null) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                // Spot list rows are tagged sp and include dist and image_url; the
                                // detail case below adds resource, date and field columns.
                                hashMap.put("data_type", "sp");
                                hashMap.put("spot_cd", jsonNode.path("data").path(i).path("spot_cd").asText());
                                hashMap.put("spot_kind", jsonNode.path("data").path(i).path("spot_kind").asText());
                                hashMap.put("spot_kind_name", jsonNode.path("data").path(i).path("spot_kind_name").asText());
                                hashMap.put("spot_type_name", jsonNode.path("data").path(i).path("spot_type_name").asText());
                                hashMap.put("spot_name", jsonNode.path("data").path(i).path("spot_name").asText());
                                hashMap.put("pref_name", jsonNode.path("data").path(i).path("pref_name").asText());
                                hashMap.put("lon", jsonNode.path("data").path(i).path("lon").asText());
                                hashMap.put("lat", jsonNode.path("data").path(i).path("lat").asText());
                                hashMap.put("dist", jsonNode.path("data").path(i).path("dist").asText());
                                hashMap.put("image_url", jsonNode.path("data").path(i).path("image_url").asText());

                                content.add(hashMap);

                                i++;
                            }
                            break;
                        case "spotInfoBySpot":
                            i = 0;

                            // A spot detail response may hold several elements; each becomes its
                            // own map, and notifyActivity passes them all to showSpotInfo.
                            while (jsonNode.path("data").get(i) != null) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("data_type", "sp");
                                hashMap.put("spot_cd", jsonNode.path("data").path(i).path("spot_cd").asText());
                                hashMap.put("spot_kind", jsonNode.path("data").path(i).path("spot_kind").asText());
                                hashMap.put("spot_kind_name", jsonNode.path("data").path(i).path("spot_kind_name").asText());
                                hashMap.put("spot_type_name", jsonNode.path("data").path(i).path("spot_type_name").asText());
                                hashMap.put("spot_name", jsonNode.path("data").path(i).path("spot_name").asText());
                                hashMap.put("pref_name", jsonNode.path("data").path(i).path("pref_name").asText());
                                hashMap.put("resource_cd", jsonNode.path("data").path(i).path("resource_cd").asText());
                                hashMap.put("resource_url", jsonNode.path("data").path(i).path("resource_url").asText());
                                hashMap.put("resource_name", jsonNode.path("data").path(i).path("resource_name").asText());
                                hashMap.put("lon", jsonNode.path("data").path(i).path("lon").asText());
                                hashMap.put("lat", jsonNode.path("data").path(i).path("lat").asText());
                                hashMap.put("zm", jsonNode.path("data").path(i).path("zm").asText());
                                hashMap.put("date_start", jsonNode.path("data").path(i).path("date_start").asText());
                                hashMap.put("date_end", jsonNode.path("data").path(i).path("date_end").asText());
                                hashMap.put("image_url", jsonNode.path("data").path(i).path("image_url").asText());

                                hashMap.put("field_cd", jsonNode.path("data").path(i).path("field_cd").asText());
                                hashMap.put("field_name", jsonNode.path("data").path(i).path("field_name").asText());
                                hashMap.put("field_text", jsonNode.path("data").path(i).path("field_text").asText());

                                content.add(hashMap);

                                i++;
                            }
                            break;
                        case "appInfo":
                            i = 0;

                            while (jsonNode.path("data").get(i) != null) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                // appInfo copies platform, app_text and app_additional, which the
                                // two list datasets below do not copy.
                                hashMap.put("app_cd", jsonNode.path("data").path(i).path("app_cd").asText());
                                hashMap.put("country_cd", jsonNode.path("data").path(i).path("country_cd").asText());
                                hashMap.put("app_icon_url", jsonNode.path("data").path(i).path("app_icon_url").asText());
                                hashMap.put("platform", jsonNode.path("data").path(i).path("platform").asText());
                                hashMap.put("app_address", jsonNode.path("data").path(i).path("app_address").asText());
                                hashMap.put("app_name", jsonNode.path("data").path(i).path("app_name").asText());
                                hashMap.put("app_summary", jsonNode.path("data").path(i).path("app_summary").asText());
                                hashMap.put("app_text", jsonNode.path("data").path(i).path("app_text").asText());
                                hashMap.put("app_additional", jsonNode.path("data").path(i).path("app_additional").asText());

                                content.add(hashMap);

                                i++;
                            }
                            break;

                        case "appList":
                        case "appListForDrawer":

                            i = 0;

                            while (jsonNode.path("data").get(i) != null) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("app_cd", jsonNode.path("data").path(i).path("app_cd").asText());
                                hashMap.put("country_cd", jsonNode.path("data").path(i).path("country_cd").asText());
                                hashMap.put("app_icon_url", jsonNode.path("data").path(i).path("app_icon_url").asText());
                                hashMap.put("app_address", jsonNode.path("data").path(i).path("app_address").asText());
                                hashMap.put("app_name", jsonNode.path("data").path(i).path("app_name").asText());
                                hashMap.put("app_summary", jsonNode.path("data").path(i).path("app_summary").asText());

                                content.add(hashMap);

                                i++;

                            }
                            break;
                        case "appVersionInfo":

                            {
                                // Unlike the single-record station case, this map is added without
                                // checking that data[0] exists. A 200 response therefore always
                                // yields exactly one entry, and absent fields still come back as
                                // text through path().
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("app_cd", jsonNode.path("data").path(0).path("app_cd").asText());
                                hashMap.put("version_name", jsonNode.path("data").path(0).path("version_name").asText());
                                hashMap.put("date_start", jsonNode.path("data").path(0).path("date_start").asText());
                                hashMap.put("version_text", jsonNode.path("data").path(0).path("version_text").asText());

                                content.add(hashMap);

                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * 変換済みコンテンツ取得
     * @return リスト形式のJSONデータ
     */
    public ArrayList<HashMap<String, String>> getContent() {

        // This returns the live list, not a copy. It is null before the first non-null parseJson
        // and is replaced, not mutated, by later parses.
        return content;

    }
}
