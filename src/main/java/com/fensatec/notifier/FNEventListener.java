package com.fensatec.notifier;

import java.util.Map;

/**
 * Receives the pay events EventManager forwards, as an event name and flat string parameters.
 */
public interface FNEventListener {
    void onEvent(String eventName, Map<String, String> params);
}
