package com.fensatec.purchase;

/**
 * State of the current order, kept in FNOrderResult.status.
 */
public enum PayStatus {
    PAY_INTERFACE,
    PAYING,
    SUCCESS,
    CANCELED,
    PAY_FAILED,
    CONFIRM_FAILED
}
