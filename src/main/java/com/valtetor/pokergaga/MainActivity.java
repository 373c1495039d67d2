package com.valtetor.pokergaga;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.valtetor.pokergaga.googlepay.GooglePayHelper;
import com.valtetor.pokergaga.util.BridgeUtil;
import com.valtetor.pokergaga.util.NativeCallJs;

/**
 * The start: a WebView where the game's JS runs, with the native bridges it calls registered on it.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // Native results go back to JS in this WebView.
        NativeCallJs.setWebView(webView);
        webView.addJavascriptInterface(new BridgeUtil(), "BridgeUtil");
        // Connects to billing at once.
        webView.addJavascriptInterface(new GooglePayHelper(this, null), "GooglePay");
    }
}
