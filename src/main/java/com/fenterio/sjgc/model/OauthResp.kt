/*
 * OAuth result; the image URL and token may be null, while the nickname never is.
 */
package com.fenterio.sjgc.model

data class OauthResp(
        var headimgurl: String?,
        var nickname: String = "",
        var token: String?
)
