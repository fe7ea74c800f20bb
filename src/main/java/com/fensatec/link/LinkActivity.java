/*
 * Shows a link in a full-screen web page under a black header holding a back button and a close
 * button, and reports through a callback when the screen goes away. launch stores the callback in
 * a static field and starts the activity with the link as an intent extra; onCreate builds the
 * views in code and loads that link. Back walks the page history while it can before leaving the
 * screen. When the activity is destroyed, a delayed task destroys the web view and reports
 * success, or reports cancel if no web view was kept, then clears the stored callback.
 */
package com.fensatec.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.cpsdk.R;
import com.safedk.android.utils.Logger;

public class LinkActivity extends Activity {


    static final String TAG = "LinkActivity";
    public static final String INTENT_DATA_KEY_LINK = "link";
    /**
     * Static, so one callback is held across all instances; a later launch replaces any callback
     * not yet reported, and onSuccess or onCancel clear it after use.
     */
    private static IFNCallback<Boolean> mCallback;
    LinkWebView linkWebView;

    /**
     * The callback is stored before the start request because the new instance's onDestroy reads
     * the static field; the link travels as a string extra under INTENT_DATA_KEY_LINK.
     */
    public static void launch(Context context, String linkData, IFNCallback<Boolean> callback) {
        mCallback = callback;
        Intent intent = new Intent();
        intent.setClass(context, LinkActivity.class);
        intent.putExtra(INTENT_DATA_KEY_LINK, linkData);
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        Window window = getWindow();
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setNavigationBarColor(getResources().getColor(android.R.color.black));
        // The keyboard stays hidden on entry and, when a page field opens it, the window resizes
        // so the web view shrinks instead of being covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        {
            RelativeLayout head = new RelativeLayout(this);
            head.setBackgroundColor(Color.BLACK);

            // Six dp of padding inside each button and 16 dp between each button and its side of
            // the header, converted to pixels for the current screen.
            int padding = DensityUtil.dp2px(this, 6);
            int margin = DensityUtil.dp2px(this, 16);

            ImageButton backImageButton = new ImageButton(this);
            backImageButton.setPadding(padding, padding, padding, padding);
            backImageButton.setImageResource(R.drawable.fn_back);
            backImageButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            backImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }

            });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = margin;
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            backImageButton.setLayoutParams(params);
            ImageButton closeBut = new ImageButton(this);
            closeBut.setPadding(padding, padding, padding, padding);
            closeBut.setImageResource(R.drawable.fn_close);
            closeBut.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closeBut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }

            });
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = margin;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            closeBut.setLayoutParams(params);
            head.addView(backImageButton);
            head.addView(closeBut);


            // The header height is in pixels: the larger of 120 and the notch height from
            // ScreenAdapter, so a notch of 80 gives 120 and one of 150 gives 150.
            rootLayout.addView(head,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(120, ScreenAdapter.getNotchHeight(this))));
        }

        String linkData = getIntent().getStringExtra(INTENT_DATA_KEY_LINK);

        // The web view fills the rest of the vertical layout below the header; it is built before
        // the link is checked, so the empty-link path below has to destroy it again.
        linkWebView = new LinkWebView(this, new SurveyViewClient());
        rootLayout.addView(linkWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        // Full-screen mode is applied after setContentView; hideSystemUi later hides the bars
        // again on focus and on every touch.
        ScreenAdapter.setFullScreen(this);

        // An empty link drops the web view before finishing, so onDestroy reports cancel.
        if (TextUtils.isEmpty(linkData)) {
            linkWebView.destroy();
            linkWebView = null;
            finish();
            return;
        }
        // Loading goes through callLoadUrl, which posts it to the web view's queue rather than
        // loading directly.
        linkWebView.callLoadUrl(linkData);
        FNLog.i(TAG, "mainUrl:" + linkData);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // linkWebView is null after the empty-link path or after the delayed destroy, so both
        // lifecycle forwards skip it then.
        if (null == linkWebView)
            return;
        linkWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null == linkWebView)
            return;

        linkWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cleanup runs 280 ms after destruction on the handler from FNContext; a non-null web
        // view means a link was loaded, which is reported as success, while null is reported as
        // cancel.
        FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null == linkWebView) {
                    onCancel();
                    return;
                }
                linkWebView.destroy();
                linkWebView = null;
                onSuccess();
            }
        }, 280);

    }

    /**
     * Both report methods do nothing when no callback is stored and clear it after calling, so a
     * second report for the same launch is dropped.
     */
    private void onSuccess() {
        if (null == mCallback)
            return;
        mCallback.onSuccess(true);
        mCallback = null;
    }

    private void onCancel() {
        if (null == mCallback)
            return;
        mCallback.onCancel();
        mCallback = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi(getWindow());
        }
    }

    @Override
    public void onBackPressed() {
        if (null != linkWebView) {
            // Back navigates inside the page history while the web view is visible and has an
            // earlier page; otherwise the default back handling finishes the activity.
            if (linkWebView.getVisibility() == View.VISIBLE && linkWebView.canGoBack()) {
                linkWebView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reapplies the immersive flags before the event is dispatched, so bars
        // revealed by a swipe are hidden again on the next touch.
        hideSystemUi(getWindow());
        return super.dispatchTouchEvent(ev);
    }

    public void hideSystemUi(Window window) {
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        // Layout stays stable while the navigation bar is hidden; sticky immersive mode lets a
        // swipe show the bars briefly without clearing these flags.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Writes a fixed debug line through Logger, then starts the activity from the given context; a
     * null intent is skipped after the log line.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * A WebView preset with a white background, hardware layer, JavaScript and DOM storage, pinch
     * zoom without on-screen controls, and file access on while file pages may not read other
     * files or other origins.
     */
    public static class LinkWebView extends WebView {
        private final String HEAD_JAVASCRIPT = "javascript:";

        public LinkWebView(Context context) {
            super(context);
            setBackgroundColor(0xFFFFFFFF);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            initWebViewClient(null);
            initSetting();
            setClickable(true);
        }

        public LinkWebView(Context context, SurveyViewClient viewClient) {
            super(context);
            setBackgroundColor(0xFFFFFFFF);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            initWebViewClient(viewClient);
            initSetting();
            setClickable(true);
        }

        /**
         * A null client falls back to a new SurveyViewClient, so both constructors end with the
         * same client type.
         */
        private void initWebViewClient(SurveyViewClient client) {
            if (null == client)
                client = new SurveyViewClient();
            setWebViewClient(client);
        }

        private void initSetting() {
            getSettings().setDisplayZoomControls(false);
            getSettings().setDefaultTextEncodingName("UTF-8");
            getSettings().setUseWideViewPort(true); //设置此属性，可任意比例缩放
            getSettings().setJavaScriptEnabled(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setSupportZoom(true);
            getSettings().setBuiltInZoomControls(true);
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            getSettings().setAllowFileAccess(true);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setAllowFileAccessFromFileURLs(false);
        }

        /**
         * Posting runs the load on the UI thread through the view's queue; if the view is not
         * attached yet, the run waits until it is.
         */
        public void callLoadUrl(final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    FNLog.v("callLoadUrl >> loadUrl:" + url);
                    loadUrl(url);
                }
            });
        }

        /**
         * The text is prefixed before evaluation, so "init(1)" is evaluated as
         * "javascript:init(1)"; no result callback is given, so any return value is discarded.
         */
        public void callEvaluateJavascript(final String methodAndParams) {
            post(new Runnable() {
                @Override
                public void run() {
                    FNLog.v("callEvaluateJavascript >> evaluateJavascript:" + HEAD_JAVASCRIPT + methodAndParams);
                    evaluateJavascript(HEAD_JAVASCRIPT + methodAndParams, null);
                }
            });
        }
    }

    public static class SurveyViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            FNLog.v("shouldOverrideUrlLoading >> url:" + url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            FNLog.v("onPageFinished >> url:" + url);
        }

    }
}
