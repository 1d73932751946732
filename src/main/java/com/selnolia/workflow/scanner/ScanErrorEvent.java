/*
 * Carries an error code string from RNScannerView to JS as the onScanError direct event. The
 * payload is a map with the single key error, addressed to the view tag given at construction.
 */
package com.selnolia.workflow.scanner;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class ScanErrorEvent extends Event<ScanErrorEvent> {
    public static final String EVENT_NAME = "onScanError";
    private final String error;

    public ScanErrorEvent(int viewId, String error) {
        super(viewId);
        this.error = error;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // Uses the RCTEventEmitter path, sending to the tag taken from viewId together with the
        // serialized map.
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
    }

    private WritableMap serializeEventData() {
        WritableMap event = Arguments.createMap();
        event.putString("error", error);
        return event;
    }
}
