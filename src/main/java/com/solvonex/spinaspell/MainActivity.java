/*
 * Hosts the Unity game on Android and links it to platform services. Unity script calls the public
 * methods here, and results go back as string messages through UnityPlayer.UnitySendMessage to
 * fixed object names. Billing work is handed to BillingClientLifecycle, and product and purchase
 * data reach Unity as JSON through onSkuDetailsResponse and onPurchasesUpdated. A link from a VIEW
 * intent is captured on each resume and held in one field until PopDeepLink takes it. On creation
 * the activity starts a background start report and sets up billing, and on Android 13 and later
 * it asks for notification permission; every resume re-queries purchases.
 */
package com.solvonex.spinaspell;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.solvonex.spinaspell.billing.BillingClientLifecycle;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends com.google.firebase.MessagingUnityPlayerActivity {

    /**
     * Unity object and method that receive each share outcome: "true", "false", "uninstalled", or
     * the installed version name when it is below the required minimum.
     */
    public static final String RECEIVER_OBJECT_NAME = "_FacebookMessengerMessageReceiver";
    public static final String RECEIVER_METHOD_NAME = "OnShareResult";

    private static final int REQUEST_CODE_NATIVE_SHARE = 896105713;
    private static final int REQUEST_CODE_MESSENGER_NATIVE_SHARE = 896105714;
    private static final String MESSENGER_SHARE_RESULT_UNINSTALLED = "uninstalled";
    private static final String MESSENGER_SHARE_RESULT_FALSE = "false";
    private static final String MESSENGER_SHARE_RESULT_TRUE = "true";

    public static MainActivity currentActivity;
    private String TAG = "SASMainActivity";
    /**
     * Unity object that receives product lists, purchase updates and consent status.
     */
    String UNITY_OBJECT_NAME = "GameManager";
    /**
     * Last link taken from a VIEW intent. It is null until the first one arrives, and the empty
     * string after PopDeepLink.
     */
    private String _deepLink;
    private BillingClientLifecycle billingClientLifecycle;
    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation of the activity, recreation included, so each creation starts a
        // report. The work runs on its own thread and does not hold up startup.
        ReportAppStart();

        billingClientLifecycle = BillingClientLifecycle.getInstance(getApplication());
        // Billing must be set up here, before onResume calls queryPurchases on this object.
        billingClientLifecycle.create(this);

        // Android 13+ needs the POST_NOTIFICATIONS permission to be requested at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The dialog is requested only while the permission is not granted, so launches after
            // a grant show nothing.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1);
            }
        }
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Every two-argument registration made on this activity, including one made by a library
        // through it, is turned into a not-exported one. The flag constant exists from API 33, and
        // apps targeting Android 14 must give an export flag for receivers of non-system
        // broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The launching intent is read again on every resume. ReadDeepLink takes a stored link out
        // of it, so a link that PopDeepLink cleared is not stored again.
        Intent intent = getIntent();

        ReadDeepLink(intent);

        // Purchases are queried again on every return to the foreground; restoreTransactions makes
        // the same call.
        billingClientLifecycle.queryPurchases();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The engine's activity takes the new intent with setIntent, so the next onResume reads it.
        super.onNewIntent(intent);
        // Passes the new intent to the lifecycle broadcaster after the engine's activity has
        // handled it.
        FNLifecycleBroadcast.getInstance().onActivityNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the messenger share request reports to Unity. RESULT_OK becomes "true", and any
        // other code, cancel included, becomes "false". super runs first, and every result,
        // matched or not, then goes to the lifecycle broadcaster.
        if (requestCode == REQUEST_CODE_MESSENGER_NATIVE_SHARE) {
            UnityPlayer.UnitySendMessage(
                    RECEIVER_OBJECT_NAME,
                    RECEIVER_METHOD_NAME,
                    resultCode == RESULT_OK
                            ? MESSENGER_SHARE_RESULT_TRUE
                            : MESSENGER_SHARE_RESULT_FALSE);
        }
        FNLifecycleBroadcast.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Returns the MD5 digest of the text as 32 lowercase hex digits, or the empty string if
     * anything throws. The text is encoded with the platform default charset.
     */
    String MD5(String text) {
        String md5str = "";
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");

            md.update(text.getBytes());

            byte byteData[] = md.digest();

            //convert the byte to hex format
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < byteData.length; i++) {
                int v = byteData[i];
                // Java bytes are signed, so -1 becomes 255 here and prints as "ff" instead of a
                // negative value.
                if (v < 0) v += 256;
                // Pads values below 16 so every byte gives two digits: 10 gives "0a", not "a".
                if (v < 16) sb.append("0");
                sb.append(Integer.toHexString(v));
            }
            md5str = sb.toString();
        } catch (Exception e) {
            System.out.println(e);
        }
        return md5str;
    }

    void ReportAppStart() {
        // Network I/O must stay off the main thread on Android, so the report runs on a new thread
        // that nothing waits for.
        new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            // The target comes from the REPORT_APP_START_URL meta-data entry. If
                            // that entry or the whole meta-data bundle is missing, the exception
                            // is caught below and nothing is sent.
                            URL url = new URL(getPackageManager().getApplicationInfo(
                                    getPackageName(), PackageManager.GET_META_DATA)
                                    .metaData.getString("REPORT_APP_START_URL"));
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty(
                                    "Content-Type", "application/x-www-form-urlencoded");
                            conn.setDoOutput(true);
                            conn.setDoInput(true);

                            // The info string below has 18 pipe-separated fields, mostly fixed.
                            // The fourth holds this time in milliseconds and the fifth holds the
                            // MD5 of ANDROID_ID.
                            long logTime = System.currentTimeMillis();

                            // unique id
                            String uId =
                                    Settings.Secure.getString(
                                            getApplicationContext().getContentResolver(),
                                            Settings.Secure.ANDROID_ID);

                            // info
                            String info =
                                    "t_before_login_step"
                                            + "|"
                                            + "MagicCoast_en"
                                            + "|"
                                            + "0"
                                            + "|"
                                            + logTime
                                            + "|"
                                            + MD5(uId)
                                            + "|"
                                            + "0"
                                            + "|"
                                            + "0"
                                            + "|"
                                            + "android"
                                            + "|"
                                            + "0"
                                            + "|"
                                            + ""
                                            + "|"
                                            + "0"
                                            + "|"
                                            + "0"
                                            + "|"
                                            + "0"
                                            + "|"
                                            + "0"
                                            + "|"
                                            + "0"
                                            + "|"
                                            + "0"
                                            + "|"
                                            + "0"
                                            + "|"
                                            + "1";
                            // Base64 output can contain '+', '/' and '=', which form decoding
                            // would change, so it is URL-encoded. NO_WRAP keeps it on one line,
                            // and the body becomes "info=" followed by that text.
                            info = "info=" + URLEncoder.encode(Base64.encodeToString(info.getBytes(), Base64.NO_WRAP), "UTF-8");

                            // try-with-resources closes the stream, so the body is complete before
                            // the response is requested.
                            try (OutputStream os = conn.getOutputStream()) {
                                os.write(info.getBytes());
                            }
                            // Asking for the response code sends the request and waits for the
                            // server's answer; the response body is never read.
                            conn.getResponseCode();
                            conn.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .start();
    }

    void ReadDeepLink(Intent intent) {
        if (intent == null) {
            Log.w(TAG, "ReadDeepLink: intent == null");
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            Log.w(TAG, "ReadDeepLink: uri == null");
            return;
        }

        Log.i(TAG, "ReadDeepLink: uri => " + uri.toString());

        String action = intent.getAction();
        // Only ACTION_VIEW intents are stored. An intent with another action keeps its data and is
        // logged again on each resume.
        if (Intent.ACTION_VIEW.equals(action)) {
            _deepLink = uri.toString();
            // Clearing the data makes the next resume with the same intent stop at the null-uri
            // check, so a link is stored only once. A newer link overwrites one that was not yet
            // popped.
            intent.setData(null);
        }
    }

    /**
     * Hands over the stored link once and then clears it. Before any link it returns null; after a
     * pop it returns the empty string until another VIEW intent arrives.
     */
    public String PopDeepLink() {
        Log.i(TAG, "PopDeepLink: _deepLink => " + _deepLink);

        String deepLink = _deepLink;

        _deepLink = "";

        return deepLink;
    }

    public String GetLanguageByResourcesConfig(){
        // Gives only the language code of the resources' locale, such as "en" for an English
        // (United States) setting, with no region part.
        String localLanguage = getResources().getConfiguration().locale.getLanguage();
        Log.i(TAG, "GetLanguageByResourcesConfig -> " + localLanguage);

        return localLanguage;
    }

    /**
     * Returns true only when the package manager finds the package; a failed lookup is logged and
     * gives false.
     */
    public boolean isAppInstalled(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // From API 30 the result also depends on the package visibility declared in the
            // manifest.
            packageInfo = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens the system chooser with the text as plain-text content. The start goes through the
     * wrapper, which does nothing on a null intent.
     */
    public void shareText(String url) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        MainActivity.safedk_MainActivity_startActivity_d0a4a4a821d436f197ee55f201b52f1d(
                this, Intent.createChooser(shareIntent, "share to："));
    }

    /**
     * Each Build string adds one digit, its length mod 10. For example, a brand "google" of length
     * 6 adds '6', so the short id is "35" followed by seven digits. Repeated calls on one device
     * give the same UUID.
     */
    public static String getUniquePsuedoID() {
        // Device-information based part; identical devices give the same value.
        String m_szDevIDShort = "35" + //we make this look like a valid IMEI
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;

        try {
            // SERIAL is read by reflection, and any failure here falls into the catch. Both
            // strings are hashed to ints, which are sign-extended to fill the UUID's two 64-bit
            // halves.
            String m_szSerial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), m_szSerial.hashCode()).toString();
        } catch (Exception e) {
            // Serial unavailable: use a fixed value for the low half
            return new UUID(m_szDevIDShort.hashCode(), -905839116).toString();
        }
    }

    public void ShareToMessengerNative(
            String content, String linkPattern, String websiteUrl, String minVersion) {
        // A missing or unparsable minimum leaves 0, which turns off the version check below.
        int minVersionNumber = 0;
        try {
            minVersionNumber = Integer.parseInt(minVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        // The link follows the content on a new line, in the same text extra.
        shareIntent.putExtra(Intent.EXTRA_TEXT, content + "\n" + websiteUrl);
        try {
            PackageInfo info =
                    this.getPackageManager()
                            .getPackageInfo("com.facebook.orca", PackageManager.GET_META_DATA);
            String[] versionNames = info.versionName.split("\\.");

            if (minVersionNumber != 0
                    && Integer.parseInt(versionNames[0]) < minVersionNumber) {
                // The message carries the installed version name instead of a true or false flag,
                // and no share is started.
                UnityPlayer.UnitySendMessage(
                        RECEIVER_OBJECT_NAME,
                        RECEIVER_METHOD_NAME,
                        info.versionName);
                Log.d(
                        "ShareToMessengerNative",
                        "Messenger version is too low! Please Update! Current Version is : "
                                + info.versionName);
                return;
            }

            // Binding the intent to that package makes the system start only that app, so no
            // chooser appears. The outcome comes back through onActivityResult.
            shareIntent.setPackage("com.facebook.orca");
            MainActivity.safedk_MainActivity_startActivityForResult_e9ff47f22a2e44c03ef221c51a1cf5bc(
                    this, shareIntent, REQUEST_CODE_MESSENGER_NATIVE_SHARE);
        } catch (PackageManager.NameNotFoundException e) {
            // The package lookup throws when the app is not installed, which reports
            // "uninstalled".
            UnityPlayer.UnitySendMessage(
                    RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, MESSENGER_SHARE_RESULT_UNINSTALLED);

            Log.d("ShareToMessengerNative", "Share failed! Messenger is not installed!");
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            // Thrown from the wrapper's startActivityForResult when the installed package has no
            // activity for this send.
            UnityPlayer.UnitySendMessage(
                    RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, MESSENGER_SHARE_RESULT_FALSE);

            Log.d("ShareToMessengerNative", "Share failed!");
            e.printStackTrace();
        }
    }

    /**
     * Any exception from the check is logged, and the result is reported as disabled.
     */
    public boolean isNotificationEnabled() {
        Context context = getApplicationContext();

        boolean isEnabled = false;
        try {
            isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

            Log.d("isNotificationEnabled", "isOpened:" + isEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isEnabled;
    }

    public void gotoSystemSettingOfNotification() {
        Intent intent = new Intent();

        // API 26 and later read the package from EXTRA_APP_PACKAGE. Older releases get the package
        // and uid under the plain "app_package" and "app_uid" keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        }

        // Opens the settings screen as a task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        MainActivity.safedk_MainActivity_startActivity_d0a4a4a821d436f197ee55f201b52f1d(
                this, intent);
    }

    /**
     * Product data goes to Unity only through onSkuDetailsResponse, which sends it as the
     * OnProductInfoBack message.
     */
    public void querySkuDetails(String skuList) {
        billingClientLifecycle.querySkuDetails(skuList);
    }

    /**
     * A non-OK code still sends a message holding the empty array "[]", so each call sends exactly
     * one OnProductInfoBack.
     */
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        Log.i(TAG, "CheckProductListCallback");
        JSONObject skuDetailsJsonPackage;
        JSONArray skuArray = new JSONArray();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (int i = 0; i < skuDetailsList.size(); i++) {
                SkuDetails product = skuDetailsList.get(i);
                Log.i(TAG, "skuDetailsMapInApp Detail:" + product.toString());
                skuDetailsJsonPackage = new JSONObject();
                try {
                    skuDetailsJsonPackage.put("description", product.getDescription());
                    skuDetailsJsonPackage.put("price", product.getPrice());
                    skuDetailsJsonPackage.put("sku", product.getSku());
                    skuDetailsJsonPackage.put("title", product.getTitle());
                    skuDetailsJsonPackage.put("type", product.getType());
                    // A product whose fields fail to be added is left out of the array, and the
                    // remaining products are still sent.
                    skuArray.put(skuDetailsJsonPackage);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnProductInfoBack", skuArray.toString());
    }

    public int launchBillingFlow(String sku) {
        Log.i(TAG, "launchBillingFlow : " + sku);
        // The int from BillingClientLifecycle is passed back to the caller unchanged.
        return billingClientLifecycle.launchBillingFlow(this, sku);
    }

    /**
     * Forwards a purchase update with its response code to Unity,
     * one message per purchase, or a single message with only the code.
     */
    public void onPurchasesUpdated(int rspCode, List<Purchase> purchases) {
        // With a null or empty list, Unity still gets one message that holds only the code, such
        // as {"rspCode":7}.
        if (purchases != null && purchases.size() > 0) {
            for (final Purchase purchase : purchases) {
                JSONObject purchaseJsonPackage = new JSONObject();
                try {
                    purchaseJsonPackage.put("rspCode", rspCode);
                    purchaseJsonPackage.put("purchaseTime", purchase.getPurchaseTime());
                    purchaseJsonPackage.put("orderId", purchase.getOrderId());
                    purchaseJsonPackage.put("originalJson", purchase.getOriginalJson());
                    purchaseJsonPackage.put("packageName", purchase.getPackageName());
                    purchaseJsonPackage.put("signature", purchase.getSignature());
                    purchaseJsonPackage.put("sku", purchase.getSkus());
                    purchaseJsonPackage.put("token", purchase.getPurchaseToken());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                // The send sits outside the try, so a purchase that fails partway is still sent
                // with the fields added before the failure.
                UnityPlayer.UnitySendMessage(
                        UNITY_OBJECT_NAME,
                        "OnPurchasesUpdated",
                        purchaseJsonPackage.toString());
            }
        } else {
            JSONObject purchaseJsonPackage = new JSONObject();
            try {
                purchaseJsonPackage.put("rspCode", rspCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage(
                    UNITY_OBJECT_NAME, "OnPurchasesUpdated", purchaseJsonPackage.toString());
        }
    }

    public void confirmPurchase(String purchase) {
        Log.d(TAG, "confirmPurchase : " + purchase);
        // Passes the string unchanged to handlePurchase and returns at once.
        billingClientLifecycle.handlePurchase(purchase);
    }

    public void onFinishTransaction(String purchase) {
        // Only logs; nothing else happens for a finished transaction.
        Log.d(TAG, "onFinishTransaction : " + purchase);
    }

    public void restoreTransactions() {
        Log.d(TAG, "restoreTransactions");
        billingClientLifecycle.queryPurchases();
    }

    public void checkConsentStatus() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        // Kept in the field because both listeners read the status from it after the asynchronous
        // update finishes.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.canRequestAds()) {
                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN
                                    || consentInformation
                                    .getConsentStatus()
                                    == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                                handConsentStatus(consentInformation.getConsentStatus(), false);
                            } else if (consentInformation.getConsentStatus()
                                    == ConsentInformation.ConsentStatus.OBTAINED) {
                                handConsentStatus(consentInformation.getConsentStatus(), false);
                            } else if (consentInformation.getConsentStatus()
                                    == ConsentInformation.ConsentStatus.REQUIRED) {
                                if (consentInformation.isConsentFormAvailable()) {
                                    handConsentStatus(consentInformation.getConsentStatus(), true);
                                } else {
                                    handConsentStatus(consentInformation.getConsentStatus(), false);
                                }
                            }
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        handConsentStatus(consentInformation.getConsentStatus(), false);
                    }
                });
    }

    /**
     * Sends the status and a 0 or 1 form flag to Unity, so REQUIRED with a form gives
     * {"consentStatus":2,"isConsentFormAvailable":1}. Any error is logged, and nothing is sent.
     */
    public void handConsentStatus(int status, boolean isConsentFormAvailable) {
        //UNKNOWN = 0;
        //NOT_REQUIRED = 1;
        //REQUIRED = 2;
        //OBTAINED = 3;
        try {
            JSONObject jb = new JSONObject();
            jb.put("consentStatus", status);
            jb.put("isConsentFormAvailable", isConsentFormAvailable ? 1 : 0);
            UnityPlayer.UnitySendMessage(
                    UNITY_OBJECT_NAME, "CMPConsentStatus", jb.toString());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to DetectTouchUtils first, and the value from normal dispatch is
        // returned unchanged.
        DetectTouchUtils.activityOnTouch("com.google.firebase.messaging", ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Logs the call and returns without starting anything on a null intent. Otherwise it passes
     * the intent to BrandSafetyUtils.detectAdClick and then starts it; an
     * ActivityNotFoundException from the start reaches the caller.
     */
    public static void safedk_MainActivity_startActivityForResult_e9ff47f22a2e44c03ef221c51a1cf5bc(MainActivity mainActivity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/solvonex/spinaspell/MainActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.google.firebase.messaging");
        mainActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same steps as the wrapper above, for startActivity without a result.
     */
    public static void safedk_MainActivity_startActivity_d0a4a4a821d436f197ee55f201b52f1d(MainActivity mainActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/solvonex/spinaspell/MainActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.google.firebase.messaging");
        mainActivity.startActivity(intent);
    }
}
