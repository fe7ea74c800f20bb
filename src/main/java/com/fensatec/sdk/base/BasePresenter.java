package com.fensatec.sdk.base;

import java.lang.ref.WeakReference;

/**
 * Holds its view weakly, so a presenter whose work outlives the screen does not keep the screen
 * alive. onDestroy detaches the view; after that isViewAttached is false.
 */
public class BasePresenter<V> {

    private WeakReference<V> mViewRef;

    public BasePresenter(V view) {
        mViewRef = new WeakReference<>(view);
    }

    public V getView() {
        return mViewRef == null ? null : mViewRef.get();
    }

    public boolean isViewAttached() {
        return getView() != null;
    }

    public void onDestroy() {
        if (mViewRef != null) {
            mViewRef.clear();
            mViewRef = null;
        }
    }
}
