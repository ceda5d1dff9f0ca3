/*
 * Shows a phone-binding dialog in which the user enters a phone number, requests an SMS code from
 * AnswerServer and confirms it against the code returned in the response. Both showBindPhone
 * variants build the same dialog. One reports success through an IHttpCallback, and the other
 * saves the number through ForumUserCenter. All of them share one singleton's fields: the send
 * button, the countdown seconds, the received code and the number it was sent to. The Handler runs
 * the resend countdown and turns server replies into UI updates. Because the fields are shared,
 * opening a second dialog redirects the countdown to the newest button.
 */
package com.quavatra.Tool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.network.AnswerServer;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.IHttpCallback;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号
 */
public class BindPhone {

    /**
     * Reassigned every time a dialog is built, so the handler always updates the button of the
     * most recently built dialog.
     */
    private Button btnSmdcode;
    /**
     * Seconds left in the resend countdown. It starts at 60 and goes back to 60 only when a
     * countdown reaches zero.
     */
    private int time = 60;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance.
     * Message 1 is a countdown tick, and message 2 means the server answered a code request.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 1) {
                // Trace from 60: message 2 shows "60s", and each tick one second later shows 59
                // down to "0s". The next tick then resets to 60, restores the label and re-enables
                // the button, so the button is locked for about 61 seconds.
                if (time > 0) {
                    time--;
                    btnSmdcode.setText(time + "s");
                    handler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    time = 60;
                    btnSmdcode.setText("获取验证码");
                    btnSmdcode.setEnabled(true);

                }
            } else if (what == 2) {
                // The message carries verCode. Any length other than 4, including a failed parse,
                // is reported as a failed send. The countdown still starts, so the button stays
                // locked either way.
                if (msg.obj.toString().length() != 4) {
                    ToastTool.showToast("短信验证码发送失败，请稍后再试");
                }
                btnSmdcode.setEnabled(false);
                btnSmdcode.setText(time + "s");
                handler.sendEmptyMessageDelayed(1, 1000);
            }

        }
    };
    /**
     * The code taken from the response's rCode field. It is reset when a dialog opens and before
     * each request, and the confirm button compares the typed code against it.
     */
    private String verCode = "";
    /**
     * The number from the last answered request. It is not reset when a dialog opens, so the
     * confirm step compares the typed number with the number the code was actually sent to.
     */
    private String phoneNumber = "";

    /**
     * Holder-class idiom: the instance is created, thread-safely, when the holder class is first
     * loaded by this call.
     */
    public static BindPhone getInstance() {
        return BindPhoneInnerHolder.singleton;
    }

    private static class BindPhoneInnerHolder {
        private static BindPhone singleton = new BindPhone();
    }

    private BindPhone() {

    }

    /**
     * Builds the unlock variant, which calls callback.onResponse("success") once the typed code
     * matches. The dialog appears 200 ms later, and the method always returns true.
     */
    public boolean showBindPhone(final Activity context, final IHttpCallback callback) {
        final String appName = context.getResources().getString(R.string.app_name);
        // Clears any code received for an earlier dialog so it cannot be confirmed here before a
        // new request.
        verCode = "";

        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);

        View view = LayoutInflater.from(context).inflate(R.layout.view_bind_phone, null);
        dialog.setContentView(view);

        TextView tvPhone2 = (TextView) view.findViewById(R.id.tvPhone2);
        // Only this variant hides tvPhone2.
        tvPhone2.setVisibility(View.GONE);

        final EditText etPhone = (EditText) view.findViewById(R.id.etLoginName);
        final EditText etSmsCode = (EditText) view.findViewById(R.id.etSmsCode);
        final CheckBox cbLogin = (CheckBox) view.findViewById(R.id.cbLogin);

        // 发送验证码
        btnSmdcode = (Button) view.findViewById(R.id.btnSmdcode);
        btnSmdcode.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                etSmsCode.requestFocus();
                final String phone = etPhone.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastTool.showToast("请输入手机号");
                    return;
                }
                if (!RhythmUtil.isMobileNO(phone)) {
                    ToastTool.showToast("请输入正确手机号");
                    return;
                }

                // The code is requested only after the number is non-empty, passes
                // RhythmUtil.isMobileNO and the consent box is checked.
                if (!cbLogin.isChecked()) {
                    ToastTool.showToast("请同意" + appName + "《隐私政策》和《用户服务协议》");
                    return;
                }


                verCode = "";
                // Disabled before the request goes out so it cannot be sent twice. Only the
                // handler's countdown re-enables it.
                btnSmdcode.setEnabled(false);

                AnswerServer.getVerCode(phone, new IHttpCallback() {
                    @Override
                    public void onResponse(Object des) {
                        // phoneNumber is set only when a reply arrives, so the confirm step cannot
                        // match before the server has answered.
                        phoneNumber = phone;
                        String strRet = des.toString();
                        try {
                            // If the response is not JSON or lacks rCode, verCode stays as reset
                            // and the handler then reports a failed send.
                            JSONObject jo = new JSONObject(strRet);
                            if (jo.has("rCode")) {
                                verCode = jo.getString("rCode");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Routed through the handler so the button and toast changes run on the
                        // handler's thread, whatever thread delivers the callback.
                        Message m = handler.obtainMessage();
                        m.what = 2;
                        m.obj = verCode;
                        handler.sendMessage(m);
                    }
                });

            }
        });

        Button btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setText("解锁");
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Consent is checked again here because it can be unchecked after the code was
                // sent.
                if (!cbLogin.isChecked()) {
                    ToastTool.showToast("请同意" + appName + "《隐私政策》和《用户服务协议》");
                    return;
                }

                String phoneNumberInput = etPhone.getText().toString();
                String sms = etSmsCode.getText().toString();
                if (TextUtils.isEmpty(sms)) {
                    ToastTool.showToast("请输入验证码");
                    return;
                }

                // Editing the number after requesting a code fails here, even if the typed code is
                // right.
                if (!phoneNumber.equals(phoneNumberInput)) {
                    ToastTool.showToast("验证失败，手机号不匹配！");
                    return;
                }

                // On a match the dialog closes before the callback runs. On a mismatch it stays
                // open for another try.
                if (verCode.equals(sms)) {
                    dialog.dismiss();
                    if (null != callback) {
                        callback.onResponse("success");
                    }
                } else {
                    ToastTool.showToast("验证失败，验证码错误！");
                }
            }
        });
        // A tap on the root view outside its child controls closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 隐私信息
        TextView tv = (TextView) view.findViewById(R.id.tvLoginDes);
        SpannableStringBuilder style = new SpannableStringBuilder();
        //设置文字
        tv.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        // Offsets below depend on this exact text. "同意" takes 2 chars, "《隐私政策》" 6, "和" 1 and
        // "《用户服务协议》" 8.
        style.append("同意" + appName + "《隐私政策》和《用户服务协议》");


        // The privacy link covers 2+len to 8+len. For a 3-char app name that is characters 5 to
        // 11, with the protocol link at 12 to 20.
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(context,
                        com.quavatra.base.activity.WebH5Activity.class);
                intent.putExtra("title", "隐私政策");//设置标题

                // With no network the page is loaded from the bundled asset file instead of the
                // remote address in CommonData.
                if (NetManager.isNetworkAvailable(context)) {
                    intent.putExtra("url", com.quavatra.base.util.CommonData.privacy);//设置打开的链接

                } else {
                    intent.putExtra("url", "file:////" + "android_asset/privacy.htm");//设置打开的链接
                }

                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overriding without calling super skips ClickableSpan's default link colour and
                // underline. The colour then comes from the ForegroundColorSpan below.
                ds.setUnderlineText(false);
            }

        }, 2 + appName.length(), 8 + appName.length(),

                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Spans 9+len to 17+len, right after the single "和" character.
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                Intent intent = new Intent(context,
                        com.quavatra.base.activity.WebH5Activity.class);
                intent.putExtra("title", "用户使用协议");//设置标题

                if (NetManager.isNetworkAvailable(context)) {
                    intent.putExtra("url", com.quavatra.base.util.CommonData.protocol);//设置打开的链接

                } else {
                    intent.putExtra("url", "file:////" + "android_asset/protocol.htm");//设置打开的链接
                }

                context.startActivity(intent);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }

        }, 9 + appName.length(), 17 + appName.length(),

                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // These colour spans must use the same ranges as the clickable spans so that the coloured
        // text matches the tappable text.
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9ab7")), 2 + appName.length(), 8 + appName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9ab7")), 9 + appName.length(), 17 + appName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView never passes taps to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(style);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Four fifths of the screen width, for example 1080 gives 864 pixels; integer division
        // rounds down.
        lp.width = CommonData.screenWidth * 4 / 5;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Applies the changed attributes to the window before the dialog is shown.
        dialog.onWindowAttributesChanged(lp);

        window.setWindowAnimations(R.style.PopdownAnimation);

        // Shown after 200 ms on the UI thread, and skipped if the activity started finishing in
        // the meantime.
        BaseApplication.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                if (!context.isFinishing()) {
                    dialog.show();
                }

            }
        }, 200);

        // Always true, whether or not the dialog is eventually shown.
        return true;
    }

    /**
     * Binding variant: the same dialog, but a matching code saves the number to the current user
     * through ForumUserCenter.savePhone instead of calling back.
     */
    public boolean showBindPhone(final Activity context) {
        final String appName = context.getResources().getString(R.string.app_name);
        // Clears the previous code, as in the callback variant.
        verCode = "";

        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);

        View view = LayoutInflater.from(context).inflate(R.layout.view_bind_phone, null);
        dialog.setContentView(view);

        final EditText etPhone = (EditText) view.findViewById(R.id.etLoginName);
        final EditText etSmsCode = (EditText) view.findViewById(R.id.etSmsCode);


        // 发送验证码
        btnSmdcode = (Button) view.findViewById(R.id.btnSmdcode);
        final CheckBox cbLogin = (CheckBox) view.findViewById(R.id.cbLogin);
        btnSmdcode.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                etSmsCode.requestFocus();
                final String phone = etPhone.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastTool.showToast("请输入手机号");
                    return;
                }
                if (!RhythmUtil.isMobileNO(phone)) {
                    ToastTool.showToast("请输入正确手机号");
                    return;
                }

                if (!cbLogin.isChecked()) {
                    ToastTool.showToast("请同意" + appName + "《隐私政策》和《用户服务协议》");
                    return;
                }


                verCode = "";
                // Same lock as in the callback variant; only the countdown re-enables the button.
                btnSmdcode.setEnabled(false);

                AnswerServer.getVerCode(phone, new IHttpCallback() {
                    @Override
                    public void onResponse(Object des) {
                        // As before, this records the number only once the server has answered.
                        phoneNumber = phone;
                        String strRet = des.toString();
                        try {
                            JSONObject jo = new JSONObject(strRet);
                            if (jo.has("rCode")) {
                                verCode = jo.getString("rCode");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        Message m = handler.obtainMessage();
                        m.what = 2;
                        m.obj = verCode;
                        handler.sendMessage(m);
                    }
                });

            }
        });

        Button btnLogin = (Button) view.findViewById(R.id.btnLogin);
        // Only the button label and the confirm action differ from the callback variant.
        btnLogin.setText("绑定");
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!cbLogin.isChecked()) {
                    ToastTool.showToast("请同意" + appName + "《隐私政策》和《用户服务协议》");
                    return;
                }

                String phoneNumberInput = etPhone.getText().toString();
                final String sms = etSmsCode.getText().toString();
                if (TextUtils.isEmpty(sms)) {
                    ToastTool.showToast("请输入验证码");
                    return;
                }

                // Same number check as the callback variant, so a number edited after sending is
                // rejected.
                if (!phoneNumber.equals(phoneNumberInput)) {
                    ToastTool.showToast("验证失败，手机号不匹配！");
                    return;
                }

                if (verCode.equals(sms)) {
                    // The dialog closes only when the save succeeds, so on failure the user can
                    // retry.
                    ForumUserCenter.getInstance().savePhone(phoneNumber, new SaveCallback() {
                        @Override
                        public void done(AVException avException) {
                            if (null == avException) {
                                ToastTool.showToast("绑定成功！");
                                dialog.dismiss();

                            } else {
                                // On either failure the number is cleared on the locally cached
                                // current user. The toast tells an already-taken number apart from
                                // other errors.
                                if (avException.getCode() == AVException.USER_MOBILEPHONE_NUMBER_TAKEN) {
                                    AVUser.getCurrentUser().setMobilePhoneNumber("");
                                    ToastTool.showToast("绑定失败,手机号已绑定其他账号！");
                                } else {
                                    AVUser.getCurrentUser().setMobilePhoneNumber("");
                                    ToastTool.showToast("绑定失败!");
                                }
                            }
                        }
                    });
                } else {
                    ToastTool.showToast("验证失败，验证码错误！");
                }
            }
        });
        // Tapping the root view outside the controls closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 隐私信息
        TextView tv = (TextView) view.findViewById(R.id.tvLoginDes);
        SpannableStringBuilder style = new SpannableStringBuilder();
        //设置文字
        tv.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        // Same text and offsets as the callback variant, so the span ranges below are identical.
        style.append("同意" + appName + "《隐私政策》和《用户服务协议》");


        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(context,
                        com.quavatra.base.activity.WebH5Activity.class);
                intent.putExtra("title", "隐私政策");//设置标题

                if (NetManager.isNetworkAvailable(context)) {
                    intent.putExtra("url", com.quavatra.base.util.CommonData.privacy);//设置打开的链接

                } else {
                    intent.putExtra("url", "file:////" + "android_asset/privacy.htm");//设置打开的链接
                }

                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Removes the underline; the colour comes from the ForegroundColorSpan.
                ds.setUnderlineText(false);
            }

        }, 2 + appName.length(), 8 + appName.length(),

                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                Intent intent = new Intent(context,
                        com.quavatra.base.activity.WebH5Activity.class);
                intent.putExtra("title", "用户使用协议");//设置标题

                if (NetManager.isNetworkAvailable(context)) {
                    intent.putExtra("url", com.quavatra.base.util.CommonData.protocol);//设置打开的链接

                } else {
                    intent.putExtra("url", "file:////" + "android_asset/protocol.htm");//设置打开的链接
                }

                context.startActivity(intent);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }

        }, 9 + appName.length(), 17 + appName.length(),

                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9ab7")), 2 + appName.length(), 8 + appName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9ab7")), 9 + appName.length(), 17 + appName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Required so that taps reach the two clickable spans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(style);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = CommonData.screenWidth * 4 / 5;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);

        window.setWindowAnimations(R.style.PopdownAnimation);

        // Same delayed show as before, guarded against a finishing activity.
        BaseApplication.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                if (!context.isFinishing()) {
                    dialog.show();
                }

            }
        }, 200);

        return true;
    }
}
