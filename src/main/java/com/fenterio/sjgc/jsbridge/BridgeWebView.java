/*
 * Web view that answers JavaScript bridge calls. The page calls methods of an interface object,
 * and sendResponse turns each answer into a call on the page's WebViewJavascriptBridge. The
 * callbacks map is created once here and reaches interface objects through getCallbacks and the
 * BaseJavascriptInterface constructor, so both sides share one map.
 */
package com.fenterio.sjgc.jsbridge;

import android.content.Context;
import android.util.AttributeSet;

import com.google.gson.Gson;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private final Map<String, OnBridgeCallback> callbacks = new HashMap<>();
    /**
     * Replaceable through setGson, and sendResponse serializes with whichever instance is set when
     * it runs.
     */
    private Gson gson = new Gson();

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Map<String, OnBridgeCallback> getCallbacks() {
        return callbacks;
    }

    public Gson getGson() {
        return gson;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    /**
     * Answers the page's call callbackId with data. Bridge methods run off the UI thread, so the
     * script is posted to it.
     */
    public void sendResponse(Object data, String callbackId) {
        Map<String, Object> message = new HashMap<>();
        message.put("responseId", callbackId);
        message.put("responseData", data);
        // Encoding twice turns the JSON into a quoted JavaScript string, so the page receives
        // text: {"responseId":"cb_1"} becomes "{\"responseId\":\"cb_1\"}".
        String script = "WebViewJavascriptBridge._handleMessageFromNative(" + gson.toJson(gson.toJson(message)) + ")";
        post(() -> evaluateJavascript(script, null));
    }

    public abstract static class BaseJavascriptInterface {
        protected final Map<String, OnBridgeCallback> callbacks;

        public BaseJavascriptInterface(Map<String, OnBridgeCallback> callbacks) {
            this.callbacks = callbacks;
        }

        public abstract String send(String data);
    }
}
