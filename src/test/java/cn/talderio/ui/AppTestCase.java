/*
 * Base class for the Robolectric UI tests. startServer writes an edited copy of stubs/data.json to
 * a temp file and runs stubs/update_server.py on it. After the script's banner line, a thread
 * echoes its output into serverLog. launch opens MainActivity by the package's launch intent, then
 * waits for the app's threads and main-looper messages. Static AppUpdate state is cleared before
 * each test and stopServer runs after it, so tests read serverLog only after stopping the server.
 */
package cn.talderio.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import cn.talderio.utils.AppUpdate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** 测试基类：启动 stubs/ 里的更新服务器替身，并从启动器启动 MainActivity */
public abstract class AppTestCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The reader thread appends to this while the test thread reads it, hence a copy-on-write
	 * list.
	 */
	protected final List<String> serverLog = new CopyOnWriteArrayList<String>();
	private Process server;
	private Thread logReader;

	@Before
	public void resetUpdateState() {
		// These are static, so they are cleared before each test instead of carrying one test's
		// result into the next.
		AppUpdate.avi = null;
		AppUpdate.result = 0;
	}

	/** 以 stubs/data.json 为底，改动后启动替身；args 另给启动参数 */
	protected void startServer(Consumer<JsonObject> edit, String... args) throws Exception {
		// The path is relative, so tests need the project directory as their working directory.
		JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/data.json"))).getAsJsonObject();
		if (edit != null) {
			edit.accept(data);
		}
		File file = tmp.newFile();
		Files.writeString(file.toPath(), data.toString());
		List<String> cmd = new ArrayList<String>(List.of("python3", "stubs/update_server.py", "--data", file.getPath()));
		cmd.addAll(List.of(args));
		server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		// readLine blocks until the banner arrives, so startServer returns only once the server is
		// up; null means the process ended first.
		String first = out.readLine();
		if (first == null || !first.startsWith("update server stand-in")) {
			throw new IllegalStateException("the update server's stand-in did not start: " + first);
		}
		System.out.println(first);
		// Drains output until end of stream, which comes when stopServer destroys the process; a
		// read error just ends the loop.
		logReader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						System.out.println(line);
						serverLog.add(line);
					}
				} catch (Exception e) {
				}
			}
		}, "stub-log");
		logReader.start();
	}

	/** 数据文件里本应用的那条记录 */
	protected static JsonObject record(JsonObject data) {
		return data.getAsJsonObject("cn.talderio.xkt");
	}

	/** 停掉替身；之后 serverLog 是它完整的日志 */
	@After
	public void stopServer() throws Exception {
		try {
			// Background work ends before the process is killed. The finally block still stops the
			// process if that wait throws, and the join makes serverLog whole. A null server makes
			// a second call, after a test's own stopServer, do nothing.
			awaitBackground();
		} finally {
			if (server != null) {
				server.destroy();
				server.waitFor();
				logReader.join();
				server = null;
			}
		}
	}

	/** 像桌面启动器那样启动应用，并等更新检查结束 */
	protected MainActivity launch() throws Exception {
		Intent it = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.talderio.xkt");
		MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, it).setup().get();
		awaitBackground();
		return activity;
	}

	/** 按一下返回键 */
	protected static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** 等应用自己开的后台线程（更新检查、下载）结束，再处理它们发给主线程的消息 */
	protected static void awaitBackground() throws InterruptedException {
		// Threads with default names like Thread-N are taken as the app's workers. Each is joined
		// for up to 10 s, then the set is scanned again, since one may have started another. A
		// seventh round that still finds one throws.
		for (int round = 0;; round++) {
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().matches("Thread-\\d+")) {
					t.join(10000);
					busy = true;
				}
			}
			if (!busy) {
				break;
			}
			// 一次更新检查至多再问一次备用服务器：再多就是停不下来的循环
			if (round > 5) {
				throw new AssertionError("the app's background work does not end");
			}
		}
		// Only after the workers finish are the messages they posted run on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
