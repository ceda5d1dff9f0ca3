/*
 * Form for creating a forum board with a name, an optional description and an optional icon. The
 * icon is picked with ACTION_GET_CONTENT (request code 3 on API 19 and above, 0 below) and handed
 * to WriteDiaryPicHelper for cropping, which returns with code 2. The cropped image is read from
 * outputUri, saved to a file whose path goes into iconPath, and shown. Submitting uploads the icon
 * on a ThreadPool thread, then saves a ForumModel with a fixed age range; the save callback closes
 * the progress dialog and finishes the activity on success.
 */
package com.quavatra.forum.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.R;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.network.ForumServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;

public class CreateForumActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private TextView tvAsk;
	private EditText etName;
	private ImageView imgBack;
	private EditText etDes;
	private ImageView icon;
	private LinearLayout imgLayout;
	
	/**
	 * Local file path of the saved cropped icon; null until a crop succeeds, and then no icon is
	 * uploaded.
	 */
	private String iconPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_forum);
		initViews();
		initListener();
	}

	private void initViews() {
		etName = (EditText) findViewById(R.id.etName);
		etDes = (EditText) findViewById(R.id.etDes);
		tvAsk = (TextView) findViewById(R.id.tvAsk);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgLayout = (LinearLayout) findViewById(R.id.imgLayout);
		icon = (ImageView) findViewById(R.id.icon);

		// White background normally and light grey while pressed.
		imgLayout.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
	}

	private void initListener() {
		tvAsk.setOnClickListener(this);
		imgBack.setOnClickListener(this);
		imgLayout.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0 and 3: picture picked, 2: picture cropped
		if (requestCode == 0 || requestCode == 3) {
			// Any result other than cancel goes on to cropping the chosen image.
			if (resultCode != Activity.RESULT_CANCELED)
				WriteDiaryPicHelper.startPhotoZoom(this, data.getData());
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				Bitmap bitmap;
				try {
					// The crop step writes to WriteDiaryPicHelper.outputUri, so the cropped image
					// is read back from there.
					InputStream in = this.getContentResolver().openInputStream(WriteDiaryPicHelper.outputUri);
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
					ToastTool.showToast("错误：" + e.getMessage());
					return;
				}
				iconPath = WriteDiaryPicHelper.saveBitmap(bitmap);
				if (iconPath == null) {
					ToastTool.showToast("图片保存失败");
					return;
				}
				ImageLoader.getInstance().displayImage("file:///" + iconPath, icon, ImageOption.getRoundOptions());
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == tvAsk) {
			// Only the name is required; an empty description is saved as an empty string.
			if (TextUtils.isEmpty(etName.getText())) {
				ToastTool.showToast("请输入板块名");
			} else {
				showProgressDialog("正在创建板块");
				ThreadPool.execute(new Runnable() {

					@Override
					public void run() {
						// The upload runs here, off the main thread; when no icon was chosen
						// iconUrl stays null.
						String imgUrl = iconPath == null ? null : ForumServer.upLoadPic(iconPath);
						ForumModel model = new ForumModel();
						model.discription = etDes.getText().toString();
						model.nameCn = etName.getText().toString();
						model.iconUrl = imgUrl;
						// Every board created here gets the same age range, 18 to 100.
						model.minAge = 18;
						model.maxAge = 100;
						
						ForumServer.newForum(new SaveCallback() {

							@Override
							public void done(AVException e) {
								if (e == null) {
									ToastTool.showToast("创建成功");
									closeProgressDialog();
									finish();
								} else {
									ToastTool.showToast("创建失败：" + e.getMessage());
									closeProgressDialog();
								}
							}
						}, model);
					}
				});
			}
		} else if (v == imgBack) {
			finish();
		} else if (v == imgLayout) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			if (Build.VERSION.SDK_INT >= 19)
				startActivityForResult(intent, 3);
			else
				startActivityForResult(intent, 0);
		}
	}
}
