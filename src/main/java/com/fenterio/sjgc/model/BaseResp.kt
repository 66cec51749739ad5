/*
 * Generic response envelope with a success flag, numeric code, message and a typed payload; the
 * payload has no default, so it must always be given.
 */
package com.fenterio.sjgc.model

data class BaseResp<T>(
        var ok: Boolean = false,
        var code: Int = 0,
        var message: String = "",
        var data: T
)
