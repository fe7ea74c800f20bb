package com.fensatec.liboversea.login.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.R;
import com.fensatec.util.FNUtils;

/**
 * Shows the user agreement (type 0, meta-data FN_USER_AGREEMENT_URL) or the privacy policy
 * (type 1, meta-data FN_PRIVACY_URL) in a WebView; back closes it.
 */
public class ProtocolDialog extends Dialog {

    private static final String TAG = "ProtocolDialog";

    private final int mType;

    public ProtocolDialog(Activity activity, int type) {
        super(activity);
        mType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fn_overseas_login_protocol_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        String url = FNUtils.getApplicationMetaData(mType == 0 ? "FN_USER_AGREEMENT_URL" : "FN_PRIVACY_URL");
        FNLog.d(TAG, "onCreate >> type:" + mType + " url:" + url);
        WebView webView = findViewById(R.id.protocol_web_view);
        // Links inside the page open in this WebView rather than in the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
