/*
 * Carries a WritableMap from the native view with the given id to JavaScript as a "topMessage"
 * event, without merging events.
 */
package com.ph.webview.events

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

class TopMessageEvent(viewId: Int, private val mEventData: WritableMap) : Event<TopMessageEvent>(viewId) {
    companion object {
        const val EVENT_NAME = "topMessage"
    }

    override fun getEventName(): String = EVENT_NAME
    /**
     * Coalescing is off, so every message is delivered on its own and the zero key never takes
     * part in merging.
     */
    override fun canCoalesce(): Boolean = false
    override fun getCoalescingKey(): Short = 0

    override fun dispatch(rctEventEmitter: RCTEventEmitter) {
        rctEventEmitter.receiveEvent(viewTag, EVENT_NAME, mEventData)
    }
}
