package com.fensatec.user;

import android.content.Context;
import android.text.TextUtils;

import com.fensatec.FNApplication;
import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.help.LinkHelp;

/**
 * The logged-in user: SDK uid and login type (set by the login), the amount paid so far (pAmt, in
 * cents) and the game role from FNContext.onLogin.
 */
public class FNUserinfo {

    private static final String TAG = "FNUserinfo";

    private static volatile FNUserinfo smInstance;

    /** Amount paid so far, in US cents; 0 until the first charge. */
    public int pAmt = 0;
    /** Login channel type of the current login (6 = Facebook), 0 before any login. */
    public int LoginType = 0;
    /** SDK user id from the login, "" before any login. */
    public String FnUid = "";

    private FNRoleinfo roleinfo = new FNRoleinfo();

    private FNUserinfo() {
    }

    public static FNUserinfo getInstance() {
        if (smInstance == null) {
            synchronized (FNUserinfo.class) {
                if (smInstance == null) {
                    smInstance = new FNUserinfo();
                }
            }
        }
        return smInstance;
    }

    /** The current role; an empty role before the game's login. */
    public static FNRoleinfo getRoleinfo() {
        return getInstance().roleinfo;
    }

    /**
     * Keeps the role and saves fnUid, zoneId and roleId in the SDK's preferences (what deep-link
     * tasks wait for).
     */
    public void initRole(FNRoleinfo role) {
        FNLog.d(TAG, "initRole >> role:" + role + " fnUid:" + FnUid);
        if (role == null) {
            return;
        }
        this.roleinfo = role;
        Context context = FNApplication.getAppContext();
        if (context == null) {
            return;
        }
        if (!TextUtils.isEmpty(FnUid)) {
            SharedPreUtil.putString(context, "fnUid", FnUid);
        }
        SharedPreUtil.putString(context, "zoneId", role.ZoneId);
        SharedPreUtil.putString(context, "roleId", role.RoleId);
        // A uid deep link that arrived before the login waits for these values.
        LinkHelp.checkTask(context, LinkHelp.TASK_SOURCE_UID);
    }

    /** The SDK device id saved by FNDeviceIdManager, else the DRM id. */
    public String getDeviceId() {
        Context context = FNApplication.getAppContext();
        if (context != null) {
            String fnDeviceId = SharedPreUtil.getString(context, "fnDeviceId", "");
            if (!TextUtils.isEmpty(fnDeviceId)) {
                return fnDeviceId;
            }
        }
        return FNContext.getDeviceId();
    }
}
