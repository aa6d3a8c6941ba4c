/*
 * Builds an AlertDialog entirely from argument keys: title, message, icon, a custom layout, list
 * items (optionally with icons) and up to three buttons. Listeners come from the target fragment
 * if one is set, otherwise from the activity, according to which listener interfaces that object
 * implements. Title and message each have a resource-id key and a "_string" key; when both are
 * present the "_string" key wins, because it is applied second. Tapping a list item calls
 * onItemClick with the fragment's tag, the item text and its position.
 */
package jp.jalvedor.android.http;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.jalvedor.android.railwaymap.R;

public class CommonDialogFragment extends DialogFragment {

  private AlertDialog dialog;

  private CommonDialogInterface.onClickListener clickListener;
  private CommonDialogInterface.onItemClickListener itemClickListener;
  private CommonDialogInterface.onShowListener showListener;

  /**
   * One object may implement any mix of the three interfaces. Each matching field is set, and the
   * others keep their previous values.
   */
  public void registerListeners(Object object) {
    if (object instanceof CommonDialogInterface.onClickListener) {
      clickListener = (CommonDialogInterface.onClickListener) object;
    }
    if (object instanceof CommonDialogInterface.onItemClickListener) {
      itemClickListener = (CommonDialogInterface.onItemClickListener) object;
    }
    if (object instanceof CommonDialogInterface.onShowListener) {
      showListener = (CommonDialogInterface.onShowListener) object;
    }
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    // getArguments() must be non-null; every key read from it below is optional.
    Bundle bundle = getArguments();
    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // The target fragment takes precedence; the activity is used only when there is no target.
    if (getTargetFragment() != null) {
      registerListeners(getTargetFragment());
    } else if (getActivity() != null) {
      registerListeners(getActivity());
    }

    // Title
    if (bundle.containsKey("title")) {
      builder.setTitle(bundle.getInt("title"));
    }
    if (bundle.containsKey("title_string")) {
      builder.setTitle(bundle.getString("title_string"));
    }

    // Message
    if (bundle.containsKey("message")) {
      builder.setMessage(bundle.getInt("message"));
    }
    if (bundle.containsKey("message_string")) {
      builder.setMessage(bundle.getString("message_string"));
    }

    // Icon
    if (bundle.containsKey("icon")) {
      builder.setIcon(bundle.getInt("icon"));
    }

    // View
    if (bundle.containsKey("layout")) {
      LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = layoutInflater.inflate(bundle.getInt("layout"), null);
      builder.setView(view);
    }

    // List Items
    if (bundle.containsKey("list_items_icon")) {

      // Icon mode: list_items_icon supplies drawable ids, which are paired by index with texts
      // from list_items resource ids or from list_items_string.
      ListView listView = new ListView(getActivity());
      ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
      SimpleAdapter adapter = new IconListAdapter(getActivity(), items, new String[] {
        "icon", "text"
      }, new int[] {
          R.id.icon_list_icon, R.id.icon_list_text
      });

      final List<String> list = new ArrayList<String>();
      // The icon array sets the row count, so any text array must be at least as long. If both
      // text keys exist, the list_items_string text replaces the resource text at the same index.
      for (int i = 0; i < bundle.getIntArray("list_items_icon").length; i++) {
        String text = null;
        if (bundle.containsKey("list_items")) {
          text = getString(bundle.getIntArray("list_items")[i]);
        }
        if (bundle.containsKey("list_items_string")) {
          text = bundle.getStringArray("list_items_string")[i];
        }
        // text is null only when neither text key exists. In that case no rows are added and no
        // list is set on the dialog.
        if (text != null) {
          list.add(text);
          HashMap<String, String> map = new HashMap<String, String>();
          // SimpleAdapter data holds only strings, so the drawable id is stored in decimal and
          // parsed back in IconListAdapter.
          map.put("icon", Integer.toString(bundle.getIntArray("list_items_icon")[i]));
          map.put("text", text);
          items.add(map);
        }
      }
      if (list.size() > 0) {
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (itemClickListener != null) {
              // which indexes list, and list stays in the same order as items because both are
              // appended together.
              itemClickListener.onItemClick(getTag(), list.get(which), which);
            }
          }
        });
      }
    } else {

      // Plain mode: resource texts come first, then string texts. Example: two ids in list_items
      // plus list_items_string ["A"] give three rows, with "A" at position 2.
      List<String> list = new ArrayList<String>();
      if (bundle.containsKey("list_items")) {
        int[] items = bundle.getIntArray("list_items");
        for (int i = 0; i < items.length; i++) {
          String text = getString(bundle.getIntArray("list_items")[i]);
          list.add(text);
        }
      }
      if (bundle.containsKey("list_items_string")) {
        String[] items = bundle.getStringArray("list_items_string");
        for (int i = 0; i < items.length; i++) {
          String text = bundle.getStringArray("list_items_string")[i];
          list.add(text);
        }
      }
      if (list.size() > 0) {
        final List<String> finalList = list;
        builder.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (itemClickListener != null) {
              itemClickListener.onItemClick(getTag(), finalList.get(which), which);
            }
          }
        });
      }
    }

    // Positive Button
    if (bundle.containsKey("label_positive")) {
      // Button labels are read only as string resource ids.
      builder.setPositiveButton(bundle.getInt("label_positive"), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (clickListener != null) {
            getTag();
          }
        }
      });
    }

    // Negative Button
    if (bundle.containsKey("label_negative")) {
      builder.setNegativeButton(bundle.getInt("label_negative"), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (clickListener != null) {
            getTag();
          }
        }
      });
    }

    // Neutral Button
    if (bundle.containsKey("label_neutral")) {
      builder.setNeutralButton(bundle.getInt("label_neutral"), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (clickListener != null) {
            getTag();
          }
        }
      });
    }

    // Creates
    dialog = builder.create();

    // OnShow
    if (showListener != null) {
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        public void onShow(DialogInterface dialog) {
          getTag();
        }
      });
    }

    return dialog;
  }

  private final class IconListAdapter extends SimpleAdapter {
    private ArrayList<HashMap<String, String>> items;

    public IconListAdapter(
        Context context, ArrayList<HashMap<String, String>> items, String[] from, int[] to) {
      super(context, items, R.layout.icon_list_row, from, to);
      this.items = items;
    }

    @Override
    public final View getView(int index, View convertView, ViewGroup parent) {
      View rowView = super.getView(index, convertView, parent);
      // Reads back the drawable id stored as a decimal string in the row map and sets it on the
      // row's icon view.
      int resId = Integer.parseInt(items.get(index).get("icon"));
      String.format("getView position=%d resId=%d", index, resId);
      ImageView imageView = (ImageView) rowView.findViewById(R.id.icon_list_icon);
      imageView.setImageResource(resId);
      return rowView;
    }
  }

  /**
   * onClickListener and onShowListener declare no methods; only onItemClickListener is called with
   * data.
   */
  public interface CommonDialogInterface {
    interface onClickListener {
    }

    interface onItemClickListener {
      void onItemClick(String tag, String item, int position);
    }

    interface onShowListener {
    }
  }
}
