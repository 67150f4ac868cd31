/*
 * Runs the launcher under Robolectric and reports what it did. start sets the device id, builds
 * MainActivity through its full setup, then polls its progress label until it stops showing the
 * downloading message. The launch test prints the final label and, when an activity was started,
 * that activity's data URI.
 */
package com.talvorio.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the launcher under Robolectric, its host here, on a device with no player installed, so that
 * MainActivity asks the update server stand-in (stubs/UpdateServer.java) for the plugin:
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Starts MainActivity on a device with this id and waits until its download has ended. */
	static MainActivity start(String deviceId) throws InterruptedException {
		// The id is written before the activity is built because setup() runs the activity's
		// start-up, which reads it at that point.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, deviceId);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView progress = activity.findViewById(R.id.tv_progress);
		String downloading = activity.getString(R.string.downloading_plugin);
		// Waits at most 200 × 50 ms, about 10 s. Each pass idles the main looper so that UI
		// updates posted from the download can run. If the label never showed the downloading
		// text, for example because the player was started directly, the loop ends at once.
		for (int i = 0; i < 200 && downloading.contentEquals(progress.getText()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void launch() throws InterruptedException {
		MainActivity activity = start("launchdevice");
		TextView progress = activity.findViewById(R.id.tv_progress);
		// The result is null when the activity started nothing, which leaves the printed line as
		// just the label.
		Intent installer = shadowOf(activity).getNextStartedActivity();
		System.out.println(progress.getText() + (installer == null ? "" : ": installer opened on " + installer.getData()));
	}
}
