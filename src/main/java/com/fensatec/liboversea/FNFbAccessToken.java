package com.fensatec.liboversea;

/**
 * A Facebook access token as the SDK keeps it: the token, the Facebook user id and the expiry
 * time in epoch milliseconds.
 */
public class FNFbAccessToken {

    private final String accessToken;
    private final String userId;
    private final long expires;

    public FNFbAccessToken(String accessToken, String userId, long expires) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.expires = expires;
    }

    public boolean isNotExpired() {
        return expires > System.currentTimeMillis();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserID() {
        return userId;
    }

    public Long getExpires() {
        return expires;
    }

    @Override
    public String toString() {
        // The token itself stays out of the logs.
        return "FNFbAccessToken{userId=" + userId + ", expires=" + expires + "}";
    }
}
