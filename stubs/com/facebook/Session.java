// Stand-in for the Facebook SDK Session (not served): the access token of a Simple Facebook stand-in login.
package com.facebook;

public class Session {

    private final String mAccessToken;

    public Session(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
