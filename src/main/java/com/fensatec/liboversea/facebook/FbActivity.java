/*
 * Registers a login callback on a fresh CallbackManager and starts the read-permission login.
 * onActivityResult passes Facebook's result to that manager, which fires the callback. Each
 * outcome finishes the activity and then notifies the FNFacebookLogin callback read at create.
 * onDestroy unregisters the callback.
 */
package com.fensatec.liboversea.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.FNFacebookLogin;
import com.fensatec.liboversea.FNFbAccessToken;

import java.util.Arrays;

/**
 * Authorises with the Facebook login SDK (started by FNFacebookLogin with "action"="login"),
 * caches the token as facebook_token / facebook_id / facebook_expires and hands the result to
 * FNFacebookLogin.getInstance().getFbLoginCallback(), then finishes.
 */
public class FbActivity extends Activity {

    private static final String TAG = "FbActivity";

    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "login" is the only action: login and bind authorise the same way.
        FNLog.d(TAG, "onCreate >> action:" + getIntent().getStringExtra("action"));
        // The callback is read once here, so a callback set on FNFacebookLogin after this point is
        // not the one notified.
        final IFNCallback<FNFbAccessToken> callback = FNFacebookLogin.getInstance().getFbLoginCallback();
        // The manager is created before login starts and is kept in a field, because
        // onActivityResult and onDestroy both need the same instance.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                // The expiry is in epoch milliseconds, the unit FNFbAccessToken.isNotExpired
                // compares with System.currentTimeMillis. It is cached below as a decimal string.
                long expires = token.getExpires().getTime();
                FNLog.d(TAG, "onSuccess >> userId:" + token.getUserId() + " expires:" + expires);
                Context context = getApplicationContext();
                SharedPreUtil.putString(context, "facebook_token", token.getToken());
                SharedPreUtil.putString(context, "facebook_id", token.getUserId());
                SharedPreUtil.putString(context, "facebook_expires", String.valueOf(expires));
                // finish() is requested before the callback runs, so the login screen is already
                // closing when the caller reacts.
                finish();
                callback.onSuccess(new FNFbAccessToken(token.getToken(), token.getUserId(), expires));
            }

            @Override
            public void onCancel() {
                FNLog.w(TAG, "onCancel");
                finish();
                callback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                FNLog.e(TAG, "onError >> " + error);
                finish();
                // Errors carry code -1. String.valueOf turns a null message into the text "null"
                // rather than passing null on.
                callback.onError(-1, String.valueOf(error.getMessage()));
            }
        });
        // user_friends: FacebookManager asks the Graph API for the player's friends after login.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the login result never reaches the registered callback and none of
        // the three outcomes fires.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // LoginManager is a shared singleton, so unregistering keeps it from calling this
        // activity's callback after destroy.
        LoginManager.getInstance().unregisterCallback(mCallbackManager);
        super.onDestroy();
    }
}
