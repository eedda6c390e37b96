package com.pelnenix.android.interfaces;

/**
 * Receives the server id of the test or test battery picked in TestChooseTestFragment.
 */
public interface OnTestSelectedListener {

    void onTestSelected(long testApiId);

    void onTestBatterySelected(long testBatteryApiId);
}
