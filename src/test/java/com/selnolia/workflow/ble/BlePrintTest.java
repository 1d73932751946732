/*
 * Drives the BlePrintManager singleton against Robolectric's Bluetooth shadows: connecting to a
 * printer, sending print jobs, reacting to disconnects, and picking a printer from the scan
 * dialog. setUp installs a static Arguments mock and a spied React context with a mocked event
 * emitter, so the events the manager sends to JS can be verified. printerPort completes a GATT
 * connection that exposes one writable, notifying characteristic, while waitForPoll and
 * answerReady play the printer's side of the status poll the print loop sends before a job. The
 * print loop writes from another thread, so the helpers sleep until its bytes appear and then idle
 * the main looper.
 */
package com.selnolia.workflow.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selnolia.workflow.R;
import com.selnolia.workflow.ble.callback.BleConnectCallback;
import com.selnolia.workflow.ble.callback.BleGattCallback;
import com.selnolia.workflow.ble.data.BleDevice;
import com.selnolia.workflow.ble.data.ExtraBean;
import com.selnolia.workflow.ble.ui.DeviceSelectDlg;
import com.selnolia.workflow.ble.utils.BluetoothSPUtils;
import com.selnolia.workflow.utils.ContextUtil;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BlePrintTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private MockedStatic<Arguments> arguments;
    private DeviceEventManagerModule.RCTDeviceEventEmitter emitter;
    private BluetoothAdapter adapter;
    private BlePrintManager printer;
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        arguments = mockStatic(Arguments.class);
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        emitter = mock(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        ReactApplicationContext react = spy(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        doReturn(emitter).when(react).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        // The spied context goes into ContextUtil's singleton before the manager is fetched.
        ContextUtil.getInstance().initReactApplicationContext(react);
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth starts on for each test; the first test turns it off briefly.
        shadowOf(adapter).setEnabled(true);
        printer = BlePrintManager.getInstance();
        // The app's screen, where the printer manager shows its messages and dialog.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        arguments.close();
    }

    /**
     * Connects the device as a printer that answers on one port: writes with and without reply, and notifications.
     */
    private static BluetoothGattCharacteristic printerPort(BluetoothDevice device) {
        BluetoothGatt gatt = latestGatt(device);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The port offers both write kinds and notify, matching what the print loop uses for jobs
        // and for the ready answer.
        BluetoothGattCharacteristic port = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(port);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(port);
        // Reporting the connection runs the connect callback, and idling runs whatever it posted
        // to the main looper.
        shadowOf(gatt).notifyConnection(device.getAddress());
        ShadowLooper.idleMainLooper();
        return port;
    }

    private static BluetoothGatt latestGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect attempt adds a GATT object to the device's shadow, so the newest one is
        // last.
        return gatts.get(gatts.size() - 1);
    }

    /**
     * Waits for the print loop to ask the printer for its state.
     */
    private static void waitForPoll(BluetoothGatt gatt) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about 5 seconds, wait for the 1B 21 3F status query; if it
        // never comes the method just returns.
        for (int i = 0; i < 100 && !Arrays.equals(new byte[]{0x1B, 0x21, 0x3F}, shadowOf(gatt).getLatestWrittenBytes()); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void answerReady(BluetoothGatt gatt, BluetoothGattCharacteristic port) throws InterruptedException {
        waitForPoll(gatt);
        // A status byte of 0 means ready.
        port.setValue(new byte[]{0});
        // The change is delivered straight to the manager's GATT callback, as a notification from
        // the printer.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, port);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void printerConnectsTakesAJobInPacketsAndReportsDisconnect() throws Exception {
        // With Bluetooth off the caller hears at once that there is no printer.
        shadowOf(adapter).setEnabled(false);
        BleConnectCallback ready = mock(BleConnectCallback.class);
        printer.checkPrintReady(ready);
        verify(ready).onDeviceConnected(null);
        shadowOf(adapter).setEnabled(true);

        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        BleGattCallback caller = mock(BleGattCallback.class);
        printer.connect(new BleDevice(device), caller);
        BluetoothGattCharacteristic port = printerPort(device);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        verify(caller).onConnectSuccess(any(BleDevice.class), eq(gatt), anyInt());
        // The connected printer is stored as the last connected device.
        assertEquals(MAC, BluetoothSPUtils.getLastConnectDevice().getMac());
        ArgumentCaptor<JavaOnlyMap> status = ArgumentCaptor.forClass(JavaOnlyMap.class);
        verify(emitter).emit(eq(BlePrintManager.BLE_DEVICE_CONNECT_STATUS_EVENT), status.capture());
        // The connect status event carries the printer's MAC as deviceMac.
        assertEquals(MAC, status.getValue().getString("deviceMac"));
        BleConnectCallback connected = mock(BleConnectCallback.class);
        printer.checkPrintReady(connected);
        // With a printer connected, checkPrintReady hands back the current device.
        verify(connected).onDeviceConnected(printer.getCurrentDevice());
        assertEquals(MAC, printer.getCurrentDevice().getMac());

        List<Integer> remaining = Collections.synchronizedList(new ArrayList<>());
        printer.setPrintProgressCallBack((left, isExceptionQuit) -> remaining.add(left));
        // The 45 bytes end with a 9, so the last packet can be told apart from the others.
        byte[] job = new byte[45];
        Arrays.fill(job, (byte) 7);
        job[44] = 9;
        printer.addTask(job, new ExtraBean("tspl", "tspl"));
        // The printer is asked for its state, answers "ready", and the job goes out 20 bytes at a time.
        answerReady(gatt, port);
        // 20-byte packets give 20, 20 and 5 bytes; the last written packet is bytes 40 to 44, four
        // 7s and the 9.
        assertArrayEquals(new byte[]{7, 7, 7, 7, 9}, shadowOf(gatt).getLatestWrittenBytes());
        // The progress callback reports a left count of 1, then 0.
        assertEquals(Arrays.asList(1, 0), remaining);

        // A job the printer refuses ends, and the next one still prints.
        printer.addTask(new byte[]{1}, new ExtraBean("tspl", "tspl"));
        // Both jobs are queued before the first poll is answered.
        printer.addTask(new byte[]{2}, new ExtraBean("tspl", "tspl"));
        waitForPoll(gatt);
        // Writes fail while the ready answer for the first job comes in, so that job ends; success
        // is restored before the next answer.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        port.setValue(new byte[]{0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, port);
        ShadowLooper.idleMainLooper();
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        answerReady(gatt, port);
        // Only the second job's byte goes out after the second ready answer.
        assertArrayEquals(new byte[]{2}, shadowOf(gatt).getLatestWrittenBytes());

        shadowOf(gatt).notifyDisconnection(MAC);
        ShadowLooper.idleMainLooper();
        // On disconnect the status event carries an empty map, and the current device is cleared.
        verify(emitter).emit(BlePrintManager.BLE_DEVICE_CONNECT_STATUS_EVENT, new JavaOnlyMap());
        assertNull(printer.getCurrentDevice());
    }

    @Test
    public void deviceDialogListsScannedPrintersAndConnectsTheOneTapped() {
        // Scan, connect and fine location are granted so that the dialog's scan can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        printer.showDeviceDlg();
        ShadowLooper.idleMainLooper();
        // Showing the dialog tells JS that it is on screen.
        verify(emitter).emit("deviceDlgEvent", JavaOnlyMap.of("deviceDlgShow", true));
        // This device is never given a name, and the list must leave it out.
        BluetoothDevice nameless = adapter.getRemoteDevice("AA:BB:CC:DD:EE:03");
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(device).setName("Label printer");
        for (BluetoothDevice seen : new BluetoothDevice[]{nameless, device}) {
            // Each result goes to every scan callback the manager registered with the LE scanner.
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(seen, null, -50, 0L));
            }
        }
        // Advancing the main looper six seconds runs the dialog's delayed work before the list is
        // read.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        DeviceSelectDlg dialog = printer.deviceSelectDlg;
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view);
        // Only the named printer is listed.
        assertEquals(1, list.getAdapter().getItemCount());
        // Measure and layout make the RecyclerView create its rows; without them getChildAt(0) has
        // nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Tapping the row starts a connection to that printer.
        list.getChildAt(0).performClick();
        // A printer that never answers: once the retries are spent the row no longer shows it connecting.
        for (int attempt = 0; attempt < 4; attempt++) {
            BluetoothGatt gatt = latestGatt(device);
            // Status 133 with a disconnected state fails each attempt; the next attempt makes a
            // new GATT object, hence latestGatt each time.
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.pb_device_connecting).getVisibility());
        // A second tap connects again, and this time printerPort completes the connection.
        list.getChildAt(0).performClick();
        printerPort(device);
        assertEquals("AA:BB:CC:DD:EE:02", BluetoothSPUtils.getLastConnectDevice().getMac());
        // After connecting, the dialog is no longer added.
        assertFalse(dialog.isAdded());
    }
}
