/*
 * Hosts a RemoteView camera scanner inside a React Native view and reports decoded text and
 * failures to JS as onScanResult and onScanError events. The constructor reads the pixel rect
 * staged in RNScannerViewManager and builds the scanner at once, so JS must stage the rect before
 * the view is created. The scanner follows the host activity's lifecycle through application-wide
 * activity callbacks. JS commands can pause or resume it. It is torn down in destroyScanning when
 * the view is detached or dropped, or when its activity is destroyed.
 */
package com.selnolia.workflow.scanner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.selnolia.workflow.utils.HandlerUtil;
import com.selnolia.workflow.utils.LogUtil;

public class RNScannerView extends FrameLayout {
    /**
     * Log tag shared with RNScannerViewManager.
     */
    private static String TAG = "PHScan";
    private RemoteView remoteView;
    private Activity hostActivity;
    /**
     * Kept so destroyScanning can unregister this same instance from the application; it stays
     * null if setup stopped before registration.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    // 去抖
    private static final long SCAN_THROTTLE_INTERVAL = 1000L;
    /**
     * Time in ms of the last dispatched result. A non-empty result within 1000 ms of it is
     * dropped: with results at 5000, 5600 and 6000 ms, 5000 dispatches, 5600 is dropped (600 <
     * 1000) and 6000 dispatches (1000 is not below the interval).
     */
    private long lastScanTime = 0L;

    public RNScannerView(Context context) {
        super(context);
        // Black shows until the camera preview view is added.
        setBackgroundColor(Color.BLACK);

        // 打印页面尺寸
        try {
            // Screen size is only logged; a failure reading it is printed and does not stop
            // construction.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            LogUtil.logd(TAG,"Screen width px: " + widthPixels + ", height px: " + heightPixels);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // 拿到 JS 传下来的 rect（原生 px）
        Rect rect = RNScannerViewManager.consumePendingRect();

        // The rect may be null when JS never staged one, and it is handed to the builder
        // unchanged.
        initRemoteView(rect);
    }

    private void initRemoteView(Rect boundingBox) {
        try {
            // The cast relies on the view being created with a ReactContext, as
            // RNScannerViewManager does. The activity is both the scanner's context and the owner
            // whose lifecycle is tracked.
            this.hostActivity = ((ReactContext) getContext()).getCurrentActivity();
            if (hostActivity == null) {
                LogUtil.logd(TAG,"initRemoteView failed: hostActivity is null");
                // Returns with remoteView and lifecycleCallbacks still null, so later commands and
                // destroyScanning have nothing to act on.
                dispatchScanError("HW_SCAN_INIT_NO_ACTIVITY");
                return;
            }

            if (boundingBox != null) {
                LogUtil.logd(TAG,"Rect left px:" +  boundingBox.left + " right px:" + boundingBox.right +
                        " top px:" + boundingBox.top + " bottom px:" + boundingBox.bottom);
            } else {
                LogUtil.logd(TAG,"Rect is null");
            }

            // Builds the scanner on the host activity, with the staged pixel rect as its scan
            // area.
            remoteView = new RemoteView.Builder()
                    .setContext(hostActivity)
                    .setBoundingBox(boundingBox)
                    .setFormat(8191)
                    .build();

            remoteView.setOnResultCallback(new OnResultCallback() {
                @Override
                public void onResult(HmsScan[] result) {
                    // Only the first decoded item is used; null or empty arrays produce no event.
                    if (result == null || result.length == 0 || result[0] == null) {
                        return;
                    }
                    String value = result[0].getOriginalValue();
                    // Empty values neither dispatch nor move lastScanTime, so they do not open a
                    // throttle window.
                    if (!TextUtils.isEmpty(value)) {
                        long now = System.currentTimeMillis();
                        if (now - lastScanTime < SCAN_THROTTLE_INTERVAL) {
                            return;
                        }
                        lastScanTime = now;
                        dispatchScanResult(result[0].getOriginalValue());
                    }
                }
            });

            remoteView.setOnErrorCallback(new OnErrorCallback() {
                @Override
                public void onError(int errorCode) {
                    // The numeric code is appended to a fixed prefix, e.g. code 3 becomes
                    // HW_SCAN_ERROR_3.
                    dispatchScanError("HW_SCAN_ERROR_" + errorCode);
                }
            });

            Bundle bundle = new Bundle();
            // onCreate has to run before onStart and onResume; an empty bundle is passed because
            // there is no saved state here.
            remoteView.onCreate(bundle);

            LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            // Fills this view, so the size React lays out for it decides the preview size.
            addView(remoteView, lp);

            // Registered on the application, so it receives events for every activity; each
            // handler compares against hostActivity by identity.
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }
                @Override
                public void onActivityStarted(Activity activity) {
                    // The remoteView null check covers events that arrive after destroyScanning
                    // has run.
                    if (activity == hostActivity && remoteView != null) {
                        remoteView.onStart();
                    }
                }
                @Override
                public void onActivityResumed(Activity activity) {
                    if (activity == hostActivity && remoteView != null) {
                        remoteView.onResume();
                    }
                }
                @Override
                public void onActivityPaused(Activity activity) {
                    if (activity == hostActivity && remoteView != null) {
                        remoteView.onPause();
                    }
                }
                @Override
                public void onActivityStopped(Activity activity) {
                    if (activity == hostActivity && remoteView != null) {
                        remoteView.onStop();
                    }
                }
                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (activity == hostActivity) {
                        // destroyScanning also unregisters this callback object, so it receives no
                        // further events.
                        destroyScanning();
                    }
                }
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            };
            hostActivity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

