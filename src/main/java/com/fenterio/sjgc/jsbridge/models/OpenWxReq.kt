/*
 * JSON body of openWx, where url stays null when the page omits it.
 */
package com.fenterio.sjgc.jsbridge.models

data class OpenWxReq(var url: String? = null)
