/*
 * Login result holding an integer expiry, a token and a web URL, none of them nullable.
 */
package com.fenterio.sjgc.model

data class LoginResp(
        var expires: Int,
        var token: String,
        var web_url: String
)
