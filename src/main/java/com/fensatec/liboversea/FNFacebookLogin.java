/*
 * Provides Facebook sign-in and account binding as login channel 6. Login and Bind save the
 * notifier in a static field, then doFacebookAuth obtains a token: an unexpired cached token is
 * reused, otherwise the cache is cleared and FbActivity is launched with action "login" while the
 * token callback waits in mTokenCallback. A received token becomes a login or bind mission for
 * channel 6. onLoginResult then relays the mission outcome to the saved notifier, while token
 * errors and cancels reach it directly.
 */
package com.fensatec.liboversea;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.facebook.FbActivity;
import com.fensatec.login.FNLoginManager;
import com.fensatec.login.IFNChannelLogin;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.report.ReportHelper;
import com.safedk.android.utils.Logger;

import java.util.TreeMap;

public class FNFacebookLogin implements IFNChannelLogin, FNLoginHandler{
	
	private static final String TAG = FNFacebookLogin.class.getSimpleName();
	
	private static FNFacebookLogin instance = null;
	
	/**
	 * Shared by Login and Bind; each call replaces the previous notifier, so only the most recent
	 * request receives results.
	 */
	private static FNLoginNotifier callback;

	/**
	 * 初始化
	 */
	public void init() {
		FNLog.d(TAG, "init");
		// The same channel id 6 is passed to the missions and step events below.
		FNLoginManager.registerLoginChannel(6, FNFacebookLogin.getInstance());
	}

	/**
	 * 单例化
	 */
	private FNFacebookLogin() {
	}

	/**
	 * Creates the single instance on first use; getNewInstance hands back this same object rather
	 * than a fresh one.
	 */
	public static FNFacebookLogin getInstance() {
		if (instance == null) {
			instance = new FNFacebookLogin();
		}
		return instance;
	}

	@Override
	public IFNChannelLogin getNewInstance() {
		return getInstance();
	}
	
	/**
	 * @brief 检查facebook token是否可用，
	 *        1.如果缓存中存在token，且没过期，直接返回，
	 *        2.否则，清理缓存并在getFacebookTokenByAuth方法中进行授权
	 */
	private void getFacebookToken(IFNCallback<FNFbAccessToken> callback) {
		Context applicationContext = FNContext.getInstance().getApplicationContext();
		boolean isExistToken = SharedPreUtil.containsKey(applicationContext, "facebook_token");
		if (isExistToken) {
			FNFbAccessToken fbInfo = getFacebookTokenFromCache();
			// An expired cached token clears all three stored keys before authorizing again, so a
			// stale id or expiry is not reused.
			if (fbInfo.isNotExpired()) {
				callback.onSuccess(fbInfo);
				return;
			} else {
				SharedPreUtil.removeKey(applicationContext, "facebook_token");
				SharedPreUtil.removeKey(applicationContext, "facebook_id");
				SharedPreUtil.removeKey(applicationContext, "facebook_expires");
			}
		}
		getFacebookTokenByAuth(callback);
	}

