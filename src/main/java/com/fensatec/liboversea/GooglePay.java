/*
 * Runs one Google Play in-app payment for an FNOrderInfo and reports the outcome to an IFNCallback
 * and to the shared FNOrderResult singleton. After BillingClientManager reports that setup has
 * finished, order() creates the order on the server. The product details are then queried and
 * matched by StorePid. Only after a match is the instance registered for purchase results. A
 * successful purchase is posted back to the server, and success is reported only after the server
 * accepts it. Each stage records a purchase step through FNDataMissions, and the static
 * supplement() re-queries owned in-app and subscription purchases so they can be submitted again.
 */
package com.fensatec.liboversea;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResp;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.IFNChannelPurchase;
import com.fensatec.purchase.PayStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance carries a single order and is registered with BillingClientManager in each of its
 * roles in turn; the getters below expose the order, order id, product ids and matched product
 * details for those roles.
 */
public class GooglePay implements BillingClientStateOvserver, QueryProductDetail, BillingFlow, IFNChannelPurchase {

    private static final String Tag = GooglePay.class.getSimpleName();
    private FNOrderInfo order;
    private IFNCallback<FNOrderResult> callback;
    /**
     * Always holds exactly one entry, the order's StorePid, and is rebuilt whenever StorePid is
     * set or replaced by the server.
     */
    private List<String> productIdList;
    /**
     * Set only by onProductDetailsResponse and null until a product matches; it is read again when
     * reporting a purchase, to send its productType.
     */
    private ProductDetails productDetailInfo;
    /**
     * Server-side order id taken from the create-order response and sent as fn_orderid in both the
     * success and failure reports.
     */
    private String orderId;
    /**
     * Shared by every stage: each Init overwrites it, so fireCallback reports whichever
     * BillingResult was initialised last.
     */
    private final BillingError billingError = new BillingError();

    /**
     * Builds an empty instance with no order; Pay must fill it before anything runs.
     */
    public GooglePay() {}

    public GooglePay(FNOrderInfo order, IFNCallback<FNOrderResult> callback) {
        FNLog.d(Tag, "GooglePay: " + order.toString());
        this.order = order;
        this.callback = callback;
        productIdList = new ArrayList<>();
        productIdList.add(order.StorePid);
        // Registering is what starts the flow, since the payment begins in onBillingSetupFinished.
        BillingClientManager.addBillingClientStateOvserver(this);
    }

    /**
     * Billing setup finished callback
     */
    @Override
    public void onBillingSetupFinished() {
        FNLog.d(Tag, "onBillingSetupFinished: ");
        order();
    }

    /**
     * 查询Goolge Play 商品返回
     * @param billingResult
     * @param productDetailsList
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        FNLog.d(Tag, "onProductDetailsResponse: " + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
        // Any error from the product query fails the order at once and records step 13 with result
        // 0.
        billingError.Init(billingResult);
        if (billingError.hasError()){
            FNLog.d(Tag, "onProductDetailsResponse: " + billingError.getCode() + "," + billingError.getErrorMsg());
            fireCallback(PayStatus.PAY_FAILED);
            FNDataMissions.addPurchaseStepMission(13, order.Pid, 0);
            return;
        }

        // Cleared before the search so that details left from an earlier response cannot be
        // reused.
        productDetailInfo = null;
        // Takes the first product whose id equals order.StorePid; for example, with returned ids a
        // and b and StorePid b, the second entry is chosen.
        for(ProductDetails productDetails: productDetailsList) {
            if(productDetails.getProductId().equals(order.StorePid)) {
                productDetailInfo = productDetails;
                break;
            }
        }

        // No match, including an empty list, fails the order in the same way as a query error.
        if (productDetailInfo == null) {
            FNLog.d(Tag, "onProductDetailsResponse: " + billingError.getCode() + "," + billingError.getErrorMsg());
            fireCallback(PayStatus.PAY_FAILED);
            FNDataMissions.addPurchaseStepMission(13, order.Pid, 0);
            return;
        }

        FNDataMissions.addPurchaseStepMission(13, order.Pid, 1);
        // Registration for pay results happens only after a match, so onPurchasesUpdated can rely
        // on productDetailInfo being set.
        BillingClientManager.addPayResultOvserver(this);
    }

    /**
     * The FNOrderResult singleton is updated before the null check, so order state changes even
     * when no callback was given. The error code and text always come from billingError.
     */
    private void fireCallback(PayStatus status) {
        FNLog.d(Tag, "fireCallback: " + status);
        if (status == PayStatus.SUCCESS) {
            FNOrderResult.getInstance().onOrderSuccess();
            if(callback == null) return;
            callback.onSuccess(FNOrderResult.getInstance());
        } else {
            FNOrderResult.getInstance().onOrderFailed();
            if(callback == null) return;
            callback.onError(billingError.getCode(), billingError.getCode() + "," + billingError.getErrorMsg());
        }
    }

