/*
 * Drives DDT through Robolectric against a local UpdateServer. serve points the system properties
 * at a fresh server, and start builds the activity so that onCreate runs the check. The helpers
 * poll the main looper for dialogs, log lines, started intents and the process kill. signers fakes
 * the package signatures that the download is compared against. tearDown stops the server and
 * clears the properties, so each test begins with no check URL.
 */
package com.jalbefen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import updateserver.UpdateServer;

// Each job starts from DDT against the update-server stand-in; the manifest's versionName is 1.2.9.
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * Body of every served APK; only its length, 1000, is checked after a download.
	 */
	private static final byte[] APK = new byte[1000];
	private Path mApkFile;
	private UpdateServer mServer;

	@After
	public void tearDown() {
		if (mServer != null) {
			mServer.stop();
		}
		System.clearProperty("ddt.version_check_url");
		System.clearProperty("ddt.download_url_query_url");
		System.clearProperty("ddt.platform_name");
	}

	private DDT start(String remoteVersion) throws Exception {
		serve(remoteVersion);
		return Robolectric.buildActivity(DDT.class).setup().get();
	}

	private void serve(String remoteVersion) throws Exception {
		// Stops the earlier server when one test starts several activities, so only the newest one
		// answers.
		if (mServer != null) {
			mServer.stop();
		}
		// A new temp file per server, so a test may delete or rewrite it without touching others.
		mApkFile = Files.write(Files.createTempFile("update", ".apk"), APK);
		mServer = new UpdateServer(0, remoteVersion, mApkFile);
		// Must be set before the activity is built, since the check runs from onCreate.
		System.setProperty("ddt.version_check_url", mServer.versionCheckURL);
		System.setProperty("ddt.download_url_query_url", mServer.downloadURLQueryURL);
	}

	// idles the main looper until what is awaited is there
	private static <T> T await(Supplier<T> what) throws InterruptedException {
		// Up to 1500 rounds with a 20 ms sleep, about 30 seconds before it times out; idling each
		// round runs whatever was posted to the main looper between polls.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T found = what.get();
			if (found != null) {
				return found;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private static Supplier<AlertDialog> dialogSaying(int message) {
		return () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Matches the text by resolving the resource id, and requires isShowing so that a
			// dismissed dialog with the same text does not count.
			return dialog != null && dialog.isShowing() && RuntimeEnvironment.getApplication()
					.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
		};
	}

	private static Supplier<Boolean> gameWentOn(int times) {
		// Counts every "DDT" log line so far in the test, so times is cumulative across
		// activities; returning null rather than false keeps await polling.
		return () -> ShadowLog.getLogsForTag("DDT").size() == times ? true : null;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles so the work the click posts has run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// where UpdateManager saves the download
	private static File downloaded(DDT activity) {
		return new File(activity.getFilesDir(), "DDT-update.apk");
	}

	private void signers(DDT activity, String installed, String archive) {
		PackageManager pm = activity.getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature(installed) };
		PackageInfo archiveInfo = new PackageInfo();
		archiveInfo.packageName = activity.getPackageName();
		archiveInfo.signatures = new Signature[] { new Signature(archive) };
		// Registers archive info for the exact download path, so a lookup of the saved APK gets
		// these signers instead of parsing the file.
		shadowOf(pm).setPackageArchiveInfo(downloaded(activity).getPath(), archiveInfo);
	}

	private static boolean quit(DDT activity) {
		// Quitting has two steps: the activity is finished, and Robolectric records the kill
		// rather than ending the test JVM.
		return activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid());
	}

	@Test
	public void upToDateGameGoesOnWithoutDialog() throws Exception {
		// No server and no properties exist yet, so without a check URL the game goes on during
		// setup itself and writes the first log line.
		Robolectric.buildActivity(DDT.class).setup();
		assertTrue(gameWentOn(1).get());
		start("1.2.9");
		await(gameWentOn(2));
		// older: the first differing part decides, although the last part is bigger
		start("1.1.10");
		await(gameWentOn(3));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionDownloadsAndInstalls() throws Exception {
		// parts compare as integers: 1.2.10 is newer than 1.2.9
		DDT activity = start("1.2.10");
		// Matching signers, set before the click so they are in place when the download ends.
		signers(activity, "0102", "0102");
		click(await(dialogSaying(R.string.find_new_version)), DialogInterface.BUTTON_POSITIVE);
		// The query carries the remote version, debug 0 and the default platform name.
		assertEquals("1.2.10", mServer.lastQuery.get("version_id"));
		assertEquals("0", mServer.lastQuery.get("debug"));
		assertEquals("android", mServer.lastQuery.get("plat_id"));

		Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + downloaded(activity), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(APK.length, downloaded(activity).length());
		// The latest dialog is now the download progress, which is expected closed at 99 or more.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(!progress.isShowing() && progress.getProgress() >= 99);
	}

	@Test
	public void googlePlayOpensStoreAndEndsProcess() throws Exception {
		System.setProperty("ddt.platform_name", "googleplay");
		DDT activity = start("1.2.10");
		click(await(dialogSaying(R.string.find_new_version)), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.jalbefen.game",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Still null: the store route never queries the download URL.
		assertNull(mServer.lastQuery);
	}

	@Test
	public void failedCheckRetriesThenQuits() throws Exception {
		// The test expects a remote version with only two parts to make the check fail.
		DDT activity = start("1.3");
		AlertDialog failed = await(dialogSaying(R.string.version_check_failed));
		// update_again checks again, now against a server that is down
		mServer.stop();
		click(failed, DialogInterface.BUTTON_POSITIVE);
		click(await(dialogSaying(R.string.version_check_failed)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(quit(activity));
	}

	@Test
	public void queryWithoutApkURLOffersRetry() throws Exception {
		// No start here, because the query URL has to be changed after serve and before the
		// activity is built.
		serve("1.2.10");
		// the query answers with text that is no APK URL
		System.setProperty("ddt.download_url_query_url", mServer.versionCheckURL);
		DDT activity = Robolectric.buildActivity(DDT.class).setup().get();
		// No click comes first, so the failed query is expected to show before any update prompt.
		click(await(dialogSaying(R.string.version_check_failed)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(quit(activity));
	}

	@Test
	public void failedDownloadOrOtherSignersOfferRedo() throws Exception {
		DDT activity = start("1.2.10");
		// With the file gone the server answers 404, so the first download fails.
		Files.delete(mApkFile);
		click(await(dialogSaying(R.string.find_new_version)), DialogInterface.BUTTON_POSITIVE);
		AlertDialog failed = await(dialogSaying(R.string.download_failed));

		// download_redo downloads again; this archive has other signers
		Files.write(mApkFile, APK);
		signers(activity, "0102", "0304");
		click(failed, DialogInterface.BUTTON_POSITIVE);
		await(dialogSaying(R.string.download_failed));
		// The rejected download must be removed and never offered for install.
		assertFalse(downloaded(activity).exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void decliningUpdateQuits() throws Exception {
		DDT activity = start("1.2.10");
		click(await(dialogSaying(R.string.find_new_version)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(quit(activity));
	}
}
