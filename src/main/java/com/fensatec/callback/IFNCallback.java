package com.fensatec.callback;

/**
 * Result of a user-facing operation: success with its value, an error with code and message, or a
 * cancel by the user.
 */
public interface IFNCallback<T> {
    void onSuccess(T data);

    void onError(int code, String msg);

    void onCancel();
}
