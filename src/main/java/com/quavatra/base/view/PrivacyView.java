/*
 * Shows a consent screen: the constructor inflates the layout, looks up the child views, builds a
 * text with two tappable ranges that open WebH5Activity, and wires the agree and exit buttons.
 * Agreeing stores a flag through RhythmUtil and calls onAgreement; exiting opens a non-cancelable
 * confirmation dialog whose cancel choice calls onCancel. bindCallback has to run before either
 * button is tapped, because both paths dereference the callback field directly.
 */
package com.quavatra.base.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.R;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.RhythmUtil;

/**
 * @Description: 隐私协议
 */
public class PrivacyView extends RelativeLayout {
    private Context mContext;
    private IPrivacyCallback callback;
    private TextView tvWelcome, tvPrivacy, tvExit;
    private Button btnOk;
    private Dialog agreementDialog;

    public PrivacyView(Context context) {
        super(context);
        mContext = context;
        // Inflation must come first: initView's findViewById calls only find children after they
        // are attached to this layout, and initData and bindListener use the fields initView
        // fills.
        LayoutInflater.from(context).inflate(R.layout.view_privacy, this, true);
        initView();
        initData();
        bindListener();
    }

    private void initView() {
        tvWelcome = findViewById(R.id.tvWelcome);
        tvPrivacy = findViewById(R.id.tvPrivacy);
        btnOk = findViewById(R.id.btnOk);
        tvExit = findViewById(R.id.tvExit);
    }

    private void initData() {
        // Appends the app name after whatever text the layout already gives tvWelcome.
        tvWelcome.append(getResources().getString(R.string.app_name));
        SpannableStringBuilder spannable = new SpannableStringBuilder();


        // A transparent highlight stops the tapped link range from flashing a background color.
        tvPrivacy.setHighlightColor(getResources().getColor(android.R.color.transparent));

        spannable.append(getResources().getString(R.string.privacy1));
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //隐私政策
                Intent intent = new Intent(mContext, WebH5Activity.class);
                intent.putExtra("title", "隐私政策");
                // Uses the remote address when a network is available, otherwise the copy bundled
                // in the app's assets.
                if (NetManager.isNetworkAvailable(mContext)) {
                    intent.putExtra("url", CommonData.privacy);
                } else {
                    intent.putExtra("url", "file:////android_asset/privacy.htm");
                }
                mContext.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Drops the default link underline; the visible color comes from the
                // ForegroundColorSpan set below.
                ds.setUnderlineText(false);
            }
        };
        // The offsets are fixed character positions in the privacy1 string, here 37 to 42 (the end
        // index is exclusive), so they must be updated whenever that text changes; a string
        // shorter than 52 characters makes setSpan throw IndexOutOfBoundsException.
        spannable.setSpan(clickableSpan1, 37, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //用户使用协议
                Intent intent = new Intent(mContext, WebH5Activity.class);
                intent.putExtra("title", "用户使用协议");
                if (NetManager.isNetworkAvailable(mContext)) {
                    intent.putExtra("url", CommonData.protocol);
                } else {
                    intent.putExtra("url", "file:////android_asset/protocol.htm");
                }
                mContext.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannable.setSpan(clickableSpan2, 44, 52, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Colors exactly the same two ranges as the clickable spans so that the tappable text
        // stands out.
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9fc2")), 37, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9fc2")), 44, 52, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod, the TextView does not deliver taps to ClickableSpans.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(spannable);
    }

    private void bindListener() {
        btnOk.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Persists consent under the key "agreement" before notifying the callback.
                RhythmUtil.saveValue("agreement", "success");//同意协议
                callback.onAgreement();
            }
        });

        tvExit.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showAgreementDialog();
            }
        });

    }

    private void showAgreementDialog() {
        // Dismisses any earlier dialog so that repeated exit taps do not stack dialogs.
        if (agreementDialog != null) {
            agreementDialog.dismiss();
            agreementDialog = null;
        }
        //显示温馨提示
        agreementDialog = new Dialog(mContext, R.style.MyDialog);
        agreementDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView tvNoticeContent = agreementDialog.findViewById(R.id.tvNoticeContent);
        TextView tvSettingsOk = agreementDialog.findViewById(R.id.tvSettingsOk);
        TextView tvSettingsCancel = agreementDialog.findViewById(R.id.tvSettingsCancel);
        tvNoticeContent.append("若您不同意《隐私政策》和《用户使用协议》，将无法使用我们的产品和服务，并将退出应用。");
        tvSettingsCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel closes the dialog and reports refusal through onCancel.
                agreementDialog.dismiss();
                callback.onCancel();
            }
        });
        tvSettingsOk.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The confirm button only closes the dialog, returning the user to the consent
                // screen.
                agreementDialog.dismiss();
            }
        });
        // Back presses and outside touches cannot close the dialog, so the user must pick one of
        // its two buttons.
        agreementDialog.setCancelable(false);
        if (!agreementDialog.isShowing()) {
            agreementDialog.show();
        }
    }

    /**
     * Stores the receiver for the agree and refuse events; a later call replaces the earlier one.
     */
    public void bindCallback(IPrivacyCallback callback) {
        this.callback = callback;
    }

    public interface IPrivacyCallback {
        void onAgreement();

        void onCancel();
    }

}
