/*
 * Routes purchases to payment channels registered by integer pay type in a static map, then passes
 * the outcome back to the caller. The platform metadata picks a pay type or the payment view.
 * PayView picks the first registered type from a fixed list and shows a loading dialog. Pay
 * creates a fresh channel instance and hands this manager to it as the callback. The channel's
 * result then runs through onSuccess, onCancel or onError here, which update the running paid
 * amount, broadcast the outcome, dismiss the dialog and forward to the stored caller callback.
 * This class also loads store prices and caches them as sku details.
 */
package com.fensatec.purchase;

import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.analysis.FNActInfo;
import com.fensatec.bean.FNProductDetails;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.widget.LoadingDialog;
import com.fensatec.cpsdk.R;
import com.fensatec.help.EventHelp;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNItemPriceNotifier;
import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FNPurchaseManager implements IFNChannelPurchase, IFNCallback<FNOrderResult> {
    private static final String TAG = "FNPurchaseManager";

    /**
     * Holds the latest caller's callback, overwritten by each Pay or PayView call. A second
     * purchase started on the same instance before the first finishes redirects the first one's
     * result.
     */
    private IFNCallback<FNOrderResult> callback = null;
    LoadingDialog loadingDialog = null;

    /**
     * Created lazily with no synchronisation. getNewInstance builds separate instances that do not
     * replace this one.
     */
    private static FNPurchaseManager instance;

    private List<FNProductDetails> skuDetails;
    /**
     * This map is static, so every manager instance shares the same channels. Registering the same
     * payType again replaces the earlier channel.
     */
    private static final Map<Integer, IFNChannelPurchase> purchaseChannelMap = new HashMap<>();


    public static FNPurchaseManager getInstance() {
        if (null == instance) {
            instance = new FNPurchaseManager();
        }

        return instance;
    }

    // pay types tried in order by PayView
    private static final List<Integer> defaultList = Arrays.asList(24, 200, 11);


    public void registerPurchaseChannel(int payType, IFNChannelPurchase purchaseChannel) {
        FNLog.d(TAG, "registerPurchaseChannel >> purchaseType:" + payType + " purchaseChannel:" + purchaseChannel);
        purchaseChannelMap.put(payType, purchaseChannel);
    }

    /**
     * The new manager has its own callback and dialog fields but reads the same static channel
     * map.
     */
    @Override
    public IFNChannelPurchase getNewInstance() {
        return new FNPurchaseManager();
    }

    /**
     * Returns without calling anything when the callback or the order is null. A pay type of 0 is
     * routed as 11. Otherwise the channel's result comes back through this manager's own callback
     * methods, which in turn call payCallback.
     */
    @Override
    public void Pay(int payType, FNOrderInfo orderInfo, IFNCallback<FNOrderResult> payCallback) {
        FNLog.d(TAG, "Pay >> payType:" + payType + " orderInfo:" + orderInfo + " payCallback:" + payCallback);
        if (payCallback == null) {
            FNLog.d(TAG, "Pay callback is null");
            return;
        }

        if (orderInfo == null) {
            FNLog.d(TAG, "order is invalid");
            return;
        }

        // unset pay type falls back to channel 11
        if (payType == 0) {
            payType = 11;
        }

        // A missing key reports -100 "not_supported" before callback is stored. A key mapped to
        // null reports the same error after callback has been overwritten.
        if (!purchaseChannelMap.containsKey(payType)) {
            FNLog.d(TAG, "Pay not supported:" + payType);
            if (payCallback != null) {
                payCallback.onError(-100, "not_supported");
            }
            return;
        }

        callback = payCallback;
        IFNChannelPurchase purchaseChannel = purchaseChannelMap.get(payType);
        if (purchaseChannel == null) {
            FNLog.d(TAG, "Pay not supported:" + payType);
            if (callback != null) {
                callback.onError(-100, "not_supported");
            }
            return;
        }
        // Passing this rather than payCallback makes onSuccess, onCancel and onError below run
        // first, so the amount bookkeeping and the broadcasts happen before the caller hears back.
        purchaseChannel.getNewInstance().Pay(payType, orderInfo, this);
    }

    public void pay(FNOrderInfo orderInfo, final FnPaymentNotifier paymentNotifier) {
        FNLog.d(TAG, "pay >> orderInfo:" + orderInfo + " paymentNotifier:" + paymentNotifier);
        // The pay-result toasts are suppressed only when the metadata value is exactly "false". A
        // missing value or any other value keeps them on.
        final boolean isShowPayTips = !"false".equals(FNUtils.getApplicationMetaData("FN_PAY_CALLBACK_TIPS_CONTROL"));
        IFNCallback<FNOrderResult> payCallback = new IFNCallback<FNOrderResult>() {
            @Override
            public void onSuccess(FNOrderResult data) {
                FNLog.toast(FNContext.getInstance().getGameActivity(), R.string.fn_sdk_toast_pay_success, false, isShowPayTips);
                if (paymentNotifier == null) return;
                paymentNotifier.onSuccess(data);
            }

            @Override
            public void onCancel() {
                FNLog.toast(FNContext.getInstance().getGameActivity(), R.string.fn_sdk_toast_pay_cancel, false, isShowPayTips);
                if (paymentNotifier == null) return;
                paymentNotifier.onCancel();
            }

            @Override
            public void onError(int errorCode, String msg) {
                FNLog.toast(FNContext.getInstance().getGameActivity(), R.string.fn_sdk_toast_pay_failed, false, isShowPayTips);
                // The error path gives no null check of its own and passes the notifier as it is
                // to FNSdk.onPayError.
                FNSdk.onPayError(errorCode, msg, paymentNotifier);
            }
        };
        FNSdk.onReportFirebase("Order");
        // A switch on a String throws NullPointerException for a null value, so if this lookup
        // returns null the default branch is never reached.
        switch (FNUtils.getApplicationMetaData("FN_GAME_PLATFORM")) {
            case "DouYin":
                Pay(29, orderInfo, payCallback);
                break;
            case "JueFeng":
                Pay(202, orderInfo, payCallback);
                break;
            case "Goat":
                Pay(23250, orderInfo, payCallback);
                break;
            case "MiBilling":
                Pay(23251, orderInfo, payCallback);
                break;
            case "Official":
                // Overseas Official builds go to the payment view. Domestic ones fall through into
                // the TapTap group.
                if (FNUtils.IsOverseas()) {
                    FNPurchaseViewManager.getInstance().PayView(orderInfo, payCallback);
                    break;
                }
                // domestic official builds are handled like the platforms below
            case "TapTap":
            case "GDT":
            case "TouTiao":
                // Uses pay type 6 only while channel 9 is unregistered. With 9 registered, control
                // falls through to default and opens the payment view.
                if (!purchaseChannelMap.containsKey(9)) {
                    Pay(6, orderInfo, payCallback);
                    break;
                }
            default:
                FNPurchaseViewManager.getInstance().PayView(orderInfo, payCallback);
                break;
        }
    }

    /**
     * Sends the purchase to the singleton's Pay with the given type, shows no toasts, and records
     * purchase step 30 with flag 1 on success or 0 on cancel or error. Pay returns early on a null
     * order, so orderInfo.Pid in these callbacks is only read for a non-null order.
     */
    public void pay(int payType, FNOrderInfo orderInfo, final FnPaymentNotifier paymentNotifier) {
        FNLog.d(TAG, "pay >> payType:" + payType + " orderInfo:" + orderInfo + " paymentNotifier:" + paymentNotifier);
        IFNCallback<FNOrderResult> payCallback = new IFNCallback<FNOrderResult>() {
            @Override
            public void onSuccess(FNOrderResult data) {
                FNDataMissions.addPurchaseStepMission(30, orderInfo.Pid, 1);

                if (paymentNotifier == null) return;
                paymentNotifier.onSuccess(data);
            }

            @Override
            public void onCancel() {
                FNDataMissions.addPurchaseStepMission(30, orderInfo.Pid, 0);

                if (paymentNotifier == null) return;
                paymentNotifier.onCancel();
            }

            @Override
            public void onError(int errorCode, String msg) {
                FNDataMissions.addPurchaseStepMission(30, orderInfo.Pid, 0);

                FNSdk.onPayError(errorCode, msg, paymentNotifier);
            }
        };
        FNPurchaseManager.getInstance().Pay(payType, orderInfo, payCallback);
    }

    /**
     * Creates the dialog here if it is missing, so it is bound to whatever game activity is
     * current at that moment.
     */
    private boolean checkPayLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(FNContext.getInstance().getGameActivity());
        }

        return loadingDialog.isShowing();
    }

    private void showPayLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(FNContext.getInstance().getGameActivity());
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Setting the field to null means the next purchase builds a new dialog for the activity that
     * is current then.
     */
    private void dismissPayLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public void PayView(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> payCallback) {
        FNLog.d(TAG, "PayView >> orderInfo:" + orderInfo + " payCallback:" + payCallback);
        if (payCallback == null) {
            FNLog.d(TAG, "Pay callback is null");

            // An invalid request still records step 1, with an empty pid and flag 0. Then it
            // returns without calling any callback.
            FNDataMissions.addPurchaseStepMission(1, "", 0);

            return;
        }

        if (orderInfo == null) {
            FNLog.d(TAG, "order is invalid");

            FNDataMissions.addPurchaseStepMission(1, "", 0);

            return;
        }

        callback = payCallback;

        //下单
        FNDataMissions.addPurchaseStepMission(1, orderInfo.Pid, 1);

        // The pay types in defaultList are tried in order, and the first one that is registered
        // with a non-null channel is used. With only 200 and 11 registered, 200 is chosen. If none
        // match, not_supported is reported below.
        for (int payType : defaultList) {

            if (!purchaseChannelMap.containsKey(payType)) continue;

            // The in-progress check runs only after a registered type is found. It relies on this
            // instance's dialog, which is shown just below and dismissed in this instance's result
            // methods.
            if (checkPayLoading()) {
                callback.onError(-100, "Payment in progress");
                return;
            }

            IFNChannelPurchase purchaseChannel = purchaseChannelMap.get(payType);

            if (purchaseChannel == null) continue;

            showPayLoading();
            purchaseChannel.getNewInstance().Pay(payType, orderInfo, this);

            return;
        }

        if (callback != null) {
            callback.onError(-100, "not_supported");
        }
    }

    /**
     * Fetches the store price list, then branches on the current pay type. Type 202 uses prices
     * already localised by the server. Type 23251 only logs a warning and calls neither notifier
     * method. Every other type asks the store for local prices through getGooglePriceList.
     */
    public void queryProductInfo(final IFNSysCallback<List<FNProductDetails>> itemPriceNotifier) {
        FNMissions.addStorePriceMission(null, new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (FNUtils.getCurrentPayType() == 202) {
                    getChannelPriceList(data, itemPriceNotifier);
                } else if (FNUtils.getCurrentPayType() == 23251) {
                    FNLog.w(TAG, "MiBilling not support queryProductInfo");

                } else {
                    getGooglePriceList(data, itemPriceNotifier);
                }
            }

            @Override
            public void onError(int err, String reason) {
                FNLog.e(TAG, "InitIsOverseas onError: " + reason);
                if (itemPriceNotifier != null) {
                    itemPriceNotifier.onError(err, reason);
                }
            }
        });
    }

    /**
     * Builds a map from storepid to server price, where optLong gives 0 for a missing price. A
     * duplicate storepid keeps the later price in the map but appears twice in the id list. A JSON
     * error reports -1000 and stops.
     */
    public void getGooglePriceList(JSONObject data, final IFNSysCallback<List<FNProductDetails>> itemPriceNotifier) {
        // parse price list data from CP server.
        final Map<String, String> servicePriceMap = new HashMap<>();
        final List<String> servicePidList = new ArrayList<>();
        try {
            JSONArray jsonArray = data.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                long price = object.optLong("price");
                String pid = object.optString("storepid");
                servicePriceMap.put(pid, String.valueOf(price));
                servicePidList.add(pid);
            }
        } catch (JSONException e) {
            FNLog.e(TAG, "getGooglePriceList error: " + e.toString());
            if (itemPriceNotifier != null) {
                itemPriceNotifier.onError(-1000, "network error");
            }
            return;
        }

        FNSdk.getPriceList(servicePidList, new FNItemPriceNotifier() {
            @Override
            public void onResult(Map<String, String> itemPriceMap, String currencyCode) {
                FNLog.d(TAG, "getPriceList onResult: " + currencyCode);
                // The currency code is stored even when the price map is null.
                FNPFeature.getInstance().setLocalCurrencyCode(currencyCode);
                if (itemPriceMap == null) {
                    FNLog.e(TAG, "getPriceList onResult: itemMap is null");
                    if (itemPriceNotifier != null) {
                        itemPriceNotifier.onError(-1001, "price list error");
                    }
                } else {
                    List<FNProductDetails> productList = new ArrayList<>();
                    // The store's result decides which products are listed: ids the store leaves
                    // out are dropped. For example, a server row {storepid:"p1", price:99} with
                    // store result {"p1":"$0.99"} gives product p1 with price "99" and formatted
                    // price "$0.99".
                    for (Map.Entry<String, String> entry : itemPriceMap.entrySet()) {
                        FNProductDetails entity = new FNProductDetails();

                        entity.setProductId(entry.getKey());
                        entity.setPriceCurrencyCode(currencyCode);
                        entity.setPrice(servicePriceMap.get(entry.getKey()));
                        entity.setFormattedPrice(entry.getValue());

                        productList.add(entity);
                    }
                    FNLog.d(TAG, productList.toString());
                    // The list is cached on the singleton, not on this instance, so
                    // getInstance().getSkuDetails() sees it.
                    getInstance().setSkuDetails(productList);
                    if (itemPriceNotifier != null) {
                        itemPriceNotifier.onSuccess(productList);
                    }
                }
            }
        });
    }

    /**
     * Takes the currency from the top-level "currencyCode" and the display price from each row's
     * "localPrice". Any exception, including a null data object, ends in -1000. Because the
     * notifier call sits inside the try, an exception from its onSuccess is caught and then
     * followed by onError.
     */
    public void getChannelPriceList(JSONObject data, final IFNSysCallback<List<FNProductDetails>> itemPriceNotifier){
        List<FNProductDetails> productList = new ArrayList<>();
        try {
            JSONArray jsonArray = data.getJSONArray("data");
            String currencyCode = data.optString("currencyCode");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                long price = object.optLong("price");
                String productPrice = object.optString("localPrice");
                String pid = object.optString("storepid");
                FNProductDetails entity = new FNProductDetails();
                entity.setProductId(pid);
                entity.setPriceCurrencyCode(currencyCode);
                entity.setPrice(String.valueOf(price));
                entity.setFormattedPrice(productPrice);
                productList.add(entity);
            }

            getInstance().setSkuDetails(productList);

            if (itemPriceNotifier != null) {
                itemPriceNotifier.onSuccess(productList);
            }
            return;
        } catch (Exception e) {
            FNLog.e(TAG, "getChannelPriceList error: " + e);
        }

        if (itemPriceNotifier != null) {
            itemPriceNotifier.onError(-1000, "network error");
        }
    }

    /**
     * This is null until a price query has succeeded on the singleton.
     */
    public List<FNProductDetails> getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(List<FNProductDetails> skuDetails) {
        this.skuDetails = skuDetails;
    }

    /**
     * The data argument is not used, and the amount is read from the FNOrderResult singleton. When
     * pAmt is 0 this counts as a first charge: pAmt becomes AmountUsd and the FirstCharge events
     * are reported. Otherwise the amount is added. For example, 0 then 600 gives 600 and a
     * first-charge report, and a further 300 gives 900.
     */
    @Override
    public void onSuccess(FNOrderResult data) {
        FNLog.d(TAG, "onSuccess >> data:" + data + " 无应用");
        FNOrderResult fnOrderResult = FNOrderResult.getInstance();

        FNLog.d(TAG, "onSuccess >> orderResult:" + fnOrderResult);

        if (FNUserinfo.getInstance().pAmt == 0) {
            FNUserinfo.getInstance().pAmt = fnOrderResult.info.AmountUsd;
            FNSdk.onReportFirebase(EventHelp.getEventName("FirstCharge","","1",null));
            FNActInfo actInfo = new FNActInfo("","FirstCharge","","");
            actInfo.setActivityRank(1);
            FNSdk.onActivityProgress(actInfo);
            FNLog.i(TAG,"首冲上报: "+fnOrderResult.info.AmountUsd);
        } else {
            FNUserinfo.getInstance().pAmt += fnOrderResult.info.AmountUsd;
        }


        FNLog.i(TAG, "onSuccess >> 更新本地记录累计金额（分） pAmt:" + FNUserinfo.getInstance().pAmt);
        FNLifecycleBroadcast.getInstance().onSettle(fnOrderResult);
        // The dialog is dismissed before the caller is told, so a new purchase started from the
        // callback does not see a showing dialog.
        dismissPayLoading();

        if (callback != null) {
            callback.onSuccess(fnOrderResult);
        }
    }

    @Override
    public void onCancel() {
        FNLog.d(TAG, "order Cancel");
        // Cancels broadcast the shared order result first, then dismiss the dialog, then forward
        // to the stored callback.
        FNLifecycleBroadcast.getInstance().onPayCanceled(FNOrderResult.getInstance());
        dismissPayLoading();
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public void onError(int errorCode, String msg) {
        FNLog.d(TAG, "order onError");
        // Errors follow the same order as cancels and pass the channel's code and message through
        // unchanged.
        FNLifecycleBroadcast.getInstance().onPayFail(FNOrderResult.getInstance());
        dismissPayLoading();
        if (callback != null) {
            callback.onError(errorCode, msg);
        }
    }
}
