/*
 * Fetches the signed-in Facebook user's friends and pairs each friend's Facebook id with a game
 * uid. getFacebookFriends sends an asynchronous Graph friends request using the current access
 * token, collects the "id" of every returned friend, and passes that list to getFbFriendUid.
 * getFbFriendUid asks FNMissions to resolve the ids and rebuilds the shared mFbFriendList, which
 * is what the callback receives and what getFbFriendList later returns. All results and errors
 * reach the caller only through FbFriendCallback.
 */
package com.fensatec.liboversea.facebook;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.facebook.bean.FbFriend;
import com.fensatec.missions.FNMissions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager{

    private static final String TAG = "FacebookManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile FacebookManager mInstance;
    /**
     * One list shared by every lookup: it stays null until the first successful uid lookup, then
     * is cleared and refilled on each later success.
     */
    private List<FbFriend> mFbFriendList;

    private FacebookManager() {
        // Private constructor to prevent instantiation
    }

    public static FacebookManager getInstance() {
        if (mInstance == null) {
            synchronized (FacebookManager.class) {
                // Checked again inside the lock so two threads that both saw null create only one
                // instance.
                if (mInstance == null) {
                    mInstance = new FacebookManager();
                }
            }
        }
        return mInstance;
    }


    public void getFacebookFriends( Activity activity, FbFriendCallback callback ){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Uses whatever token is current at call time; the callback below runs later, when the
        // Graph response arrives.
        GraphRequest graphRequest = GraphRequest.newMyFriendsRequest(
                accessToken, new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                        FNLog.i(TAG, "getFacebookFriends onCompleted >> response:"+response);
                        // With no callback there is no one to report to, so the uid lookup is
                        // skipped entirely.
                        if( callback == null ){
                            FNLog.i(TAG, "getFacebookFriends onCompleted >> callback is null");
                            return;
                        }
                        if( jsonArray == null ){
                            callback.onError(-1, "getFacebookFriends onCompleted >> jsonArray is null");
                            return;
                        }
                        // The array is checked first, so a failed response with a null array
                        // reports the generic message instead of the Graph error text.
                        if( response!=null && response.getError()!=null ){
                            callback.onError(-1, response.getError().getErrorMessage());
                            return;
                        }

                        List<String> friendIdList = new ArrayList<>();
                        for( int i=0;i< jsonArray.length();i++ ){
                            JSONObject fbFriendInfo = jsonArray.optJSONObject(i);
                            // optString gives an empty string when "id" is absent, so such a
                            // friend still takes a slot in the list.
                            String fbId =fbFriendInfo.optString("id");
                            friendIdList.add(fbId);
                        }

                        getFbFriendUid(activity, friendIdList, callback);

                    }
                });
        graphRequest.executeAsync();
    }

    private void getFbFriendUid(Activity activity, List<String> friendIdList, FbFriendCallback callback){
        FNMissions.addFbFriendSearchByOpenid(activity, friendIdList, null, new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Cleared rather than replaced, so a list already handed to a caller changes in
                // place on the next successful lookup.
                if( mFbFriendList == null ){
                    mFbFriendList = new ArrayList<>();
                }
                mFbFriendList.clear();

                for( String openId:friendIdList ){
                    FbFriend fbFriend = new FbFriend();
                    fbFriend.setOpenId(openId);

                    // Keys are Facebook ids; e.g. ids ["a","b"] with result {"a":"123"} give
                    // friends (a,"123") and (b,""), in the Graph response order.
                    String uid = jsonObject.optString(openId);
                    if( TextUtils.isEmpty(uid) ){
                        uid = "";
                    }
                    fbFriend.setUid(uid);

                    mFbFriendList.add(fbFriend);
                }

                if( callback != null ){
                    // Hands over the shared field itself, not a copy.
                    callback.onSuccess(mFbFriendList);
                }

            }

            @Override
            public void onError(int code, String msg) {
                FNLog.e(TAG, "getFbFriendUid error: "+msg);
                if( callback != null ){
                    callback.onError(code, msg);
                }
            }
        });
    }

    /**
     * Null until a lookup has succeeded at least once.
     */
    public List<FbFriend> getFbFriendList(){
        return mFbFriendList;
    }

    public interface FbFriendCallback{
        void onSuccess(List<FbFriend> dataList);
        void onError(int code, String msg);
    }

}
