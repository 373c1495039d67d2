package com.valtetor.pokergaga.util;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

/**
 * Answers the game's JS in the WebView that MainActivity hands over.
 */
public class NativeCallJs {

    private static WebView webView = null;

    public static void setWebView(WebView view) {
        webView = view;
    }

    /**
     * Calls the JS function named by the request's "callback" field with `result` as JSON, on the
     * WebView's thread: requests from JS arrive on another.
     */
    public static void nativeCallbackV2(String parameters, Map result) {
        final String script = JSON.parseObject(parameters).getString("callback") + "(" + JSON.toJSONString(result) + ")";
        final WebView view = webView;
        view.post(new Runnable() {
            @Override
            public void run() {
                view.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * The JSON on one line, without the whitespace between its tokens, its fields in their order.
     */
    public static String compressOriginJSON(String json) {
        return JSON.toJSONString(JSON.parseObject(json, Feature.OrderedField));
    }
}
