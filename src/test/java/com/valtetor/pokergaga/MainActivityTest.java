/*
 * Starts the app the way the launcher does, from the launch intent the manifest declares rather
 * than by naming MainActivity, then checks the shown WebView has JavaScript on, the billing helper
 * registered as "GooglePay", and billing setup already finished.
 */
package com.valtetor.pokergaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valtetor.pokergaga.application.PokerGagaApplication;
import com.valtetor.pokergaga.googlepay.GooglePayHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start: the launcher activity that the manifest names, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheGameWebViewWithGooglePayConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PokerGagaApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is loaded by the name the package manager resolved, so a manifest
        // naming another launcher fails here.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("GooglePay") instanceof GooglePayHelper);
        // 0 is BillingResponseCode.OK, the stub's setup answer while setupFails stays false.
        assertEquals("getResponseCode: 0", ShadowLog.getLogsForTag("onBillingSetupFinished").get(0).msg);
    }
}
