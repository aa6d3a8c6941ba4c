/*
 * Shows a horizontal progress dialog for one dataset's download and reports a user cancel to the
 * hosting activity through CancelListener. The dialog lives in a static field, so the static
 * setProgress can update it without a fragment reference. onCreateDialog builds it once from the
 * arguments Title, Message, Max and dataset. onDestroy clears it.
 */
package jp.jalvedor.android.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.io.Serializable;

public class ProgressDialogFragment extends DialogFragment {

    public interface CancelListener extends Serializable {
        public void cancelSurfaceFileDownload(File file, String dataset);
    }

    /**
     * Shared by all instances. While it is non-null, onCreateDialog returns it instead of building
     * another, and getDialog hands it out too.
     */
    private static ProgressDialog mProgressDialog;

    private CancelListener mCancelListener;

    private String dataset;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    /**
     * Sets the absolute progress value, and does nothing while no
     * dialog exists.
     */
    public static void setProgress(int progress) {
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(progress);
        }
    }

    @Override
    public Dialog getDialog() {
        return mProgressDialog;
    }

    //このfragment が配置された activity に通知用 listener  を追加
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // インターフェース経由で activity とやりとりする
        if (!(activity instanceof CancelListener)) {
            throw new ClassCastException("activity が CancelListener を実装していません.");
        }
        mCancelListener=((CancelListener) activity);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        String msg = String.format("onCancel dataset=%s", getArguments().getString("dataset"));

        // A missing "cancel" argument counts as true, so the listener is told unless the caller
        // passed false. No file is known here, so null goes with the dataset name.
        if(getArguments().getBoolean("cancel", true))
            mCancelListener.cancelSurfaceFileDownload(null, getArguments().getString("dataset"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (mProgressDialog != null) {
            return mProgressDialog;
        }
        setCancelable(true);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getArguments().getString("Title"));
        mProgressDialog.setMessage(getArguments().getString("Message"));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Max is the scale for setProgress: with Max 200, setProgress(50) fills a quarter of the
        // bar.
        mProgressDialog.setMax(getArguments().getInt("Max"));
        mProgressDialog.setProgress(0);

        dataset = getArguments().getString("dataset");
        String msg = String.format("onCreateDialog dataset=%s", dataset);

        return mProgressDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, setProgress calls do nothing, and the next onCreateDialog builds a fresh
        // dialog.
        mProgressDialog=null;
    }
}
