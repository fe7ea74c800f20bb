/*
 * Prepares and drives a checkout screen for one order. When the view is created, it reads a
 * feature JSON object from FNPFeature and keeps only the payment entries whose "tires" contain the
 * order's AmountUsd. It also formats local and USD prices and bundles everything into a
 * FayActViewConfig. The view gets a copy whose list also drops the types in the fold list while
 * folding is on, while mViewConfig keeps the unfolded list so onMoreClicked can restore it. Click
 * handlers send the PTypeAdapter's selected type either to the model's IAB flow or to a web flow
 * that yields a URL, and they do nothing until onViewCreated has built the config and
 * setPTypeAdapter has supplied an adapter.
 */
package com.fensatec.sdk.overseas.fay.fayact;

import android.content.Context;
import android.text.TextUtils;

import com.fensatec.FNSdk;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.AiHhelpCnf;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.sdk.base.BasePresenter;
import com.fensatec.sdk.overseas.fay.FayDeckContract;
import com.fensatec.sdk.overseas.fay.FayDeckManager;
import com.fensatec.sdk.overseas.fay.FayDeckModel;
import com.fensatec.sdk.overseas.fay.fayact.adapter.PTypeAdapter;
import com.fensatec.sdk.overseas.utils.CurrencyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FayActPresenter extends BasePresenter<FayDeckContract.FayActView>
        implements FayDeckContract.FayActPresenter {
    private static final String TAG = FayActPresenter.class.getSimpleName();
    /**
     * Nulled in onDestroy along with the other fields, so all model calls belong to the
     * presenter's live period.
     */
    private FayDeckContract.Model mModel = new FayDeckModel();
    private FNOrderInfo mOrderInfo;
    /**
     * Built once in onViewCreated and holds the amount-filtered but not fold-filtered list; null
     * until then, which makes every click handler return early.
     */
    private FayDeckContract.FayActViewConfig mViewConfig;
    /**
     * Supplied by the view through setPTypeAdapter; it is the only source of the selected payment
     * type.
     */
    private PTypeAdapter mPTypeAdapter;

    /**
     * A null orderInfo is accepted here and is reported later by onViewCreated as "Invalid Order
     * Info".
     */
    public FayActPresenter(FayDeckContract.FayActView view, FNOrderInfo orderInfo) {
        super(view);
        mOrderInfo = orderInfo;
    }

    @Override
    public void onViewCreated() {
        if (isViewAttached() && mOrderInfo != null) {
            JSONObject actInfo = FNPFeature.getInstance().getInfo();
            if (actInfo == null) {
                getView().onFayFailed(-1, "Invalid Act Info");
                return;
            }

            JSONArray list = actInfo.optJSONArray("list");
            if (list == null) {
                getView().onFayFailed(-1, "Invalid List Info");
                return;
            }

            // Filtering by amount happens before anything is stored, so the fold filtering and the
            // "more" action only ever see types that offer this exact amount.
            list = filterPayTypeListWithAmount(list);
            JSONArray firstList = actInfo.optJSONArray("firstPayRewards");
            JSONArray act = actInfo.optJSONArray("act");
            JSONObject exchangeRate = actInfo.optJSONObject("exchangeRate");
            String localCurrencyCode;
            double localCurrencyRate;
            // Without an exchangeRate object, prices are shown in USD at rate 1, so localPrice is
            // the USD price and usdPrice stays empty.
            if (null != exchangeRate) {
                localCurrencyCode = exchangeRate.optString("lcc");
                localCurrencyRate = exchangeRate.optDouble("rate");
            } else {
                localCurrencyCode = "USD";
                localCurrencyRate = 1;
            }
            // AmountUsd is divided by 100 before formatting, for example AmountUsd 499 at rate 7.2
            // gives 499 * 7.2 / 100 = 35.928, which is passed to CurrencyUtil.format.
            String localPrice = CurrencyUtil.format(localCurrencyCode, mOrderInfo.AmountUsd * localCurrencyRate / 100.0);
            // The second USD price is produced only when the local currency differs from USD, to
            // avoid showing the same figure twice.
            String usdPrice = !localCurrencyCode.equals("USD")
                    ? CurrencyUtil.format("USD", mOrderInfo.AmountUsd / 100.0)
                    : "";

            int firstPayExtra = actInfo.optInt("firstPayExtra");

            JSONArray perPayExtraList = actInfo.optJSONArray("perPayExtra");
            int[] perPayExtras = null;
            // Picks the first range where min is inclusive and max is exclusive. With min 100 and
            // max 500, an AmountUsd of 499 matches but 500 does not, and later ranges are not
            // checked after a match.
            if (perPayExtraList != null) {
                for (int i = 0; i < perPayExtraList.length(); i++) {
                    JSONObject perPayExtra = perPayExtraList.optJSONObject(i);
                    int min = perPayExtra.optInt("min");
                    int max = perPayExtra.optInt("max");
                    JSONArray extra = perPayExtra.optJSONArray("extra");
                    if (mOrderInfo.AmountUsd >= min && mOrderInfo.AmountUsd < max) {
                        perPayExtras = convertJsonArrayToIntArray(extra);
                        break;
                    }
                }
            }

            boolean isIabFold = false;
            String iabConfirmText = "";
            int[] foldList = null;
            // Without a "detail" object, folding is off, the confirm text is empty and foldList
            // stays null.
            JSONObject detailConf = actInfo.optJSONObject("detail");
            if (detailConf != null) {
                isIabFold = detailConf.optInt("foldStatus") == 1;
                iabConfirmText = detailConf.optString("confirm", "");
                foldList = convertJsonArrayToIntArray(detailConf.optJSONArray("list"));
            }

            String totalText = "";
            JSONObject totalConf = actInfo.optJSONObject("total");
            if (totalConf != null) {
                totalText = totalConf.optString("text", "");
            }

            long firstPayTtl = actInfo.optLong("firstPayTtl", 0);
            long actTtl = actInfo.optLong("actTtl", 0);
            // An unset act status forces the ratio to -1, whatever ratio the order carries.
            int bonusRatio = mOrderInfo.getActStatus() == FNOrderInfo.ActStatus.NOT_SET
                    ? -1
                    : mOrderInfo.getBonusRatio();

            mViewConfig = new FayDeckContract.FayActViewConfig(
                    firstList,
                    act,
                    list,
                    totalText,
                    firstPayExtra,
                    perPayExtras,
                    isIabFold,
                    iabConfirmText,
                    foldList,
                    localCurrencyCode,
                    localCurrencyRate,
                    localPrice,
                    usdPrice,
                    firstPayTtl,
                    actTtl,
                    bonusRatio,
                    mOrderInfo.getBonusText(),
                    mOrderInfo.getBonusIcon(),
                    mOrderInfo.getBonusTag(),
                    mOrderInfo.getFirstBonusTagText()
            );

            // The view gets a fresh config whose pay type list is also fold-filtered, while
            // mViewConfig keeps the fuller list. filterPayTypeList reads mViewConfig, so this call
            // must come after the assignment above.
            getView().initView(new FayDeckContract.FayActViewConfig(mViewConfig.getFirstList(),
                    mViewConfig.getActList(),
                    filterPayTypeList(mViewConfig.getPayTypeList()),
                    mViewConfig.getTotalText(),
                    mViewConfig.getFirstPayExtra(),
                    mViewConfig.getPerPayExtras(),
                    mViewConfig.isIabFold(),
                    mViewConfig.getIabConfirmText(),
                    mViewConfig.getFoldList(),
                    mViewConfig.getLocalCurrencyCode(),
                    mViewConfig.getLocalCurrencyRate(),
                    mViewConfig.getLocalPrice(),
                    mViewConfig.getUsdPrice(),
                    mViewConfig.getFirstPayTtl(),
                    mViewConfig.getActTtl(),
                    mViewConfig.getBonusRatio(),
                    mViewConfig.getBonusText(),
                    mViewConfig.getBonusIcon(),
                    mViewConfig.getBonusTag(),
                    mViewConfig.getFirstBonusTagText()));
        } else {
            // Also reached when the view is not attached, not only when the order is missing.
            getView().onFayFailed(-1, "Invalid Order Info");
        }
    }

    /**
     * Never returns null: a null or empty array gives an empty result, and if any element cannot
     * be read as an int, the whole result is empty rather than partial.
     */
    private int[] convertJsonArrayToIntArray(JSONArray jsonArray) {
        if (null == jsonArray || jsonArray.length() == 0) {
            return new int[0];
        }
        int[] arr = new int[jsonArray.length()];
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                arr[i] = jsonArray.getInt(i);
            }
        } catch (JSONException e) {
            FNLog.e(TAG, "convertJsonArrayToIntArray >> e:" + e);
            return new int[0];
        }
        return arr;
    }

    /**
     * Works on a copy made through a toString round-trip, so the caller's array is not changed. It
     * iterates backwards so that removing index i does not shift the items still to be checked.
     * Entries that are not objects, or that have no "tires", are kept. For example, with tires
     * [99, 499], an order of 499 keeps the entry and 299 removes it. On a JSONException the
     * unfiltered input is returned.
     */
    private JSONArray filterPayTypeListWithAmount(JSONArray payTypeList) {
        try {
            JSONArray newList = new JSONArray(payTypeList.toString());
            for (int i = payTypeList.length() - 1; i >= 0; i--) {
                JSONObject tItem = newList.optJSONObject(i);
                if (tItem == null) {
                    continue;
                }
                JSONArray tAmountList = tItem.optJSONArray("tires");
                if (tAmountList == null || tAmountList.length() == 0) {
                    FNLog.i(TAG, "tires is null or empty >> pm:" + tItem.optString("pm"));
                    continue;
                }
                boolean remove = true;
                for (int j = 0; j < tAmountList.length(); j++) {
                    int amount = tAmountList.optInt(j);
                    if (mOrderInfo.AmountUsd == amount) {
                        remove = false;
                        break;
                    }
                }
                if (remove) {
                    newList.remove(i);
                }
            }
            return newList;
        } catch (JSONException e) {
            FNLog.e(TAG, "filterPayTypeListWithAmount >> e:" + e);
            return payTypeList;
        }
    }

    /**
     * Returns the copy unchanged unless folding is on and the fold list is non-empty. Otherwise it
     * removes entries whose integer "pm" is in the fold list. An entry without "pm" reads as 0
     * through optInt, so it is removed only if 0 is in the fold list.
     */
    private JSONArray filterPayTypeList(JSONArray payTypeList) {
        try {
            JSONArray newList = new JSONArray(payTypeList.toString());
            if (!mViewConfig.isIabFold()) {
                return newList;
            }
            if (null == mViewConfig.getFoldList() || mViewConfig.getFoldList().length == 0) {
                return newList;
            }

            for (int i = payTypeList.length() - 1; i >= 0; i--) {
                JSONObject tItem = newList.optJSONObject(i);
                if (tItem == null) {
                    continue;
                }
                int pmInt = tItem.optInt("pm");
                if (containsInt(mViewConfig.getFoldList(), pmInt)) {
                    newList.remove(i);
                }
            }
            return newList;
        } catch (JSONException e) {
            FNLog.e(TAG, "filterPayTypeList >> e:" + e);
            return payTypeList;
        }
    }

    /**
     * A null list counts as not containing the target.
     */
    private boolean containsInt(int[] list, int target) {
        if (null == list) {
            return false;
        }
        for (int item : list) {
            if (item == target) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setPTypeAdapter(PTypeAdapter adapter) {
        mPTypeAdapter = adapter;
    }

    /**
     * When confirm text is set and the selected type is one of the folded types, a dialog is shown
     * instead of starting payment. Any other selection goes straight to onFayClicked.
     */
    @Override
    public void onConfirmClicked() {
        if (!isViewAttached()) {
            return;
        }
        if (null == mViewConfig) {
            return;
        }
        //验证iab温馨提示规则
        if (!TextUtils.isEmpty(mViewConfig.getIabConfirmText())
                && containsInt(mViewConfig.getFoldList(), mPTypeAdapter.getSelectedPayType())) {
            getView().showIabConfirmDialog();
        } else {
            onFayClicked();
        }
    }

    /**
     * Turns folding off in the stored config and hands the adapter the full amount-filtered list,
     * which includes the previously folded types.
     */
    @Override
    public void onMoreClicked() {
        if (!isViewAttached()) {
            return;
        }
        if (null == mViewConfig || null == mPTypeAdapter) {
            return;
        }
        mViewConfig.updateIabFold(false);
        mPTypeAdapter.updatePayTypeInfo(mViewConfig.getPayTypeList());
    }

    /**
     * The selected type is read once and captured by the callbacks, so a later change in the
     * adapter cannot alter which flow's result is handled. Loading is shown before the request,
     * and each callback hides it only if the view is still attached, because results may arrive
     * after detachment.
     */
    @Override
    public void onFayClicked() {
        if (!isViewAttached()) {
            return;
        }
        if (mViewConfig == null || mPTypeAdapter == null) {
            return;
        }
        int selectedPType = mPTypeAdapter.getSelectedPayType();
        getView().showLoading();
        FNLog.i(TAG, "onConfirmClicked >> selectedPType:" + selectedPType);
        // Only the type that FayDeckManager reports as IAB uses the in-app flow; every other type
        // uses the web flow, which returns a URL to open.
        if (selectedPType == FayDeckManager.getInstance().getIabPType()) {
            mModel.fayIab(mOrderInfo, new IFNCallback<FNOrderResult>() {
                @Override
                public void onSuccess(FNOrderResult data) {
                    if (isViewAttached()) {
                        getView().hideLoading();
                        getView().onFaySuccess();
                    }
                }

                @Override
                public void onCancel() {
                    if (isViewAttached()) {
                        getView().hideLoading();
                        FNLog.toast(getView().getActivity(), R.string.fn_overseas_pay_toast_cancel);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (isViewAttached()) {
                        getView().hideLoading();
                        FNLog.toast(getView().getActivity(), R.string.fn_overseas_pay_toast_failed);
                    }
                }
            });

        } else {

            // IFNSysCallback offers no cancel path, so the web flow ends only in success with a
            // URL or in an error toast.
            mModel.fayWeb(
                    getView().getActivity(),
                    selectedPType,
                    mOrderInfo,
                    new IFNSysCallback<String>() {
                        @Override
                        public void onSuccess(String url) {
                            FNLog.i(TAG, "fayWeb >> url:" + url);
                            if (isViewAttached()) {
                                getView().hideLoading();
                                getView().startWebView(selectedPType, url);
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            FNLog.e(TAG, "fayWeb >> code:" + code + " message:" + message);
                            if (isViewAttached()) {
                                getView().hideLoading();
                                FNLog.toast(getView().getActivity(), R.string.fn_overseas_pay_toast_failed);
                            }
                        }
                    });
        }
    }

    /**
     * Returns without acting when the view has no context. Otherwise it opens customer service at
     * the "pay" entrance with a localized FAQ text.
     */
    @Override
    public void onCustomerServiceClicked() {
        if (!isViewAttached()) {
            return;
        }
        Context context = getView().getContext();

        if (context == null) return;
        FNSdk.ShowCustomerService(AiHhelpCnf.getInstance().getEntrance("pay"),
                getLocalizationParams(context, R.string.fn_overseas_fay_act_faq));
    }

    /**
     * The fields are cleared before the base teardown. Callbacks still pending afterwards rely on
     * their isViewAttached checks to avoid touching the view.
     */
    @Override
    public void onDestroy() {
        mModel = null;
        mOrderInfo = null;
        mViewConfig = null;
        mPTypeAdapter = null;
        super.onDestroy();
    }

    /**
     * Builds a one-key object mapping "direct_send" to the resolved string. If put throws, the
     * object is returned empty and the error is logged.
     */
    private JSONObject getLocalizationParams(Context context, int descResId) {
        JSONObject params = new JSONObject();
        try {
            params.put("direct_send", context.getString(descResId));
        } catch (JSONException e) {
            FNLog.e(TAG, "getLocalizationParams >> e:" + e);
        }
        return params;
    }
}
