package cn.talderio.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import cn.talderio.xkt.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

	@Test
	public void launchShowsSplashThenLoadsPortalWithChannel() throws Exception {
		startServer(null);
		MainActivity activity = launch();
		View welcome = activity.findViewById(R.id.iv_welcome);
		assertEquals(View.VISIBLE, welcome.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(View.GONE, welcome.getVisibility());
		WebView web = (WebView) activity.findViewById(R.id.wv_web);
		assertEquals("http://xkt.app.example/?mid=1001", shadowOf(web).getLastLoadedUrl());
	}
}
