package com.fensatec.liboversea.facebook.bean;

/**
 * A Facebook friend: the friend's Facebook id and the game uid the backend knows for it ("" when
 * none).
 */
public class FbFriend {

    private String openId;
    private String uid;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
