package com.fensatec.notifier;

import java.util.Map;

/**
 * Store prices by store product id (formatted, in the store's currency). itemPriceMap is null
 * when the store could not answer.
 */
public interface FNItemPriceNotifier {

    void onResult(Map<String, String> itemPriceMap, String currencyCode);
}
