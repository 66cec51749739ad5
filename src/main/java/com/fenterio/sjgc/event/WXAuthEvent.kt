/*
 * Carries the code from a successful WeChat authorization over EventBus.
 */
package com.fenterio.sjgc.event

class WXAuthEvent(val code: String)
