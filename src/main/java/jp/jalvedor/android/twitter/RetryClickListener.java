/*
 * Click handler for a retry button: each click makes the given TwitterFragment ask its host for
 * the station name again through loadStationName.
 */
package jp.jalvedor.android.twitter;

import android.view.View;

/*
 * 再読み込みボタンの処理(駅名を読み込み直す)
 */
public final class RetryClickListener implements View.OnClickListener {
    final TwitterFragment fragment;

    public RetryClickListener(final TwitterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        fragment.loadStationName();
    }
}
