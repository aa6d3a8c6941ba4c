/*
 * Click handler that calls loadPhotoInfo on the fragment it was built with, removing any error
 * view and requesting photos for that location again.
 */
package jp.jalvedor.android.photo;

import android.view.View;

/**
 * 本フラグメントにてエラー発生した時の再検索リスナ
 */
public final class PhotoRetryClickListener implements View.OnClickListener {
    final PhotoPagerFragment fragment;

    public PhotoRetryClickListener(PhotoPagerFragment fragment) {
        this.fragment = fragment;
    }

    // リトライ用のリスナ
    @Override
    public final void onClick(View v) {
        fragment.loadPhotoInfo();
    }
}
