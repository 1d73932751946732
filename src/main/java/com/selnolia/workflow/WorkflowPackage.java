/*
 * Supplies React Native with this app's native modules and its scanner view manager. React Native
 * calls both methods when it builds a context, and each call creates new instances bound to that
 * context.
 */
package com.selnolia.workflow;

import com.almeto.ImageCompressorModule;
import com.eltafen.x5filereader.RNFileReaderModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.selnolia.workflow.channal.ChannelModule;
import com.selnolia.workflow.file.FileModule;
import com.selnolia.workflow.iamgeView.RNImageBrowserModule;
import com.selnolia.workflow.location.LocationModule;
import com.selnolia.workflow.mac.NetworkInfoModule;
import com.selnolia.workflow.offlineWeb.OfflineWebViewModule;
import com.selnolia.workflow.push.NotificationManager;
import com.selnolia.workflow.rnBridge.WifiModule;
import com.selnolia.workflow.scanner.RNScannerViewManager;
import com.selnolia.workflow.scanner.ScannerHelperModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers every native module and view manager of this app.
 */
public class WorkflowPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every module here gets the same ReactApplicationContext; Arrays.asList gives a
        // fixed-size list, so nothing can be appended to it afterwards.
        return Arrays.<NativeModule>asList(
                new ImageCompressorModule(reactContext),
                new RNFileReaderModule(reactContext),
                new FileModule(reactContext),
                new ChannelModule(reactContext),
                new RNImageBrowserModule(reactContext),
                new LocationModule(reactContext),
                new NetworkInfoModule(reactContext),
                new OfflineWebViewModule(reactContext),
                new NotificationManager(reactContext),
                new WifiModule(reactContext),
                new ScannerHelperModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Only the scanner view manager comes from this package, and singletonList cannot be
        // changed.
        return Collections.<ViewManager>singletonList(new RNScannerViewManager());
    }
}
