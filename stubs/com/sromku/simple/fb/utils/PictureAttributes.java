// Stand-in for Simple Facebook PictureAttributes (not served): the stand-in profile has no picture, so the size
// and type asked for are taken and not needed.
package com.sromku.simple.fb.utils;

public class PictureAttributes {

    PictureAttributes() {
    }

    public void setHeight(int height) {
    }

    public void setWidth(int width) {
    }

    public void setType(PictureType type) {
    }

    public enum PictureType {
        SQUARE
    }
}
