/*
 * Starts the UC WebView engine through U4Engine's initializer and records the outcome in two
 * static volatile fields. init returns early when U4Engine already reports being inited, and
 * ensureInit checks the same flag before calling init. The initializer callbacks report later, so
 * initSuccess and getErrorMessage reflect the result only after onSuccess or onFailed runs, or at
 * once if setup throws.
 */
package com.reactnativecommunity.webviewuc;

import android.content.Context;
import android.util.Log;

import com.uc.webview.base.UCKnownException;
import com.uc.webview.export.extension.IRunningCoreInfo;
import com.uc.webview.export.extension.U4Engine;

import java.io.File;

public final class UCCoreInit {

    private static final String TAG = "UCCoreInit";
    private static final int INIT_TIMEOUT_SECONDS = 30;

    /**
     * Holds the latest failure text; it stays null until a failure with details is recorded and is
     * not cleared by a later success.
     */
    private static volatile String sErrorMessage = null;
    /**
     * Set true only in onSuccess; false is both the starting value and the failure value, so a
     * pending start cannot be told apart from a failed one.
     */
    private static volatile boolean initSuccess = false;

    private UCCoreInit() {
    }

    /**
     * Synchronized so concurrent callers cannot both pass the isInited check at once; the lock
     * covers only triggering the start, not the later callbacks.
     */
    public static synchronized void init(Context context) {
        Log.e(TAG, "init() called");
        if (U4Engine.isInited()) {
            Log.e(TAG, "Already initialized or failed, skipping");
            return;
        }

        Log.e(TAG, "Starting UC core initialization...");
        try {
            // The application context is passed so the engine does not keep a reference to a
            // shorter-lived context such as an Activity.
            Context appContext = context.getApplicationContext();
            U4Engine.createInitializer()
                    .setContext(appContext)
                    .setAuthKey("YOUR_UC_AUTH_KEY")
                    .setClient(new U4Engine.InitializerClient() {
                        @Override
                        public void onInitStart(IRunningCoreInfo info) {
                            Log.e(TAG, "UC core initialization started");
                        }

                        @Override
                        public void onNativeReady(File file) {
                            Log.e(TAG, "UC core native ready: " + file);
                        }

                        @Override
                        public void onSuccess(IRunningCoreInfo info) {
                            Log.e(TAG, "UC core initialized successfully");
                            initSuccess = true;
                        }

                        @Override
                        public void onFailed(IRunningCoreInfo info) {
                            // When no failure info is supplied, the previous message, possibly
                            // null, is kept and logged.
                            if (info != null && info.failedInfo() != null) {
                                sErrorMessage = info.failedInfo().toString();
                            }
                            initSuccess = false;
                            Log.e(TAG, "UC core init failed: " + sErrorMessage);
                        }
                    })
                    .start();
            Log.e(TAG, "UC core initialization triggered");
        } catch (UCKnownException e) {
            initSuccess = false;
            sErrorMessage = e.getMessage();
            Log.e(TAG, "Failed to start UC core initialization", e);
        } catch (Exception e) {
            initSuccess = false;
            sErrorMessage = e.getMessage();
            Log.e(TAG, "Failed to start UC core initialization", e);
        }
    }

    public static void ensureInit(Context context) {
        Log.e(TAG, "ensureInit called, initialized=, U4Inited=" + U4Engine.isInited());
        if (!U4Engine.isInited()) {
            Log.e(TAG, "Triggering UC core init...");
            init(context);
        }
    }

    public static String getErrorMessage() {
        return sErrorMessage;
    }

    public static Boolean initSuccess(){
        return initSuccess;
    }
}
