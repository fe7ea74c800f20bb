/*
 * Re-submits owned Google Play purchases of one product type to the server. Creating an instance
 * is enough to start it: it registers for billing setup and then queues its purchase query. The
 * response posts each PURCHASED purchase through FNMissions.addPaySuccessMission. Outcomes are
 * only logged and recorded as purchase steps; nothing is returned to a caller.
 */
package com.fensatec.liboversea;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryGooglePlayPurchaseAsync implements BillingClientStateOvserver, PurchasesResponseListener {
    private static final String Tag = QueryGooglePlayPurchaseAsync.class.getSimpleName();

    /**
     * INAPP or SUBS when created by GooglePay.supplement; it is sent as productType and logged.
     */
    private final String productType;
    private final BillingError billingError = new BillingError();

    public QueryGooglePlayPurchaseAsync(String productType) {
        this.productType = productType;
        BillingClientManager.addBillingClientStateOvserver(this);
    }

    @Override
    public void onBillingSetupFinished() {
        FNLog.d(Tag, "onBillingSetupFinished");
        BillingClientManager.addQueryPurchase(this);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        FNLog.d(Tag, "onQueryPurchasesResponse"
                + " >> ResponseCode:" + billingResult.getResponseCode()
                + " DebugMessage:" + billingResult.getDebugMessage()
                + " productType:" + productType);

        // Recorded before the error check, so this step marks that a response arrived, not that it
        // succeeded.
        FNDataMissions.addPurchaseStepMission(41, "", 1);

        billingError.Init(billingResult);
        // On a billing error nothing is submitted.
        if (billingError.hasError()) {
            FNLog.d(Tag, "onQueryPurchasesResponse"
                    + " >> Code:" + billingError.getCode()
                    + " ErrorMsg:" + billingError.getErrorMsg());
            return;
        }

        FNLog.d(Tag, "onQueryPurchasesResponse: " + list);
        // A null or empty list ends the query quietly, with no further steps recorded.
        if (list == null || list.isEmpty()) {
            FNLog.d(Tag, "onQueryPurchasesResponse: list is null or empty:" + productType);
            return;
        }

        // The list size is passed as text where other steps pass a pid, for example "2" for two
        // purchases.
        FNDataMissions.addPurchaseStepMission(42, String.valueOf(list.size()), 1);
        for (int i = 0; i < list.size(); i++) {
            // Declared final so the callback below can read it.
            final Purchase purchase = list.get(i);
            FNDataMissions.addPurchaseStepMission(43, purchase.getOrderId(), 1);

            // Pending purchases and any other non-PURCHASED state are skipped and not submitted.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                FNLog.d(Tag,"onQueryPurchasesResponse >> purchase state is not PURCHASED:" + purchase.getPurchaseState() + "," + productType);
                continue;
            }

            FNLog.d(Tag, "onQueryPurchasesResponse >> purchase:" + purchase);
            Map<String, String> params = new HashMap<>();
            // 获取游戏里分配的订单号
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            // Without account identifiers, fn_orderid is left out of the request rather than sent
            // empty.
            if (accountIdentifiers != null) {
                params.put("fn_orderid", accountIdentifiers.getObfuscatedProfileId());
            }
            // pid is always empty here; only the store product id from the purchase is known.
            params.put("pid", "");
            // 商店的商品ID
            params.put("store_pid", purchase.getProducts().get(0));
            params.put("productType", productType);
            // 订单的原始数据
            params.put("receipt", purchase.getOriginalJson());

            // 验签用的签名
            params.put("signature", purchase.getSignature());
            // Only the first product id of the purchase is used, both here and as store_pid.
            FNDataMissions.addPurchaseStepMission(44, purchase.getProducts().get(0), 1);
            // Each purchase gets its own request, and results are independent: ret 0 is recorded
            // as step 45 success and any other value as failure.
            FNMissions.addPaySuccessMission(params, new FNLoginHandler() {
                @Override
                public void onLoginResult(int ret, String msg) {
                    FNLog.d(Tag, "addPaySuccessMission >> ret = " + ret + " msg = " + msg);
                    if(ret == 0){
                        FNLog.i(Tag, "支付补单成功" + purchase.getOriginalJson());
                        FNDataMissions.addPurchaseStepMission(45, purchase.getOrderId(), 1);
                    }else{
                        FNLog.e(Tag, "支付补单 fail callback:" + purchase.getOriginalJson());
                        FNDataMissions.addPurchaseStepMission(45, purchase.getOrderId(), 0);
                    }
                }
            });
        }
    }

    public String getProductType() {
        return productType;
    }
}
