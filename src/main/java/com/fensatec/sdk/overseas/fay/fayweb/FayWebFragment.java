/*
 * Hosts a payment web page in a WebView and turns its outcome into a success or failure result for
 * the hosting activity. onViewCreated reads p_type and web_url from the arguments and hands the
 * URL to a FayWebPresenter, which calls back initView to wire the toolbar buttons and configure
 * the WebView. The page reports its result through the HybridAPI JavaScript bridge. Links the
 * WebView should not load are sent to other apps, and each such launch sets the shared
 * isListeningResume flag so that the next onResume asks the presenter to check the order. The
 * presenter answers through onFaySuccess, onFayFailed, onBack, showLoading and hideLoading.
 */
package com.fensatec.sdk.overseas.fay.fayweb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.runtime.ScreenAdapter;
import com.fensatec.common.widget.LoadingDialog;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.sdk.overseas.fay.FayDeckActivity;
import com.fensatec.sdk.overseas.fay.FayDeckContract;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.util.Jsonutil.JsonMap;
import com.safedk.android.utils.Logger;

import java.util.Arrays;
import java.util.List;

public class FayWebFragment extends Fragment implements FayDeckContract.FayWebView {

    private static final String TAG = "FayWebFragment";

    /**
     * For these payment types the page URL is also opened in an external app shortly after loading
     * starts; see the end of initWebView.
     */
    private static final int P_TYPE_GOOGLE_PAY_UGAMEDEAL = 23201;
    private static final int P_TYPE_GOOGLE_PAY_PAYERMAX = 23004;

