/*
 * Shows a centred update prompt with the server version, size and description taken from
 * CommonData, and lets the user cancel or start the download. It registers itself with RhythmApp
 * on creation and removes itself on destroy, and it reports resume and pause to analytics.
 */
package com.quavatra.anquanqi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.UpdateManager;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

public class UpdateActivity extends Activity {

	private TextView tvNewVersion, tvNewVersionSize, tvNewVersionContent;
	private LinearLayout layoutUpdate;
	private Button btnUpdateCancel, btnUpdateOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RhythmApp.addActivity(this);
		setContentView(R.layout.activity_update);

		initHolder();
		initData();
		bindListener();
	}

	private void initHolder() {
		layoutUpdate = (LinearLayout) findViewById(R.id.layoutUpdate);
		tvNewVersion = (TextView) findViewById(R.id.tvNewVersion);
		tvNewVersionSize = (TextView) findViewById(R.id.tvNewVersionSize);
		tvNewVersionContent = (TextView) findViewById(R.id.tvNewVersionContent);
		btnUpdateCancel = (Button) findViewById(R.id.btnUpdateCancel);
		btnUpdateOk = (Button) findViewById(R.id.btnUpdateOk);
	}

	private void initData() {
		// The prompt is four fifths of the screen width and centred, and its height wraps the
		// content.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CommonData.screenWidth * 4 / 5,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutUpdate.setLayoutParams(params);

		tvNewVersion.setText(getString(R.string.new_version,
				CommonData.SERVER_VERSION));// 服务器版本
		// The size is divided by 1024 and shown with at most two decimals, so 2560 becomes "2.5".
		float updateVersionSize = (float) CommonData.UPDATE_VERSION_SIZE / 1024;
		DecimalFormat df = new DecimalFormat("#.##");
		tvNewVersionSize.setText(getString(R.string.new_version_size,
				df.format(updateVersionSize)));// 新增版本大小
		tvNewVersionContent.setText(getString(R.string.new_version_content,
				CommonData.UPDATE_VERSION_DES));// 新增版本描述
	}

	private void bindListener() {
		btnUpdateCancel.setOnClickListener(new NoDoubleViewClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				finish();
			}
		});
		btnUpdateOk.setOnClickListener(new NoDoubleViewClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				// The download starts only when the launching intent marked its origin as
				// RhythmMainActivity. The manager is given that activity's static instance rather
				// than this finishing one.
				String from = getIntent().getStringExtra("from");
				finish();
				if ("RhythmMainActivity".equals(from)) {
					UpdateManager manager = new UpdateManager(
							RhythmMainActivity._instance);
					manager.downAndInstallApk(CommonData.APK_URL, true);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Undoes the addActivity call made in onCreate.
		RhythmApp.removeActivity(this);
		super.onDestroy();
	}
}
