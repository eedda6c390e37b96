/*
 * Web page addresses, each built by appending a path to one of two base hosts.
 */
package com.pelnenix.android.api;

public abstract class WebLink {

    public static final String WWW = "https://www.pelnenix.com";
    public static final String BETA = "https://beta.pelnenix.com";

    public static final String REGISTER = WWW + "/register";
    public static final String LOGIN = WWW + "/login";
    public static final String FORGOT_PASSWORD = WWW + "/forgotpassword";

    /**
     * Holds a %d placeholder, so it must be formatted with an integer, such as a club id, before
     * use.
     */
    public static final String CLUB_APP_MESSAGING = BETA + "/club/%d/apps#/!/messaging";

    public static final String GROUP_SCHEDULE = BETA + "/club/";

}
