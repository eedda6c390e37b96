/*
 * Holds a Facebook user profile that Gson fills from JSON using the SerializedName keys, with
 * read-only accessors for some of those fields. The picture URL sits two objects deep, under
 * "picture" then "data", and getPictureUrl unwraps it. RequestParams and its Builder gather the
 * profile field names to ask for and pack them into a Bundle under the "fields" key, joined by
 * commas.
 */
package com.pelnenix.android.helpers;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.pelnenix.android.core.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class FacebookProfile {

    @SerializedName("first_name") private String mFirstName;
    @SerializedName("middle_name") private String mMiddleName;
    @SerializedName("last_name") private String mLastName;
    @SerializedName("gender") private String mGender;
    @SerializedName("locale") private String mLocale;
    @SerializedName("birthday") private String mBirthday;
    @SerializedName("email") private String mEmail;
    @SerializedName("picture") private ImageResponse mPicture;

    /**
     * Wrapper matching the "picture" JSON object, whose "data" member holds the image.
     */
    private static class ImageResponse {
        @SerializedName("data") private Image mImage;
    }

    public static abstract class Image {
        public abstract String getUrl();
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getGender() {
        return mGender;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * Returns null when the picture object or its "data" member is absent, instead of throwing.
     */
    public String getPictureUrl() {
        if (mPicture == null || mPicture.mImage == null) {
            return null;
        }
        return mPicture.mImage.getUrl();
    }

    @Override
    public String toString() {
        // ImageResponse does not override toString, so the picture prints as Gson's wrapper
        // object, not as a URL.
        return "FacebookProfile{" + "mFirstName='" + mFirstName + '\'' + ", mMiddleName='" + mMiddleName + '\'' + ", mLastName='" +
                mLastName + '\'' + ", mGender='" + mGender + '\'' + ", mLocale='" + mLocale + '\'' + ", mBirthday='" + mBirthday + '\'' +
                ", mEmail='" + mEmail + '\'' + ", mPicture=" + mPicture + '}';
    }

    // <editor-fold defaultstate="collapsed" desc="Request params">

    public static class RequestParams {
        private final Bundle bundle = new Bundle();

        /**
         * Fields come from a HashSet, so their order in the joined string is unspecified and
         * duplicates are gone: adding "email" twice yields "email" once.
         */
        private RequestParams(Builder builder) {
            bundle.putString("fields", StringUtils.join(",", builder.fields));
        }

        public Bundle getBundle() {
            return bundle;
        }

        public static class Builder {
            /**
             * Left package-visible so the RequestParams constructor can read the collected names.
             */
            Set<String> fields = new HashSet<String>();

            public Builder addField(String field) {
                fields.add(field);
                return this;
            }

            /**
             * Appends the modifier's toString to the field name with no separator between them.
             */
            public Builder addTypedField(String field, FieldModifier idClass) {
                fields.add(field + idClass.toString());
                return this;
            }

            public RequestParams build() {
                return new RequestParams(this);
            }
        }
    }


    // </editor-fold>
}
