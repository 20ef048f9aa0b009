/*
 * Checks a server for a newer app version and, on request, downloads the APK to external storage
 * and opens the system installer. checkVer runs on a worker thread, fills the static avi and
 * result, then calls the subclass's checkResult from that same worker thread. downloadFile needs
 * avi to be set first; it streams the file in 1024-byte chunks and posts progress and completion
 * messages to mHandler. mHandler then updates the optional ProgressBar or calls installApk.
 */
package cn.talderio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import cn.talderio.entity.AppVerInfo;
import cn.talderio.net.NetApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

abstract public class AppUpdate {

	private static final int DOWNLOAD = 1;// 正在下载的状态码
	private static final int DOWNLOAD_FINISH = 2;// 下载结束的状态码

	/**
	 * Set by cancelDownloadFile and cleared by downloadFile; the download loop checks it after
	 * each written chunk.
	 */
	private boolean cancelDownload = false;

	/**
	 * Static, so it is shared by all instances: checkVer writes it, and both the download thread
	 * and installApk read it.
	 */
	public static AppVerInfo avi;

	/**
	 * 1 means the server version is newer; 0 covers every other outcome, including a failed
	 * lookup.
	 */
	public static int result = 0;

	private int progress;
	private Context ct;
	private String mSavePath;

	private ProgressBar pb;

	public AppUpdate(Context ct) {
		super();
		this.ct = ct;
	}

	// 从网络得知当前最新版本的版本号和下载地址等信息
	public void checkVer(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int verCode = 0;// 本地版本

				int verCodeServer = 0;// 服务器版本

				result = 0;// 每次检查重新得出结果

				String channel = "";
				String pgName = ct.getPackageName();
				ApplicationInfo info = null;

				try {
					// 获取当前软件版本信息
					verCode = ct.getPackageManager().getPackageInfo(pgName, 0).versionCode;

					info = ct.getPackageManager().getApplicationInfo(ct.getPackageName(),
							PackageManager.GET_META_DATA);
					// Appends the integer metadata to the empty string, so 12 becomes "12";
					// missing metaData throws here.
					channel += info.metaData.getInt("MANAGER_ID");
				} catch (Exception e) {
					e.printStackTrace();
					// The finally block still runs after this return, so the server is queried and
					// checkResult is called with verCode still 0.
					return;
				} finally {

					avi = NetApi.getAppVerInfo(url, pgName, channel);

					if (avi != null) {
						verCodeServer = avi.getVerCode();

						// Strictly greater only: an equal server code, or a null avi, leaves
						// result at 0.
						if (verCodeServer > verCode) {
							result = 1;
						}
					}
					checkResult(result);
				}

			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DOWNLOAD:
				if (pb != null) {
					pb.setProgress(progress); //设置进度条进度

				}
				break;
			case DOWNLOAD_FINISH:
				// 安装文件
				installApk();
				break;
			default:
				break;
			}
		}
	};

	public void setProgressBar(ProgressBar pb) {
		this.pb = pb;
	}

	public void cancelDownloadFile() {
		this.cancelDownload = true;
	}

	public void downloadFile() {
		// Clears an earlier cancel so it does not stop the new download at once.
		cancelDownload = false;
		new downloadApkThread().start();
	}

	private class downloadApkThread extends Thread {

		@Override
		public void run() {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory()
							+ "/";
					
					mSavePath = sdpath + "download";
					URL url = new URL(avi.getApkUrl());
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();

					// 服务器未返回大小时使用版本信息中的文件大小
					if (length <= 0) {
						length = avi.getFileSize();
					}

					// 创建输入流
					is = conn.getInputStream();

					File file = new File(mSavePath);
					if (!file.exists()) {// 判断文件目录是否存在
						file.mkdir();
					}
					File apkFile = getApkFile();
					fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					// 写入到文件中
					do {
						int numread = is.read(buf);
						// read returns -1 at end of stream; clamping keeps that from lowering
						// count.
						count += Math.max(numread, 0);
						// 计算进度条位置
						progress = (int) (((float)count/ (float)length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!cancelDownload);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// 无论下载完成、取消还是出错，都关闭文件流和输入流
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	abstract public void checkResult(int result);

	// 安装包文件必须位于下载目录内
	private File getApkFile() throws IOException {
		File dir = new File(mSavePath);
		File apkFile = new File(dir, avi.getPgName() + ".apk");
		// Canonical resolution makes a name such as "../x" resolve outside the folder, so the
		// parent check rejects it.
		File parent = apkFile.getCanonicalFile().getParentFile();
		if (parent == null || !parent.equals(dir.getCanonicalFile())) {
			throw new IOException("Invalid package name");
		}
		return apkFile;
	}

	// 下载完成后，弹出安装提示，安装apk
	private void installApk() {
		File apkfile;
		try {
			apkfile = getApkFile();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		ct.startActivity(i);
	}
}
