/*
 * Checks both start-up paths of MainActivity. With the player installed, the activity must start
 * it directly, using operator settings taken from resources. Without the player, it must ask the
 * update server, save the APK and hand it to the installer, or show a failure when no server
 * answers. The download cases run UpdateServer on loopback port 18080 and rely on Launch.start to
 * wait until the download ends.
 */
package com.talvorio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installedPlayerIsStartedWithTheOperatorSettings() {
		PackageInfo player = new PackageInfo();
		player.packageName = Constants.PLAYER_PACKAGE;
		// Registering the package is what makes the activity take the direct-start path instead of
		// downloading.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(player);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The expected class name is PLAYER_ACTIVITY appended to the package name, not a separate
		// name.
		assertEquals(new ComponentName(Constants.PLAYER_PACKAGE, Constants.PLAYER_PACKAGE + Constants.PLAYER_ACTIVITY),
				intent.getComponent());
		// Exact equality, so adding any other flag to the intent fails this check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		assertEquals(activity.getResources().getInteger(R.integer.operator_id), intent.getIntExtra("operator", -1));
		assertEquals("com.talvorio.android", intent.getStringExtra("package"));
		assertEquals(activity.getString(R.string.middleware_server), intent.getStringExtra("option_server"));
		assertEquals(activity.getResources().getBoolean(R.bool.middleware_debug),
				intent.getBooleanExtra("option_debug", false));
	}

	@Test
	public void missingPlayerIsDownloadedAndHandedToTheInstaller() throws Exception {
		// "plugin " is 7 bytes, so the served body is 7000 bytes.
		byte[] apk = "plugin ".repeat(1000).getBytes();
		File served = tmp.newFile(Constants.PLAYER_APK);
		Files.write(served.toPath(), apk);
		// The false pass sends a Content-Length. The true pass sends length 0, which the JDK
		// server answers with chunked encoding, so the download is exercised without a known size.
		for (boolean chunked : new boolean[] {false, true}) {
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			HttpServer server = UpdateServer.start(served, chunked, new PrintStream(log, true));
			MainActivity activity;
			try {
				// The id is given in lower case, while the expected query below carries it in
				// upper case.
				activity = Launch.start("9774d56d682e549c");
			} finally {
				// Stopping in finally frees the port even if start throws, so the second pass can
				// bind it again.
				server.stop(0);
			}

			// The trimmed log must equal exactly one line, so a second request from one launch
			// fails the test.
			assertEquals("update asked with package=com.talvorio.android&device=9774D56D682E549C&operator="
					+ activity.getResources().getInteger(R.integer.operator_id), log.toString().trim());
			IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_VIEW, installer.intent.getAction());
			assertEquals(Constants.VND_PACKAGE, installer.intent.getType());
			assertEquals(Constants.REQUEST_CODE, installer.requestCode);
			// The installer's URI must point at a local file whose bytes match the served APK
			// exactly, in both passes.
			assertArrayEquals(apk, Files.readAllBytes(new File(installer.intent.getData().getPath()).toPath()));
			assertEquals(activity.getString(R.string.downloading_complete), progressText(activity));
		}
	}

	@Test
	public void unreachableUpdateServerShowsFailureAndOpensNoInstaller() throws Exception {
		// No server is started here, so the request to the port fails. This holds as long as
		// nothing else is listening on it.
		MainActivity activity = Launch.start("9774d56d682e549c");

		assertEquals(activity.getString(R.string.downloading_failed), progressText(activity));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	private static String progressText(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString();
	}
}
