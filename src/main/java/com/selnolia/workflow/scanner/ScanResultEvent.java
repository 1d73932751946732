/*
 * Carries decoded scan text from RNScannerView to JS as the onScanResult direct event. The text
 * goes under the key result, addressed to the view tag passed at construction.
 */
package com.selnolia.workflow.scanner;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class ScanResultEvent extends Event<ScanResultEvent> {
    public static final String EVENT_NAME = "onScanResult";
    private final String result;

    public ScanResultEvent(int viewId, String result) {
        super(viewId);
        this.result = result;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
    }

    private WritableMap serializeEventData() {
        WritableMap event = Arguments.createMap();
        // Same map shape as ScanErrorEvent but under the key result, which JS reads from
        // nativeEvent.result.
        event.putString("result", result);
        return event;
    }
}
