package com.fensatec.util.device_id;

import com.fensatec.callback.IFNCompleteCallback;

/**
 * Gathers one kind of device id (registered by type with FNDeviceIdManager). It hands the id to
 * FNDeviceIdManager.addDeviceId and calls callback.Done() once it is finished, also on failure.
 */
public interface IDeviceIdHandler {
    void getDeviceId(IFNCompleteCallback callback);
}
