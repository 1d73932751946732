package com.selnolia.workflow.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selnolia.workflow.ble.callback.BleConnectCallback;
import com.selnolia.workflow.ble.callback.BleGattCallback;
import com.selnolia.workflow.ble.data.BleDevice;
import com.selnolia.workflow.ble.data.ExtraBean;
import com.selnolia.workflow.ble.utils.BluetoothSPUtils;
import com.selnolia.workflow.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BlePrintTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    @Test
    public void printerConnectsTakesAJobInPacketsAndReportsDisconnect() throws Exception {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = mock(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        ReactApplicationContext react = spy(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        doReturn(emitter).when(react).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        ContextUtil.getInstance().initReactApplicationContext(react);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BlePrintManager printer = BlePrintManager.getInstance();
        // The app's screen, where the printer manager shows its messages.
        org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup();

        try (MockedStatic<Arguments> arguments = mockStatic(Arguments.class)) {
            arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
            // With Bluetooth off the caller hears at once that there is no printer.
            shadowOf(adapter).setEnabled(false);
            BleConnectCallback ready = mock(BleConnectCallback.class);
            printer.checkPrintReady(ready);
            verify(ready).onDeviceConnected(null);
            shadowOf(adapter).setEnabled(true);

            BluetoothDevice device = adapter.getRemoteDevice(MAC);
            BleGattCallback caller = mock(BleGattCallback.class);
            printer.connect(new BleDevice(device), caller);
            BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic port = new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(port);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(port);
            shadowOf(gatt).notifyConnection(MAC);
            ShadowLooper.idleMainLooper();
            verify(caller).onConnectSuccess(any(BleDevice.class), eq(gatt), anyInt());
            assertEquals(MAC, BluetoothSPUtils.getLastConnectDevice().getMac());
            ArgumentCaptor<JavaOnlyMap> status = ArgumentCaptor.forClass(JavaOnlyMap.class);
            verify(emitter).emit(eq(BlePrintManager.BLE_DEVICE_CONNECT_STATUS_EVENT), status.capture());
            assertEquals(MAC, status.getValue().getString("deviceMac"));

            List<Integer> remaining = Collections.synchronizedList(new ArrayList<>());
            printer.setPrintProgressCallBack((left, isExceptionQuit) -> remaining.add(left));
            byte[] job = new byte[45];
            Arrays.fill(job, (byte) 7);
            job[44] = 9;
            printer.addTask(job, new ExtraBean("tspl", "tspl"));
            // The printer is asked for its state, answers "ready", and the job goes out 20 bytes at a time.
            for (int i = 0; i < 100 && !Arrays.equals(new byte[]{0x1B, 0x21, 0x3F}, shadowOf(gatt).getLatestWrittenBytes()); i++) {
                Thread.sleep(50);
            }
            ShadowLooper.idleMainLooper();
            port.setValue(new byte[]{0});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, port);
            ShadowLooper.idleMainLooper();
            assertArrayEquals(new byte[]{7, 7, 7, 7, 9}, shadowOf(gatt).getLatestWrittenBytes());
            assertEquals(Arrays.asList(1, 0), remaining);

            shadowOf(gatt).notifyDisconnection(MAC);
            ShadowLooper.idleMainLooper();
            verify(emitter).emit(BlePrintManager.BLE_DEVICE_CONNECT_STATUS_EVENT, new JavaOnlyMap());
            assertNull(printer.getCurrentDevice());
        }
    }
}
