/*
 * Downloads a URL into a file on a background thread and can show a progress dialog. downloadFile
 * opens the connection and the output file. If args has dispProgress set to true, it also shows
 * ProgressDialogFragment with its maximum set to the content length in 1024-byte blocks. It then
 * copies the stream in 1024-byte chunks and publishes the block count after each chunk. A
 * connection or read failure calls cancel(true), so AsyncTask runs onCancelled and
 * cancelSurfaceFileDownload instead of onPostExecute and onDownloadComplete. args must be
 * non-null, and its "dataset" string is passed to either callback.
 */
package jp.jalvedor.android.http;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

import jp.jalvedor.android.railwaymap.R;

public class AsyncFileDownload extends AsyncTask {
	private final String TAG = "AsyncFileDownload";
	private URLConnection connection;
	private URL url;
	public Activity activity;
	public Bundle args;
	private String urlString;
	/**
	 * Times are in milliseconds: at most 5 s waiting for each read and 30 s to connect.
	 */
	private final int readTimeout = 5000;
	private final int connectTimeout = 30000;
	/**
	 * The same size is used for read chunks and as the block unit for progress, so changing it
	 * rescales both the dialog maximum and the progress values.
	 */
	private final int bufferSize = 1024;
	private File file;
	private InputStream inputStream;
	private BufferedInputStream bufferedInput;
	private FileOutputStream outputStream;
	private int totalBytes = 0;
	private int loadedBytes = 0;
	private byte[] buffer = new byte[bufferSize];
	private AsyncFileDownloadCallbacks callbacks = null;
	public ProgressDialogFragment progressDialog = null;

	public abstract interface CancelListener extends Serializable {
	}

	public AsyncFileDownload(Activity activity, String urlString, File file, Bundle args,
			AsyncFileDownloadCallbacks callbacks) {
		this.callbacks = callbacks;
		this.activity = activity;
		this.urlString = urlString;
		this.file = file;
		this.args = args;
	}

	/*
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/*
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		// AsyncTask passes this Boolean to onPostExecute, which does not use it.
		return downloadFile();
	}

	/*
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object data) {

		// 進捗インジケータを消す
		if (this.args.getBoolean("dispProgress") == true && progressDialog != null) {
			progressDialog.onDismiss(progressDialog.getDialog());
			progressDialog = null;
		}

		// A read error cancels the task, so this runs only for a whole file.
		callbacks.onDownloadComplete(file, this.args.getString("dataset"));
	}

	/*
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Object[] values) {
		Integer[] progress = (Integer[]) values;
		if ((progress[0] % 10) == 0) {
			String.format("onProgressUpdate byte=%d", progress[0]);
		}

		// 進捗インジケータ更新
		if (this.args.getBoolean("dispProgress") == true && progressDialog != null) {
			// setProgress is called on the class, not on the progressDialog instance.
			ProgressDialogFragment.setProgress(progress[0]);
		}
	}

	@Override
	protected void onCancelled(Object data) {
		// 進捗インジケータ消去
		if (this.args.getBoolean("dispProgress") == true && progressDialog != null) {
			progressDialog.onDismiss(progressDialog.getDialog());
			progressDialog = null;
		}

		// 登録したリスナにコールバックを起こす。
		callbacks.cancelSurfaceFileDownload(file, this.args.getString("dataset"));
	}

	/** 進捗インジケータを消す。 */
	public final void dismissProgress() {
		String.format("finishProgress dispProgress=%s dialogFragment%s",
				(this.args.getBoolean("dispProgress") ? "Y" : "N"),
				(progressDialog != null ? "!=null" : "=null"));
		// Uses the same condition as the lifecycle hooks. Clearing the field afterwards makes
		// repeated calls do nothing.
		if ((this.args.getBoolean("dispProgress") == true) && (progressDialog != null)) {
			String.format("finishProgress dismiss dialog");
			progressDialog.onDismiss(progressDialog.getDialog());
			progressDialog = null;
		}
	}

	private Boolean downloadFile() {

		String.format("doInBackground");

		// ---------------------------
		// 通信開始
		// --------------------------
		try {
			// URLオブジェクトを生成
			url = new URL(urlString);

			// URL接続を取得
			connection = url.openConnection();
			// 読み込みタイムアウト設定
			connection.setReadTimeout(readTimeout);
			// 接続タイムアウト設定
			connection.setConnectTimeout(connectTimeout);
			// データ受信準備
			inputStream = connection.getInputStream();
			bufferedInput = new BufferedInputStream(
					inputStream, bufferSize);
			outputStream = new FileOutputStream(file);

			// getContentLength returns -1 when the length is unknown. The dialog maximum is then
			// -1/1024 = 0, and getLoadedBlocks reports 0.
			totalBytes = connection.getContentLength();
			loadedBytes = 0;
			String.format("connect totalByte=%d", totalBytes);

			// Progressダイアログを表示
			if (this.args.getBoolean("dispProgress") == true) {
				// Progressダイアログを生成
				Bundle b = new Bundle();
				b.putString("Title", activity.getResources().getString(R.string.mes_loading));
				b.putString("Message", this.args.getString("title"));
				b.putString("dataset", this.args.getString("dataset"));
				// Example: a 10240-byte file gives Max 10, and a 1500-byte file gives Max 1.
				b.putInt("Max", totalBytes / bufferSize);
				String.format("connect TITLE=%s,MESSAGE=%s,MAX=%d",
						b.getString("Title"),
						b.getString("Message"),
						b.getInt("Max"));
				progressDialog = ProgressDialogFragment.newInstance();
				progressDialog.setArguments(b);
				progressDialog.show(activity.getFragmentManager(), "progress");
			}

		} catch (IOException e) {
			// 接続に失敗した場合はキャンセル扱いにする
			cancel(true);
		}

		// --------------------
		// キャンセル判定
		// --------------------
		if (isCancelled()) {
			// A failed connection has already cancelled the task, so callbacks get
			// cancelSurfaceFileDownload (via onCancelled) instead of onDownloadComplete. What was
			// opened is closed.
			try {
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
			}
			return false;
		}

		// --------------------
		// 取得開始
		// --------------------
		int readSize;
		if (bufferedInput != null) {
			try {
				while (true) {
					readSize = bufferedInput.read(buffer);
					if (readSize == -1) {
						break;
					}
					outputStream.write(buffer, 0, readSize);
					loadedBytes += readSize;
					// Progress rises once per full 1024 bytes: after 3000 bytes it is 2.
					publishProgress(new Integer[] { getLoadedBlocks() });

					// キャンセル判定
					if (isCancelled()) {
						break;
					}
				}

			} catch (IOException e) {
				// 読み込みに失敗した場合もキャンセル扱いにする (the streams are closed below)
				cancel(true);
			}

		}

		// -------------------
		// 終了処理
		// ---------------------
		// 切断
		try {
			// Reached after a normal end, an outside cancel or a read failure. Errors while
			// closing are ignored in each case.
			outputStream.flush();
			outputStream.close();
			bufferedInput.close();
		} catch (IOException e) {
			// 切断時のエラーは無視する
		}

		// true is returned even after cancellation, because AsyncTask chooses between onCancelled
		// and onPostExecute by the cancelled flag, not by this value.
		return true;
	}

	/** 現在のダウンロード済みデータ量 (1024 バイト単位) を返す。 */
	public int getLoadedBlocks() {
		// Returns 0 when the total is unknown or zero. Otherwise it uses integer division, so 5000
		// loaded bytes give 4.
		return (totalBytes <= 0 ? 0 : loadedBytes / bufferSize);
	}
}