    /**
     * Query Goolge Play 商品信息
     * 构建自己的订单信息对象，生成订单信息
     */
    private void order() {

        FNLog.d(Tag, "order >> order:" + order);
        // The 11 here matches the "pt" value sent below and the channel number under which
        // OverseaProvider registers GooglePay.
        FNOrderResult.getInstance().onOrderStart(order, 11);
        FNDataMissions.addPurchaseStepMission(10, order.Pid, 1);
        Map<String, String> params = new HashMap<>();
        params.put("title", order.Title);
        params.put("pid", order.Pid);
        // store_pid is sent only when it is known; the server reply may supply one, which then
        // replaces order.StorePid.
        if (!TextUtils.isEmpty(order.StorePid)) {
            params.put("store_pid", order.StorePid);
        }
        params.put("price", order.Amount + "");
        params.put("params", order.Params);
        params.put("desc", order.Desc);
        params.put("billVer", "7.1.1");
        params.put("pt", String.valueOf(11));
        params.put("notiUrl", order.notiUrl);

        FNMissions.addPayOrderMission(params, new IFNSysCallback<FNOrderResp>() {
            @Override
            public void onSuccess(FNOrderResp data) {
                FNDataMissions.addPurchaseStepMission(11, order.Pid, 1);
                FNLog.d(Tag, "onSuccess: " + data.toString());
                // Set before the product query is queued, because getOrderid and both pay reports
                // read it.
                orderId = data.getOrderId();
                FNOrderResult.getInstance().onOrderCreated(orderId);
                // A non-empty StorePid from the server overrides the order's value, the
                // FNOrderResult info and the query list together, so all three agree.
                if (!TextUtils.isEmpty(data.getStorePid())) {
                    FNLog.d(Tag, "onSuccess: " + data.getStorePid());
                    FNOrderResult.getInstance().info.StorePid = data.getStorePid();
                    order.StorePid = data.getStorePid();
                    productIdList = new ArrayList<>();
                    productIdList.add(order.StorePid);
                }

                // GooglePay.this is needed because plain this would refer to the anonymous
                // callback.
                BillingClientManager.addQueryProductDetail(GooglePay.this);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // A server failure ends the flow here, and no product query is made.
                FNDataMissions.addPurchaseStepMission(11, order.Pid, 0);
                fireCallback(PayStatus.PAY_FAILED);
            }
        });
    }

