package com.fensatec.purchase;

import com.fensatec.callback.IFNCallback;

/**
 * A pay channel registered with FNPurchaseManager under its pay type.
 */
public interface IFNChannelPurchase {

    IFNChannelPurchase getNewInstance();

    void Pay(int payType, FNOrderInfo order, IFNCallback<FNOrderResult> callback);
}
