/*
 * Sets up the React Native host and the app-wide services when the process starts. The host turns
 * off developer support, loads the "index" JS module and registers three packages. onCreate points
 * the log writer at files/log before anything else, so the offline package tracker installed last
 * can append its lines there.
 */
package com.selnolia.workflow;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.ph.lib.offline.web.OfflinePackageManager;
import com.ph.phlog.PhLogModule;
import com.ph.webview.RNX5WebViewPackage;
import com.reactnativecommunity.webviewuc.UCCoreInit;
import com.selnolia.workflow.ble.BlePrintManager;
import com.selnolia.workflow.push.PushUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new MainReactPackage(), new WorkflowPackage(), new RNX5WebViewPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PhLogModule.init(new File(getFilesDir(), "log"));
        PushUtil.initCloudChannel(this);
        BlePrintManager.getInstance().initBle(this);
        UCCoreInit.init(this);
        // The tracker joins type, package id, status and message with spaces after an
        // "OfflinePackage" prefix and writes them as one log line.
        OfflinePackageManager.getInstance().init(this, (type, pkgId, status, message) ->
                PhLogModule.nativeWrite("OfflinePackage " + type + " " + pkgId + " " + status + " " + message));
    }
}
