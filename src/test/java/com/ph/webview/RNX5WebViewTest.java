/*
 * Drives the X5 web view manager through one round trip: a view built with a source prop loads
 * that URL, and a string the page posts through the registered JavaScript bridge object comes out
 * of the React event dispatcher as a topMessage event for the view's tag. The inner system web
 * view is found by a depth-first search so that its Robolectric shadow can report loads and the
 * registered interface.
 */
package com.ph.webview;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.selnolia.workflow.ReactViews;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNX5WebViewTest {

    @Test
    public void pageMessageReachesJsAsTopMessage() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventDispatcher events = mock(EventDispatcher.class);
        RNX5WebViewManager manager = new RNX5WebViewManager(context);
        // Tag 7 is what the event must carry at the end; the props hold only source.uri, and the
        // two trailing arguments stay null.
        WebView view = manager.createView(7, ReactViews.themedContext(context, activity, events),
                new ReactStylesDiffMap(JavaOnlyMap.of("source", JavaOnlyMap.of("uri", "https://example.invalid/page"))), null, null);
        android.webkit.WebView page = systemWebView(view);
        assertEquals("https://example.invalid/page", shadowOf(page).getLastLoadedUrl());

        RCTEventEmitter js = mock(RCTEventEmitter.class);
        // Arguments.createMap normally builds a native-backed map, so the static mock returns a
        // JavaOnlyMap instead. Try-with-resources closes the mock so later tests see the real
        // class.
        try (MockedStatic<Arguments> arguments = mockStatic(Arguments.class)) {
            arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
            ((RNX5WebViewManager.Bridge) shadowOf(page).getJavascriptInterface(RNX5WebViewManager.BRIDGE_NAME)).postMessage("hello");
            ArgumentCaptor<Event> sent = ArgumentCaptor.forClass(Event.class);
            // A verify with no count demands exactly one dispatched event, whose instance is
            // captured and then replayed into the mocked JS emitter.
            verify(events).dispatchEvent(sent.capture());
            sent.getValue().dispatch(js);
        }
        verify(js).receiveEvent(7, "topMessage", JavaOnlyMap.of("data", "hello"));
    }

    /**
     * Without the X5 core on the device, X5 draws the page with the system web view.
     */
    private static android.webkit.WebView systemWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        // Leaves fail the instanceof test and skip the loop; for groups the first match in child
        // order wins, and null means there is no web view anywhere below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = systemWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
