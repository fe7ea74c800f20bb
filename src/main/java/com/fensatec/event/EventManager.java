/*
 * Forwards named events to one process-wide FNEventListener as maps of string keys to string
 * values. Callers first install the listener with setEventListener; until then, or after it is set
 * to null, onFayEvent only logs and drops each event. Order details are copied into the map only
 * when an FNOrderInfo is given.
 */
package com.fensatec.event;

import com.fensatec.common.log.FNLog;
import com.fensatec.notifier.FNEventListener;
import com.fensatec.purchase.FNOrderInfo;

import java.util.HashMap;

public class EventManager {
    private static final String TAG = "EventManager";

    /**
     * Keys of the parameter map handed to the listener.
     */
    public interface KEY {
        String P_TYPE = "p_type";
        String PID = "pid";
        String STORE_PID = "store_pid";
        String PRODUCT_NAME = "product_name";
        String PRODUCT_DESC = "product_desc";
        String AMOUNT = "amount";
        String PARAMS = "params";
    }

    private FNEventListener mEventListener;

    /**
     * The holder delays creating the single instance until getInstance is first called, and class
     * initialization creates it only once.
     */
    private static class SingletonHolder {
        private static final EventManager INSTANCE = new EventManager();
    }

    public static EventManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private EventManager() {}

    /** 设置事件监听 */
    public void setEventListener(FNEventListener eventListener) {
        FNLog.v(TAG, "setEventListener >> eventListener:" + eventListener);
        // Replaces any earlier listener; null turns forwarding off.
        this.mEventListener = eventListener;
    }

    public void onFayEvent(String eventName, int pType, FNOrderInfo orderInfo) {
        FNLog.v(TAG, "onFayEvent >> eventName:" + eventName + " pType:" + pType + " orderInfo:" + orderInfo);
        if (mEventListener == null) return;
        HashMap<String, String> eventParams = new HashMap<>();
        // P_TYPE is in every map; the order keys are added only for a non-null orderInfo, and
        // Amount is turned into text with String.valueOf.
        eventParams.put(KEY.P_TYPE, String.valueOf(pType));
        if (orderInfo != null) {
            eventParams.put(KEY.PID, orderInfo.Pid);
            eventParams.put(KEY.STORE_PID, orderInfo.StorePid);
            eventParams.put(KEY.PRODUCT_NAME, orderInfo.Title);
            eventParams.put(KEY.PRODUCT_DESC, orderInfo.Desc);
            eventParams.put(KEY.AMOUNT, String.valueOf(orderInfo.Amount));
            eventParams.put(KEY.PARAMS, orderInfo.Params);
        }
        mEventListener.onEvent(eventName, eventParams);
    }
}
