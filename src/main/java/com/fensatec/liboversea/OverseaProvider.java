/*
 * Connects the overseas SDK modules to the host's application and activity lifecycle. At
 * application creation it installs a Google Play review handler. Only when the FN_GAME_PLATFORM
 * meta-data is GP or Official does it also install the Google Play pay and purchase handlers, and
 * then it initialises the login modules. Creating the main activity initialises the login clients
 * and the sharing, info-query and FayDeck controllers. A player login re-submits owned Google Play
 * purchases and fetches Facebook friends for Facebook logins.
 */
package com.fensatec.liboversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.facebook.FacebookManager;
import com.fensatec.liboversea.login.FNEntrance;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

public class OverseaProvider extends BaseAnalysisProvider {

    private static final String TAG = OverseaProvider.class.getSimpleName();

    public OverseaProvider(FNContext context) {
        super(context);
    }

    @Override
    public void onLifecycleApplicationCreate() {
        FNLog.d(TAG, "onLifecycleApplicationCreate");
        super.onLifecycleApplicationCreate();

        FNSdk.setReviewHandler(new FNGooglePlayReview());

        String platform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        // Putting the constant first makes a missing meta-data value simply false. Any other
        // platform leaves no pay handler or purchase channel set here.
        if("GP".equals(platform) || "Official".equals(platform)){
            //Google Play
            FNSdk.setPayHandler(new OverseasPay());
            // Registered with the same channel number 11 that GooglePay sends as its "pt" value;
            // this instance carries no order of its own.
            FNPurchaseManager.getInstance().registerPurchaseChannel(11, new GooglePay());
        }

        FNUtils.getAuthorizationParam();
        FNGoogleLogin.getInstance().init();
        FNFacebookLogin.getInstance().init();
        FNEntrance.init();
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean isMain) {
        FNLog.d(TAG, "onActivityCreate >> activity:" + activity.getClass().getSimpleName() + " savedInstanceState:" + savedInstanceState + " isMain:" + isMain);
        if (isMain) {

            // FNGoogleLogin.init also runs at application creation, while initClient is called
            // only here, for the main activity.
            FNGoogleLogin.getInstance().init();
            FNGoogleLogin.getInstance().initClient();
            FNAccountLogin.getInstance().init();
            FNShare.getInstance().initShareController();
            FNQueryInfo.getInstance().initController();
            FayDeckManager.getInstance().init();
        }

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, boolean isMain) {
        FNLog.v(TAG, "onActivityResult >> "
                + "requestCode:" + requestCode
                + " resultCode:" + resultCode
                + " data:" + data);
        // Forwarded to FNShare for every activity, main or not, unlike the creation and new-intent
        // hooks.
        FNShare.shareActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent, boolean isMain) {
        FNLog.d(TAG, "onActivityNewIntent >> activity:" + activity.getClass().getSimpleName() + " intent:" + intent + " isMain:" + isMain);
        if (!isMain) {
            return;
        }
        FayDeckManager.getInstance().onActivityNewIntent();
    }

    @Override
    public void onPlayerLogin() {
        // Uses the same platform check as application creation, so supplement runs only where
        // GooglePay was registered.
        String platform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        if("GP".equals(platform) || "Official".equals(platform)){
            //Google Play
            GooglePay.supplement();
        }

        // login type 6: Facebook
        if (6 == FNUserinfo.getInstance().LoginType) {
            Activity activity = FNContext.getInstance().getGameActivity();
            // Friends are fetched for the current game activity, with null passed as the second
            // argument.
            FacebookManager.getInstance().getFacebookFriends(activity, null);
        }
    }
}
