/*
 * Makes a list view report the full height of its rows when the parent does not fix its height.
 * With an EXACTLY height spec the normal measured height is kept. Otherwise up to 99 adapter rows
 * are measured, one divider per measured row is added, and under AT_MOST the total is capped at
 * the allowed size.
 */
package jp.jalvedor.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MesuredListView extends ListView {

	public MesuredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 通常の ListView の計測
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// EXACTLY 以外の指定時のみ高さを再計算する
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		int height = 0;
		if (mode == MeasureSpec.EXACTLY) {
			height = getMeasuredHeight();
		} else {
			ListAdapter adapter = getAdapter();
			if (adapter != null && !adapter.isEmpty()) {
				// 要素ごとの高さを算出する
				int unitSum = 0;
				final int LIST_UNIT_MAX_NUM = 99;
				int i = 0;
				for (; i < adapter.getCount() && i < LIST_UNIT_MAX_NUM; i++) {
					// No convertView is passed, so every measure pass builds a fresh view for each
					// counted row.
					View view = adapter.getView(i, null, this);
					if (view instanceof ViewGroup) {
						// 高さに大きく影響する LayoutParams を設定する
						view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					}
					view.measure(widthMeasureSpec, heightMeasureSpec);
					unitSum += view.getMeasuredHeight();
				}
				// 計測した要素数に分割ラインの高さを加算
				height = unitSum + getDividerHeight() * i;
			}
			// AT_MOST の場合、親からの制限高に収める
			if (mode == MeasureSpec.AT_MOST && height > size) {
				if (height > size
				// 実際には小さい高さでもいいので AT_MOST の場合のみ計算を補正する
				) {
					height = size;
				}
			}
		}
		// 計測値を設定する
		setMeasuredDimension(getMeasuredWidth(), height);
	}
}
