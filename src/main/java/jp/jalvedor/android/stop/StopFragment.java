/*
 * Shows the stops of one railway line in a fragment that the host activity opens with line and
 * station values in its arguments. onAttach binds the host as five listener interfaces. onResume
 * fills the line header from the arguments, then loadStopContent asks the host for stop rows
 * through LoadStopInfoListener. setStopContent draws the flat rows it is given as groups of stops
 * with child connecting lines through StopListSimpleAdapter, while showNotFoundRetry swaps in a
 * view whose button repeats the load. Clicking a stop asks the host for station details, clicking
 * a connecting line opens another fragment of this kind with a new argument bundle, and a
 * rightward swipe on the list pops the back stack.
 */
package jp.jalvedor.android.stop;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;

public class StopFragment extends Fragment {

    /**
     * Host activity stored by onAttach; used for layout inflaters and as the context for
     * preferences.
     */
    private Activity activity;

    /**
     * Created in onAttach for the attached context; the row parsing below uses CommonSurface's
     * static helpers instead.
     */
    private CommonSurface commonSurface;


    private CommonAd commonAd;

    private ToastListener toastListener;
    private LoadStopInfoListener loadStopInfoListener;
    LoadStationInfoListener loadStationInfoListener;
    private SetToolBarTitleListener toolBarTitleListener;

    /**
     * Set only after showNotFoundRetry has inflated the retry view.
     */
    public Button retryButton;
    public TextView mesNotFound;
    public LinearLayout listLayout;
    public ExpandableListView listView;
    /**
     * Built anew by each setStopContent call with non-empty rows, over stopData and childData.
     */
    public StopListSimpleAdapter adapter;
    /**
     * One map per stop, in list order; a stop's index here is its group index in childData and in
     * the list.
     */
    public List<Map<String, String>> stopData;
    /**
     * childData.get(g) holds the connecting lines of stop g and is empty when that stop has none.
     */
    public List<List<Map<String, String>>> childData;

    /**
     * Group index of the last stop whose arrow value isn't "0", or -1 when there is none; read by
     * the layout listener to scroll the list.
     */
    int listPosition;
    /**
     * Arrow value of that stop: 1, 2 and 3 pick top, bottom and centred placement when scrolling,
     * and other values leave the list where it is.
     */
    int listDir;

    /**
     * Holds the line code once onResume has shown the header; an empty text is what lets onResume
     * load the content.
     */
    public TextView lineCdView;

    OpenStopFragmentListener openStopFragmentListener;


    /**
     * Touch points for the swipe check in setStopContent's touch listener; the down values persist
     * between the down and up events.
     */
    float touchDownX;
    float touchDownY;
    float touchUpX;
    float touchUpY;

