/*
 * Declares an empty event type that carries no data or behavior.
 */
package com.fenterio.sjgc.event

class MessageEvent
