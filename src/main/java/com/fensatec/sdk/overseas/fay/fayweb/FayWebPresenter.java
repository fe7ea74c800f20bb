/*
 * Drives the payment web screen: it checks the page URL before the view sets itself up, hides
 * loading when a page finishes and turns the page's reported result into an order outcome. A
 * reported success or a close does not end the order directly; it starts a query through
 * FayDeckModel, and only that answer marks the shared FNOrderResult and tells the view. Callbacks
 * check isViewAttached before touching the view.
 */
package com.fensatec.sdk.overseas.fay.fayweb;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.sdk.base.BasePresenter;
import com.fensatec.sdk.overseas.fay.FayDeckContract;
import com.fensatec.sdk.overseas.fay.FayDeckModel;

public class FayWebPresenter extends BasePresenter<FayDeckContract.FayWebView> implements FayDeckContract.WebPayPresenter {

    private static final String TAG = "FayWebPresenter";

    private final FayDeckContract.Model mModel = new FayDeckModel();

    public FayWebPresenter(FayDeckContract.FayWebView view) {
        super(view);
    }

    @Override
    public void onViewCreated(String url) {
        if (!isViewAttached()) {
            return;
        }
        if (url == null || url.isEmpty()) {
            FNLog.e(TAG, "URL is null or empty");
            getView().onFayFailed(-1, "Invalid URL");
            return;
        }
        getView().initView();
    }

    @Override
    public void onWebPageFinished() {
        if (!isViewAttached()) {
            return;
        }
        getView().hideLoading();
    }

    @Override
    public void onHybridSuccess() {
        FNLog.i(TAG, "onHybridSuccess");
        // The order result is recorded even when the view has detached; only the view updates are
        // skipped.
        mModel.queryOrderStatus(new IFNSysCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                FNOrderResult.getInstance().onOrderSuccess();
                if (isViewAttached()) {
                    getView().onFaySuccess();
                    getView().onBack();
                }
            }

            @Override
            public void onError(int code, String msg) {
                FNOrderResult.getInstance().onOrderFailed();
                if (isViewAttached()) {
                    // The failure toast is shown on the game activity, and the screen then closes.
                    FNLog.toast(FNContext.getInstance().getGameActivity(), R.string.fn_overseas_pay_toast_failed);
                    getView().onBack();
                }
            }
        });
    }

    @Override
    public void onHybridFailed(int code, String msg) {
        FNLog.e(TAG, "onHybridFailed >> code:" + code + " message:" + msg);
        if (!isViewAttached()) {
            return;
        }
        // A failure reported by the page closes the screen without querying the order or changing
        // FNOrderResult.
        FNLog.toast(FNContext.getInstance().getGameActivity(), R.string.fn_overseas_pay_toast_failed);
        getView().onBack();
    }
}
