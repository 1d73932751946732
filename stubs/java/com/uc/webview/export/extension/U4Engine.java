/*
 * Stand-in for the UC U4 web core, which no registry serves. The real core checks a licence key
 * before it starts; this stand-in has no core to start, so its initializer refuses every key and
 * reports onFailed, after onInitStart, on the main thread.
 */
package com.uc.webview.export.extension;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class U4Engine {
    private static volatile boolean inited;

    /**
     * True once an initializer has finished, whether the core started or not.
     */
    public static boolean isInited() {
        return inited;
    }

    public static Initializer createInitializer() {
        return new Initializer();
    }

    public interface InitializerClient {
        void onInitStart(IRunningCoreInfo info);

        void onNativeReady(File file);

        void onSuccess(IRunningCoreInfo info);

        void onFailed(IRunningCoreInfo info);
    }

    public static class Initializer {
        private Context context;
        private String authKey;
        private InitializerClient client;

        public Initializer setContext(Context context) {
            this.context = context;
            return this;
        }

        public Initializer setAuthKey(String authKey) {
            this.authKey = authKey;
            return this;
        }

        public Initializer setClient(InitializerClient client) {
            this.client = client;
            return this;
        }

        public void start() {
            final IRunningCoreInfo info = new IRunningCoreInfo() {
                @Override
                public Object failedInfo() {
                    return "auth key refused: no UC core in this build";
                }
            };
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    client.onInitStart(info);
                    inited = true;
                    client.onFailed(info);
                }
            });
        }
    }
}
