/*
 * Unchecked exception that keeps the failing HTTP response code and also puts it in its message.
 */
package com.fenterio.sjgc.model

@Suppress("unused")
class ResponseCodeException(val responseCode: Int) : RuntimeException("Http request failed with response code $responseCode")
