package com.fensatec.protocol;

import com.fensatec.notifier.FNItemPriceNotifier;

import java.util.List;

/**
 * The store's price source, set with FNSdk.setPayHandler.
 */
public interface IFNPayment {

    void getPriceList(List<String> pidList, FNItemPriceNotifier priceNotifier);
}
