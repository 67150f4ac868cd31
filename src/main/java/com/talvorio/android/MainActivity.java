/*
 * Acts as a launcher. When the player package is installed and no download is pending, it starts
 * that package's activity directly. Otherwise it shows a progress screen, builds an update URL
 * from resources, the package name and the device id, and downloads the player archive on a
 * background task. The finished file is handed to the system installer through a view intent.
 * Progress views and the running task live in static fields, so they are shared across activity
 * instances.
 */
package com.talvorio.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity {

	public static final String TAG = "MainActivity";
	private static TextView mTextProgress;
	private static ProgressBar mProgressBar;
	/**
	 * This is static so every activity instance sees the same task. It is set in downloadPlayer
	 * and cleared in onPostExecute, and it decides both whether to launch the player and whether a
	 * new download may start.
	 */
	private static AsyncDownload mAsyncDownload = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A pending download wins even if the package already exists, so the progress screen is
		// shown instead of launching the player.
		if (isPackageExisted(Constants.PLAYER_PACKAGE) && mAsyncDownload == null) {
			startPlayer(this);
		} else {
			setContentView(R.layout.main);

			// These are stored statically because AsyncDownload writes to them in its UI-thread
			// callbacks.
			mTextProgress = findViewById(R.id.tv_progress);
			mProgressBar = findViewById(R.id.pb_download);

			// The url resource is a format string that takes, in order, this package name, the
			// uppercase device id and the operator_id integer.
			String urlUpdate = String.format(getString(R.string.url), getApplicationContext().getPackageName(),
					getDeviceID(this), getResources().getInteger(R.integer.operator_id));

			downloadPlayer(urlUpdate);
		}
	}

	public static void startPlayer(Context context) {

		Intent intent = new Intent();
		// The class name is the package name plus ".MainActivity", giving
		// com.telebreeze.plugin.MainActivity.
		intent.setComponent(new ComponentName(Constants.PLAYER_PACKAGE, Constants.PLAYER_PACKAGE + Constants.PLAYER_ACTIVITY));
		intent.putExtra("operator", context.getResources().getInteger(R.integer.operator_id));
		intent.putExtra("package", context.getApplicationContext().getPackageName());
		intent.putExtra("option_server", context.getResources().getString(R.string.middleware_server));

		// option_debug is added only when it is enabled; otherwise the extra is absent rather than
		// false.
		if (context.getResources().getBoolean(R.bool.middleware_debug))
			intent.putExtra("option_debug", true);

		// This flag is needed because the method is static and may be called with a context that
		// is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Log.i(TAG, "Start plugin");

		context.startActivity(intent);
	}

	public static String getDeviceID(Context context) {
		// require uppercase android_id
		return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
	}

	public boolean isPackageExisted(String targetPackage) {
		PackageManager pm = getPackageManager();
		try {
			// Only whether this call throws matters; the returned info is ignored, so finding the
			// package returns true.
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);

		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns an update folder under external storage, creating it if it is missing. It returns
	 * null when creation fails, which makes the download write to internal storage instead.
	 */
	public static File getDownloadDirectory(Context ctx) {
		File storage = Environment.getExternalStorageDirectory();
		storage = new File(storage, Constants.DIRECTORY_NAME);
		if (!storage.exists()) {
			if (!storage.mkdirs()) {
				storage = null;
			}
		}
		return storage;
	}

	public void downloadPlayer(String urlUpdate) {
		// The call is ignored while a download is running, so at most one task exists at a time.
		if (mAsyncDownload == null) {
			mAsyncDownload = new AsyncDownload();
			mAsyncDownload.execute(urlUpdate);
		}
	}
	private class AsyncDownload extends AsyncTask<String, Integer, File> {

		@Override
		protected File doInBackground(String... sURL) {

			try {
				URL url = new URL(sURL[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);

				urlConnection.connect();
				FileOutputStream out;
				InputStream is;
				// This is -1 when the server sends no length, and the completeness check below
				// then accepts any size.
				int fileLength = urlConnection.getContentLength();

				File dir = getDownloadDirectory(MainActivity.this);
				File file;
				if (dir == null) {
					// fall back to internal storage, readable by the package installer
					file = getFileStreamPath(Constants.PLAYER_APK);
					out = openFileOutput(Constants.PLAYER_APK, MODE_WORLD_READABLE);
				} else {
					file = new File(dir, Constants.PLAYER_APK);
					out = new FileOutputStream(file);
				}

				is = urlConnection.getInputStream();

				byte data[] = new byte[Constants.BUFFER_SIZE];
				int count;
				int total = 0;

				// The loop copies in 1024-byte chunks and reports the expected length and the
				// running total after each chunk.
				while ((count = is.read(data)) != -1) {
					out.write(data, 0, count);
					total += count;
					publishProgress(fileLength >> 1024, total >> 1024);
				}

				out.close();
				is.close();

				// A size mismatch, such as 500 of 1000 bytes, falls through to return null and is
				// shown as a failure.
				if (total == fileLength || fileLength == -1)
					return file;

			} catch (IOException e) {
				// Any network or file error also yields null, so onPostExecute shows the failed
				// message.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			mTextProgress.setText(R.string.downloading_plugin);
		}

		@Override
		protected void onPostExecute(File result) {

			if (result != null) {
				mTextProgress.setText(R.string.downloading_complete);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(result), Constants.VND_PACKAGE);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, Constants.REQUEST_CODE);
			} else {
				mTextProgress.setText(R.string.downloading_failed);
			}
			// The task is cleared after either outcome, so the next onCreate can launch the player
			// or retry the download.
			mAsyncDownload = null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The bar's maximum is reset only when the reported total changes.
			if(mProgressBar.getMax() != progress[0])
				mProgressBar.setMax(progress[0]);

			if(mTextProgress.getText().length() == 0)
				mTextProgress.setText(R.string.downloading_plugin);

			mProgressBar.setProgress(progress[1]);
		}
	}
}
