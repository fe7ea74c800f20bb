/*
 * Answers the payment interface's price-list request by passing the product id list and notifier
 * straight to a new GetGooglePlayPriceList.
 */
package com.fensatec.liboversea;

import com.fensatec.common.log.FNLog;
import com.fensatec.notifier.FNItemPriceNotifier;
import com.fensatec.protocol.IFNPayment;

import java.util.List;

public class OverseasPay implements IFNPayment {
    private static final String Tag = OverseasPay.class.getSimpleName();

    @Override
    public void getPriceList(List<String> pidList, FNItemPriceNotifier priceNotifier) {
        // pidList must not be null, since its size is logged first.
        FNLog.d(Tag, "getPriceList: " + pidList.size());
        new GetGooglePlayPriceList(pidList, priceNotifier);
    }
}
