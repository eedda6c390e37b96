// Stand-in for Simple Facebook OnLoginListener (not served): told how a login ended.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

public interface OnLoginListener {

    void onLogin();

    void onThinking();

    void onException(Throwable throwable);

    void onFail(String reason);

    void onNotAcceptingPermissions(Permission.Type type);
}
