/*
 * Calls the app's native modules the way JS would, but from the test thread, and checks their
 * answers. Callbacks are caught into lists by call, promises and the device event emitter are
 * Mockito mocks, and system services, activities and the main looper come from Robolectric. Every
 * test starts with a fresh ReactApplicationContext and a static mock of Arguments whose maps are
 * plain JavaOnlyMaps, so payloads compare by equals. Work that modules post to the main looper
 * runs only when a test idles it, which is why many asserts follow ShadowLooper.idleMainLooper.
 */
package com.selnolia.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cc.shinichi.library.view.ImagePreviewActivity;

import com.alibaba.sdk.android.push.AliyunMessageIntentService;
import com.eltafen.x5filereader.RNFileReaderModule;
import com.almeto.ImageCompressorModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fennomex.lib.device.PHDESUtil;
import com.fennomex.lib.device.PHDeviceUtil;
import com.reactnativecommunity.webviewuc.UCCoreInit;
import com.selnolia.workflow.android_upgrade.HttpUtils;
import com.selnolia.workflow.ble.utils.CommandMerge;
import com.selnolia.workflow.channal.ChannelModule;
import com.selnolia.workflow.file.FileModule;
import com.selnolia.workflow.iamgeView.RNImageBrowserModule;
import com.selnolia.workflow.lightstatusbar.LightStatusBarUtil;
import com.selnolia.workflow.location.LocationModule;
import com.selnolia.workflow.mac.NetworkInfoModule;
import com.selnolia.workflow.push.NotificationManager;
import com.selnolia.workflow.push.PhMessageIntentService;
import com.selnolia.workflow.push.PhPopupPushActivity;
import com.selnolia.workflow.rnBridge.WifiModule;
import com.selnolia.workflow.service.LocationService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The native modules, tested as WorkflowPackage creates them.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    /**
     * Opened in setUp and closed in tearDown; Mockito allows one static mock per class per thread,
     * so leaving it open would make the next setUp fail.
     */
    private MockedStatic<Arguments> arguments;
    private ReactApplicationContext context;

    @Before
    public void setUp() {
        arguments = mockStatic(Arguments.class);
        // Each createMap call gets its own new map, so payloads from separate calls never share
        // entries.
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        arguments.close();
    }

    /**
     * Runs the action with a callback that appends every argument it receives. The list stays
     * empty if the module never answers synchronously, and two answers end up concatenated.
     */
    private static List<Object> call(java.util.function.Consumer<com.facebook.react.bridge.Callback> action) {
        List<Object> result = new ArrayList<>();
        action.accept(args -> result.addAll(java.util.Arrays.asList(args)));
        return result;
    }

    @Test
    public void fileManagerChecksCreatesAndKeepsSharePath() {
        FileModule module = new FileModule(context);
        // The directory is not created here, so the first check must see it absent.
        File dir = new File(context.getFilesDir(), "made");
        assertEquals(false, call(cb -> module.isDirExist(dir.getPath(), cb)).get(0));
        assertEquals(true, call(cb -> module.createDir(dir.getPath(), cb)).get(0));
        assertEquals(true, call(cb -> module.isDirExist(dir.getPath(), cb)).get(0));
        // This path is two levels below an existing directory with the middle one missing; the
        // expected false means createDir does not make parent directories.
        assertEquals(false, call(cb -> module.createDir(new File(dir, "no/parent").getPath(), cb)).get(0));
        assertEquals(false, call(cb -> module.isFileExist(new File(dir, "none").getPath(), cb)).get(0));
        // An empty path opens nothing and answers nothing.
        assertTrue(call(cb -> module.openFile("", "text/plain", cb)).isEmpty());
        module.clearShareFilePath();
        // After clearing, the shared path is reported as an empty string rather than null.
        assertEquals("", call(module::getShareFilePath).get(0));
    }

    @Test
    public void fileManagerPickComesBackAsPathAndSize() throws Exception {
        FileModule module = new FileModule(context);
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Resuming the host gives the context a current activity, from which the module starts the
        // picker and through which results come back.
        context.onHostResume(activity);
        File picked = new File(context.getCacheDir(), "picked.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("hello".getBytes());
        }
        List<Object> result = new ArrayList<>();
        module.openFileManager(JavaOnlyArray.of("text/plain"), args -> result.addAll(java.util.Arrays.asList(args)));
        // The picker is started for a result with request code 1001, the code the results below
        // must reuse.
        assertEquals(1001, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
        context.onActivityResult(activity, 1001, android.app.Activity.RESULT_CANCELED, null);
        // A cancelled pick answers nothing.
        assertTrue(result.isEmpty());
        context.onActivityResult(activity, 1001, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        context.onActivityResult(activity, 1001, android.app.Activity.RESULT_OK, new Intent());
        // Two answers of two strings each: the picked file's path with its size of 5 bytes for
        // "hello", then an empty path and size "0" for the result with no data.
        assertEquals(java.util.Arrays.asList(picked.getPath(), "5", "", "0"), result);
    }

    @Test
    public void locationServiceUpdatesReachJs() {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = mock(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        // A spy keeps the real context but returns the mocked emitter for getJSModule, so emitted
        // events can be verified.
        ReactApplicationContext reactContext = org.mockito.Mockito.spy(context);
        org.mockito.Mockito.doReturn(emitter).when(reactContext).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        LocationModule module = new LocationModule(reactContext);
        module.startService();
        // Without a current activity no service is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        reactContext.onHostResume(activity);
        module.startService();
        // Once an activity is resumed the service is started from it, so the intent is found on
        // the activity's shadow.
        assertEquals(LocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Fine location is granted before the service is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupService(LocationService.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling runs whatever the fix posted to the main looper before the emit is checked; the
        // event name and the payload are the same fixed string.
        ShadowLooper.idleMainLooper();
        verify(emitter).emit("location_information", "location_information");
    }

    @Test
    public void wifiAndGpsInfoReachJs() throws Exception {
        // The scan list is built with createArray, which is mocked only for this test.
        arguments.when(Arguments::createArray).thenAnswer(invocation -> new JavaOnlyArray());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = context.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        // The address set on the connection info is what getWifiInfo must turn into the dotted
        // string checked below.
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("192.168.0.9"));
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult found = new ScanResult();
        found.SSID = "office";
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(found));
        WifiModule module = new WifiModule(context);

        Promise scan = mock(Promise.class);
        module.startWifiScan(scan);
        verify(scan).resolve(true);
        Promise results = mock(Promise.class);
        module.getWifiScanResults(results);
        ArgumentCaptor<JavaOnlyArray> list = ArgumentCaptor.forClass(JavaOnlyArray.class);
        // The resolved value can be captured as a JavaOnlyArray because createArray is mocked to
        // return one.
        verify(results).resolve(list.capture());
        assertEquals("office", list.getValue().getMap(0).getString("SSID"));
        Promise wifiInfo = mock(Promise.class);
        module.getWifiInfo(wifiInfo);
        ArgumentCaptor<JavaOnlyMap> map = ArgumentCaptor.forClass(JavaOnlyMap.class);
        verify(wifiInfo).resolve(map.capture());
        assertEquals("192.168.0.9", map.getValue().getString("ipAddress"));

        Promise none = mock(Promise.class);
        module.getGpsInfo(none);
        // With no last known GPS location the promise is rejected with a code and message instead
        // of resolving.
        verify(none).reject("NO_LOCATION", "No GPS location available");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Promise gps = mock(Promise.class);
        module.getGpsInfo(gps);
        verify(gps).resolve(map.capture());
        // Latitude comes back as the string "31.5", not as a number.
        assertEquals("31.5", map.getValue().getString("latitude"));

        // The router's MAC is the connected Wi-Fi's BSSID; without permission it is null.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkInfoModule network = new NetworkInfoModule(context);
        assertEquals("aa:bb:cc:dd:ee:ff", call(network::getWifiMacAddress).get(0));
        // Only coarse location is denied while fine stays granted, and that alone is expected to
        // yield null.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(call(network::getWifiMacAddress).get(0));
    }

    @Test
    public void httpGetJoinsLinesAndGivesNullOnError() throws Exception {
        // Port 0 lets the system pick a free port; only /version has a handler, so any other path
        // gets a 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/version", exchange -> {
            // The body spans two lines so that the join can be seen.
            byte[] body = "{\"v\":\n2}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            // The two lines {"v": and 2} are joined with no separator, giving {"v":2}.
            assertEquals("{\"v\":2}", HttpUtils.get(base + "/version"));
            // A 404 response gives null rather than the error body.
            assertNull(HttpUtils.get(base + "/missing"));
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void lightStatusBarIsRefusedOffMiuiAndFlyme() {
        android.view.Window window = Robolectric.buildActivity(android.app.Activity.class).setup().get().getWindow();
        // The flags are saved so the test can show that neither refused call changed the window.
        int flags = window.getAttributes().flags;
        // Under Robolectric both vendor-specific calls return false.
        assertFalse(LightStatusBarUtil.MIUISetStatusBarLightMode(window, true));
        assertFalse(LightStatusBarUtil.FlymeSetStatusBarLightMode(window, true));
        assertEquals(flags, window.getAttributes().flags);
    }

    @Test
    public void deviceIdStaysAfterMemoryIsLost() throws Exception {
        String id = PHDeviceUtil.INSTANCE.getDeviceID(context);
        assertFalse(id.isEmpty());
        // globalID holds the id in memory; blanking it makes the next call rebuild the id from
        // what was stored.
        Field global = PHDeviceUtil.class.getDeclaredField("globalID");
        global.setAccessible(true);
        global.set(PHDeviceUtil.INSTANCE, "");
        // The same id comes back, so the first call persisted it.
        assertEquals(id, PHDeviceUtil.INSTANCE.getDeviceID(context));

        // When the two id files differ, the one written last wins.
        String name = "com.puhui.yunmes/id/718E73997EBDCED673437652A24404F7";
        // One copy of the id file goes under external storage, and the other sits under the
        // external cache directory with the same relative name.
        File storage = new File(android.os.Environment.getExternalStorageDirectory(), name);
        try (java.io.FileWriter out = new java.io.FileWriter(storage)) {
            out.write(PHDESUtil.INSTANCE.encode("newer"));
        }
        // The storage copy is dated 60 seconds after the cache copy, which makes it the one
        // written last.
        assertTrue(storage.setLastModified(new File(context.getExternalCacheDir(), name).lastModified() + 60_000));
        global.set(PHDeviceUtil.INSTANCE, "");
        // After the memory copy is blanked again, the id decoded from the newer file, "newer",
        // wins.
        assertEquals("newer", PHDeviceUtil.INSTANCE.getDeviceID(context));
    }

    @Test
    public void channelIsEmptyWhenTheApkHasNone() {
        // The channel callback answers an empty string, not null, when none is found.
        assertEquals("", call(new ChannelModule(context)::getChannel).get(0));
    }

    @Test
    public void ucCoreRefusesAndNeverReportsSuccess() {
        // init and ensureInit are each followed by idling, so anything they post to the main
        // looper runs before the checks.
        UCCoreInit.init(context);
        ShadowLooper.idleMainLooper();
        UCCoreInit.ensureInit(context);
        ShadowLooper.idleMainLooper();
        // Initialisation reports no success, and an error message is left behind.
        assertFalse(UCCoreInit.initSuccess());
        assertNotNull(UCCoreInit.getErrorMessage());
    }

    @Test
    public void imageCompressorScalesAutoAndManualAndRejectsBadPath() throws Exception {
        // The 2000 by 1000 source is wider than both limits used below.
        Bitmap bitmap = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File source = new File(context.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageCompressorModule module = new ImageCompressorModule(context);
        JavaOnlyMap manual = JavaOnlyMap.of("compressionMethod", "manual", "maxWidth", 500, "maxHeight", 500, "output", "png");
        // Empty options take the automatic path, which is expected to give width 1280; the manual
        // options cap width and height at 500, which is expected to give width 500.
        for (JavaOnlyMap options : new JavaOnlyMap[]{new JavaOnlyMap(), manual}) {
            Promise promise = mock(Promise.class);
            module.image_compress(Uri.fromFile(source).toString(), options, promise);
            ArgumentCaptor<Object> uri = ArgumentCaptor.forClass(Object.class);
            verify(promise).resolve(uri.capture());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The resolved value is a URI string; decoding only the bounds of its file reads the
            // output size without loading pixels.
            BitmapFactory.decodeFile(Uri.parse((String) uri.getValue()).getPath(), bounds);
            assertEquals(options == manual ? 500 : 1280, bounds.outWidth);
        }
        Promise promise = mock(Promise.class);
        // A plain path to a missing file rejects with an Exception instead of resolving.
        module.image_compress("/no/such/image.png", new JavaOnlyMap(), promise);
        verify(promise).reject(any(Exception.class));
    }

    @Test
    public void pushEventsReachJsAndOpenedPushIsKept() throws Exception {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = mock(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        // A full mock rather than a spy: only getJSModule is answered, and it returns the mocked
        // emitter.
        ReactApplicationContext reactContext = mock(ReactApplicationContext.class);
        when(reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).thenReturn(emitter);
        PhMessageIntentService service = Robolectric.setupService(PhMessageIntentService.class);
        // onHandleIntent is protected on the push SDK's service base class, so it is called by
        // reflection, synchronously on the test thread.
        java.lang.reflect.Method deliver = AliyunMessageIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        deliver.setAccessible(true);
        // A push that starts the app arrives before React is up: there is no JS to tell yet.
        Field held = NotificationManager.class.getDeclaredField("context");
        held.setAccessible(true);
        // context is a static field, hence the null receiver; clearing it makes the delivery run
        // with no React context.
        held.set(null, null);
        deliver.invoke(service, new Intent(AliyunMessageIntentService.ACTION_MESSAGE).putExtra("content", "early"));
        // The emits checked below depend on this constructor storing the mocked context in that
        // static field.
        new NotificationManager(reactContext);

        // This plain notification's extraMap has a badge, yet the emitted AliNotifyEvent carries
        // only title and content.
        deliver.invoke(service, new Intent(AliyunMessageIntentService.ACTION_NOTIFICATION)
                .putExtra("title", "T").putExtra("summary", "S").putExtra("extraMap", "{\"badge\":\"2\"}"));
        deliver.invoke(service, new Intent(AliyunMessageIntentService.ACTION_MESSAGE).putExtra("content", "C"));
        // The numeric badge 3 arrives in JS as the string "3", next to the id.
        deliver.invoke(service, new Intent(AliyunMessageIntentService.ACTION_NOTIFICATION_OPENED)
                .putExtra("title", "T").putExtra("summary", "S").putExtra("extraMap", "{\"badge\":3,\"id\":\"7\"}"));
        // An opened push without a badge is still sent.
        deliver.invoke(service, new Intent(AliyunMessageIntentService.ACTION_NOTIFICATION_OPENED)
                .putExtra("title", "U").putExtra("summary", "S").putExtra("extraMap", "{}"));
        // Idling first runs any emit that the service posted to the main looper.
        ShadowLooper.idleMainLooper();
        // In every payload the push summary is sent under the key content.
        verify(emitter).emit(eq("AliNotifyEvent"), eq(JavaOnlyMap.of("title", "T", "content", "S")));
        verify(emitter).emit(eq("AliMessageEvent"), eq(JavaOnlyMap.of("content", "C")));
        verify(emitter).emit(eq("onNotifyMessage"), eq(JavaOnlyMap.of("title", "T", "content", "S", "badge", "3", "id", "7")));
        verify(emitter).emit(eq("onNotifyMessage"), eq(JavaOnlyMap.of("title", "U", "content", "S")));

        Intent popup = new Intent(context, PhPopupPushActivity.class).putExtra("extraMap", "{\"page\":\"todo\"}");
        // Only create() runs, so the activity must finish itself in onCreate and start
        // MainActivity.
        PhPopupPushActivity activity = Robolectric.buildActivity(PhPopupPushActivity.class, popup).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Promise promise = mock(Promise.class);
        // A new module instance still finds the opened push's extraMap, parsed into a map.
        new NotificationManager(reactContext).getPushMessageMap(promise);
        verify(promise).resolve(JavaOnlyMap.of("page", "todo"));
        Promise second = mock(Promise.class);
        new NotificationManager(reactContext).getPushMessageMap(second);
        // A second read resolves null, so the kept map is handed out once.
        verify(second).resolve(null);
    }

    @Test
    public void accountBindingAndBadgeGoThroughThePushService() {
        NotificationManager module = new NotificationManager(context);
        // An empty user id leads to an unbind, which fails because no account is bound yet, as the
        // first log line shows.
        module.bindUserId("");
        module.bindUserId("u1");
        module.unbindUser();
        ShadowLooper.idleMainLooper();
        List<String> log = new ArrayList<>();
        // Results come only through the PhLog tag; lines mentioning account are kept with their
        // prefix removed.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("PhLog")) {
            if (item.msg.contains("account")) {
                log.add(item.msg.replace("PhPush:PopupPush ", ""));
            }
        }
        assertEquals(java.util.Arrays.asList("unbind account failed. errorCode: NO_ACCOUNT, errorMsg:no account is bound",
                "bind account:u1 success", "unbind account success"), log);

        // The manufacturer string picks the badge path that this test checks.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "Xiaomi");
        android.app.NotificationManager notifications = context.getSystemService(android.app.NotificationManager.class);
        module.setBadgeNum("3");
        // Idling 10 ms also runs work posted with a delay of up to that long.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Without a resumed activity no badge channel is created.
        assertNull(notifications.getNotificationChannel("badge"));
        context.onHostResume(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        module.setBadgeNum("3");
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        // With an activity, the same call creates the badge notification channel.
        assertNotNull(notifications.getNotificationChannel("badge"));
    }

    @Test
    public void imageBrowserOpensAtTheGivenImage() throws Exception {
        RNImageBrowserModule module = new RNImageBrowserModule(context);
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        context.onHostResume(activity);
        // An empty list opens nothing.
        module.show(JavaOnlyArray.of(), 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        File second = new File(context.getCacheDir(), "second.png");
        try (FileOutputStream out = new FileOutputStream(second)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Like the maps React Native hands over, this one throws for a key it lacks.
        JavaOnlyMap onlyUrl = new JavaOnlyMap() {
            @Override
            public String getString(String name) {
                if (!hasKey(name)) {
                    throw new com.facebook.react.bridge.NoSuchKeyException(name);
                }
                return super.getString(name);
            }
        };
        onlyUrl.putString("url", second.getPath());
        // Index 1 selects the second entry; the first entry's file does not exist and the second
        // map has only url, and show must handle both.
        module.show(JavaOnlyArray.of(JavaOnlyMap.of("url", "/no/first.png"), onlyUrl), 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The preview activity is built from the intent that was started, so it shows what the
        // module asked for.
        android.app.Activity preview = Robolectric.buildActivity(ImagePreviewActivity.class, opened).setup().get();
        android.widget.ImageView shown = (android.widget.ImageView) ((android.view.ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        // Width 3 identifies the 3 by 2 bitmap of the second file.
        assertEquals(3, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void fileReaderHandsThePathToX5AndAnswersJs() throws Exception {
        RNFileReaderModule module = new RNFileReaderModule(context);
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        context.onHostResume(activity);
        File doc = new File(context.getCacheDir(), "doc.txt");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("text".getBytes());
        }
        List<Object> result = new ArrayList<>();
        module.openFileReader(doc.getPath(), args -> result.addAll(java.util.Arrays.asList(args)));
        ShadowLooper.idleMainLooper();
        // Without the X5 core on the device, X5 offers other apps for the file; closing that answers JS.
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(chooser.getClass().getName().startsWith("com.tencent.smtt"));
        // Nothing is answered while the chooser is open.
        assertTrue(result.isEmpty());
        chooser.cancel();
        ShadowLooper.idleMainLooper();
        // Cancelling the chooser answers once with the closed marker.
        assertEquals(java.util.Collections.singletonList("TbsReaderDialogClosed"), result);
    }

    @Test
    public void commandMergeTurnsAPictureIntoLabelBytes() {
        // The bitmap is 16 by 2 pixels with the left 8 columns black in both rows, so each row
        // packs into two bytes: a black half and a white half.
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x, 1, Color.BLACK);
        }
        CommandMerge merge = new CommandMerge();
        merge.addEGraphics(0, 0, 16, bitmap);
        // Width 2 bytes, height 2 rows at 0,0, then each row in hex: black bits are set, FF, and
        // white bits clear, 00, giving FF00 twice.
        assertEquals("EG 2 2 0 0 FF00FF00\r\n", new String(merge.getCommandBytes()));
        CommandMerge label = new CommandMerge();
        label.addBitmap(1, 2, CommandMerge.BITMAP_MODE.OVERWRITE, 16, bitmap);
        byte[] bytes = label.getCommandBytes();
        // The header holds x 1, y 2, width 2 bytes, height 2 rows and mode 0 for OVERWRITE, and
        // raw bytes follow it.
        String header = "BITMAP 1,2,2,2,0,";
        assertEquals(header, new String(bytes, 0, header.length()));
        // The raw data is inverted against EG: the black left half is 0x00 and the white right
        // half is 0xFF.
        assertEquals(0x00, bytes[header.length()] & 0xFF);
        assertEquals(0xFF, bytes[header.length() + 1] & 0xFF);
    }
}
