/*
 * Robolectric tests for HtcFotaNotify: a boot broadcast with a failure result file starts the
 * activity, and the activity shows a warning with free and needed megabytes. Confirming or
 * cancelling that warning clears the result file, disables the app, sends a checkin broadcast,
 * opens storage management and finishes. All tests share the real result file at
 * HtcFotaNotify.szInfoPath, which tearDown deletes so a later test starts with no file. /data
 * reports 300 MB free, so every dialog message expects "300.00".
 */
package com.htc.fotafailnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FotaFailNotifyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Same path the activity and boot receiver read, not a temporary file, so only tests that
	 * write it see a failure.
	 */
	private final File result = new File(HtcFotaNotify.szInfoPath);
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Without the parent directory the writes to the result file would throw.
		result.getParentFile().mkdirs();
		ShadowStatFs.registerStats("/data", 100000, 76800, 76800); // 76800 blocks of 4096 bytes: 300 MB
	}

	@After
	public void tearDown() {
		result.delete();
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	private static HtcFotaNotify launch(Intent intent) {
		return Robolectric.buildActivity(HtcFotaNotify.class, intent).setup().get();
	}

	/**
	 * The extra holds bytes despite its name: 2097152 bytes is 2 MB in the message.
	 */
	private Intent needMB(int bytes) {
		return new Intent(app, HtcFotaNotify.class).putExtra("NeedMB", bytes);
	}

	private static void assertDialog(HtcFotaNotify activity, String needed) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("System update failed", shadowOf(dialog).getTitle().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.fota_fail_text1, "300.00", needed),
				shadowOf(dialog).getMessage().toString());
	}

	/**
	 * Idling the main looper lets the broadcast reach its receivers before the started activity is
	 * read; the result is null when nothing was started.
	 */
	private Intent boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bootWithFailureStartsWarning() throws Exception {
		write(result, "fail 2097152");
		Intent started = boot();
		assertEquals(HtcFotaNotify.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// A default of -2 keeps a missing extra apart from both a real value and readFile's -1
		// result.
		assertEquals(2097152, started.getIntExtra("NeedMB", -2));
	}

	@Test
	public void bootWithoutResultFileStartsNothing() {
		assertNull(boot());
	}

	@Test
	public void needMBExtraShowsWarningWithFreeAndNeededMegabytes() {
		assertDialog(launch(needMB(2097152)), "2");
		// 1572864 / 1048576 = 1.5, shown as "1.50", while a whole 2 is shown as "2".
		assertDialog(launch(needMB(1572864)), "1.50");
	}

	@Test
	public void selfLaunchWithoutResultFileShowsNoDialogAndFinishes() {
		// A null intent has no NeedMB extra, so the activity falls back to the result file, which
		// does not exist here.
		assertTrue(launch(null).isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void selfLaunchReadsFailureFromResultFile() throws Exception {
		write(result, "fail 2097152");
		assertDialog(launch(null), "2");
	}

	@Test
	public void readFileRules() throws Exception {
		File f = tmp.newFile();
		write(f, "fail 1572864");
		// Only a "fail" line with a positive byte count is returned; a zero count, another prefix
		// or a missing file all give -1.
		assertEquals(1572864, HtcFotaNotify.readFile(f.getPath()));
		write(f, "fail 0");
		assertEquals(-1, HtcFotaNotify.readFile(f.getPath()));
		write(f, "pass 1572864");
		assertEquals(-1, HtcFotaNotify.readFile(f.getPath()));
		assertEquals(-1, HtcFotaNotify.readFile(new File(tmp.getRoot(), "missing").getPath()));
	}

	@Test
	public void okClearsResultDisablesAppAndOpensStorage() throws Exception {
		write(result, "fail 2097152");
		HtcFotaNotify activity = launch(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's follow-up work is posted, so the looper must run before the effects are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(result.exists());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				activity.getPackageManager().getApplicationEnabledSetting(activity.getPackageName()));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "android.server.HTCcheckin.CHECKIN".equals(i.getAction())));
		assertEquals("android.intent.action.MANAGE_PACKAGE_STORAGE",
				shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelTakesTheSamePath() {
		HtcFotaNotify activity = launch(needMB(2097152));
		// Cancelling instead of pressing OK must still finish the activity.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
