// Stand-in for Simple Facebook Permission (not served): the permissions a login asks for.
package com.sromku.simple.fb;

public enum Permission {

    PUBLIC_PROFILE;

    public enum Type {
        READ,
        PUBLISH
    }
}
