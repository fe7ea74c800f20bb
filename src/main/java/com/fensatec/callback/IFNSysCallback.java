package com.fensatec.callback;

/**
 * Result of a system operation (backend query, store query): success with its value or an error
 * with code and message. There is no cancel.
 */
public interface IFNSysCallback<T> {
    void onSuccess(T data);

    void onError(int code, String msg);
}
