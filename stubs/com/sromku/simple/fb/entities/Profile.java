// Stand-in for Simple Facebook Profile (not served): the profile of the signed-in device account: email, and
// first and last name; gender, birthday and picture are unknown (null).
package com.sromku.simple.fb.entities;

import com.sromku.simple.fb.utils.PictureAttributes;

import java.util.HashSet;
import java.util.Set;

public class Profile {

    private final String mFirstName;
    private final String mLastName;
    private final String mEmail;

    public Profile(String firstName, String lastName, String email) {
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getGender() {
        return null;
    }

    public String getBirthday() {
        return null;
    }

    public String getPicture() {
        return null;
    }

    /**
     * The profile fields asked for, by their Graph API names ("first_name", "email", ...).
     */
    public static class Properties {

        private final Set<String> mNames;

        private Properties(Set<String> names) {
            mNames = names;
        }

        public boolean contains(String name) {
            return mNames.contains(name);
        }

        public static class Builder {

            private final Set<String> mNames = new HashSet<>();

            public Builder() {
            }

            public Builder add(String name) {
                mNames.add(name);
                return this;
            }

            public Builder add(String name, PictureAttributes attributes) {
                mNames.add(name);
                return this;
            }

            public Properties build() {
                return new Properties(mNames);
            }
        }
    }
}
