/*
 * Holds the response code and debug message copied from a BillingResult. A new instance reports no
 * error until Init is called, and each Init replaces the previous values.
 */
package com.fensatec.liboversea;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

/**
 * The last billing result a stage was given, read as an error.
 */
public class BillingError {

    private int code = BillingClient.BillingResponseCode.OK;
    private String errorMsg = "";

    public void Init(BillingResult billingResult) {
        code = billingResult.getResponseCode();
        errorMsg = billingResult.getDebugMessage();
    }

    /**
     * Any code other than OK counts as an error, including USER_CANCELED.
     */
    public boolean hasError() {
        return code != BillingClient.BillingResponseCode.OK;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
