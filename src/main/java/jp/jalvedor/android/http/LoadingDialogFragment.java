package jp.jalvedor.android.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.jalvedor.android.railwaymap.R;

public class LoadingDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {

	private CancelListener cancelListener;
	/**
	 * Static, so it is shared by every instance. onCreateDialog() returns it when set, and onDestroy() clears it.
	 */
	private static ProgressDialog progressDialog = null;

	public interface CancelListener extends Serializable {
		public void onCancelRequested();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.loading_dialog, null);
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity passed here must implement CancelListener, or a ClassCastException is
		// thrown.
		if (!(activity instanceof CancelListener)) {
			throw new ClassCastException("activity が CancelListener を実装していません.");
		}
		cancelListener = (CancelListener) activity;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		if (progressDialog != null) {
			return progressDialog;
		}
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_LoadingDialog);
		// Touching outside the dialog or pressing back cancels it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public Dialog getDialog() {
		// The dialog that is showing: the static one when onCreateDialog() returned it, else the one
		// built there.
		return super.getDialog();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		progressDialog = null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// 引数 cancel が false でなければ呼び出し元に通知する
		if (getArguments().getBoolean("cancel", true)) {
			cancelListener.onCancelRequested();
		}
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
	}
}
