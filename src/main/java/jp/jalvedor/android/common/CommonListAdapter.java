/*
 * Turns a list of string maps into a list with two row kinds: "group" header rows, and "body" rows
 * for every other type value. getItemViewType picks the kind from each map's "type" key. getView
 * inflates or reuses the matching layout and keeps the child views in a holder stored as the
 * view's tag. Rows read the optional keys label, icon, summary, update, accessory and class, and
 * look up drawables and colors by resource name at runtime. addItem only appends to the list and
 * does not notify observers.
 */
package jp.jalvedor.android.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.railwaymap.R;

public class CommonListAdapter extends BaseAdapter {

  private Context context = null;
  LayoutInflater inflater = null;
  /**
   * Each map must contain "type", because getItemViewType calls toString() on its value and a
   * missing key throws NullPointerException.
   */
  private ArrayList<HashMap<String, String>> items;

  public CommonListAdapter(Context context) {
    this.items = new ArrayList<HashMap<String, String>>();
    this.context = context;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public final void addItem(HashMap<String, String> item) {
    this.items.add(item);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so an item's id changes if rows are inserted before it.
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // This must equal the number of distinct values getItemViewType returns (0 and 1), so ListView
    // keeps a separate recycle pool per kind.
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    HashMap<String, String> item = (HashMap<String, String>) getItem(position);

    int viewType = 0;
    // Example: "group" gives 0; "body" or any other string, such as "item", gives 1.
    String type = item.get("type").toString();
    switch (type) {
      case "group":
        viewType = 0;
        break;
      case "body":
        viewType = 1;
        break;
      default:
        viewType = 1;
        break;
    }
    return viewType;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = null;

    HashMap<String, String> item = (HashMap<String, String>) getItem(position);

    // ListView hands back a convertView only from the same type's pool, so the holder cast in each
    // branch matches the recycled layout.
    switch (getItemViewType(position)) {
      // GROUP
      case 0: {

        GroupViewHolder groupHolder;
        if (convertView == null) {
          view = this.inflater.inflate(R.layout.common_list_row_group, null);
          groupHolder = new GroupViewHolder();
          groupHolder.row = (LinearLayout) view.findViewById(R.id.common_list_group_row);
          groupHolder.label = (TextView) view.findViewById(R.id.common_list_group_label);
          // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
          view.setTag(groupHolder);

        } else {
          view = convertView;
          groupHolder = (GroupViewHolder) view.getTag();
        }
        groupHolder.label.setText(item.get("label"));

        // カスタマイズ
        int coverColor = 0;
        int textColor = 0;

        // Example: class "red" looks up colors named common_list_group_bg_red and
        // common_list_group_text_red. An undefined name makes getIdentifier return 0, and
        // getColor(0) throws Resources.NotFoundException.
        if (item.containsKey("class") && item.get("class").length() > 0) {
          String coverName = "common_list_group_bg_" + item.get("class");
          int coverId = context.getResources().getIdentifier(coverName, "color", context.getPackageName());
          coverColor = context.getResources().getColor(coverId);

          String textName = "common_list_group_text_" + item.get("class");
          int textId = context.getResources().getIdentifier(textName, "color", context.getPackageName());
          textColor = context.getResources().getColor(textId);
        } else {
          coverColor = context.getResources().getColor(R.color.common_list_group_bg);
          textColor = context.getResources().getColor(R.color.common_list_group_text);
        }

        groupHolder.row.setBackgroundColor(coverColor);

        groupHolder.label.setTextColor(textColor);
        break;
      }

      // BODY
      case 1: {

        BodyViewHolder bodyHolder;
        if (convertView == null) {
          view = this.inflater.inflate(R.layout.common_list_row_body, null);
          bodyHolder = new BodyViewHolder();
          bodyHolder.row = (LinearLayout) view.findViewById(R.id.common_list_body_row);
          bodyHolder.icon = (ImageView) view.findViewById(R.id.common_list_body_icon);
          bodyHolder.label = (TextView) view.findViewById(R.id.common_list_body_label);
          bodyHolder.summary = (TextView) view.findViewById(R.id.common_list_body_summary);
          bodyHolder.update = (TextView) view.findViewById(R.id.common_list_body_update);
          bodyHolder.accessory = (ImageView) view.findViewById(R.id.common_list_body_accessory);
          view.setTag(bodyHolder);

        } else {
          view = convertView;
          bodyHolder = (BodyViewHolder) view.getTag();
        }

        // アイコン
        bodyHolder.icon.setVisibility(View.INVISIBLE);
        if (item.containsKey("icon") && item.get("icon").length() > 0) {
          // A value starting with "http" (including "https") is loaded by the image loader and
          // stretched exactly to the view. Any other value is treated as a drawable resource name.
          if (item.get("icon").indexOf("http") == 0) {
            DisplayImageOptions.Builder builder;
            builder = new DisplayImageOptions.Builder();
            builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
            DisplayImageOptions option = builder.build();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.get("icon"), bodyHolder.icon, option);

            // The view is made visible at once, even though the image may still be loading.
            bodyHolder.icon.setVisibility(View.VISIBLE);
          } else {
            String iconName = item.get("icon");
            int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, so an unknown drawable name leaves the
            // icon hidden.
            if (iconId > 0) {
              bodyHolder.icon.setImageDrawable(context.getResources().getDrawable(iconId));

              bodyHolder.icon.setVisibility(View.VISIBLE);
            }
          }
        }

        // ラベル
        bodyHolder.label.setText(item.get("label"));

        // サマリー
        if (item.containsKey("summary") && item.get("summary").length() > 0) {
          bodyHolder.summary.setText(item.get("summary"));

          bodyHolder.summary.setVisibility(View.VISIBLE);
        } else {
          // GONE, unlike INVISIBLE, removes the summary's space, so a row without a summary is
          // shorter.
          bodyHolder.summary.setVisibility(View.GONE);
        }

        // 更新
        if (item.containsKey("update") && item.get("update").length() > 0) {
          // "0" counts as absent: for example, "3" is shown as text, while "0" or an empty value
          // hides the field.
          if (item.get("update").equals("0")) {
            bodyHolder.update.setVisibility(View.GONE);
          } else {
            bodyHolder.update.setText(item.get("update"));
            bodyHolder.update.setVisibility(View.VISIBLE);
          }
        } else {
          bodyHolder.update.setVisibility(View.GONE);
        }

        // 右矢印
        bodyHolder.accessory.setVisibility(View.INVISIBLE);
        // The accessory is reset to hidden above and shown only when its name resolves to an
        // existing drawable.
        if (item.containsKey("accessory") && item.get("accessory").length() > 0) {
          String accessoryName = item.get("accessory");
          int accessoryId = context.getResources().getIdentifier(accessoryName, "drawable", context.getPackageName());
          if (accessoryId > 0) {
            bodyHolder.accessory.setImageDrawable(context.getResources().getDrawable(accessoryId));

            bodyHolder.accessory.setVisibility(View.VISIBLE);
          }
        }

        // カスタマイズ
        int coverColor = 0;
        int labelColor = 0;
        int summaryColor = 0;
        // Body rows need three suffixed color names (bg, label, summary). Any one missing makes
        // getColor throw, as it does for group rows.
        if (item.containsKey("class") && item.get("class").length() > 0) {
          String coverName = "common_list_body_bg_" + item.get("class");
          int coverId = context.getResources().getIdentifier(coverName, "color", context.getPackageName());
          coverColor = context.getResources().getColor(coverId);

          String fontName = "common_list_body_label_" + item.get("class");
          int fontId = context.getResources().getIdentifier(fontName, "color", context.getPackageName());
          labelColor = context.getResources().getColor(fontId);

          String summaryName = "common_list_body_summary_" + item.get("class");
          int summaryId = context.getResources().getIdentifier(summaryName, "color", context.getPackageName());
          summaryColor = context.getResources().getColor(summaryId);
        } else {
          coverColor = context.getResources().getColor(R.color.common_list_body_bg);
          labelColor = context.getResources().getColor(R.color.common_list_body_label);
          summaryColor = context.getResources().getColor(R.color.common_list_body_summary);
        }
        bodyHolder.row.setBackgroundColor(coverColor);

        bodyHolder.label.setTextColor(labelColor);

        bodyHolder.summary.setTextColor(summaryColor);
        break;
      }

    }

    // One of the two cases always runs, because getItemViewType returns only 0 or 1.
    return view;
  }

  // ViewHolder
  // [for GROUP]
  static final class GroupViewHolder {
    LinearLayout row;
    TextView label;
  }

  // [for BODY]
  static final class BodyViewHolder {
    LinearLayout row;
    ImageView icon;
    TextView label;
    TextView summary;
    TextView update;
    ImageView accessory;
  }
}
