/*
 * Builds the ThemedReactContext that a view manager receives, with the bridge faked so that
 * UIManagerModule lookups yield the caller's EventDispatcher and tests can verify what a view
 * dispatches.
 */
package com.selnolia.workflow;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import android.app.Activity;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;

/**
 * The context React gives a view manager, with the bridge's event dispatcher that view events go
 * through on their way to JS.
 */
public final class ReactViews {
    private ReactViews() {
    }

    public static ThemedReactContext themedContext(ReactApplicationContext context, Activity activity, EventDispatcher events) {
        // A spy keeps the real context behaviour; doReturn stubs it without invoking the real
        // methods during stubbing.
        ThemedReactContext themed = spy(new ThemedReactContext(context, activity));
        CatalystInstance catalyst = mock(CatalystInstance.class);
        UIManagerModule uiManager = mock(UIManagerModule.class);
        doReturn(true).when(themed).hasCatalystInstance();
        doReturn(true).when(themed).hasActiveReactInstance();
        doReturn(catalyst).when(themed).getCatalystInstance();
        when(catalyst.getNativeModule(UIManagerModule.class)).thenReturn(uiManager);
        when(uiManager.getEventDispatcher()).thenReturn(events);
        return themed;
    }
}
