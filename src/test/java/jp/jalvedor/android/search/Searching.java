package jp.jalvedor.android.search;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.AppTest;

/** Reaches stations as a person does: through the toolbar SearchView. */
public abstract class Searching extends AppTest {
    /** Taps the toolbar's search icon and types the text. */
    protected static void type(View decor, String text) {
        Toolbar toolbar = (Toolbar) decor.findViewById(R.id.tool_bar);
        toolbar.getMenu().findItem(R.id.search_view).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.search_view).getActionView()).setQuery(text, false);
    }

    /** The listed results, null when no result list is shown. */
    protected static ListView results(View decor) {
        View list = decor.findViewById(R.id.layout_float).findViewById(R.id.station_list);
        return list != null && list.isShown() && ((ListView) list).getAdapter() != null ? (ListView) list : null;
    }

    /** Searches the text and taps the result at pos; returns once the station handle shows it. */
    protected void jump(View decor, String text, int pos, String shown) {
        type(decor, text);
        waitFor(() -> results(decor) != null && results(decor).getAdapter().getCount() > pos);
        tapRow(results(decor), pos);
        waitFor(() -> decor.findViewById(R.id.st_handle) != null && texts(decor).contains(shown));
    }

    /** Taps the row at pos of a list, as a finger does. */
    protected static void tapRow(View list, int pos) {
        ListView l = (ListView) list;
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
    }

    /** Finds a station by search and opens its content (tabs) from its handle. */
    protected View openStation(String text, int pos, String shown) {
        openArea();
        View decor = activity.getWindow().getDecorView();
        jump(decor, text, pos, shown);
        decor.findViewById(R.id.st_handle).performClick();
        waitFor(() -> decor.findViewById(R.id.st_info_body_outer) != null);
        return decor;
    }

    /** The texts of the shown views, scrolled into view or not. */
    protected static String all(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) sb.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(all(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
