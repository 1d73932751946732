/*
 * Gathers the JS-visible names that the app's React packages register and compares them as a set
 * with a fixed list, after confirming the package order the host returns.
 */
package com.selnolia.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.ph.webview.RNX5WebViewPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's start in Robolectric: the manifest's MainApplication runs its onCreate, MainActivity
 * is created from the manifest, and the host's part, building each package's modules and view
 * managers over a ReactApplicationContext, shows every JS name registered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @SuppressWarnings("unchecked")
    @Test
    public void startsAndRegistersEveryModule() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Without setup() no lifecycle method such as onCreate runs, so this only checks that the
        // activity can be built.
        assertNotNull(Robolectric.buildActivity(MainActivity.class).get());

        ReactNativeHost host = app.getReactNativeHost();
        // getPackages is protected on ReactNativeHost, hence the reflective call.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<ReactPackage> packages = (List<ReactPackage>) getPackages.invoke(host);
        // The position checks pin the order: the core package first and the X5 web view package
        // third.
        assertTrue(packages.get(0) instanceof MainReactPackage);
        assertTrue(packages.get(2) instanceof RNX5WebViewPackage);

        ReactApplicationContext context = new ReactApplicationContext(app);
        Set<String> names = new HashSet<>();
        // Index 0, the core package, is skipped, so only names from the remaining packages are
        // gathered.
        for (ReactPackage reactPackage : packages.subList(1, packages.size())) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                names.add(module.getName());
            }
            for (ViewManager<?, ?> manager : reactPackage.createViewManagers(context)) {
                names.add(manager.getName());
            }
        }
        // Any missing or extra name fails; a name registered twice collapses in the set and still
        // passes.
        assertEquals(new HashSet<>(java.util.Arrays.asList("ImageCompressor", "RNFileReaderModule", "AndroidFileManager",
                "ChannelModule", "RNImageBrowser", "LocationGPS", "NetworkInfoManager", "OfflineWebViewPackage",
                "NotificationManager", "WifiModule", "ScannerHelper", "RNScannerView", "RNX5WebView")), names);
    }
}
