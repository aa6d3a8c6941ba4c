/*
 * Waits for the first global layout of the fragment's infoBody, removes itself so it runs only
 * once, then creates a CommonAd on the fragment's activity and root view, stores it in the
 * fragment, initialises the ad with "sub" and shows it.
 */
package jp.jalvedor.android.station;

import android.os.Build;
import android.view.ViewTreeObserver;

import jp.jalvedor.android.ad.CommonAd;

final class OnGlobalLayoutAdCallback implements ViewTreeObserver.OnGlobalLayoutListener {
    final StationInfoFragment fragment;

    OnGlobalLayoutAdCallback(StationInfoFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onGlobalLayout() {
        // レイアウト確定後にリスナを解除し、広告を表示する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // removeOnGlobalLayoutListener exists from API 16; older releases only offer
            // removeGlobalOnLayoutListener.
            fragment.infoBody.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            fragment.infoBody.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        fragment.adView = new CommonAd(fragment.activity, fragment.rootView);
        CommonAd.initAd("sub");
        fragment.adView.showAd();
    }
}
