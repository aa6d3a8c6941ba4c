/*
 * Receives AsyncFileDownload's result: a completed file, or a cancelled or failed one, each with
 * the args' dataset string.
 */
package jp.jalvedor.android.http;

import java.io.File;

public abstract interface AsyncFileDownloadCallbacks {
	public abstract void onDownloadComplete(File file, String dataset);
	public abstract void cancelSurfaceFileDownload(File file, String dataset);
}