    /**
     * View inflated by onCreateView, searched by onViewCreated and onResume.
     */
    public View rootView;

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fr_stop, container, false);

        return rootView;

    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // The cast assumes the context is an Activity; any other context throws ClassCastException
        // here.
        activity = (Activity) context;

        commonSurface = new CommonSurface(context);

        // Each listener is the host itself; a host missing any of the five interfaces fails
        // attachment with a ClassCastException, so later calls through these fields never meet
        // null.
        if (context instanceof LoadStopInfoListener) {
            loadStopInfoListener = (LoadStopInfoListener) context;
        } else {
            throw new ClassCastException("context が LoadStopInfoListener を実装していません.");
        }

        if (context instanceof OpenStopFragmentListener) {
            openStopFragmentListener = (OpenStopFragmentListener) context;
        } else {
            throw new ClassCastException("context が OpenStopFragmentListener を実装していません.");
        }


        if (context instanceof LoadStationInfoListener) {
            loadStationInfoListener = (LoadStationInfoListener) context;
        } else {
            throw new ClassCastException("context が LoadStationInfoListener を実装していません.");
        }

        if (context instanceof ToastListener) {
            toastListener = (ToastListener) context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }


        if (context instanceof SetToolBarTitleListener) {
            toolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The instance and its fields survive a configuration change, but the view is still
        // rebuilt, so onResume finds the new lineCdView empty and loads again.
        setRetainInstance(true);

    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // listLayout is the container whose child is swapped between the stop list and the
        // not-found view.
        listLayout = (LinearLayout) rootView.findViewById(R.id.stop_list_outer);

        lineCdView = (TextView) rootView.findViewById(R.id.stop_line_cd);

        // Ad setup happens once per view; onResume later shows the ad with CommonAd.showAd.
        commonAd = new CommonAd(activity, rootView);
        CommonAd.initAd("sub");
    }


    // region Lifecycle
    @Override
    public final void onResume() {

        super.onResume();


        // The header and the list are loaded only while the line code view is still empty, so
        // returning to this fragment with its view intact skips reloading; if the header keys are
        // missing, or line_cd is empty, the view stays empty and every resume reloads.
        if (lineCdView.getText().length() <= 0) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

            // All seven header keys must be present; each value is cast to String, so it must have
            // been stored as a String.
            if ((getArguments() != null) &&
                    getArguments().containsKey("line_cd") &&
                    getArguments().containsKey("line_color") &&
                    getArguments().containsKey("line_kind") &&
                    getArguments().containsKey("line_type") &&
                    getArguments().containsKey("line_name") &&
                    getArguments().containsKey("line_name_a1") &&
                    getArguments().containsKey("line_number")
                    ) {
                String line_cd = (String) getArguments().get("line_cd");
                String line_color = (String) getArguments().get("line_color");
                String line_kind = (String) getArguments().get("line_kind");
                String line_type = (String) getArguments().get("line_type");
                String line_name = (String) getArguments().get("line_name");
                String line_name_a1 = (String) getArguments().get("line_name_a1");
                String line_number = (String) getArguments().get("line_number");

                String.format("setStopTitle line_cd=%s line_color=%s line_kind=%s line_type=%s line_name=%s line_name_a1=%s line_number=%s"
                        , line_cd, line_color, line_kind, line_type, line_name, line_name_a1, line_number);

                ((TextView) rootView.findViewById(R.id.stop_line_cd)).setText(line_cd);

                int rgb;
                // Any non-empty line_color is prefixed with # and parsed, e.g. "00B2E5" becomes
                // "#00B2E5"; text parseColor can't read throws IllegalArgumentException. An empty
                // value takes the default line colour.
                if (line_color.length() > 0) {
                    String rgbStr = "#" + line_color;
                    rgb = Color.parseColor(rgbStr);
                } else {
                    rgb = getResources().getColor(R.color.def_line_color);
                }
                ((TextView) rootView.findViewById(R.id.stop_line_color)).setBackgroundColor(rgb);

                // The icon comes from line_type when it is set and not "0", else from line_kind;
                // e.g. line_type "0" with line_kind "2" gives drawable/tpt_kind_2.
                int sId = 0;
                String sIdName = "";
                if ((line_type.length() > 0) && !line_type.equals("0")) {
                    sIdName = "drawable/line_type_" + line_type;
                    sId = getResources().getIdentifier(sIdName, "drawable", getActivity().getPackageName());
                } else if ((line_kind.length() > 0) && !line_kind.equals("0")) {
                    sIdName = "drawable/tpt_kind_" + line_kind;
                    sId = getResources().getIdentifier(sIdName, "drawable", getActivity().getPackageName());
                }

                // getIdentifier returns 0 both when neither value was usable and when the named
                // drawable doesn't exist, so either case falls back to the kind given by
                // R.integer.line_kind_default.
                if (sId == 0) {
                    Integer def_line_kind = getResources().getInteger(R.integer.line_kind_default);
                    sIdName = "drawable/tpt_kind_" + Integer.toString(def_line_kind);
                    sId = getResources().getIdentifier(sIdName, "drawable", getActivity().getPackageName());
                }


                String.format("setStopContents sId=%s", sIdName);

                ((ImageView) rootView.findViewById(R.id.stop_line_type)).setImageDrawable(getResources().getDrawable(sId));


                TextView ll_number = (TextView) rootView.findViewById(R.id.stop_line_number);
                // An empty number hides the badge but keeps its space (INVISIBLE), and the badge
                // shares the line colour.
                if (line_number.length() > 0) {
                    ll_number.setVisibility(View.VISIBLE);
                    ll_number.setText(line_number);
                    ll_number.setBackgroundColor(rgb);
                } else {
                    ll_number.setVisibility(View.INVISIBLE);
                }

                ((TextView) rootView.findViewById(R.id.stop_line_name)).setText(line_name);

                TextView ll_name_a1 = (TextView) rootView.findViewById(R.id.stop_line_name_a1);
                // An empty second name is removed from the layout (GONE), so the header closes up
                // around the main name.
                if (line_name_a1.length() > 0) {
                    ll_name_a1.setVisibility(View.VISIBLE);
                    ll_name_a1.setText(line_name_a1);
                } else {
                    ll_name_a1.setVisibility(View.GONE);
                }


            } else {
                String.format("setStopTitle not contains title info");
            }

            // Runs whether or not the header keys were present; loadStopContent checks its own
            // three keys.
            loadStopContent();


            // The title is the short app name followed by the stops label in brackets, passed to
            // the host together with this fragment's tag.
            String title = getResources().getString(R.string.app_name_short) + " [" +
                    getResources().getString(R.string.stops) + "]";
            String tag = getResources().getString(R.string.fr_stop_tag);
            toolBarTitleListener.setToolBarTitle(title, tag);


            CommonAd.showAd();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }


    @Override
    public final void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public final void onStop() {

        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public final void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {

        super.onStart();
        // Analytics runs only when the func_ga resource is true.
        if (getResources().getBoolean(R.bool.func_ga)) {
            Tracker tracker = ((App) getActivity().getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER,
                    getResources().getString(R.string.ga_property_id));

            tracker.enableAdvertisingIdCollection(true);

            // &cd is the screen name parameter, set to this class's simple name before the screen
            // view hit is sent.
            tracker.set("&cd", getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

        }

    }
    // endregion Lifecycle


    public final void loadStopContent() {
        // Replaces any not-found view with an empty stop_list container before the request, so the
        // screen shows an empty list while waiting; any exception in this swap is swallowed and
        // the request below still goes out.
        try {
            View not_found_view = listLayout.findViewById(R.id.not_found_retry);
            if (not_found_view != null) {
                listLayout.removeView(not_found_view);
            }

            View stopListView = activity.getLayoutInflater().inflate(R.layout.stop_list, null);

            listLayout.setGravity(Gravity.TOP);

            listLayout.addView(stopListView);
        } catch (Exception e) {
            // layout errors are ignored
        }

        // Needs line_cd, station_cd and line_dir in the arguments; without them no request is made
        // and the container stays empty.
        if ((getArguments() != null) &&
                getArguments().containsKey("line_cd") &&
                getArguments().containsKey("station_cd") &&
                getArguments().containsKey("line_dir")
                ) {
            String line_cd = (String) getArguments().get("line_cd");
            String station_cd = (String) getArguments().get("station_cd");
            String line_dir = (String) getArguments().get("line_dir");

            // The host receives the request type "stopInfoByLineStation" and the three argument
            // values; this method returns without waiting for rows.
            loadStopInfoListener.loadStopInfo("stopInfoByLineStation", line_cd, station_cd, line_dir);
        } else {
            String.format("loadStopContent not contains line info");
        }
    }

    /**
     * Swaps the list container for the not-found layout, centred vertically, and wires its button
     * to loadStopContent, which swaps them back and repeats the request.
     */
    public final void showNotFoundRetry() {
        try {
            // stop_list_inner is the id the list container is found by, whether it is the empty
            // one or a filled one.
            View stop_list_view = listLayout.findViewById(R.id.stop_list_inner);
            if (stop_list_view != null) {
                listLayout.removeView(stop_list_view);
            }

            View not_found_view = activity.getLayoutInflater().inflate(R.layout.not_found_retry, null);

            listLayout.setGravity(Gravity.CENTER_VERTICAL);

            listLayout.addView(not_found_view);

            mesNotFound = (TextView) listLayout.findViewById(R.id.mes_not_found);
            retryButton = (Button) listLayout.findViewById(R.id.bt_not_found_retry);

            // 再読み込みボタン
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadStopContent();
                }
            });
        } catch (Exception e) {
            // layout errors are ignored
        }
    }


    /**
     * Host callback that fetches stop rows for a line, station and direction.
     */
    public interface LoadStopInfoListener {
        void loadStopInfo(String informationType, String lineCd, String stationCd, String lineDirection);

    }

    /**
     * Host callback for showing a station; this fragment passes the stop's station_cd and
     * "stationInfoByStopStation".
     */
    public interface LoadStationInfoListener {
        void loadStationInfo(String stopCd, String requestType);

    }

    /**
     * Host callback given a bundle with the same keys that onResume and loadStopContent read, so
     * the new fragment can show and load the chosen line.
     */
    public interface OpenStopFragmentListener {
        void openStopFragment(Bundle bundle);
    }

    /**
     * Declares nothing; onAttach only checks that the host implements it.
     */
    public interface ToastListener {
    }

    /**
     * Receives the title and the fragment tag built in onResume.
     */
    public interface SetToolBarTitleListener {
        void setToolBarTitle(String title, String tag);
    }


    /**
     * Draws the stop list from flat rows: it replaces whatever container is present with a new
     * stop_list view and wires touch handling, then, for non-empty input, groups rows into stops
     * with connecting lines, sets the adapter and scrolls to the marked stop after layout. With
     * empty input the new list gets no adapter; res_data itself must not be null, since its size
     * is read.
     */
    public void setStopContent(ArrayList<HashMap<String, String>> res_data) {
        View not_found_view = listLayout.findViewById(R.id.not_found_retry);
        if (not_found_view != null) {
            listLayout.removeView(not_found_view);
        }
        // The empty container that loadStopContent added gives way to this one.
        View old_list_view = listLayout.findViewById(R.id.stop_list_inner);
        if (old_list_view != null) {
            listLayout.removeView(old_list_view);
        }

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View stopListView = layoutInflater.inflate(R.layout.stop_list, null);

        listLayout.setGravity(Gravity.TOP);

        listLayout.addView(stopListView);

        // listView now points to the list in the newly added container, which the adapter and the
        // layout listener use.
        this.listView = (ExpandableListView) listLayout.findViewById(R.id.stop_list);

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN has no break, so it records the down point and then runs the up
                // branch with that same point as both ends; both deltas are zero, nothing matches,
                // and false lets the list handle the touch.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();

                    case MotionEvent.ACTION_UP:
                        touchUpX = event.getX();
                        touchUpY = event.getY();

                        // Deltas are down minus up, so a negative diffX means the finger moved
                        // right.
                        float diffX = touchDownX - touchUpX;
                        float diffY = touchDownY - touchUpY;
                        float minDistance = 250;

                        float minSweep = 120;


                        String.format("onTouch down=(%.2f,%.2f) up=(%.2f,%.2f) delta=(%.2f,%.2f) "
                                , touchDownX, touchDownY, touchUpX, touchUpY, diffX, diffY
                        );

                        // A vertical move over 250 px is left to the list's scrolling even if it
                        // also moved sideways; otherwise a sideways move over 120 px is a flick.
                        // E.g. down x=100, up x=300 with diffY=40 gives diffX=-200, a rightward
                        // flick that pops the back stack and consumes the event.
                        if (Math.abs(diffY) > minDistance) {
                            // 縦方向の移動
                        } else if (Math.abs(diffX) > minSweep) {

                            if (diffX < 0) {
                                // 右方向のフリック
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                fragmentManager.popBackStack();
                                return true;
                            } else {
                                // 左方向のフリック
                            }

                        }
                }
                return false;
            }
        });

        String.format("setStopContents content_size=%d", res_data.size());

        if (res_data.size() > 0) {

            // Fresh lists on each call; the adapter below and both click handlers read these same
            // lists by index.
            stopData = new ArrayList<Map<String, String>>();
            childData = new ArrayList<List<Map<String, String>>>();

            // Set up our adapter
            adapter = new StopListSimpleAdapter(
                    getActivity(),
                    stopData,
                    new String[]{"station_name", "station_name_a1", "station_number"},
                    new int[]{R.id.stop_list_station_name, R.id.stop_list_station_name_a1, R.id.stop_list_station_number},
                    childData,
                    new String[]{"line_n_name", "line_n_number"},
                    new int[]{R.id.stop_line_n_list_line_name, R.id.stop_line_n_list_line_number}
            );

            // Clicking a stop row asks the host for station details only when station_exists is
            // non-empty and not "0". Returning true in every case stops the click from expanding
            // the group, so groups open only through the indicator set up in getGroupView.
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(final ExpandableListView parent, final View v, int groupPosition, final long id) {

                    String station_cd = stopData.get(groupPosition).get("station_cd");
                    String station_exists = stopData.get(groupPosition).get("station_exists");

                    String.format("onClickStopListItem station_cd=%s station_exists=%s", station_cd, station_exists);
                    if (station_exists.length() > 0 && !station_exists.equals("0")) {
                        String requestType = "stationInfoByStopStation";
                        loadStationInfoListener.loadStationInfo(station_cd, requestType);
                    }

                    return true;
                }

            });


            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    String.format("onClickStopLineNextListItem groupPosition=%d childPosition=%d", groupPosition, childPosition);

                    // Group and child positions index childData directly, matching the order the
                    // parsing loop built.
                    Map<String, String> curChildMap = childData.get(groupPosition).get(childPosition);

                    Bundle selected_line = new Bundle();


                    // The chosen connecting line becomes the new line_cd and its station the new
                    // station_cd, with line_dir fixed at "0"; the header values come from the
                    // line_n_ fields, so the new fragment's onResume shows the connecting line.
                    selected_line.putString("line_cd", curChildMap.get("line_n_cd"));
                    selected_line.putString("station_cd", curChildMap.get("station_n_cd"));
                    selected_line.putString("line_dir", "0");
                    selected_line.putString("line_color", curChildMap.get("line_n_color"));
                    selected_line.putString("line_kind", curChildMap.get("line_n_kind"));
                    selected_line.putString("line_type", curChildMap.get("line_n_type"));
                    selected_line.putString("line_name", curChildMap.get("line_n_name"));
                    selected_line.putString("line_name_a1", curChildMap.get("line_n_name_a1"));
                    selected_line.putString("line_number", curChildMap.get("line_n_number"));


                    String.format("onClickStopLineNextListItem line_cd=%s station_cd=%s line_dir=%s line_color=%s line_kind=%s line_type=%s line_name=%s line_name_a1=%s line_number=%s"
                            , selected_line.get("line_cd")
                            , selected_line.get("station_cd")
                            , selected_line.get("line_dir")
                            , selected_line.get("line_color")
                            , selected_line.get("line_kind")
                            , selected_line.get("line_type")
                            , selected_line.get("line_name")
                            , selected_line.get("line_name_a1")
                            , selected_line.get("line_number")
                    );


                    openStopFragmentListener.openStopFragment(selected_line);


                    // Returning false leaves the click to the list's default handling after the
                    // new fragment has been requested.
                    return false;
                }
            });

            // Reset so that rows without any arrow leave listPosition at -1 and the scroll is
            // skipped.
            listPosition = -1;
            listDir = 0;

            ArrayList<Map<String, String>> children = new ArrayList<Map<String, String>>();


            // res_data is flat: each stop's row also carries its first connecting line, and its
            // line_n_exists value counts how many rows, starting with its own, describe connecting
            // lines. i walks the rows while j counts stops, so j is the group index.
            int data_size = res_data.size();

            int j = 0;
            int i = 0;

            // E.g. rows [A with line_n_exists 2, A's second line, B with 0]: A takes rows 0 and 1
            // as its two children and i moves to 2; B becomes a group with no children, i moves to
            // 3 and the loop ends with two groups.
            while (i < data_size) {
                // Stops

                Map<String, String> curStopMap = new HashMap<String, String>();
                // Every key read in this loop must be present in its row, since toString is called
                // on each value.
                curStopMap.put("station_cd", res_data.get(i).get("station_cd").toString());
                curStopMap.put("station_name", res_data.get(i).get("station_name").toString());
                curStopMap.put("station_name_a1", res_data.get(i).get("station_name_a1").toString());
                curStopMap.put("station_exists", res_data.get(i).get("station_exists").toString());
                curStopMap.put("station_number", res_data.get(i).get("station_number").toString());
                curStopMap.put("line_color", res_data.get(i).get("line_color").toString());
                curStopMap.put("line_n_exists", res_data.get(i).get("line_n_exists").toString());
                curStopMap.put("active", res_data.get(i).get("active").toString());
                curStopMap.put("arrow", res_data.get(i).get("arrow").toString());

                String.format("setStopContents i=%d station_cd=%s station_name=%s station_exists=%s station_number=%s line_color=%s active=%s arrow=%s",
                        i,
                        curStopMap.get("station_cd"),
                        curStopMap.get("station_name"),
                        curStopMap.get("station_exists"),
                        curStopMap.get("station_number"),
                        curStopMap.get("line_color"),
                        curStopMap.get("active"),
                        curStopMap.get("arrow")
                );

                stopData.add(curStopMap);

                // The arrow is read from the stop's own row only; a later marked stop overrides an
                // earlier one, so the last marked stop wins.
                String arrow = res_data.get(i).get("arrow").toString();
                if (!arrow.equals("0")) {
                    listPosition = j;
                    listDir = Integer.parseInt(arrow);
                }
                // Line Nexts
                int lineCnt = Integer.parseInt(res_data.get(i).get("line_n_exists").toString());

                List<Map<String, String>> currentSubChildList = new ArrayList<Map<String, String>>();
                for (int k = 0; k < lineCnt; k++) {
                    // The first connecting line sits on the stop's own row; each further one moves
                    // i to the next row, so the count must not exceed the rows that follow.
                    if (k > 0) {
                        i += 1;
                    }
                    Map<String, String> curLineMap = new HashMap<String, String>();

                    String lineName = res_data.get(i).get("line_n_name").toString();
                    // When the connecting line leaves from another station than this stop, the
                    // name gets " / " and that station's display name, which CommonSurface forms
                    // from its name, its unique label without the prefecture name, and its kind.
                    boolean differnt_station = !res_data.get(i).get("station_n_cd").toString().equals(res_data.get(i).get("station_cd").toString());
                    if (differnt_station) {
                        String stationName = res_data.get(i).get("station_n_name").toString();
                        String stationUnique = res_data.get(i).get("station_n_unique").toString();
                        String prefName = res_data.get(i).get("pref_n_name").toString();
                        String stationKind = res_data.get(i).get("station_n_kind").toString();
                        stationUnique = CommonSurface.getStationUniqueWithoutPrefName(stationUnique, prefName);
                        stationName = CommonSurface.getStationUniqueName(stationName, stationUnique, stationKind);
                        lineName += " / " + stationName;
                    }
                    curLineMap.put("line_n_name", lineName);
                    curLineMap.put("line_n_name_a1", res_data.get(i).get("line_n_name_a1").toString());


                    // line_color is the current line's colour, drawn by getChildView as the parent
                    // line strip beside the connecting line's own colour.
                    curLineMap.put("line_color", res_data.get(i).get("line_color").toString());
                    curLineMap.put("line_n_cd", res_data.get(i).get("line_n_cd").toString());
                    curLineMap.put("line_n_kind", res_data.get(i).get("line_n_kind").toString());
                    curLineMap.put("line_n_color", res_data.get(i).get("line_n_color").toString());
                    curLineMap.put("line_n_type", res_data.get(i).get("line_n_type").toString());
                    curLineMap.put("line_n_number", res_data.get(i).get("line_n_number").toString());
                    curLineMap.put("station_n_cd", res_data.get(i).get("station_n_cd").toString());

                    String.format("setStopContents i=%d line_n_cd=%s line_n_kind=%s line_n_color=%s line_n_type=%s line_n_name=%s line_n_number=%s station_n_cd=%s",
                            i,
                            curLineMap.get("line_n_cd"),
                            curLineMap.get("line_n_kind"),
                            curLineMap.get("line_n_color"),
                            curLineMap.get("line_n_type"),
                            curLineMap.get("line_n_name"),
                            curLineMap.get("line_n_number"),
                            curLineMap.get("station_n_cd")
                    );

                    currentSubChildList.add(curLineMap);
                }

                childData.add(currentSubChildList);

                // Moves past the last row this stop used, so the next pass starts at the next
                // stop's row.
                i += 1;
                j += 1;
            }

            adapter.notifyDataSetChanged();

            // Set the adapter to the ListView
            listView.setAdapter(adapter);

            String.format("setStopContents list_position=%d list_dir=%d", listPosition, listDir);


            // Scrolling needs measured sizes, so this waits for the first layout pass and removes
            // itself at once to run only once; versions before Jelly Bean only have the older
            // removal method name.
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    int list_width = listView.getMeasuredWidth();
                    int list_height = listView.getMeasuredHeight();

                    String.format("onGlobalLayout list_width=%d list_height=%d", list_width, list_height);

                    int row_height;

                    // A fresh group view is built for the marked stop and measured unconstrained
                    // to get its natural height, since that row may not be on screen.
                    if (listPosition >= 0) {
                        View row = adapter.getGroupView(listPosition, false, null, listView);
                        row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        row_height = row.getMeasuredHeight();

                        String.format("onGlobalLayout row_height=%d list_dir=%d", row_height, listDir);

                        // Direction 3 centres the row: a list 800 px high with 100 px rows gives
                        // top 350. Direction 1 puts the row at the top, and direction 2 at the
                        // bottom, with top 700 in the same example.
                        if (listDir == 3) {
                            int top = (list_height - row_height) / 2;
                            listView.setSelectionFromTop(listPosition, top);

                        } else if (listDir == 1) {
                            listView.setSelection(listPosition);

                        } else if (listDir == 2) {
                            int top = (list_height - row_height);
                            listView.setSelectionFromTop(listPosition, top);


                        }

                    }


                }
            });

        }

    }

    /**
     * Adds per-row styling on top of SimpleExpandableListAdapter's text binding, using the
     * fragment's resources and listView since it is an inner class; the group and child lists are
     * kept so the overrides can read keys not bound to text views.
     */
    public class StopListSimpleAdapter extends SimpleExpandableListAdapter {
        private List<? extends Map<String, String>> stopData;
        private List<? extends List<? extends Map<String, String>>> childData;

        public StopListSimpleAdapter(Context context,
                                     List<? extends Map<String, String>> groupData, String[] groupFrom, int[] groupTo,
                                     List<? extends List<? extends Map<String, String>>> childData, String[] childFrom,
                                     int[] childTo) {
            // Group rows use stop_list_row and child rows use stop_line_n_list_row; the from and
            // to arrays map keys to text views in those layouts.
            super(context, groupData, R.layout.stop_list_row, groupFrom, groupTo, childData, R.layout.stop_line_n_list_row, childFrom, childTo);
            stopData = groupData;
            this.childData = childData;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);


            Map<String, String> curChildDat = childData.get(groupPosition).get(childPosition);

            String line_color = curChildDat.get("line_color");
            String line_n_color = curChildDat.get("line_n_color");
            String line_n_kind = curChildDat.get("line_n_kind");
            String line_n_type = curChildDat.get("line_n_type");
            String line_n_number = curChildDat.get("line_n_number");

            int rgb;

            // Only a colour of exactly six characters is parsed; any other length, including
            // empty, takes the default line colour.
            if (line_color.length() == 6) {
                String rgbStr = "#" + line_color;
                rgb = Color.parseColor(rgbStr);
            } else {
                rgb = getResources().getColor(R.color.def_line_color);
            }
            ((TextView) v.findViewById(R.id.stop_line_n_list_parent_line_color)).setBackgroundColor(rgb);

            int n_rgb;

            if (line_n_color.length() == 6) {
                String n_rgbStr = "#" + line_n_color;
                n_rgb = Color.parseColor(n_rgbStr);
            } else {
                n_rgb = getResources().getColor(R.color.def_line_color);
            }
            ((TextView) v.findViewById(R.id.stop_line_n_list_line_color)).setBackgroundColor(n_rgb);

            // Same icon precedence as the header in onResume: line type, then kind, then the
            // default kind when no drawable is found.
            int sId = 0;
            String sIdName = "";
            if ((line_n_type.length() > 0) && !line_n_type.equals("0")) {
                sIdName = "drawable/line_type_" + line_n_type;
                sId = getResources().getIdentifier(sIdName, "drawable", getActivity().getPackageName());
            } else if ((line_n_kind.length() > 0) && !line_n_kind.equals("0")) {
                sIdName = "drawable/tpt_kind_" + line_n_kind;
                sId = getResources().getIdentifier(sIdName, "drawable", getActivity().getPackageName());
            }

            if (sId == 0) {
                Integer def_line_kind = getResources().getInteger(R.integer.line_kind_default);
                sIdName = "drawable/tpt_kind_" + Integer.toString(def_line_kind);
                sId = getResources().getIdentifier(sIdName, "drawable", getActivity().getPackageName());
            }


            String.format("setStopContents sId=%s", sIdName);

            ((ImageView) v.findViewById(R.id.stop_line_n_list_line_type)).setImageDrawable(getResources().getDrawable(sId));


            TextView ll_number = (TextView) v.findViewById(R.id.stop_line_n_list_line_number);
            // The number badge takes the connecting line's colour; an empty number hides it but
            // keeps its space.
            if (line_n_number.length() > 0) {
                ll_number.setVisibility(View.VISIBLE);
                ll_number.setText(line_n_number);
                ll_number.setBackgroundColor(n_rgb);
            } else {
                ll_number.setVisibility(View.INVISIBLE);
            }

            return v;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {

            // super fills the station texts; the rest restyles the row on every call, since a
            // recycled convertView may carry another stop's styling.
            View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);


            Map<String, String> curGroupDat = this.stopData.get(groupPosition);

            String line_color = curGroupDat.get("line_color");
            String station_number = curGroupDat.get("station_number");
            String arrow = curGroupDat.get("arrow");
            String active = curGroupDat.get("active");
            // station_exists and line_n_exists must be integer strings here, unlike the group
            // click, which only compares station_exists as text.
            int station_exists = Integer.parseInt(curGroupDat.get("station_exists"));
            int line_n_exists = Integer.parseInt(curGroupDat.get("line_n_exists"));
            String station_name_a1 = curGroupDat.get("station_name_a1");


            String.format("getView groupPosition=%d line_color=%s", groupPosition, line_color);

            int row_bg_color;
            // Any arrow other than "0" marks a stop the list may scroll to, and that row gets the
            // selected background instead of white.
            if (!arrow.equals("0")) {
                row_bg_color = getResources().getColor(R.color.stop_list_selected_bg);
            } else {
                row_bg_color = Color.parseColor("#FFFFFF");
            }
            ((LinearLayout) v.findViewById(R.id.stop_list_row)).setBackgroundColor(row_bg_color);

            int line_color_rgb;
            if (line_color.length() == 6) {
                String rgbStr = "#" + line_color;
                line_color_rgb = Color.parseColor(rgbStr);
            } else {
                line_color_rgb = getResources().getColor(R.color.def_line_color);
            }
            ((ImageView) v.findViewById(R.id.stop_list_line_color)).setBackgroundColor(line_color_rgb);


            ImageView imgArrow = (ImageView) v.findViewById(R.id.stop_list_line_arrow_up);
            // Arrow 2 shows the up mark, 1 the down mark, 3 both and 0 neither, each tinted with
            // the line colour.
            if (arrow.equals("2") || arrow.equals("3")) {
                imgArrow.setVisibility(View.VISIBLE);
                imgArrow.setBackgroundColor(line_color_rgb);
            } else {
                imgArrow.setVisibility(View.GONE);
            }
            ImageView imgArrowDown = (ImageView) v.findViewById(R.id.stop_list_line_arrow_down);

            if (arrow.equals("1") || arrow.equals("3")) {
                imgArrowDown.setVisibility(View.VISIBLE);
                imgArrowDown.setBackgroundColor(line_color_rgb);
            } else {
                imgArrowDown.setVisibility(View.GONE);
            }

            TextView ll_number = (TextView) v.findViewById(R.id.stop_list_station_number);
            if (station_number.length() > 0) {
                ll_number.setVisibility(View.VISIBLE);
                // Active means only the value "1"; anything else draws the badge in inactive
                // colours instead of the line colour.
                if (active.equals("1")) {
                    ll_number.setTextColor(getResources().getColor(R.color.stop_list_station_number_active));
                    ll_number.setBackgroundColor(line_color_rgb);
                } else {
                    ll_number.setTextColor(getResources().getColor(R.color.stop_list_station_number_inactive));
                    ll_number.setBackgroundColor(getResources().getColor(R.color.stop_list_station_number_inactive_bg));
                }
            } else {
                ll_number.setVisibility(View.INVISIBLE);
            }

            int station_name_text_color;
            if (active.equals("1")) {
                station_name_text_color = getResources().getColor(R.color.stop_list_station_name_active);
            } else {
                station_name_text_color = getResources().getColor(R.color.stop_list_station_name_inactive);
            }
            TextView ll_name = (TextView) v.findViewById(R.id.stop_list_station_name);
            ll_name.setTextColor(station_name_text_color);

            // Without a second name, the bottom margin is set equal to the top margin, keeping the
            // single name line balanced in the row.
            if (station_name_a1.length() <= 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ll_name.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.topMargin);
                ll_name.setLayoutParams(params);

            }

            int station_name_a1_color;
            if (active.equals("1")) {
                station_name_a1_color = getResources().getColor(R.color.stop_list_station_name_a1_active);
            } else {
                station_name_a1_color = getResources().getColor(R.color.stop_list_station_name_a1_inactive);
            }

            TextView ll_name_a1 = (TextView) v.findViewById(R.id.stop_list_station_name_a1);
            if (station_name_a1.length() > 0) {
                ll_name_a1.setVisibility(View.VISIBLE);
                ll_name_a1.setTextColor(station_name_a1_color);
            } else {
                ll_name_a1.setVisibility(View.GONE);
            }

            ImageView imgNextStationArrow = (ImageView) v.findViewById(R.id.stop_list_station_n_arrow);
            // The next-station arrow is shown only for a positive station_exists.
            if (station_exists > 0) {
                imgNextStationArrow.setVisibility(View.VISIBLE);
            } else {
                imgNextStationArrow.setVisibility(View.GONE);
            }

            ImageView imgIndicator = (ImageView) v.findViewById(R.id.stop_list_indicator);
            int indicatorResId;
            // With connecting lines the indicator shows close or open by the expanded state;
            // without any it gets the empty expander image.
            if (line_n_exists > 0) {
                if (isExpanded) {
                    indicatorResId = R.drawable.ic_expander_close;
                } else {
                    indicatorResId = R.drawable.ic_expander_open;
                }
                imgIndicator.setImageResource(indicatorResId);
                imgIndicator.setVisibility(View.VISIBLE);
            } else {
                indicatorResId = R.drawable.ic_expander_null;
            }
            imgIndicator.setImageResource(indicatorResId);

            // 折りたたみ表示ボタンのクリックリスナー
            imgIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler uses the expanded state captured when the row was drawn; the
                    // list draws the row again after it expands or collapses, which binds a new
                    // handler. When the last group expands, its children are added past the list's
                    // end, so setSelection moves the list to that group.
                    if (isExpanded) {
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                    } else {
                        ((ExpandableListView) parent).expandGroup(groupPosition);

                        String.format("onClick groupPosition=%d group_data.size()=%d"
                                , groupPosition, stopData.size());
                        if (groupPosition == (stopData.size() - 1)) {
                            listView.setSelection(groupPosition);
                        }
                    }
                }
            });

            return v;
        }


    }


}
