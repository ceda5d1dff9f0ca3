/*
 * A welcome screen whose enter button records that the welcome has been passed and then hands
 * control to a listener supplied by the host. The layout is inflated directly into this
 * RelativeLayout, and NoDoubleViewClickListener handles the button taps. Nothing is saved and
 * nothing happens until setWelcomeClickListener has provided a listener.
 */
package com.quavatra.anquanqi.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quavatra.anquanqi.R;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.MyScrollLayout;

public class CheckPassWelcomeView extends RelativeLayout {
	private IWelcomeClickListener listener;
	private Button welcomeButton; // 进入app的button
	private MyScrollLayout mScrollLayout;

	public CheckPassWelcomeView(Context context) {
		super(context);
		init();
	}

	private void init() {
		initWelcome();
	}

	private void initWelcome() {
		LayoutInflater.from(getContext()).inflate(R.layout.activity_firstwelcome, this, true);

		welcomeButton = (Button) findViewById(R.id.welcome_button);
		welcomeButton.setOnClickListener(new NoDoubleViewClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// The saves sit inside the null check, so a tap before a listener is set records
				// neither value.
				if (listener != null) {
					// Both values are stored before the callback, the load time as a millisecond
					// string, so the listener can already read them.
					RhythmUtil.saveValue("first_welcome_version", CommonData.FIRST_WELCOME_VERSION);
					RhythmUtil.saveValue("first_load_app", System.currentTimeMillis() + "");
					listener.onWelcomeClick();
				}
			}
		});
	}

	public void setWelcomeClickListener(IWelcomeClickListener listener) {
		this.listener = listener;
	}

	public interface IWelcomeClickListener {
		/**
		 * 欢迎页面点击进入按钮后回调
		 */
		void onWelcomeClick();
	}

}
