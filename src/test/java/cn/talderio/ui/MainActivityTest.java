/*
 * Robolectric tests of MainActivity as a web shell. launchWeb starts the stub server with a record
 * that opens no update screen, launches the app and keeps its WebView. Each test then calls the
 * chrome client, view client, download listener, refresh listener or back key directly through
 * shadows. It checks loaded URLs, headers, dialogs, started intents and window state. Dialog
 * buttons are clicked and the main looper is then idled.
 */
package cn.talderio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.talderio.xkt.R;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

	private MainActivity activity;
	private WebView web;

	/** 启动应用（服务器上没有新版本），取它的 WebView */
	private void launchWeb() throws Exception {
		// With verCode 1, the same case UpdateTest shows opens nothing, so no update intent is
		// queued and the WebView stays in front.
		startServer(d -> record(d).addProperty("verCode", 1));
		activity = launch();
		web = (WebView) activity.findViewById(R.id.wv_web);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** 按下最新对话框的按钮，并处理它发到主线程的点击 */
	private static void click(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 应用刚以 ACTION_VIEW 打开了 url */
	private void assertViewed(String url) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started
		// activity is checked once; with none it returns null and the next line throws.
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals(url, it.getDataString());
	}

	@Test
	public void launchShowsSplashThenLoadsPortalWithChannel() throws Exception {
		launchWeb();
		View welcome = activity.findViewById(R.id.iv_welcome);
		assertEquals(View.VISIBLE, welcome.getVisibility());
		// Advancing the looper clock by 2000 ms runs the splash's delayed hide; the portal URL
		// carries channel 1001 as mid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(View.GONE, welcome.getVisibility());
		assertEquals("http://xkt.app.example/?mid=1001", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void jsAlertAndConfirmBecomeNativeDialogs() throws Exception {
		launchWeb();
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// The receiver is a no-op, but the JsResult still records confirm or cancel, read back by
		// getResult and wasCancelled.
		JsResult.ResultReceiver receiver = r -> {
		};
		JsResult alert = new JsResult(receiver);
		// Returning true means the app shows its own dialog; an alert gets the hint title and only
		// a positive button.
		assertTrue(chrome.onJsAlert(web, "http://xkt.app.example/", "已保存", alert));
		assertEquals(activity.getString(R.string.dialog_title_hint), shadowOf(dialog()).getTitle());
		assertEquals("已保存", shadowOf(dialog()).getMessage());
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(alert.getResult());

		JsResult confirm = new JsResult(receiver);
		chrome.onJsConfirm(web, "http://xkt.app.example/", "删除？", confirm);
		assertEquals(activity.getString(R.string.dialog_title_choice), shadowOf(dialog()).getTitle());
		assertEquals(activity.getString(R.string.dialog_btn_cancel), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());

		JsResult play = new JsResult(receiver);
		// A confirm from a Play_page URL gets goto and resume-play labels instead; positive
		// confirms it without cancelling.
		chrome.onJsConfirm(web, "http://xkt.app.example/Play_page.html?id=3", "离开？", play);
		assertEquals(activity.getString(R.string.dialog_btn_goto), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(activity.getString(R.string.dialog_btn_resume_play), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(play.getResult());
		assertFalse(shadowOf(play).wasCancelled());
	}

	@Test
	public void payLinksOpenTheAppOrOfferItsDownload() throws Exception {
		launchWeb();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A pay scheme is handed to the system as an ACTION_VIEW intent rather than loaded in the
		// WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=1"));
		assertViewed("alipays://platformapi/startapp?appId=1");

		// With activity checking on, startActivity throws when nothing resolves the intent, so the
		// weixin scheme fails and the app shows its install prompt. Checking goes off before the
		// click so the browser intent can be recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
		assertEquals("未检测到客户端，请安装后重试。", shadowOf(dialog()).getMessage());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		click(DialogInterface.BUTTON_POSITIVE);
		assertViewed("http://weixin.qq.com");
	}

	@Test
	public void linksLoadWithRefererAndDownloadsGoToBrowser() throws Exception {
		launchWeb();
		// Web links load in the same WebView with the http portal origin as Referer, even for an
		// https link, and start no activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://xkt.app.example/course"));
		assertEquals("https://xkt.app.example/course", shadowOf(web).getLastLoadedUrl());
		assertEquals("http://xkt.app.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The arguments are url, user agent, content disposition, MIME type and length; the
		// download goes to a browser by ACTION_VIEW.
		shadowOf(web).getDownloadListener().onDownloadStart("http://xkt.app.example/a.zip", "", "", "application/zip", 10);
		assertViewed("http://xkt.app.example/a.zip");
	}

	@Test
	public void videoGoesFullScreenAndBack() throws Exception {
		launchWeb();
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// Counts onCustomViewHidden calls; each stage below expects one more.
		final AtomicInteger hidden = new AtomicInteger();
		WebChromeClient.CustomViewCallback callback = new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {
				hidden.incrementAndGet();
			}
		};
		int fullFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		View video = new View(activity);
		// Showing a view puts it in rl_main, hides the WebView, forces landscape and sets both
		// flags, which are checked by masking.
		chrome.onShowCustomView(video, callback);
		assertEquals(activity.findViewById(R.id.rl_main), video.getParent());
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(fullFlags, activity.getWindow().getAttributes().flags & fullFlags);

		// A second show while one is up calls the callback at once, taking the count to 1.
		chrome.onShowCustomView(new View(activity), callback);
		assertEquals(1, hidden.get());

		// Back while full screen restores the WebView, orientation and flags instead of finishing
		// the activity.
		pressBack(activity);
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertEquals(0, activity.getWindow().getAttributes().flags & fullFlags);
		assertEquals(2, hidden.get());
		assertFalse(activity.isFinishing());

		chrome.onShowCustomView(video, callback);
		// onHideCustomView removes the view and calls the callback, as back does.
		chrome.onHideCustomView();
		assertNull(video.getParent());
		assertEquals(3, hidden.get());
	}

	@Test
	public void pullToRefreshReloadsCurrentPage() throws Exception {
		launchWeb();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://xkt.app.example/list");
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.srl_refresh);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		assertEquals("http://xkt.app.example/list", shadowOf(web).getLastLoadedUrl());
		// A refresh reloads with no extra headers, unlike a link click, and stops the spinner.
		assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void backGoesBackThenSecondQuickPressLeaves() throws Exception {
		launchWeb();
		// Two history entries give one step back, so the first press goes back instead of leaving.
		shadowOf(web).pushEntryToHistory("http://xkt.app.example/?mid=1001");
		shadowOf(web).pushEntryToHistory("http://xkt.app.example/list");
		pressBack(activity);
		assertEquals("http://xkt.app.example/?mid=1001", web.getUrl());
		assertFalse(activity.isFinishing());
		// With no history left, this press finishes the activity; the clock is never advanced
		// between the presses.
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fiveTapsOnSplashShowChannel() throws Exception {
		launchWeb();
		View welcome = activity.findViewById(R.id.iv_welcome);
		// Four taps show nothing and the fifth toasts the channel. Four more add no toast, so the
		// tally starts over once it fires.
		for (int i = 0; i < 4; i++) {
			welcome.performClick();
		}
		assertEquals(0, ShadowToast.shownToastCount());
		welcome.performClick();
		assertEquals("1001", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 4; i++) {
			welcome.performClick();
		}
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
