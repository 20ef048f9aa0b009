/*
 * Shows the pending update held in the static AppUpdate.avi and lets the user start or cancel its
 * download. initLayout reads avi right away, so avi must be set before this activity starts; it
 * then gives a fresh AppUpdate the progress bar. The updateing flag switches both buttons between
 * their idle and downloading roles. A type of 1 makes the update mandatory by refusing cancel and
 * back.
 */
package cn.talderio.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.talderio.utils.AppUpdate;
import cn.talderio.xkt.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateActivity extends Activity implements View.OnClickListener {

	private AppUpdate au;
	private Button confirm;
	private Button cancel;
	private TextView time;
	private TextView ver;
	private TextView size;
	private TextView content;
	private ProgressBar pb;
	/**
	 * True from downloadFile until cancelDownloadFile; it decides what each button does.
	 */
	private boolean updateing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		initLayout();
	}

	@SuppressLint("SimpleDateFormat")
	private void initLayout() {
		confirm = (Button) findViewById(R.id.bt_confirm);
		cancel = (Button) findViewById(R.id.bt_cancel);
		pb = (ProgressBar) findViewById(R.id.pb_progress);
		time = (TextView) findViewById(R.id.tv_time);
		ver = (TextView) findViewById(R.id.tv_ver);
		size = (TextView) findViewById(R.id.tv_size);
		content = (TextView) findViewById(R.id.tv_content);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		// Update time is given in seconds
		long lt = Long.parseLong(AppUpdate.avi.getUpdateTime() + "000");
		Date date = new Date(lt);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String fileSize = FormetFileSize(AppUpdate.avi.getFileSize());
		time.setText(sdf.format(date));
		ver.setText(AppUpdate.avi.getVerName());
		size.setText(fileSize);
		content.setText(AppUpdate.avi.getUpdataInfo().getInfo());

		// checkResult is empty because this instance is used only to download; no version check is
		// started here.
		au = new AppUpdate(this) {

			@Override
			public void checkResult(int result) {
			}
		};
		au.setProgressBar(pb);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_confirm:
			if (!updateing) {
				au.downloadFile();
				updateing = true;
				confirm.setText(R.string.btn_updateing);
				cancel.setText(R.string.btn_cancel_download);
			}
			break;
		case R.id.bt_cancel:
			if (updateing) {
				au.cancelDownloadFile();
				updateing = false;
				confirm.setText(R.string.btn_confirm);
				cancel.setText(R.string.btn_cancel);
			} else {
				// When not downloading, cancel closes the screen unless the update is forced.
				if (AppUpdate.avi.getType() == 1) {
					Toast.makeText(this, R.string.toast_hint, Toast.LENGTH_LONG).show();
				} else {
					finish();
				}
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A forced update (type 1) blocks leaving with back
			if (AppUpdate.avi.getType() == 1) {
				Toast.makeText(this, R.string.toast_hint, Toast.LENGTH_LONG).show();
				break;
			}
		// Types other than 1 fall through to the default back handling.
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	/**
	 * Uses the largest unit in which the value is at least 1, with two decimals. For example, 500
	 * gives "500.00B", 1536 gives "1.50KB" and 0 gives "0B". Negative sizes fall into the B
	 * branch.
	 */
	private String FormetFileSize(int fileS) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "0B";
		if (fileS != 0) {
			if (fileS < 1024) {
				fileSizeString = df.format((double) fileS) + "B";
			} else if (fileS < 1048576) {
				fileSizeString = df.format((double) fileS / 1024) + "KB";
			} else if (fileS < 1073741824) {
				fileSizeString = df.format((double) fileS / 1048576) + "MB";
			} else {
				fileSizeString = df.format((double) fileS / 1073741824) + "GB";
			}
		}
		return fileSizeString;
	}
}
