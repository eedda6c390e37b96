// Stand-in for Simple Facebook OnProfileListener (not served): told how a profile request ended.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public class OnProfileListener {

    public void onComplete(Profile response) {
    }

    public void onException(Throwable throwable) {
    }

    public void onFail(String reason) {
    }
}