    /**
     * 每次支付结束后，都会调用此回调，返回支付结果，包括成功，失败，取消支付
     * @param billingResult
     * @param list
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        FNLog.d(Tag, "onPurchasesUpdated: " + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());

        billingError.Init(billingResult);
        int responseCode = billingResult.getResponseCode();

        // OK goes on to server verification; every other code is reported to the server as a pay
        // failure and fails the callback.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            FNDataMissions.addPurchaseStepMission(20, order.Pid, 1);
            FNLog.d(Tag, "BillingResponseCode.OK");
            onPaySuc(list);
        } else {
            // An already-owned item triggers an immediate supplement so the owned purchase gets
            // submitted, while this order is still reported as failed.
            if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                FNLog.w(Tag, "BillingResponseCode.ITEM_ALREADY_OWNED");
                supplement();
            }
            FNDataMissions.addPurchaseStepMission(20, order.Pid, 0);
            FNLog.e(Tag, "BillingResponseCode:" + responseCode);
            Map<String, String> params = new HashMap<>();
            params.put("fn_orderid", orderId);
            params.put("store_pid", order.StorePid);
            params.put("pid", order.Pid);
            params.put("param", order.Params);
            params.put("productType", productDetailInfo.getProductType());
            params.put("code", billingResult.getResponseCode()+"");
            params.put("msg", billingResult.getDebugMessage());
            FNMissions.addPayFailMission(params);
            fireCallback(PayStatus.PAY_FAILED);
            // After a cancel, supplement runs once more 8000 ms later on the UI thread handler;
            // the failure has already been reported by then.
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                FNLog.i(Tag, "针对玩家取消支付状态码，延迟8秒后调用补单再次确认");
                FNContext.getInstance().getUiThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        supplement();
                    }
                }, 8000);
            }
        }
    }

    /**
     * Step 25 is recorded before the list is checked. A null or empty list fails the order, and
     * otherwise only the first purchase is sent to the server.
     */
    public void onPaySuc(List<Purchase> purchases){
        FNDataMissions.addPurchaseStepMission(25, order.Pid, 1);
        if (purchases == null || purchases.size() == 0) {
            fireCallback(PayStatus.PAY_FAILED);
            return;
        }
        FNLog.d(Tag, "onPaySuc: " + purchases);
        Purchase purchase = purchases.get(0);
        FNLog.d(Tag, "onPaySuc purchase: " + purchase.toString());
        Map<String, String> params = new HashMap<>();
        params.put("fn_orderid", orderId);
        params.put("signature", purchase.getSignature());
        params.put("receipt", purchase.getOriginalJson());
        params.put("store_pid", order.StorePid);
        params.put("pid", order.Pid);
        params.put("productType", productDetailInfo.getProductType());
        FNLog.d(Tag, "onPaySuc params = " + params);
        // The server reply arrives through an FNLoginHandler: ret 0 means success, and any other
        // value fails the order.
        FNMissions.addPaySuccessMission(params, new FNLoginHandler() {
            @Override
            public void onLoginResult(int ret, String msg) {
                FNLog.d(Tag, "ret = " + ret + " msg = " + msg);
                if (ret == 0) {
                    FNDataMissions.addPurchaseStepMission(26, order.Pid, 1);
                    FNLog.d(Tag, "支付成功,fn_orderid=" + orderId);
                    fireCallback(PayStatus.SUCCESS);
                } else {
                    FNDataMissions.addPurchaseStepMission(26, order.Pid, 0);
                    FNLog.d(Tag, "支付失败 fire callback");
                    fireCallback(PayStatus.PAY_FAILED);
                }
            }
        });
    }

    // QueryProductDetail Interface
    @Override
    public ProductDetails getProductDetails() {
        // Calls toString on productDetailInfo, so it must only be called after a product has
        // matched.
        FNLog.d(Tag, "getProductDetails: " + productDetailInfo.toString());
        return productDetailInfo;
    }

    // BillingFlow Interface
    @Override
    public String getOrderid() {
        return orderId;
    }

    @Override
    public FNOrderInfo getCPOrderInfo() {
        return order;
    }

    @Override
    public List<String> getProductIdList() {
        return productIdList;
    }

    /**
     * Static, so it runs without an order. It records step 40 with an empty pid, then starts one
     * query for each product type; each query registers itself and submits its purchases on its
     * own.
     */
    public static void supplement() {

        FNLog.d(Tag, "Google Pay supplement");
        FNDataMissions.addPurchaseStepMission(40, "", 1);
        new QueryGooglePlayPurchaseAsync(BillingClient.ProductType.INAPP);
        new QueryGooglePlayPurchaseAsync(BillingClient.ProductType.SUBS);
    }

    @Override
    public IFNChannelPurchase getNewInstance() {
        // The fresh instance has no order until Pay is called on it.
        return new GooglePay();
    }

    @Override
    public void Pay(int payType, FNOrderInfo order, IFNCallback<FNOrderResult> callback) {
        // supplement runs before this order's fields are set; it uses only its own queries and no
        // instance state.
        supplement();
        this.order = order;
        this.callback = callback;
        productIdList = new ArrayList<>();
        productIdList.add(order.StorePid);
        // Same setup as the two-argument constructor; this registration starts the flow.
        BillingClientManager.addBillingClientStateOvserver(this);
    }
}
