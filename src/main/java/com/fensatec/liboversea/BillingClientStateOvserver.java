package com.fensatec.liboversea;

/**
 * Told by BillingClientManager once the billing client's set-up has finished.
 */
public interface BillingClientStateOvserver {

    void onBillingSetupFinished();
}
