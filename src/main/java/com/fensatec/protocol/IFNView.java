package com.fensatec.protocol;

/**
 * The login view the core opens its screens with (FNLoginManager.registerLoginView).
 * @param <T> the result callback the view hands its outcomes to
 */
public interface IFNView<T> {

    void setLoginCallback(T callback);

    void startBindFragment(boolean isBeforeLogin);

    void startSwitchFragment();

    void startLoginFragment();

    void ShowView(T callback);

    void HideView();
}
