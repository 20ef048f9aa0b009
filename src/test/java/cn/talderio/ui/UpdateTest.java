/*
 * Robolectric tests of the update flow. Left unedited, the stub record for cn.talderio.xkt makes
 * launch queue an UpdateActivity intent, which openUpdate builds. Tests change the record's
 * verCode or type, remove it, or pass --down hosts, then read serverLog after stopServer to see
 * which hosts were asked. Others check the release text, the download into external storage, the
 * hand-off to the installer, cancelling, and leaving optional or forced updates.
 */
package cn.talderio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.talderio.utils.AppUpdate;
import cn.talderio.xkt.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestCase {

	private File apk;

	@Before
	public void mountStorage() {
		// Storage is mounted before each test; one test unmounts it to check that nothing is
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		apk = new File(Environment.getExternalStorageDirectory(), "download/cn.talderio.xkt.apk");
	}

	/** 启动应用，打开它因新版本而开的更新界面 */
	private UpdateActivity openUpdate() throws Exception {
		Intent it = shadowOf(launch()).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), it.getComponent().getClassName());
		// The screen is built from the intent MainActivity queued, as the app asked for it.
		return Robolectric.buildActivity(UpdateActivity.class, it).setup().get();
	}

	private static String text(UpdateActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void newerVersionOpensUpdateScreen() throws Exception {
		startServer(null);
		openUpdate();
		assertEquals(2, AppUpdate.avi.getVerCode());
		// Stopped here so the log is complete; the first request names the package and channel
		// 1001.
		stopServer();
		assertTrue(serverLog.get(0).contains("pgName=cn.talderio.xkt&channel=1001"));
	}

	@Test
	public void sameVersionOrUnknownPackageOpensNothing() throws Exception {
		startServer(d -> record(d).addProperty("verCode", 1));
		assertNull(shadowOf(launch()).getNextStartedActivity());
		stopServer();
		// Without a record no version info is stored, so avi stays null.
		startServer(d -> d.remove("cn.talderio.xkt"));
		assertNull(shadowOf(launch()).getNextStartedActivity());
		assertNull(AppUpdate.avi);
	}

	@Test
	public void backupServerDecidesWhenPrimaryIsDown() throws Exception {
		// --down makes the stub treat that host as unreachable; the last logged request is then
		// the one to the backup host.
		startServer(null, "--down", "xkt.app.example");
		openUpdate();
		stopServer();
		assertTrue(serverLog.get(serverLog.size() - 1).startsWith("xkt.backup.example \"GET /api/appUpdate.php"));
		serverLog.clear();
		startServer(d -> record(d).addProperty("verCode", 1), "--down", "xkt.app.example");
		assertNull(shadowOf(launch()).getNextStartedActivity());
		stopServer();
		// The backup host is asked once, even when its answer is that there is no update.
		assertEquals(1, serverLog.stream().filter(l -> l.startsWith("xkt.backup.example \"GET")).count());
		// 两台都不通（如离线）时，备用服务器也只问一次
		serverLog.clear();
		startServer(null, "--down", "xkt.app.example", "--down", "xkt.backup.example");
		assertNull(shadowOf(launch()).getNextStartedActivity());
		stopServer();
		// Even with both hosts down there is exactly one backup request; awaitBackground's round
		// limit would catch a loop.
		assertEquals(1, serverLog.stream().filter(l -> l.startsWith("xkt.backup.example \"GET")).count());
	}

	@Test
	public void updateScreenShowsReleaseInfo() throws Exception {
		// A fixed zone makes the formatted release time the same on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		startServer(null);
		UpdateActivity activity = openUpdate();
		assertEquals("2025-12-17 14:00", text(activity, R.id.tv_time));
		assertEquals("1.1", text(activity, R.id.tv_ver));
		assertEquals("3.28KB", text(activity, R.id.tv_size));
		assertEquals("Fixes known issues and improves video playback.", text(activity, R.id.tv_content));

		// 大小取放得下的最大单位
		String[][] sizes = { { "0", "0B" }, { "512", "512.00B" }, { "3145728", "3.00MB" }, { "1073741824", "1.00GB" } };
		// Called by reflection. Units step by 1024: 3145728 is 3×1024×1024, giving 3.00MB, and
		// 1073741824 is 1024³, giving 1.00GB; 0 prints without decimals.
		for (String[] c : sizes) {
			assertEquals(c[1], ReflectionHelpers.callInstanceMethod(activity, "FormetFileSize",
					ClassParameter.from(int.class, Integer.parseInt(c[0]))));
		}

		// 更新说明随系统语言：简体、繁体（台湾、香港）、其余英文
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		// getInfo follows the default locale at call time: simplified text, traditional text for
		// zh-HK, and English for others such as France.
		assertEquals("修复已知问题，优化视频播放。", AppUpdate.avi.getUpdataInfo().getInfo());
		Locale.setDefault(new Locale("zh", "HK"));
		assertEquals("修復已知問題，優化影片播放。", AppUpdate.avi.getUpdataInfo().getInfo());
		Locale.setDefault(Locale.FRANCE);
		assertEquals("Fixes known issues and improves video playback.", AppUpdate.avi.getUpdataInfo().getInfo());
	}

	@Test
	public void updateDownloadsThenHandsApkToInstaller() throws Exception {
		startServer(null);
		UpdateActivity activity = openUpdate();
		activity.findViewById(R.id.bt_confirm).performClick();
		// Once pressed, confirm reads updating and cancel becomes cancel-download while the
		// download thread runs.
		assertEquals(activity.getString(R.string.btn_updateing), text(activity, R.id.bt_confirm));
		assertEquals(activity.getString(R.string.btn_cancel_download), text(activity, R.id.bt_cancel));
		awaitBackground();
		// After the thread ends there is full progress and a byte-identical copy of stubs/xkt.apk.
		// The installer gets ACTION_VIEW with the package-archive type on the file URI.
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.pb_progress)).getProgress());
		assertArrayEquals(Files.readAllBytes(new File("stubs/xkt.apk").toPath()), Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk, install.getDataString());
	}

	@Test
	public void cancelStopsDownloadAndRestoresButtons() throws Exception {
		startServer(null);
		UpdateActivity activity = openUpdate();
		activity.findViewById(R.id.bt_confirm).performClick();
		// Cancel pressed mid-download reverts both labels; the file stays shorter than the full
		// APK and no installer starts.
		activity.findViewById(R.id.bt_cancel).performClick();
		assertEquals(activity.getString(R.string.btn_confirm), text(activity, R.id.bt_confirm));
		assertEquals(activity.getString(R.string.btn_cancel), text(activity, R.id.bt_cancel));
		awaitBackground();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(apk.length() < new File("stubs/xkt.apk").length());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void noExternalStorageWritesNothing() throws Exception {
		startServer(null);
		UpdateActivity activity = openUpdate();
		// Storage is unmounted after the screen opens but before confirm, so the check happens at
		// download time.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.findViewById(R.id.bt_confirm).performClick();
		awaitBackground();
		assertFalse(apk.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void optionalUpdateCanBeLeft() throws Exception {
		startServer(null);
		UpdateActivity activity = openUpdate();
		activity.findViewById(R.id.bt_cancel).performClick();
		assertTrue(activity.isFinishing());
		// A new screen built with no intent also finishes on back.
		activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void forcedUpdateStays() throws Exception {
		// Type 1 makes the update forced: cancel and back only toast the hint and never finish the
		// screen.
		startServer(d -> record(d).addProperty("type", 1));
		UpdateActivity activity = openUpdate();
		activity.findViewById(R.id.bt_cancel).performClick();
		assertEquals(activity.getString(R.string.toast_hint), ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes the next check see a fresh toast, not the one from cancel.
		ShadowToast.reset();
		pressBack(activity);
		assertEquals(activity.getString(R.string.toast_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