    private int pType;
    private String webUrl;
    private View mLayout;
    private WebView webView;
    /**
     * Created in onViewCreated, and created again by showLoading or hideLoading if it is still
     * null.
     */
    private LoadingDialog loadingDialog;
    private FayDeckContract.WebPayPresenter mPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fn_overseas_fragment_fay_web, container, false);
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an attached activity or arguments the method stops before a presenter exists, so
        // initView never runs and the WebView stays unconfigured.
        if (getActivity() == null) {
            return;
        }

        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        // A missing p_type reads as 0, which matches neither Google Pay type; a missing web_url is
        // null, which the presenter reports as a failure.
        pType = bundle.getInt("p_type");
        webUrl = bundle.getString("web_url");

        FNLog.i(TAG, "pType:" + pType + " webUrl:" + webUrl);

        // 加载动画
        loadingDialog = new LoadingDialog(getContext());

        // The presenter checks the URL and either calls initView or reports onFayFailed(-1,
        // "Invalid URL").
        mPresenter = new FayWebPresenter(this);
        mPresenter.onViewCreated(webUrl);
    }

    @Override
    public void initView() {
        // 关闭
        mLayout.findViewById(R.id.fay_web_iv_close).setOnClickListener(v -> {
            // Closing does not simply abandon the order: it runs the same order status query as a
            // reported success, so the outcome depends on what queryOrderStatus answers.
            if (mPresenter != null) {
                mPresenter.onHybridSuccess();
            }
        });
        // 刷新
        mLayout.findViewById(R.id.fay_web_iv_refresh).setOnClickListener(v -> {
            if (webView == null) {
                return;
            }
            webView.reload();
        });
        // 返回
        mLayout.findViewById(R.id.fay_web_iv_back).setOnClickListener(v -> {
            if (webView == null) {
                return;
            }
            // With no history this button does nothing, while the back key in the same state
            // reaches the activity and closes the screen.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        // 前进
        mLayout.findViewById(R.id.fay_web_iv_forward).setOnClickListener(v -> {
            if (webView == null) {
                return;
            }
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });
        initWebView();
    }

    /**
     * Javascript -> Java
     */
    @JavascriptInterface
    public void sendToNative(String message) {
        // Called by page script through the HybridAPI bridge, on a thread owned by the WebView
        // rather than the UI thread.
        FNLog.i(TAG, "sendToNative >> message:" + message);
        JsonMap dataObj = JsonMap.parse(message);

        // A "Ret" of 0 means success; any other value becomes the error code, paired with "Msg".
        // For example, {"Ret":2,"Msg":"x"} leads to onHybridFailed(2, "x").
        int code = dataObj.getInt("Ret");
        if (mPresenter == null) {
            return;
        }
        // 订单成功
        if (code == 0) {
            mPresenter.onHybridSuccess();
        }
        // 订单失败
        else {
            String msgStr = dataObj.getString("Msg");
            mPresenter.onHybridFailed(code, msgStr);
        }
    }

    // 初始化 WebView
    private void initWebView() {
        // onPageFinished later hides this through the presenter.
        showLoading();

        webView = mLayout.findViewById(R.id.fay_web_wv);
        // 异形屏幕适配
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) webView.getLayoutParams();
        // Pushes the page below the display cutout; the cast requires the layout to give the
        // WebView LinearLayout parameters.
        lp.topMargin = ScreenAdapter.getNotchHeight(getActivity());
        webView.setLayoutParams(lp);
        // 设置 WebView 的配置
        WebSettings webSettings = webView.getSettings();
        // 添加 JS 脚本和 Java 通信
        webView.addJavascriptInterface(this, "HybridAPI");
        // 是否支持 Javascript
        webSettings.setJavaScriptEnabled(true);
        // 允许 JS 自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 尺寸适配
        webSettings.setUseWideViewPort(true);
        // 启动 DOM Storage API
        webSettings.setDomStorageEnabled(true);
        // 默认缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 缩放操作
        webSettings.setSupportZoom(false);
        // 不允许从安全环境加载不安全内容
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 允许访问文件
        webSettings.setAllowFileAccess(true);
        // overview mode.启动
        webSettings.setLoadWithOverviewMode(true);
        // 允许访问 content:// 资源
        webSettings.setAllowContentAccess(true);
        // WebView 客户端
        webView.setWebViewClient(new WebViewClient() {

            // Only these schemes stay inside the WebView; any other scheme is handed to an
            // external app.
            private final List<String> HTTP_SCHEMES = Arrays.asList("http", "https");

            // Returns true when the URL was handled outside the WebView and loading must stop,
            // false to let the WebView load it. The cases are tried in order: Google Pay page,
            // intent: URI, then any non-http scheme.
            private boolean shouldOverrideUrlLoadingInner(WebView view, String url) {
                if (TextUtils.isEmpty(url)) {
                    return false;
                }
                // Google Pay
                if (url.startsWith("https://pay.google.com/gp/p/ui/pay")) {
                    // The original webUrl, not the clicked url, is opened externally here, and
                    // false still lets the WebView load the clicked page as well.
                    startViewWithUrl(view.getContext(), webUrl, true);
                    return false;
                }
                // Deep Link + Http Fallback Link
                Uri uri = Uri.parse(url);
                if (uri == null) {
                    return false;
                }
                if ("intent".equals(uri.getScheme())) {
                    try {
                        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding BROWSABLE and clearing the component and selector leaves the
                            // launch to activities that accept browsable links instead of a
                            // component named by the page.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            ResolveInfo resolveInfo = view.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (resolveInfo != null) {
                                // This launch sets isListeningResume, so coming back to this
                                // screen starts an order check.
                                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(view.getContext(), intent);
                                // APP Link
                                FayDeckManager.getInstance().isListeningResume = true;
                                return true;
                            }
                            //  Http Fallback Link
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            // With no matching app the fallback decides: market links go to the
                            // app store, http and https links load in place. Any other fallback is
                            // skipped, yet true is still returned, so nothing loads.
                            if (!TextUtils.isEmpty(fallbackUrl)) {
                                if (fallbackUrl.startsWith("market://")) {
                                    startAppMarketWithUrl(view.getContext(), fallbackUrl, false);
                                }
                                else if (HTTP_SCHEMES.contains(Uri.parse(fallbackUrl).getScheme())) {
                                    view.loadUrl(fallbackUrl);
                                }
                                return true;
                            }
                        }
                    }
                    catch (Exception e) {
                        FNLog.e(TAG, "shouldOverrideUrlLoadingInner >> error:" + e);
                    }
                }
                // Not Http Link （Deep Link）
                if (!HTTP_SCHEMES.contains(uri.getScheme())) {
                    startViewWithUrl(view.getContext(), url, true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                FNLog.w(TAG, "shouldOverrideUrlLoading url:" + url);
                if (shouldOverrideUrlLoadingInner(view, url)) {
                    return true;
                }
                // The default result lets the WebView load the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mPresenter != null) {
                    // Fires for every finished page, including reloads and history moves;
                    // hideLoading only dismisses a dialog that is showing.
                    mPresenter.onWebPageFinished();
                }
            }
        });

        // 处理 Back 事件
        webView.setOnKeyListener((v, keyCode, event) -> {
            // Consumes BACK only while the page has history; otherwise it returns false so the key
            // reaches the activity.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
            }
            return false;
        });

        // 隐藏滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // 处理 JS 相关对话框
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);

        // 加载 URL
        webView.loadUrl(webUrl);
        FNLog.i(TAG, "initWebView >> loadUrl webUrl:" + webUrl);

        // GPAY + 代理商 -> 延迟用外部应用打开支付链接
        if (pType == P_TYPE_GOOGLE_PAY_UGAMEDEAL || pType == P_TYPE_GOOGLE_PAY_PAYERMAX) {
            // The delayed launch sets isListeningResume, so returning from the external app
            // queries the order.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startViewWithUrl(webView.getContext(), webUrl, true);
                }
            }, 200);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FNLog.d(TAG, "onResume >> isListeningResume:" + FayDeckManager.getInstance().isListeningResume);
        // Only a return from an app launched by this fragment leads to an order check; the flag is
        // cleared first so later resumes do not query again.
        if (!FayDeckManager.getInstance().isListeningResume) {
            return;
        }
        FayDeckManager.getInstance().isListeningResume = false;

        // 延迟 1s 处理
        FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1000 ms later on the shared UI thread handler; mPresenter is never cleared,
                // so whether the view still reacts rests on the presenter's isViewAttached checks.
                if (mPresenter != null) {
                    mPresenter.onHybridSuccess();
                }
            }
        }, 1000);
    }

    @Override
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        // isShowing stays false until the posted show runs, which is why hideLoading defers its
        // own check into a post.
        if (loadingDialog.isShowing()) {
            return;
        }
        mLayout.post(() -> loadingDialog.show());
    }

    @Override
    public void hideLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        // 检查放到 post 中：先前 post 的 show 执行后再判断
        mLayout.post(() -> {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        FNLog.d(TAG, "onDestroy >> isListeningResume:" + FayDeckManager.getInstance().isListeningResume);
        // The dialog is dismissed here so it does not outlive the fragment.
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onFaySuccess() {
        // Passes the shared FNOrderResult, which the presenter has already marked successful
        // before calling this.
        FayDeckActivity.onFaySuccess(getActivity(), FNOrderResult.getInstance());
    }

    @Override
    public void onFayFailed(int errorCode, String failedMsg) {
        FayDeckActivity.onFayFailed(getActivity(), errorCode, failedMsg);
    }

    @Override
    public void onBack() {
        if (getActivity() == null) {
            return;
        }
        // Every presenter result ends by leaving the screen through the activity's back handling.
        getActivity().onBackPressed();
    }

    /**
     * Opens url in any app handling ACTION_VIEW and, once the start returns, sets
     * isListeningResume so the next onResume runs an order check. A null context or empty url does
     * nothing; a failed start is only logged and leaves the flag unchanged.
     */
    private void startViewWithUrl(Context context, String url, boolean isNewTask) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (isNewTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
            FayDeckManager.getInstance().isListeningResume = true;
        }
        catch (Exception e) {
            FNLog.e(TAG, "startUrl >> error:" + e);
        }
    }

    /**
     * True only if one of the activities resolving the intent belongs to package pkg.
     */
    private boolean hasActivity(Context context, Intent intent, String pkg) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : apps) {
            if (info.activityInfo.packageName.equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    private void startAppMarketWithUrl(Context context, String url, boolean isNewTask) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The intent is pinned to that store package when isNewTask is true or the package can
            // handle it; otherwise any handler of the market link may open it.
            if (isNewTask || hasActivity(context, intent, "com.android.vending")) {
                intent.setPackage("com.android.vending");
            }
            // NEW_TASK is added in every case, whatever isNewTask says.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
            FayDeckManager.getInstance().isListeningResume = true;
        }
        catch (Exception e) {
            // If the start fails, the same url is retried as a generic ACTION_VIEW.
            try {
                startViewWithUrl(context, url, true);
            }
            catch (Exception ex) {
                FNLog.e(TAG, "startUrl >> error:" + ex);
            }
        }
    }

    // startActivity 包装：记录调用，忽略空 Intent
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
