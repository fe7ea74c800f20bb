/*
 * Turns incoming deep links and in-game requests into page openings. receiveIntent saves the link
 * query on FNContext and, for a link whose source parameter is "uid", queues a task in the shared
 * static taskList and runs checkTask at once. checkTask builds a direct URL from saved ids and
 * opens it in a browser. openLink builds a links URL from the current user, role and device
 * details and opens it in LinkActivity or an outside viewer.
 */
package com.fensatec.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.fensatec.FNAdjustInfo;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.link.LinkActivity;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkHelp {
	private static final String TAG = LinkHelp.class.getSimpleName();
	
	/**
	 * Pending task names, created lazily by whichever method runs first; receiveIntent adds a name
	 * only when it is absent, so each name appears at most once.
	 */
	private static List<String> taskList;
	
	public static final String TASK_SOURCE_UID = "uid";
	
	/**
	 * A null intent or an intent without data ends the call before anything is saved; an empty
	 * query is logged but not stored.
	 */
	public static void receiveIntent(Context context, Intent intent){
		if(intent == null){
			return;
		}
		String dataStr = intent.getDataString();
		FNLog.i(TAG, "dataString:" + dataStr);

		Uri uri = intent.getData();
		if(uri == null){
			return;
		}
		
		String query = uri.getQuery();
		FNLog.i(TAG, "query:" + query);
		
		if(!TextUtils.isEmpty(query)){
			FNContext.getInstance().setDeeplinkQuery(query);
		}
		
		String source = uri.getQueryParameter("source");
		FNLog.i(TAG, "source:" + source);

		// A "uid" link whose task is still queued is ignored, so repeated links don't reopen the
		// page before the first task completes.
		if(TASK_SOURCE_UID.equals(source)){
			if(taskList == null){
				taskList = new ArrayList<>();
			}
			if(!taskList.contains(TASK_SOURCE_UID)){
				taskList.add(TASK_SOURCE_UID);
				checkTask(context, TASK_SOURCE_UID);
			}
		}
		
	}
	
	public static void checkTask(Context  context, String taskName){
		FNLog.d(TAG, "checkTask >> taskName:" + taskName);
		
		if(taskList == null){
			taskList = new ArrayList<>();
		}
		
		// Names not queued are ignored, so this can be called at any time, e.g. once the saved ids
		// become available.
		if(!taskList.contains(taskName)){
			return;
		}
		
		switch(taskName){
		case TASK_SOURCE_UID:
			String fnUid = SharedPreUtil.getString(context, "fnUid", "");
			String zoneId = SharedPreUtil.getString(context, "zoneId", "");
			String roleId = SharedPreUtil.getString(context, "roleId", "");
			// If any saved id is empty the task stays queued, leaving a later checkTask call free
			// to retry it.
			if(TextUtils.isEmpty(fnUid) || TextUtils.isEmpty(zoneId) || TextUtils.isEmpty(roleId)){
				FNLog.w(TAG, "checkTask >> 存在空值 fnUid:" + fnUid + " zoneId:" + zoneId + " roleId:" + roleId);
				return;
			}
			
			// With prefix P, app id A and saved ids u, z, r this gives
			// P/box/app/direct?appid=A&fn_uid=u&roleid=r&zoneid=z; the values are joined without
			// encoding.
			String directUrl = FNUtils.getApplicationMetaData("FN_CGI_PREFIX")+"/box/app/direct?appid="+FNUtils.getApplicationMetaData("FN_APP_ID")+"&fn_uid="+fnUid+"&roleid="+roleId+"&zoneid="+zoneId;
			FNUtils.jumpBrowser(context, directUrl);
			taskList.remove(TASK_SOURCE_UID);
			break;
		default:
			FNLog.w(TAG, "checkTask >> 暂不支持此任务");
			break;
		}
	}

	public static void openLink(String scene, boolean inApp,  Map<String, String> extend, IFNCallback<Boolean> callback){
		FNLog.d(TAG, "openLink >> scene:"+scene+" inApp:"+inApp+" extend:"+extend+" callback:"+callback);
		if(TextUtils.isEmpty(scene)){
			if(callback != null)callback.onError(-1, "scene is empty");
			return;
		}
		Map<String, String> param = new HashMap<>();
		param.put("fnUid", FNUserinfo.getInstance().FnUid);
		param.put("zoneId", FNUserinfo.getRoleinfo().ZoneId);
		param.put("roleId", FNUserinfo.getRoleinfo().RoleId);
		param.put("lang", FNUtils.getLanguage());
		param.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
		param.put("wv","1");
		param.put("tz",FNUtils.getTimeZone());
		param.put("adjustid", FNAdjustInfo.getAdjustId());
		param.put("model", Build.MODEL.trim());
		param.put("manufacturer", Build.MANUFACTURER);
		param.put("deviceid", FNUserinfo.getInstance().getDeviceId());
		param.put("os", "android");
		param.put("osVersion", android.os.Build.VERSION.RELEASE);
		param.put("zoneRegion", String.valueOf(FNUserinfo.getRoleinfo().getZoneRegion()));
		param.put("scene", scene);
		
		// Entries from extend are copied last, so they replace same-named defaults such as scene
		// or lang.
		param.putAll(extend);
	
		String cgiUrl = FNUtils.getApplicationMetaData("FN_CGI_PREFIX");
		
		StringBuilder mainUrl =  new StringBuilder(cgiUrl+"/box/links");
		
		int lastIndexOfQuestion = mainUrl.lastIndexOf("?");
		if(lastIndexOfQuestion == -1){
			if(mainUrl.lastIndexOf("/") != mainUrl.length()-1){
				mainUrl.append("/");
			}
			mainUrl.append("?");
		}else if(lastIndexOfQuestion != mainUrl.length()-1){
			mainUrl.append("&");
		}
		// Pairs follow HashMap order, each value encoded, and each ends with "&", so the URL has a
		// trailing "&".
		for (String key : param.keySet()) {
			mainUrl.append(key+"="+Uri.encode(param.get(key))+"&");
		}
		String url = mainUrl.toString();
		FNLog.d(TAG, "openLink >> mainUrl:" + url);
		
		Activity activity = FNContext.getInstance().getGameActivity();
		// LinkActivity receives the callback itself; the outside-viewer path reports success as
		// soon as the intent is started.
		if(inApp){
			LinkActivity.launch(activity, url , callback);
		}else{
			safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			if(callback != null)callback.onSuccess(true);
		}
	}

	/**
	 * Logs the call, then starts the intent on the given activity; a null intent is skipped
	 * without starting anything.
	 */
	public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (null == intent) {
            return;
        }
        context.startActivity(intent);
    }
}
