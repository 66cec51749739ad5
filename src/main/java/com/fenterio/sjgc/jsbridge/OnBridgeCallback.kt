/*
 * Callback type held in BridgeWebView's string-keyed map, receiving a nullable string.
 */
package com.fenterio.sjgc.jsbridge

interface OnBridgeCallback {
    fun onCallBack(data: String?)
}
