// Stand-in for HoloGraphLibrary's PieSlice (not served): one coloured, titled share of a PieGraph.
package com.echo.holographlibrary;

import android.graphics.Color;

public class PieSlice {
    private int mColor = Color.BLACK;
    private float mValue;
    private String mTitle;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setValue(float value) {
        mValue = value;
    }

    public float getValue() {
        return mValue;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
