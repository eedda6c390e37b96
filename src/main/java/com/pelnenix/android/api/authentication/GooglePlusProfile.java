/*
 * Gson-mapped Google Plus person response, with nested holders for the name, emails, image and
 * error parts, and getters that return null when a part is missing. toSocialProfile normalizes
 * gender and birthday, keeps the first email only if it is valid, and packs them with the given
 * token into a SocialProfile. isSuccessful lets callers tell an error response from a real
 * profile.
 */
package com.pelnenix.android.api.authentication;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelnenix.android.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import timber.log.Timber;

public class GooglePlusProfile {

    // -------------------------------------------------------------------------------------
    // Parameters
    // -------------------------------------------------------------------------------------

    private static class PlusProfileName {
        @Expose @SerializedName("givenName")
        private String firstName;
        @Expose @SerializedName("familyName")
        private String lastName;
    }

    private static class PlusProfileEmail {
        @Expose @SerializedName("type")
        private String type;
        @Expose @SerializedName("value")
        private String email;
    }

    private static class PlusProfileImage {
        @Expose @SerializedName("isDefault")
        private boolean isDefault;
        @Expose @SerializedName("url")
        private String url;
    }

    private static class PlusProfileError {
        @Expose @SerializedName("code")
        private int code;
        @Expose @SerializedName("message")
        private String message;
    }

    @Expose @SerializedName("gender")
    private String gender;
    @Expose @SerializedName("name")
    private PlusProfileName name;
    @Expose @SerializedName("image")
    private PlusProfileImage image;
    /** yyyy-MM-dd */
    @Expose @SerializedName("birthday")
    private String birthday;
    /**
     * getEmail reads only the first entry, whatever its type.
     */
    @Expose @SerializedName("emails")
    private List<PlusProfileEmail> emails;
    /**
     * Non-null only when the response carried an error object, which makes isSuccessful return
     * false.
     */
    @Expose @SerializedName("error")
    private PlusProfileError error;

    public String getFirstName() {
        return name == null ? null : name.firstName;
    }

    public String getLastName() {
        return name == null ? null : name.lastName;
    }

    /**
     * Returns null when Utils.isEmpty reports the list as empty. Otherwise it returns the first
     * entry's address.
     */
    public String getEmail() {
        return Utils.isEmpty(emails) ? null : emails.get(0).email;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Returns null both when there is no image and when the image is the default placeholder, so
     * only a user-set picture is passed on.
     */
    public String getImageUrl() {
        return image == null || image.isDefault ? null : image.url;
    }

    protected boolean isSuccessful() {
        return error == null;
    }

    public SocialProfile toSocialProfile(String googleToken) {
        // Map gender to general values
        String gender;
        // Case-insensitive match. For example, "Female" becomes "female", and any other value or
        // null becomes null.
        if ("male".equalsIgnoreCase(getGender())) {
            gender = "male";
        } else if ("female".equalsIgnoreCase(getGender())) {
            gender = "female";
        } else {
            gender = null;
        }

        // Map birthday to server and our preferable format
        String birthday = getBirthday();
        if (!TextUtils.isEmpty(birthday)) {
            try {
                // Parsing and reformatting with the same pattern acts as a validity check. For
                // example, "1990-13-01" throws because of month 13, and the birthday becomes null.
                DateTime dateTime = DateTime.parse(birthday, DateTimeFormat.forPattern("yyyy-MM-dd"));
                birthday = dateTime.toString("yyyy-MM-dd");
            } catch (IllegalArgumentException e) {
                birthday = null;
                Timber.e("Could not parse birthday", e);
            }
        }

        String email = null;
        // An invalid or missing address leaves email null.
        if (Utils.isEmailValid(getEmail())) {
            email = getEmail();
        }

        // Build our preferable object
        return new SocialProfile(getFirstName(), getLastName(), email, gender, birthday, getImageUrl(), null, googleToken);
    }

}
