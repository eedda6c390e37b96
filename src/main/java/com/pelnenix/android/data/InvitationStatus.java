/*
 * Maps each invitation state in web API JSON to a constant via Gson's SerializedName names; each
 * constant carries its API string and a display string resource.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.SerializedName;
import com.pelnenix.android.R;

public enum InvitationStatus {

    @SerializedName("declined") DECLINED("declined", R.string.availability_not_going),
    @SerializedName("default") DEFAULT("default", 0),
    @SerializedName("going") GOING("going", R.string.availability_going);

    /** The value that we get from web api. */
    private String status;

    /**
     * String resource shown for this state; DEFAULT holds 0, meaning it has no label.
     */
    private int displayRes;

    InvitationStatus(String status, int displayRes) {
        this.status = status;
        this.displayRes = displayRes;
    }

    public int getDisplayRes() {
        return displayRes;
    }

    public String getValue() {
        return status;
    }

    /**
     * Changes the string on the shared enum constant, so every later getValue call on that
     * constant returns the new value.
     */
    public void setValue(String status) {
        this.status = status;
    }
}
