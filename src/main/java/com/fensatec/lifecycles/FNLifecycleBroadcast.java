/*
 * Passes SDK events to plugins without knowing any one plugin. Each public method wraps its single
 * IFNPlugin call in an anonymous IPluginHandler and hands it, with the event's name for the log,
 * to broadcast, which runs it once per plugin. The one instance comes from getInstance and holds
 * no state of its own; the plugin list stays in FNContext. The two activity methods that take no
 * isMain work it out through FNActivityLifecycleCallbacks first, so every plugin gets the same
 * flag.
 */
package com.fensatec.lifecycles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fensatec.FNContext;
import com.fensatec.broadcast.IFNPlugin;
import com.fensatec.common.log.FNLog;
import com.fensatec.help.LinkHelp;
import com.fensatec.purchase.FNOrderResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each lifecycle, game and pay event to every plugin in FNContext, once each, in the order
 * they were added.
 */
public class FNLifecycleBroadcast {

    private static final String TAG = "FNLifecycleBroadcast";

    /**
     * Volatile so that a thread passing the unlocked check in getInstance sees a fully built
     * instance, not just a non-null reference.
     */
    private static volatile FNLifecycleBroadcast smInstance;

    private FNLifecycleBroadcast() {
    }

    /**
     * Double-checked lazy creation: the outer check skips the lock once the instance exists, and
     * the inner one stops two threads that both saw null from each building one.
     */
    public static FNLifecycleBroadcast getInstance() {
        if (smInstance == null) {
            synchronized (FNLifecycleBroadcast.class) {
                if (smInstance == null) {
                    smInstance = new FNLifecycleBroadcast();
                }
            }
        }
        return smInstance;
    }

    private void broadcast(String event, FNContext.IPluginHandler handler) {
        // A copy, so a plugin that adds or removes plugins while handling the event does not
        // change this pass; with no plugins the loop does nothing after logging 0.
        List<IFNPlugin> plugins = new ArrayList<>(FNContext.getInstance().getPlugins());
        FNLog.d(TAG, event + " >> plugins:" + plugins.size());
        // Plugins run in list order on the caller's thread; an exception from one ends the pass
        // and reaches the caller, so the plugins after it miss the event.
        for (IFNPlugin plugin : plugins) {
            handler.handlePlugin(plugin);
        }
    }

    public void onLifecycleApplicationCreate() {
        broadcast("onLifecycleApplicationCreate", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onLifecycleApplicationCreate();
            }
        });
    }

    /**
     * Here the caller decides isMain; the parameters are final so the anonymous handler can
     * capture them.
     */
    public void onActivityCreate(final Activity activity, final Bundle savedInstanceState, final boolean isMain) {
        broadcast("onActivityCreate", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onActivityCreate(activity, savedInstanceState, isMain);
            }
        });
    }

    /** An activity's result (MainActivity hands its own on). */
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        // Worked out once, before the loop, rather than inside each plugin's call.
        final boolean isMain = FNActivityLifecycleCallbacks.getInstance().isMainActivity(activity);
        broadcast("onActivityResult", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onActivityResult(activity, requestCode, resultCode, data, isMain);
            }
        });
    }

    /** A new intent for an activity (MainActivity hands its own on); the main activity's goes to LinkHelp too. */
    public void onActivityNewIntent(final Activity activity, final Intent intent) {
        final boolean isMain = FNActivityLifecycleCallbacks.getInstance().isMainActivity(activity);
        // Only the main activity's intent reaches LinkHelp, and it gets it before any plugin does.
        if (isMain) {
            LinkHelp.receiveIntent(activity, intent);
        }
        broadcast("onActivityNewIntent", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onActivityNewIntent(activity, intent, isMain);
            }
        });
    }

    /**
     * granted is passed on as given; nothing here records it, so a plugin added later never hears
     * of it.
     */
    public void onPrivacyAuthorization(final boolean granted) {
        broadcast("onPrivacyAuthorization", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onPrivacyAuthorization(granted);
            }
        });
    }

    public void onLoadingComplete() {
        broadcast("onLoadingComplete", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onLoadingComplete();
            }
        });
    }

    public void onCreateRole() {
        broadcast("onCreateRole", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onCreateRole();
            }
        });
    }

    public void onPlayerLogin() {
        broadcast("onPlayerLogin", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onPlayerLogin();
            }
        });
    }

    public void onPlayerRegister() {
        broadcast("onPlayerRegister", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onPlayerRegister();
            }
        });
    }

    public void onPlayerLevelUp() {
        broadcast("onPlayerLevelUp", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onPlayerLevelUp();
            }
        });
    }

    public void onPlayerLogout() {
        broadcast("onPlayerLogout", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onPlayerLogout();
            }
        });
    }

    /**
     * Every plugin receives the same orderResult instance; the pay-cancel and pay-fail methods
     * below follow the same pattern.
     */
    public void onSettle(final FNOrderResult orderResult) {
        broadcast("onSettle", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onSettle(orderResult);
            }
        });
    }

    public void onPayCanceled(final FNOrderResult orderResult) {
        broadcast("onPayCanceled", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onPayCanceled(orderResult);
            }
        });
    }

    public void onPayFail(final FNOrderResult orderResult) {
        broadcast("onPayFail", new FNContext.IPluginHandler() {
            @Override
            public void handlePlugin(IFNPlugin plugin) {
                plugin.onPayFail(orderResult);
            }
        });
    }
}
