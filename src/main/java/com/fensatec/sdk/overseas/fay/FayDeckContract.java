/*
 * Splits the pay flow into roles so the fragments only draw and forward input while presenters
 * decide what happens next. Model is implemented by FayDeckModel, where fayIab is handed to
 * FNPurchaseManager, fayWeb records the created web order in the FNOrderResult singleton, and
 * queryOrderStatus reads that same order. queryOrderStatus therefore takes no order id and relies
 * on an earlier successful fayWeb. FayActViewConfig carries every value the pay-method view draws.
 */
package com.fensatec.sdk.overseas.fay;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.sdk.overseas.fay.fayact.adapter.PTypeAdapter;

import org.json.JSONArray;

/**
 * Views, presenters and model of the pay-method screen (FayActFragment) and the web-pay page
 * (FayWebFragment).
 */
public interface FayDeckContract {

    /**
     * getActivity and getContext have the same signatures as androidx Fragment's own methods, so a
     * Fragment implementing this interface satisfies them without extra code.
     */
    interface FayActView {
        void initView(FayActViewConfig config);

        void showLoading();

        void hideLoading();

        void onFaySuccess();

        void onFayFailed(int code, String msg);

        /**
         * Takes a pay type and URL together, the pair a successful Model.fayWeb produces.
         */
        void startWebView(int pType, String webUrl);

        void showIabConfirmDialog();

        FragmentActivity getActivity();

        Context getContext();
    }

    /**
     * Implementations of onBack must not assume the main thread; FayDeckActivity.onBackPressed
     * reposts itself to the UI thread when called from elsewhere.
     */
    interface FayWebView {
        void initView();

        void showLoading();

        void hideLoading();

        void onFaySuccess();

        void onFayFailed(int code, String msg);

        void onBack();
    }

    interface FayActPresenter {
        void onViewCreated();

        void setPTypeAdapter(PTypeAdapter adapter);

        void onConfirmClicked();

        void onMoreClicked();

        void onFayClicked();

        void onCustomerServiceClicked();

        /**
         * A presenter extending BasePresenter satisfies this with the inherited public onDestroy,
         * which clears the weak view reference so isViewAttached turns false.
         */
        void onDestroy();
    }

    interface WebPayPresenter {
        /**
         * Receives the URL returned by Model.fayWeb, so the web view cannot open before that
         * request succeeds.
         */
        void onViewCreated(String url);

        void onWebPageFinished();

        void onHybridSuccess();

        void onHybridFailed(int code, String msg);

        /**
         * As with FayActPresenter, BasePresenter's onDestroy fits this signature directly.
         */
        void onDestroy();
    }

    /**
     * Every result comes back through a callback: fayIab uses IFNCallback with FNOrderResult, so a
     * cancel can be reported, while fayWeb and queryOrderStatus use IFNSysCallback with only
     * success and error.
     */
    interface Model {
        /** Pays the order in-app through the registered store channel. */
        void fayIab(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback);

        /** Asks the backend for the web-pay URL of the order in the given pay type. */
        void fayWeb(Activity activity, int pType, FNOrderInfo orderInfo, IFNSysCallback<String> callback);

        /** Asks the backend whether the current web order (FNOrderResult) is paid. */
        void queryOrderStatus(IFNSysCallback<Void> callback);
    }

    /**
     * Everything FayActFragment shows, worked out by FayActPresenter from the pay feature info
     * and the order. Only the fold state changes after construction.
     */
    class FayActViewConfig {
        private final JSONArray firstList;
        private final JSONArray actList;
        private final JSONArray payTypeList;
        private final String totalText;
        private final int firstPayExtra;
        private final int[] perPayExtras;
        /**
         * The one non-final field, so a view holding this config sees a fold change on its next
         * read.
         */
        private boolean isIabFold;
        private final String iabConfirmText;
        private final int[] foldList;
        private final String localCurrencyCode;
        private final double localCurrencyRate;
        private final String localPrice;
        private final String usdPrice;
        private final long firstPayTtl;
        private final long actTtl;
        private final int bonusRatio;
        private final String bonusText;
        private final String bonusIcon;
        private final String bonusTag;
        private final String firstBonusTagText;

        /**
         * Stores every argument as given, with no null checks or copies, so null arrays or strings
         * reach the getters unchanged.
         */
        public FayActViewConfig(JSONArray firstList, JSONArray actList, JSONArray payTypeList, String totalText,
                                int firstPayExtra, int[] perPayExtras, boolean isIabFold, String iabConfirmText,
                                int[] foldList, String localCurrencyCode, double localCurrencyRate,
                                String localPrice, String usdPrice, long firstPayTtl, long actTtl,
                                int bonusRatio, String bonusText, String bonusIcon, String bonusTag,
                                String firstBonusTagText) {
            this.firstList = firstList;
            this.actList = actList;
            this.payTypeList = payTypeList;
            this.totalText = totalText;
            this.firstPayExtra = firstPayExtra;
            this.perPayExtras = perPayExtras;
            this.isIabFold = isIabFold;
            this.iabConfirmText = iabConfirmText;
            this.foldList = foldList;
            this.localCurrencyCode = localCurrencyCode;
            this.localCurrencyRate = localCurrencyRate;
            this.localPrice = localPrice;
            this.usdPrice = usdPrice;
            this.firstPayTtl = firstPayTtl;
            this.actTtl = actTtl;
            this.bonusRatio = bonusRatio;
            this.bonusText = bonusText;
            this.bonusIcon = bonusIcon;
            this.bonusTag = bonusTag;
            this.firstBonusTagText = firstBonusTagText;
        }

        public JSONArray getFirstList() {
            return firstList;
        }

        public JSONArray getActList() {
            return actList;
        }

        public JSONArray getPayTypeList() {
            return payTypeList;
        }

        public String getTotalText() {
            return totalText;
        }

        public int getFirstPayExtra() {
            return firstPayExtra;
        }

        /**
         * The getters hand back the arrays themselves, so writing into the result of
         * getPerPayExtras or getFoldList changes this config for every reader.
         */
        public int[] getPerPayExtras() {
            return perPayExtras;
        }

        public boolean isIabFold() {
            return isIabFold;
        }

        /**
         * Changes only the fold flag; no other value can be altered after construction, so a new
         * config is needed for any other change.
         */
        public void updateIabFold(boolean isIabFold) {
            this.isIabFold = isIabFold;
        }

        public String getIabConfirmText() {
            return iabConfirmText;
        }

        public int[] getFoldList() {
            return foldList;
        }

        public String getLocalCurrencyCode() {
            return localCurrencyCode;
        }

        public double getLocalCurrencyRate() {
            return localCurrencyRate;
        }

        public String getLocalPrice() {
            return localPrice;
        }

        public String getUsdPrice() {
            return usdPrice;
        }

        public long getFirstPayTtl() {
            return firstPayTtl;
        }

        public long getActTtl() {
            return actTtl;
        }

        public int getBonusRatio() {
            return bonusRatio;
        }

        public String getBonusText() {
            return bonusText;
        }

        public String getBonusIcon() {
            return bonusIcon;
        }

        public String getBonusTag() {
            return bonusTag;
        }

        public String getFirstBonusTagText() {
            return firstBonusTagText;
        }
    }
}
