package com.valtetor.pokergaga.util;

import android.content.pm.ApplicationInfo;
import android.webkit.JavascriptInterface;

import com.valtetor.pokergaga.application.PokerGagaApplication;

/**
 * The build and the game's current user. MainActivity registers it on the WebView, so the game's
 * JS hands the user id over after its login through setCurUserId.
 */
public class BridgeUtil {

    private static String curUserId = null;

    /**
     * True in the production build, the one that is not debuggable.
     */
    public static boolean getIsPrd() {
        return (PokerGagaApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static String getCurUserId() {
        return curUserId;
    }

    @JavascriptInterface
    public void setCurUserId(String userId) {
        curUserId = userId;
    }
}
