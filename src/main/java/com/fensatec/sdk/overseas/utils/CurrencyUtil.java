package com.fensatec.sdk.overseas.utils;

import com.fensatec.common.log.FNLog;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class CurrencyUtil {

    private static final String TAG = "CurrencyUtil";

    /**
     * Formats an amount in the given currency with its symbol and its usual number of fraction
     * digits, in the device's locale: ("USD", 4.99) gives "$4.99" and ("JPY", 748.5) "¥749" in
     * an English locale. An unknown code is written before the amount with two digits.
     */
    public static String format(String currencyCode, double amount) {
        Currency currency;
        try {
            currency = Currency.getInstance(currencyCode);
        } catch (IllegalArgumentException | NullPointerException e) {
            FNLog.w(TAG, "format >> unknown currency:" + currencyCode);
            return String.format(Locale.US, "%s %.2f", currencyCode == null ? "" : currencyCode, amount).trim();
        }
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        numberFormat.setCurrency(currency);
        int digits = Math.max(currency.getDefaultFractionDigits(), 0);
        numberFormat.setMinimumFractionDigits(digits);
        numberFormat.setMaximumFractionDigits(digits);
        return numberFormat.format(amount);
    }
}