	/**
	 * @brief 从缓存中获取fb token
	 */
	private FNFbAccessToken getFacebookTokenFromCache() {
		Context applicationContext = FNContext.getInstance().getApplicationContext();
		String fbToken = SharedPreUtil.getString(applicationContext, "facebook_token", "");
		String fbId = SharedPreUtil.getString(applicationContext, "facebook_id", "");
		// Expiry stays 0 when the key is missing or empty or is not a number, e.g. "abc" makes
		// parseLong throw and the default is kept.
		long fbExpires = 0;
		if(SharedPreUtil.containsKey(applicationContext, "facebook_expires")){
			String expiresStr = SharedPreUtil.getString(applicationContext, "facebook_expires", "");
			if (!TextUtils.isEmpty(expiresStr)) {
				FNLog.d(TAG, "getFacebookTokenFromCache expiresStr:" + expiresStr);
				try {
					fbExpires = Long.parseLong(expiresStr);
				} catch (Exception e) {
					FNLog.e(TAG, "getFacebookTokenTimeFromCache error:" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return new FNFbAccessToken(fbToken, fbId, fbExpires);
	}
	
	/**
	 * Set on each authorization launch and fetched later through getFbLoginCallback; a second
	 * launch before the first finishes overwrites it.
	 */
	private IFNCallback<FNFbAccessToken> mTokenCallback;
	
	/**
	 * @brief 拉facebook token
	 */
	private void getFacebookTokenByAuth(IFNCallback<FNFbAccessToken> callback) {
		mTokenCallback = callback;
		Activity activity = FNContext.getInstance().getGameActivity();
		Intent intent = new Intent(activity, FbActivity.class);
		intent.putExtra("action", "login");
		safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
	}
	
	public void facebookLoginMission( FNFbAccessToken fbAccessToken) {
		FNLog.d(TAG, "facebookLoginMission >> fbAccessToken:" + fbAccessToken);
		TreeMap<String, String> missionData = new TreeMap<String, String>();
		// Login sends the token under "auth_code", while binding below sends it under "code".
		missionData.put("auth_code", fbAccessToken.getAccessToken());
		missionData.put("fbid", fbAccessToken.getUserID());
		missionData.put("tokenExpired", fbAccessToken.getExpires().toString());
		FNMissions.addLoginMission(6, missionData, this);
	}

	public void facebookBindMission(FNFbAccessToken fbAccessToken) {
		FNLog.d(TAG, "facebookBindMission >> fbAccessToken:" + fbAccessToken);
		TreeMap<String, String> missionData = new TreeMap<String, String>();
		missionData.put("code", fbAccessToken.getAccessToken());
		missionData.put("fbid", fbAccessToken.getUserID());
		missionData.put("tokenExpired", fbAccessToken.getExpires().toString());
		FNMissions.addBindMission(6, missionData, this);
	}

	private void doFacebookAuth(final boolean isBind){
		FNLog.d(TAG, "doFacebookAuth >> isBind:" + isBind);
		getFacebookToken(new IFNCallback<FNFbAccessToken>(){
			
			@Override
			public void onSuccess(FNFbAccessToken fbAccessToken) {
				FNLog.d(TAG, "doFacebookAuth onSuccess >> fbAccessToken:" + fbAccessToken);
				// Only the login path records step event 21; binding sends its mission without a
				// report.
				if (isBind) {
					facebookBindMission(fbAccessToken);
				} else {
					facebookLoginMission(fbAccessToken);
					ReportHelper.getInstance().addStepEvent(21, 6);
				}
			}
			
			@Override
			public void onError(int errorCode, String msg) {
				FNLog.e(TAG, "Facebook Auth failed");
				ReportHelper.getInstance().addStepEvent(22, 6, String.format("[%d]%s", errorCode, msg));
				// With no notifier saved, a failure is only logged and reported.
				if (null == callback) {
					return;
				}
				callback.onFailed("facebook login fail", "facebook login fail");
			}
			
			@Override
			public void onCancel() {
				FNLog.w(TAG, "Facebook Auth cancel");
				ReportHelper.getInstance().addStepEvent(23, 6);
				if (null == callback) {
					return;
				}
				callback.onCancel();
			}
		});	
	}

	@Override
	public void Login(FNLoginNotifier loginNotifier) {
		FNLog.d(TAG, "Login >> loginNotifier:" + loginNotifier);
		callback = loginNotifier;
		doFacebookAuth(false);
	}

	@Override
	public void Bind(FNLoginNotifier loginNotifier) {
		FNLog.d(TAG, "Bind >> loginNotifier:" + loginNotifier);
		callback = loginNotifier;
		doFacebookAuth(true);
	}

	@Override
	public void clearCache() {
		FNLog.d(TAG, "clearCache >> 正在清理fb缓存");
		Context applicationContext = FNContext.getInstance().getApplicationContext();
		SharedPreUtil.removeKey(applicationContext, "facebook_token");
		SharedPreUtil.removeKey(applicationContext, "facebook_id");
		SharedPreUtil.removeKey(applicationContext, "facebook_expires");
	}

	@Override
	public void onLoginResult(int retcode, String msg) {
		FNLog.d(TAG, "onLoginResult >> ret:" + retcode+ " msg:" + msg);
		if (callback == null) {
			return;
		}
		// Return code 0 counts as success and passes null to the notifier; any other code is sent
		// as decimal text, e.g. 1001 becomes "1001".
		if(retcode == 0){
			callback.onSuccess(null);
		}else{
			callback.onFailed("" + retcode, msg);
		}
	}
	
	public IFNCallback<FNFbAccessToken> getFbLoginCallback(){
		return mTokenCallback;
	}
	
    /**
     * Logs the call and starts the intent on the given activity; a null intent returns without
     * starting anything.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (null == intent) {
            return;
        }
        context.startActivity(intent);
    }
}
