// Stand-in for Simple Facebook Attributes (not served): makes picture attributes.
package com.sromku.simple.fb.utils;

public final class Attributes {

    private Attributes() {
    }

    public static PictureAttributes createPictureAttributes() {
        return new PictureAttributes();
    }
}
