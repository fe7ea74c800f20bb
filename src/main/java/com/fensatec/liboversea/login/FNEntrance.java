/*
 * Connects the core login manager to the overseas login screens. init registers an instance as the
 * login view; the core then sets a result callback and asks it to open LoginActivity on the bind,
 * switch or third-party route. Login outcomes reported through the static loginSucceed,
 * loginCancel and loginFailed methods are forwarded to that callback.
 */
package com.fensatec.liboversea.login;

import android.app.Activity;
import android.content.Intent;

import com.fensatec.FNContext;
import com.fensatec.login.FNLoginManager;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.protocol.IFNView;
import com.safedk.android.utils.Logger;

/**
 * 控制渠道登录的入口
 */
public class FNEntrance implements IFNView<FNLoginNotifier> {
    private static final String TAG = "FNEntrance";

    /**
     * Static, so whichever instance last received setLoginCallback decides where every later
     * result goes.
     */
    private static FNLoginNotifier mCallback;

    /**
     * 内部init，向核心层注册登录视图
     */
    public static void init(){
        // Must run before any login flow, or the core has no view to open the login screens with.
        FNLoginManager.registerLoginView(new FNEntrance());
    }

    /**
     * 设置登录回调，登录结果都会返回到该回调中
     * @param callback FNLoginNotifier登录回调
     */
    @Override
    public void setLoginCallback(FNLoginNotifier callback){
        mCallback = callback;
    }

    /**
     * 登录成功
     * @param userinfo 回调参数
     */
    public static void loginSucceed(FNLoginUserinfo userinfo) {
        // With no callback set, the result is silently dropped; the same holds for cancel and
        // failure.
        if (null != mCallback){
            mCallback.onSuccess(userinfo);
        }
    }

    /**
     * 取消登录
     */
    public static void loginCancel() {
        if (null != mCallback){
            mCallback.onCancel();
        }
    }

    /**
     * 登录失败
     * @param errorType 标识哪种登录方式失败
     * @param errorMsg 错误信息
     */
    public static void loginFailed(String errorType,String errorMsg) {
        if (null != mCallback){
            mCallback.onFailed(errorType,errorMsg);
        }
    }

    /**
     * 绑定用户（内部方法）
     * @param isBeforeLogin 页面来源是否转自登录页面
     */
    @Override
    public void startBindFragment(boolean isBeforeLogin) {

        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), LoginActivity.class);
        // LoginActivity reads "router" to choose its first screen: "bind", "switch" or "third"
        // across these three methods.
        intent.putExtra("router", "bind");
        // The "state" extra is added only for binds started before login; otherwise it is absent
        // rather than set to a different value.
        if (isBeforeLogin) {
            intent.putExtra("state","beforeLogin");
        }
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(FNContext.getInstance().getGameActivity(), intent);

    }

    /**
     * 切换账号（内部方法）
     */
    @Override
    public void startSwitchFragment() {
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), LoginActivity.class);
        intent.putExtra("router", "switch");
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(FNContext.getInstance().getGameActivity(), intent);
    }

    /**
     * 唤起登录页面（内部方法）
     */
    @Override
    public void startLoginFragment() {
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), LoginActivity.class);
        intent.putExtra("router", "third");
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(FNContext.getInstance().getGameActivity(), intent);
    }

    /**
     * Logs a fixed line, then starts the activity; a null intent ends the call without starting
     * anything.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public void ShowView(FNLoginNotifier fnLoginNotifier) {}

    @Override
    public void HideView() {}
}
