/*
 * Base web view client that keeps the BridgeWebView it serves in a protected field for subclasses.
 */
package com.fenterio.sjgc.jsbridge;

import com.tencent.smtt.sdk.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
