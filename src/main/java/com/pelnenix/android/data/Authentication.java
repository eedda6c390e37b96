/*
 * Gson model of an authentication reply. Status, agreement and user together decide success
 * through wasAccepted, while format and zone levels arrive as nested objects. Only wasAccepted
 * holds logic; every other method is a plain accessor.
 */
package com.pelnenix.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Authentication {

    /**
     * wasAccepted compares against this with equals on the constant, so a null status counts as
     * not accepted.
     */
    public static final String STATUS_ACCEPTED = "accepted";

    public static final String ERROR_INVALID_TOKEN = "invalid_token";
    public static final String ERROR_NO_SOCIAL_ACCOUNT = "no_token_account";
    public static final String ERROR_SOCIAL_ACCOUNT_EXISTS = "token_account_exists";
    public static final String ERROR_INVALID_EMAIL = "invalid_email";
    public static final String ERROR_NO_EMAIL_ACCOUNT = "no_email_account";
    public static final String ERROR_EMAIL_ACCOUNT_EXISTS = "email_account_exists";
    public static final String ERROR_INVALID_PASSWORD = "invalid_password";
    public static final String ERROR_BAD_PARAMS = "bad_params";

    /**
     * Filled from the JSON key "error_token", not "error".
     */
    @Expose
    @SerializedName("error_token")
    private String error;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("agreement")
    private String agreement;

    /**
     * 0 when the key is absent, which wasAccepted treats as no user.
     */
    @Expose
    @SerializedName("user")
    private int user;

    @Expose
    @SerializedName("user_name")
    private String userName;

    @Expose
    @SerializedName("info")
    private String info;

    @Expose
    @SerializedName("format")
    private Format format;

    @Expose
    @SerializedName("zone_levels")
    private DefaultZones zones;

    /**
     * All three must hold: status exactly "accepted", an agreement that TextUtils.isEmpty does not
     * reject (null and "" both fail), and a non-zero user. Example: status "accepted", agreement
     * "", user 7 gives false.
     */
    public boolean wasAccepted(){

        return STATUS_ACCEPTED.equals(status)
                && !TextUtils.isEmpty(agreement)
                && user != 0;
    }

    public String getError() {
        return error;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAgreement() {
        return agreement;
    }

    public void setAgreement(String agreement) {
        this.agreement = agreement;
    }

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public DefaultZones getZones() {
        return zones;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Inner class read from the "zone_levels" key. Its fields carry SerializedName but no Expose,
     * so a Gson set to exclude fields without Expose leaves all six at 0.
     */
    public class DefaultZones {

        @SerializedName("z1_start")
        private int z1start;

        @SerializedName("z2_start")
        private int z2start;

        @SerializedName("z3_start")
        private int z3start;

        @SerializedName("anaerobic")
        private int anaerobic;

        @SerializedName("aerobic")
        private int aerobic;

        @SerializedName("aerobic_lower")
        private int aerobicLower;

        /**
         * Only getters exist here, so these values come solely from deserialization.
         */
        public int getAnaerobic() {
            return anaerobic;
        }

        public int getAerobic() {
            return aerobic;
        }

        public int getAerobicLower() {
            return aerobicLower;
        }

        public int getZ1start() {
            return z1start;
        }

        public int getZ2start() {
            return z2start;
        }

        public int getZ3start() {
            return z3start;
        }
    }

}
