package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token (com.facebook.AccessToken). Here the token string
 * stands for this device's Facebook identity (see LoginButton): the same token means the same
 * Facebook user.
 */
public final class AccessToken {

    private final String token;

    /**
     * Holds only the token string; the SDK's token also carries user and app ids, permissions and
     * expiry.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
