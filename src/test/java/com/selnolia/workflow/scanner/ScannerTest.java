/*
 * Robolectric tests of the scanner bridge: one test drives RNScannerViewManager from view creation
 * to drop and checks what it does to the RemoteView child and which events reach JS, the other
 * checks the layout of HWNativeScanActivity. RemoteView's private fields (boundingBox, state,
 * resultCallback, errorCallback) are read by reflection, so the test depends on those exact names.
 * Order matters in the first test: the rect is staged and the host resumed before the scanning
 * view is created.
 */
package com.selnolia.workflow.scanner;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.selnolia.workflow.R;
import com.selnolia.workflow.ReactViews;
import com.selnolia.workflow.rnmodule.HWNativeScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void scannerViewUsesStagedRectFollowsItsActivityAndReportsToJs() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // setup() already resumes the activity, but the React context is only told of it by
        // onHostResume below, so view tag 1 is created with no current activity.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // The mocked dispatcher records every event so they can be replayed into a mocked
        // RCTEventEmitter at the end.
        EventDispatcher events = mock(EventDispatcher.class);
        ThemedReactContext themed = ReactViews.themedContext(context, host.get(), events);
        RNScannerViewManager manager = new RNScannerViewManager();

        // Without a foreground activity no scanner is built.
        RNScannerView orphan = manager.createView(1, themed, null, null, null);
        // Runs anything posted to the main thread before the check; the orphan's error event is
        // verified later as tag 1 with HW_SCAN_INIT_NO_ACTIVITY.
        ShadowLooper.idleMainLooper();
        assertEquals(0, orphan.getChildCount());

        Promise promise = mock(Promise.class);
        // The rect is left, top, right, bottom in dp and must be staged before createView, which
        // picks it up.
        new ScannerHelperModule(context).setPendingScanRect(10, 20, 110, 120, promise);
        verify(promise).resolve(null);
        float density = context.getResources().getDisplayMetrics().density;
        context.onHostResume(host.get());
        RNScannerView view = manager.createView(3, themed, null, null, null);
        RemoteView remote = (RemoteView) view.getChildAt(0);
        // Each edge is dp times density, rounded by adding 0.5 and truncating: at density 2.0 the
        // expected box is (20, 40, 220, 240).
        assertEquals(new Rect((int) (10 * density + 0.5f), (int) (20 * density + 0.5f),
                (int) (110 * density + 0.5f), (int) (120 * density + 0.5f)), ReflectionHelpers.getField(remote, "boundingBox"));
        // Because the host is already resumed, the new scanner is driven straight to resumed.
        assertEquals("resumed", ReflectionHelpers.getField(remote, "state"));
        manager.receiveCommand(view, "1", null);
        assertEquals("stopped", ReflectionHelpers.getField(remote, "state"));
        // The state after command "2" is not asserted; pausing the host afterwards must move the
        // view to paused.
        manager.receiveCommand(view, "2", null);
        host.pause();
        assertEquals("paused", ReflectionHelpers.getField(remote, "state"));

        OnResultCallback results = ReflectionHelpers.getField(remote, "resultCallback");
        // A result with empty text must produce no event, which is why exactly three events are
        // expected: the orphan error, QR-42 and error 3.
        results.onResult(new HmsScan[]{new HmsScan("")});
        results.onResult(new HmsScan[]{new HmsScan("QR-42")});
        ((OnErrorCallback) ReflectionHelpers.getField(remote, "errorCallback")).onError(3);
        ArgumentCaptor<Event> sent = ArgumentCaptor.forClass(Event.class);
        verify(events, times(3)).dispatchEvent(sent.capture());
        RCTEventEmitter js = mock(RCTEventEmitter.class);
        // Arguments.createMap would otherwise build a native-backed map; returning JavaOnlyMap
        // lets payloads be compared with JavaOnlyMap.of.
        try (MockedStatic<Arguments> arguments = mockStatic(Arguments.class)) {
            arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
            for (Event event : sent.getAllValues()) {
                event.dispatch(js);
            }
        }
        verify(js).receiveEvent(1, "onScanError", JavaOnlyMap.of("error", "HW_SCAN_INIT_NO_ACTIVITY"));
        verify(js).receiveEvent(3, "onScanResult", JavaOnlyMap.of("result", "QR-42"));
        // The numeric error code is appended to HW_SCAN_ERROR_, so code 3 gives HW_SCAN_ERROR_3.
        verify(js).receiveEvent(3, "onScanError", JavaOnlyMap.of("error", "HW_SCAN_ERROR_3"));

        manager.onDropViewInstance(view);
        assertEquals("destroyed", ReflectionHelpers.getField(remote, "state"));
        // After the drop, resuming the host must not revive the scanner, so the view must stop
        // following the activity once destroyed.
        host.resume();
        assertEquals("destroyed", ReflectionHelpers.getField(remote, "state"));
    }

    @Test
    public void nativeScanActivityHidesTheGalleryButtons() {
        // setup() runs create, start and resume, so the layout is inflated before its buttons are
        // looked up.
        HWNativeScanActivity activity = Robolectric.buildActivity(HWNativeScanActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.img_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scankit_img_btn_in_land).getVisibility());
    }
}
