/*
 * Holds the state of the current purchase in one process-wide object, reached through getInstance.
 * onOrderStart replaces the order and resets the ids and the clock, with status PAY_INTERFACE.
 * onOrderCreated moves the status to PAYING and keeps the order id. The success, failure and
 * cancel calls set terminal statuses, which isFinished and isSuccess then read.
 */
package com.fensatec.purchase;

import android.util.Log;

public class FNOrderResult {
    private static final String TAG = "FNOrderResult";

    private long startTime;
    public FNOrderInfo info;
    public PayStatus status;
    public String payMethod;
    public String orderid;
    public String payId;

    public static FNOrderResult getInstance() {
        return InstanceHolder.instance;
    }

    private FNOrderResult() {
        info = new FNOrderInfo();
    }

    /**
     * Call this first for each purchase. It clears orderid and payId left from the previous order
     * and restarts startTime.
     */
    public void onOrderStart(FNOrderInfo order, int payMethod) {

        this.info = order;

        this.status = PayStatus.PAY_INTERFACE;
        this.payMethod = String.valueOf(payMethod);
        this.orderid = "";
        this.payId = "";
        this.startTime = System.currentTimeMillis();
    }

    public void onOrderCreated(String orderId) {
        status = PayStatus.PAYING;
        this.orderid = orderId;
    }

    public void onOrderSuccess() {
        status = PayStatus.SUCCESS;
    }

    public void onOrderFailed() {
        status = PayStatus.PAY_FAILED;
    }

    public void onOrderCanceled() {
        status = PayStatus.CANCELED;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    /**
     * A null status means no order has started, so this returns true. PAY_INTERFACE and PAYING
     * return false, and so does any other status not listed.
     */
    public boolean isFinished() {
        // no order state yet counts as finished
        if (status == null) {
            Log.d(TAG, "isFinished null");
            return true;
        }
        switch (status) {
            case SUCCESS:
            case CANCELED:
            case PAY_FAILED:
            case CONFIRM_FAILED:
                return true;
        }
        return false;
    }

    public boolean isSuccess() {
        return status == PayStatus.SUCCESS;
    }

    @Override
    public String toString() {
        return "info:" + (info != null ? info.toString() : "") +
                ", status:" + status +
                ", payMethod:" + payMethod +
                ", orderid:" + orderid +
                ", payId:" + payId +
                ", startTime:" + startTime;
    }

    /**
     * The instance is built once, on the first getInstance call, under the JVM's
     * class-initialisation locking.
     */
    private static final class InstanceHolder {
        static final FNOrderResult instance = new FNOrderResult();
    }
}
