/*
 * Builds in code a full-screen dialog with a dimmed background and a centered white box holding
 * privacy text and a continue button. The text shows the app name in bold and makes a protocol
 * phrase a link that opens the FN_PRIVACY_URL metadata value through LinkActivity. The constructor
 * sets up the window, builds the view tree, fills the text through setContentTextView, then wires
 * the button. Pressing continue dismisses the dialog, stores isReadPrivacy as true and then calls
 * the callback with an empty string. The constructor does not call show, so the caller must.
 */
package com.fensatec.game.sdk.slots;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.libadmob.R;
import com.fensatec.link.LinkActivity;
import com.fensatec.util.FNUtils;

/**
 *  <b>弹出式隐私政策对话框</b>
 *
 */
public class PrivacyDialog extends Dialog {

    private static final String TAG = "PrivacyDialog";

    /**
     * 构造方法
     *
     * @param activity 游戏主Activity
     * @param callback 当用户点击“继续”时 调用回调函数{@link IFNCallback#onSuccess(Object)}
     */
    public PrivacyDialog(Activity activity, IFNCallback<String> callback) {
        super(activity);

        // 是否可以点击回退按钮关闭窗口 默认为true
        setCancelable(false);
        // 窗口外是否可以触摸操作 默认为true
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            // 去掉window默认背景颜色
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // 去掉了window的title
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // 去掉padding等属性
            window.getDecorView().setPadding(0, 0, 0, 0);

            WindowManager.LayoutParams lp = window.getAttributes();
            // MATCH_PARENT in both directions lets the half-transparent root cover and dim the
            // whole screen around the box.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }

        // Read once here and passed unchanged to LinkActivity.launch when the link is tapped.
        String privacyUrl = FNUtils.getApplicationMetaData("FN_PRIVACY_URL");

        // The content box is a fixed 300dp wide.
        int contentWidth = DensityUtil.dp2px(activity, 300);
        int padding32 = DensityUtil.dp2px(activity, 32);
        int padding24 = DensityUtil.dp2px(activity, 24);
        int padding20 = DensityUtil.dp2px(activity, 20);
        int padding10 = DensityUtil.dp2px(activity, 10);
        int radius = DensityUtil.dp2px(activity, 8);
        int paddingVertical = DensityUtil.dp2px(activity, 4);

        LinearLayout.LayoutParams lp;

        // 总size
        RelativeLayout rootLayout = new RelativeLayout(activity);
        rootLayout.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(Color.parseColor("#80000000"));
        rootLayout.setFitsSystemWindows(true);

        // 内容的layout
        LinearLayout llContent = new LinearLayout(activity);

        RelativeLayout.LayoutParams contentLayoutParams =
                new RelativeLayout.LayoutParams(contentWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        llContent.setLayoutParams(contentLayoutParams);
        llContent.setOrientation(LinearLayout.VERTICAL);
        // This plain white is replaced by the GradientDrawable set just below, which adds the
        // rounded corners.
        llContent.setBackgroundColor(Color.WHITE);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#FFFFFF")); // set background color
        gd.setCornerRadius(radius);
        llContent.setBackground(gd);

        // 隐私协议内容
        TextView tvContent = new TextView(activity);
        lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = padding32;
        lp.leftMargin = padding20;
        lp.rightMargin = padding20;
        tvContent.setLayoutParams(lp);
        tvContent.setTextColor(Color.parseColor("#000000"));
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setContentTextView(tvContent, privacyUrl);

        // 继续按钮
        TextView tvEnter = new TextView(activity);
        lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = padding20;
        lp.bottomMargin = padding20;
        lp.leftMargin = padding10;
        lp.rightMargin = padding10;
        // In the vertical layout, END pushes the button to the trailing side of the box.
        lp.gravity = Gravity.END;
        tvEnter.setLayoutParams(lp);
        tvEnter.setPadding(padding24, paddingVertical, padding24, paddingVertical);
        tvEnter.setGravity(Gravity.CENTER);
        tvEnter.setText("继续");
        tvEnter.setTextColor(Color.parseColor("#61BD9E"));
        tvEnter.getPaint().setFakeBoldText(true);
        tvEnter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tvEnter.setVisibility(View.VISIBLE);

        llContent.addView(tvContent);
        llContent.addView(tvEnter);
        rootLayout.addView(llContent);

        setContentView(rootLayout);

        tvEnter.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FNLog.i(TAG, "点击协议同意 进入游戏");
                        dismiss();
                        // The flag write is issued after dismiss and before the callback, so code
                        // in the callback can already read it.
                        SharedPreUtil.putBoolean(getContext(), "isReadPrivacy", true);
                        // A null callback still has the flag stored.
                        if (null == callback) return;
                        callback.onSuccess("");
                    }
                });
    }

    /**
     * The shown message is only privateBefore, a blank line, and privateAfter; privacyProtocol is
     * not added itself, so it becomes a link only where one of those strings already contains that
     * text.
     */
    private void setContentTextView(TextView textView, final String protocolUrl) {
        Context context = textView.getContext();
        final Resources res = textView.getResources();
        String appName = FNUtils.getAppName(context);
        String privateBefore = res.getString(R.string.fn_admob_private_before, appName);
        String privacyProtocol = res.getString(R.string.fn_admob_private_protocol);
        String privateAfter = res.getString(R.string.fn_admob_private_after);
        String message = privateBefore + "\n\n" + privateAfter;
        SpannableString spannableString = new SpannableString(message);
        // 找到Application Name
        int appNameStart = message.indexOf(appName);
        int appNameEnd = appNameStart + appName.length();
        spannableString.setSpan(
                new StyleSpan(Typeface.BOLD),
                appNameStart,
                appNameEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 找到这段文字点击部分，仅仅对这段设置点击事件
        int targetStart = message.indexOf(privacyProtocol);
        int targetEnd = targetStart + privacyProtocol.length();
        ClickableSpan clickableSpan =
                new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        FNLog.i(TAG, "点击协议 protocolUrl:" + protocolUrl);
                        LinkActivity.launch(view.getContext(), protocolUrl, null);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.parseColor("#000000")); // 文字颜色
                        ds.setFakeBoldText(true); // 粗体
                        ds.setUnderlineText(true); // 下划线
                    }
                };
        spannableString.setSpan(clickableSpan, targetStart, targetEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
