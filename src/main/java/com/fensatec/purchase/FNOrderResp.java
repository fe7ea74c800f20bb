package com.fensatec.purchase;

/**
 * The backend's answer to a pay order: the order id it created and the store product id it
 * charges ("" when it names none).
 */
public class FNOrderResp {
    private final String orderId;
    private final String storePid;

    public FNOrderResp(String orderId, String storePid) {
        this.orderId = orderId;
        this.storePid = storePid;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getStorePid() {
        return storePid;
    }

    @Override
    public String toString() {
        return "FNOrderResp{orderId='" + orderId + "', storePid='" + storePid + "'}";
    }
}
