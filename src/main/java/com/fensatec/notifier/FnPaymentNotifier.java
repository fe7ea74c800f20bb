/*
 * Reports a payment's outcome: success with its order result, cancel, or failure with code and
 * message.
 */
package com.fensatec.notifier;

import com.fensatec.purchase.FNOrderResult;

/**
 * The game's payment result.
 */
public interface FnPaymentNotifier {

    void onSuccess(FNOrderResult result);

    void onCancel();

    void onFailed(int code, String msg);
}
