/*
 * Hosts the site in a WebView behind a splash image and starts an update check when created.
 * initLayout wires the views and calls initWebView to set up JS dialogs, full-screen video, link
 * routing, downloads and the start URL. It then checks updateUrl1 and, if checkResult reports 2,
 * tries updateUrl2 once. Full-screen state is shared by the chrome client callbacks, onKeyDown and
 * outFullScreen through mCustomView, mCustomViewCallback and isFullScreen.
 */
package cn.talderio.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.talderio.utils.AppUpdate;
import cn.talderio.xkt.R;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	private WebView xwv;
	private RelativeLayout main;
	/**
	 * Set just before a payment-app URL is launched, and read by the install prompt's positive
	 * button so it opens the matching site.
	 */
	private String downloadUrl;
	private AppUpdate au;
	private final String updateUrl1 = "https://xkt.app.example/api/appUpdate.php";
	private final String updateUrl2 = "https://xkt.backup.example/api/appUpdate.php";
	/**
	 * Time in ms of the last back press that was consumed, used to detect a second press.
	 */
	private long time = 0;
	private ImageView welcome;
	private View mCustomView;
	private CustomViewCallback mCustomViewCallback;
	/**
	 * Counts taps on the splash image; every fifth tap shows channel and resets the count.
	 */
	private int countHit = 0;
	private boolean isFullScreen = false;
	/**
	 * Limits the backup check to one try, so a failing backup cannot retry forever.
	 */
	private boolean isBackupChecked = false;
	/**
	 * Stays empty if reading the meta-data throws. If the MANAGER_ID key is missing, getInt
	 * returns 0, so channel becomes "0" and is still appended to the URL.
	 */
	private String channel = "";
	private SwipeRefreshLayout swipeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initLayout();
	}

	private void initLayout() {
		main = (RelativeLayout) findViewById(R.id.rl_main);
		welcome = (ImageView) findViewById(R.id.iv_welcome);
		welcome.setOnClickListener(this);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.srl_refresh);
		swipeLayout.setRefreshing(false);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		xwv = (WebView) findViewById(R.id.wv_web);
		initWebView();

		// Hides the splash after 2000 ms, whether or not the page has finished loading.
		welcome.postDelayed(new Runnable() {

			@Override
			public void run() {
				welcome.setVisibility(View.GONE);
			}
		}, 2000);

		// A result of 1 opens UpdateActivity, a result of 2 retries with the backup URL once, and
		// any other value is ignored.
		au = new AppUpdate(this) {
			@Override
			public void checkResult(int result) {
				switch (result) {
				case 1:
					Intent it = new Intent();
					it.setClass(MainActivity.this, UpdateActivity.class);
					startActivity(it);
					break;
				case 2:
					// First server failed, try the backup one
					if (!isBackupChecked) {
						isBackupChecked = true;
						au.checkVer(updateUrl2);
					}
					break;
				}
			}
		};
		au.checkVer(updateUrl1);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		xwv.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Returning true tells the WebView the app handles the JsResult itself, so the
				// page waits until the dialog button calls confirm or cancel.
				getDialog(1, url, message, result).show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				getDialog(2, url, message, result).show();
				return true;
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
				intoFullScreen(view, callback);
			}

			@Override
			public void onHideCustomView() {
				super.onHideCustomView();
				outFullScreen();
			}
		});

		xwv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The Referer header is sent only with the http(s) loads made in this method.
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Referer", "http://xkt.app.example");

				boolean isStartAppUrl = false;
				// URLs with these payment-app schemes go to an external activity. If nothing can
				// handle them, the exception shows an install prompt whose positive button reaches
				// this activity's onClick and opens downloadUrl.
				if (url.startsWith("alipays:") || url.startsWith("alipay")) {
					downloadUrl = "http://mobile.alipay.com";
					isStartAppUrl = true;
				} else if (url.startsWith("weixin://wap/pay?")) {
					downloadUrl = "http://weixin.qq.com";
					isStartAppUrl = true;
				}

				if (isStartAppUrl) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						new AlertDialog.Builder(MainActivity.this).setMessage("未检测到客户端，请安装后重试。").setPositiveButton("立即安装", MainActivity.this)
								.setNegativeButton("取消", null).show();
					}
				} else if (url.startsWith("http") || url.startsWith("https")) {
					view.loadUrl(url, extraHeaders);
				}
				// Returning true for every URL means any URL matching neither branch is never
				// loaded.
				return true;
			}
		});

		xwv.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are handed to whatever activity handles ACTION_VIEW for the URL,
				// rather than being saved by the WebView.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		WebSettings ws = xwv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setAppCacheEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setDomStorageEnabled(true);
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			channel += ai.metaData.getInt("MANAGER_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = "http://xkt.app.example";
		// For example, a MANAGER_ID of 25 appends "/?mid=25" to the start URL.
		if (!channel.equals("")) {
			url += "/?mid=" + channel;
		}
		xwv.loadUrl(url);
	}

	/**
	 * Type 1 builds an alert with only a positive button that calls confirm. Type 2 adds a
	 * negative button that calls cancel. On pages whose URL contains Play_page.html, type 2 uses
	 * the goto and resume-play labels instead of confirm and cancel.
	 */
	private AlertDialog.Builder getDialog(int type, String url, String message, final JsResult result) {
		int titleText = R.string.dialog_title_hint;
		int pbText = R.string.dialog_btn_confirm;
		int nbText = R.string.dialog_btn_cancel;
		if (2 == type) {
			titleText = R.string.dialog_title_choice;
			if (url.contains("Play_page.html")) {
				pbText = R.string.dialog_btn_goto;
				nbText = R.string.dialog_btn_resume_play;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(titleText);
		builder.setMessage(message);
		builder.setPositiveButton(pbText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		});
		if (2 == type) {
			builder.setNegativeButton(nbText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
		}
		return builder;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While a video is full screen, back only leaves full screen.
			if (isFullScreen) {
				outFullScreen();
				break;
			}
			if (xwv.canGoBack()) {
				xwv.goBack();
			}
			// History is stepped back on every press. For example, with presses at t=1000 and
			// t=1300, the first records 1000 and is consumed, and the second, 300 ms later,
			// reaches super.onKeyDown.
			if (System.currentTimeMillis() - time > 500) {
				time = System.currentTimeMillis();
				break;
			}
			// A second press within 500 ms falls through to the default handling
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;

	}

	private void intoFullScreen(View view, CustomViewCallback callback) {
		// A second custom view while one is shown is refused by telling its callback at once that
		// it was hidden.
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		mCustomView = view;
		main.addView(mCustomView);
		mCustomViewCallback = callback;
		xwv.setVisibility(View.GONE);
		isFullScreen = true;
		// Locks the screen to landscape and keeps it on while the custom view is shown;
		// outFullScreen undoes both.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Restores the normal layout only when a custom view is present; otherwise it just makes the
	 * WebView visible. It is reached both from onHideCustomView and from the back key, and it
	 * notifies the stored callback itself.
	 */
	private void outFullScreen() {
		xwv.setVisibility(View.VISIBLE);
		if (mCustomView != null) {
			mCustomView.setVisibility(View.GONE);
			main.removeView(mCustomView);
			mCustomViewCallback.onCustomViewHidden();
			mCustomView = null;
			isFullScreen = false;

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onClick(View v) {
		countHit += 1;
		if (countHit > 4) {
			countHit = 0;
			Toast.makeText(this, channel, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Handles the install prompt: the positive button opens downloadUrl, which was set when
		// the payment URL was caught.
		Uri appUrl;
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			appUrl = Uri.parse(downloadUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, appUrl));
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Reloads the current URL and stops the spinner at once, so the spinner does not follow
		// the load.
		xwv.loadUrl(xwv.getUrl());
		swipeLayout.setRefreshing(false);
	}

}
