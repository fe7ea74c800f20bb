package com.fensatec.liboversea.login;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.R;
import com.fensatec.liboversea.login.view.LoginFragment;
import com.fensatec.login.FNLoginManager;
import com.fensatec.login.IFNChannelLogin;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.user.FNUserinfo;

/**
 * The login screen host, opened by FNEntrance with "router" = "third" (log in), "bind" or
 * "switch" (and "state" = "beforeLogin" for a bind asked before login). One LoginFragment serves
 * all three routes; the outcome goes to FNEntrance's static methods and closes the screen.
 */
public class LoginActivity extends FragmentActivity {

    private static final String TAG = "LoginActivity";

    private String mRouter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fn_overseas_login_activity);
        mRouter = getIntent().getStringExtra("router");
        // The one screen acts the same whether or not a bind comes before login.
        FNLog.d(TAG, "onCreate >> router:" + mRouter + " state:" + getIntent().getStringExtra("state"));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_frame_layout, new LoginFragment(), LoginFragment.class.getSimpleName())
                    .commit();
        }
    }

    /**
     * The player chose the channel of this type: bind with it on "bind"; else log in, clearing the
     * channel's cached credentials first on "switch" so another account can be chosen.
     */
    public void onChannelSelected(int type) {
        FNLog.d(TAG, "onChannelSelected >> type:" + type + " router:" + mRouter);
        IFNChannelLogin channel = FNLoginManager.getLoginChannel(type);
        if ("bind".equals(mRouter)) {
            channel.Bind(mChannelNotifier);
            return;
        }
        if ("switch".equals(mRouter)) {
            channel.clearCache();
        }
        channel.Login(mChannelNotifier);
    }

    private final FNLoginNotifier mChannelNotifier = new FNLoginNotifier() {
        @Override
        public void onSuccess(FNLoginUserinfo userinfo) {
            // Channels report success without the user; the login mission has stored it.
            FNUserinfo user = FNUserinfo.getInstance();
            FNEntrance.loginSucceed(new FNLoginUserinfo(user.FnUid, user.LoginType));
            finish();
        }

        @Override
        public void onCancel() {
            FNEntrance.loginCancel();
            finish();
        }

        @Override
        public void onFailed(String typeOrCode, String msg) {
            FNEntrance.loginFailed(typeOrCode, msg);
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        FNLog.d(TAG, "onBackPressed >> cancel");
        FNEntrance.loginCancel();
        finish();
    }
}
