/*
 * Base class for the overseas login fragments, holding helpers they share. On view creation it
 * adds a configured bottom margin to the content layout; subclasses use it to block repeated taps,
 * swap fragments inside the login frame, go back, convert dp to pixels and show the user or
 * privacy agreement. The tap guard's last accepted time is static, so one fast tap window covers
 * all fragments.
 */
package com.fensatec.liboversea.login.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.R;
import com.fensatec.liboversea.login.dialog.ProtocolDialog;
import com.fensatec.util.FNUtils;

/**
 * Fragment 基类, 封装一些通用方法或属性,
 * 避免重复冗余代码
 */
public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    /**
     * Static and starting at 0, so the first tap after launch is always accepted and a tap on any
     * fragment restarts the window for all.
     */
    private static long lastClickTime;
    /**
     * Window in milliseconds within which a further tap counts as a repeat.
     */
    private final long DELAY_TIME=2000L;



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 读取海外配置项, 添加布局底部与登录框之间的距离
        try {
            // Missing content_layout, missing or non-numeric meta-data all throw inside this try
            // and only log, leaving the margin as laid out.
            View contentView = view.findViewById(R.id.content_layout);
            // 设置容器的底部边距
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();

            String loginOffset = FNUtils.getApplicationMetaData("FN_OVERSEA_LOGIN_OFFSET");
            // The meta-data value is taken as dp and scaled for the screen density.
            int pixelOffset = dpToPx(Integer.parseInt(loginOffset));

            // Added to the margin from the layout, not replacing it.
            params.bottomMargin += pixelOffset;
            contentView.setLayoutParams(params);
        } catch (Exception e) {
            FNLog.e(TAG,"FN_OVERSEA_LOGIN_OFFSET ERROR");
        }

    }

    /**
     * 防止快速点击
     * @return 是否快速点击
     */
    protected boolean isFastDoubleClick() {
        long currentTime;
        try {
            currentTime = System.currentTimeMillis();
            long timeD = currentTime - lastClickTime;
            // Accepted at 1000 ms, a tap at 2500 ms gives 1500 and is rejected without moving
            // lastClickTime, so a tap at 3100 ms (2100 later) is accepted; a zero or negative gap
            // also counts as a new tap.
            if( 0 < timeD && timeD < DELAY_TIME){
                return true;
            }
            lastClickTime = currentTime;
            return false;
        } catch ( Exception e ) {
            return false;
        }
    }

    /**
     * 切换其他页面
     * @param nextFragment 要替换到的 Fragment 实例
     */
    protected void replaceFragment(BaseFragment nextFragment, boolean addToBackStack) {
        if (getActivity() == null) {
            FNLog.e(TAG, "replaceFragment: Context is null");
            return;
        }
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Tagged with the fragment's simple class name so it can be found later by that tag.
        fragmentTransaction.replace(R.id.login_frame_layout, nextFragment, nextFragment.getClass().getSimpleName());
        //回退栈最后添加当前Fragment
        if( addToBackStack ) {
            fragmentTransaction.addToBackStack(null);
        }
        // Allowing state loss lets the swap happen even after the activity has saved its state, at
        // the risk of the change not being restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * 回退到上一级 Fragment
     */
    protected void popBackStack() {
        if (getActivity() == null) {
            FNLog.e(TAG, "popBackStack: Context is null");
            return;
        }
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // Pops only when a transaction was added with addToBackStack, so at the first screen this
        // does nothing.
        if( manager.getBackStackEntryCount() > 0 ) {
            manager.popBackStack();
        }
    }

    /**
     * 将 dp 单位的数值转换成 px 单位的数值
     * @param dp dp 数值
     * @return px 数值
     */
    protected int dpToPx(float dp){
        float pixelScale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int)((dp * pixelScale) + 0.5F);
    }

    /**
     * 弹出协议界面
     * @param context Context
     * @param type 协议类型(0: 用户协议, 1: 隐私协议)
     */
    protected void showProtocolDialog(final Activity context, int type) {
        if( null == context ) {
            return;
        }

        ProtocolDialog dialog = new ProtocolDialog(context, type);
        dialog.show();
    }

    /**
     * 当用户协议中的文字被点击时,执行响应的点击事件
     */
    public void setClickableProtocolText(TextView textView) {
        String agreementText = getString(R.string.fn_overseas_login_agreement_text);
        String userProtocolText = getString(R.string.fn_overseas_login_protocol_user);
        String privateProtocolText = getString(R.string.fn_overseas_login_protocol_private);

        SpannableString spanString = new SpannableString(agreementText);
        // A label not found in the agreement text gives -1 and that part simply gets no link.
        int startUserIndex = agreementText.indexOf(userProtocolText);
        int endUserIndex = startUserIndex + userProtocolText.length();
        int startPrivateIndex = agreementText.indexOf(privateProtocolText);
        int endPrivateIndex = startPrivateIndex + privateProtocolText.length();
        final int textColor = ContextCompat.getColor(getActivity(), R.color.fn_overseas_login_protocol_text_color);

        if (startUserIndex != -1) {
            spanString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (getActivity() == null){
                        return;
                    }
                    // Type 0 opens the user agreement, matching the types documented on
                    // showProtocolDialog.
                    ProtocolDialog dialog = new ProtocolDialog(getActivity(), 0);
                    dialog.show();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(textColor);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }
            }, startUserIndex, endUserIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (startPrivateIndex != -1) {
            spanString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if( getActivity() == null ) {
                        FNLog.e(TAG, "上下文为空");
                        return;
                    }
                    // Type 1 opens the privacy agreement.
                    ProtocolDialog dialog = new ProtocolDialog(getActivity(), 1);
                    dialog.show();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(textColor);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }
            }, startPrivateIndex, endPrivateIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spanString);
        // Without a link movement method the TextView does not route taps to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