            // 初始化后立即进入前台生命周期
            if (!hostActivity.isFinishing()) {
                // Android does not replay already-delivered start and resume events to callbacks
                // registered later, so the scanner is started here directly unless the activity is
                // finishing.
                remoteView.onStart();
                remoteView.onResume();
            }
        } catch (Throwable t) {
            // Any setup exception is printed and reported as HW_SCAN_INIT_FAILED. remoteView may
            // already be set by then, and destroyScanning still tears it down.
            t.printStackTrace();
            dispatchScanError("HW_SCAN_INIT_FAILED");
        }
    }

    private void dispatchScanResult(String value) {
        // The dispatcher is looked up by this view's React tag; if none is found, the event is
        // dropped without notice.
        EventDispatcher eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(
                (ReactContext) getContext(),
                getId()
        );
        if (eventDispatcher != null) {
            eventDispatcher.dispatchEvent(new ScanResultEvent(getId(), value));
        }
    }

    private void dispatchScanError(final String error) {
        // Raised in the constructor, before React gives the view its tag: sent once it has one.
        if (getId() == NO_ID) {
            HandlerUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (getId() != NO_ID) {
                        dispatchScanError(error);
                    }
                }
            });
            return;
        }
        // Same lookup as dispatchScanResult, but it sends a ScanErrorEvent carrying the error code
        // string.
        EventDispatcher eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(
                (ReactContext) getContext(),
                getId()
        );
        if (eventDispatcher != null) {
            eventDispatcher.dispatchEvent(new ScanErrorEvent(getId(), error));
        }
    }

    /**
     * Runs pause then stop, the reverse of scanResume's order. Does nothing if the scanner was
     * never built or is already destroyed.
     */
    public void scanPause() {
        if (remoteView != null) {
            remoteView.onPause();
            remoteView.onStop();
        }
    }

    /**
     * Restarts a scanner that scanPause stopped; reached from JS command 2.
     */
    public void scanResume() {
        if (remoteView != null) {
            remoteView.onStart();
            remoteView.onResume();
        }
    }

    /**
     * Can run more than once: each part nulls its field, so a second call from
     * onDetachedFromWindow, onDropViewInstance or the destroyed callback does nothing.
     */
    public void destroyScanning() {
        if (lifecycleCallbacks != null && hostActivity != null) {
            // Unregistered first, so no lifecycle event touches remoteView while it is being torn
            // down.
            hostActivity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
        if (remoteView != null) {
            // Pause and stop come before destroy to walk the scanner back through its lifecycle.
            // The field is nulled afterwards so commands and callbacks skip it.
            remoteView.onPause();
            remoteView.onStop();
            remoteView.onDestroy();
            remoteView = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching ends scanning permanently: initRemoteView runs only in the constructor, so
        // re-attaching the same view does not rebuild the scanner.
        super.onDetachedFromWindow();
        destroyScanning();
    }
}
