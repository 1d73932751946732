/*
 * Runs Bluetooth LE scanning, connecting and GATT reads, writes, notifications and MTU requests
 * through one shared instance. startScan and stopScan keep at most one platform scan and one
 * timeout running; scanAndConnect stops at the first matching device and hands it to connect. Each
 * device gets a Connection, keyed by MAC, that is itself the GATT callback; it reposts platform
 * callbacks to the main handler, retries failed connects and holds the request in flight. An
 * Operation arms a timeout when it begins, and is then answered, timed out or failed through the
 * connection's single pending slot.
 */
package com.selnolia.workflow.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selnolia.workflow.ble.callback.BleGattCallback;
import com.selnolia.workflow.ble.callback.BleMtuChangedCallback;
import com.selnolia.workflow.ble.callback.BleNotifyCallback;
import com.selnolia.workflow.ble.callback.BleReadCallback;
import com.selnolia.workflow.ble.callback.BleScanAndConnectCallback;
import com.selnolia.workflow.ble.callback.BleScanCallback;
import com.selnolia.workflow.ble.callback.BleWriteCallback;
import com.selnolia.workflow.ble.data.BleDevice;
import com.selnolia.workflow.ble.exception.BleException;
import com.selnolia.workflow.ble.scan.BleScanRuleConfig;
import com.selnolia.workflow.ble.utils.BleLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE central on Android's BluetoothAdapter, BluetoothLeScanner and BluetoothGatt. Every callback
 * is delivered on the main thread.
 */
public class BleManager {
    /**
     * The descriptor that notify writes ENABLE_NOTIFICATION_VALUE to so the device starts sending.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    /**
     * Platform callbacks, timeouts and retries are posted to this main-thread handler, and the
     * posted code is where connection state changes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by MAC address; connect replaces any entry for the same MAC, and an entry leaves the
     * map when its device disconnects or its connect finally fails.
     */
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Default rule until initScanRule replaces it; it supplies the scan time and an optional MAC
     * filter.
     */
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    /**
     * The scan callback now running, or null; scanAndConnect compares against it to ignore results
     * that arrive after its scan was stopped.
     */
    private ScanCallback activeScan;
    private Runnable scanTimeout;
    /**
     * Both start at zero, so by default a failed connect is reported at once without retries.
     */
    private int reConnectCount;
    private long reConnectInterval;
    /**
     * Split write packet size in bytes, 20 by default; zero or less sends the data as one packet.
     */
    private int splitWriteNum = 20;
    /**
     * Connect timeout and per-request timeout, both in milliseconds for Handler.postDelayed.
     */
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without the Bluetooth system service the adapter stays null and isBlueEnable reports
        // false, so scans fail to start.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    /**
     * A connect that fails is retried count more times, interval ms apart.
     */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    /**
     * Bytes a packet when a write is split.
     */
    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(long timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    public boolean isBlueEnable() {
        // Also false before init, while the adapter is null.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Scans for the scan rule's time and hands over every device seen, once each.
     */
    public void scan(final BleScanCallback callback) {
        // Devices seen in this scan by address, in first-seen order, so each is reported once and
        // the finish list keeps that order.
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        boolean started = startScan(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = accept(result, found);
                if (device != null) {
                    callback.onScanning(device);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Runs after the scan rule's timeout with a copy of everything found.
                callback.onScanFinished(new ArrayList<>(found.values()));
            }
        });
        // A scan that cannot start still ends, straight away, with an empty finish call.
        callback.onScanStarted(started);
        if (!started) {
            callback.onScanFinished(new ArrayList<BleDevice>());
        }
    }

    /**
     * Scans until a device that fits the scan rule is seen and connects it; null goes to
     * onScanFinished when none is seen in time.
     */
    public void scanAndConnect(final BleScanAndConnectCallback callback) {
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        boolean started = startScan(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = accept(result, found);
                // The this == activeScan check drops results still queued after stopScan ran, so
                // only the first matching device is connected.
                if (device != null && this == activeScan) {
                    callback.onScanning(device);
                    // The scan and its timeout stop before connecting, so onScanFinished(null)
                    // cannot follow.
                    stopScan();
                    callback.onScanFinished(device);
                    // The scan callback also receives the connect events, since it is passed where
                    // connect expects a BleGattCallback.
                    connect(device, callback);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(null);
            }
        });
        callback.onScanStarted(started);
        if (!started) {
            callback.onScanFinished(null);
        }
    }

    /**
     * Stops a running scan; its finish callback is not called.
     */
    public void cancelScan() {
        stopScan();
    }

    private boolean startScan(ScanCallback scanCallback, final Runnable onTimeout) {
        // Any earlier scan and its timeout are stopped first, so a new scan replaces one still
        // running without that scan's finish callback.
        stopScan();
        // Null when Bluetooth is off or unavailable, which makes the scan report that it did not
        // start.
        BluetoothLeScanner scanner = isBlueEnable() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return false;
        }
        activeScan = scanCallback;
        scanTimeout = new Runnable() {
            @Override
            public void run() {
                stopScan();
                onTimeout.run();
            }
        };
        scanner.startScan(scanCallback);
        // The timeout runnable stops the scan and then calls the caller's finish action; a scan
        // has no other natural end.
        handler.postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
        return true;
    }

    private void stopScan() {
        // Removing the timeout first means a stopped scan cannot report a timeout later.
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        if (activeScan != null) {
            // If Bluetooth was turned off meanwhile there is no scanner to stop, but activeScan is
            // still cleared.
            BluetoothLeScanner scanner = isBlueEnable() ? bluetoothAdapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                scanner.stopScan(activeScan);
            }
            activeScan = null;
        }
    }

    /**
     * The device of a result the first time it is seen and fits the scan rule, else null.
     */
    private BleDevice accept(ScanResult result, Map<String, BleDevice> found) {
        BluetoothDevice device = result.getDevice();
        String mac = scanRuleConfig.getDeviceMac();
        // A result is dropped when its address was already seen or when the rule names a different
        // MAC, compared ignoring case; an empty MAC accepts any device.
        if (found.containsKey(device.getAddress()) || (!TextUtils.isEmpty(mac) && !mac.equalsIgnoreCase(device.getAddress()))) {
            return null;
        }
        BleDevice bleDevice = new BleDevice(device);
        found.put(device.getAddress(), bleDevice);
        return bleDevice;
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        // An existing connection to the same MAC is closed first, which fails any request it had
        // pending, so one Connection per device stays in the map.
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        // onStartConnect is called before connectGatt, so it comes ahead of the connect result.
        callback.onStartConnect();
        connection.connect();
    }

    public void disconnectAllDevice() {
        // Iterates over a copy because disconnect removes entries for devices that are not
        // connected.
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.disconnect();
        }
    }

    public int getConnectState(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        // A device never connected, or already removed, reads as disconnected.
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.state == BluetoothProfile.STATE_CONNECTED) {
                devices.add(connection.bleDevice);
            }
        }
        return devices;
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        Connection connection = connected(bleDevice);
        // Null unless the device is fully connected, meaning service discovery succeeded.
        return connection == null ? null : connection.gatt.getServices();
    }

    public void read(BleDevice bleDevice, String serviceUUID, String characteristicUUID, final BleReadCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUUID, characteristicUUID);
        Operation operation = new Operation() {
            @Override
            void fail(BleException exception) {
                callback.onReadFailure(exception);
            }

            @Override
            void onCharacteristicRead(byte[] value) {
                finish();
                callback.onReadSuccess(value);
            }
        };
        // begin reports a missing connection or characteristic itself; a false from
        // readCharacteristic means the request was not sent, so the operation fails at once
        // instead of waiting for the timeout.
        if (operation.begin(connection, characteristic != null) && !connection.gatt.readCharacteristic(characteristic)) {
            operation.failNow("read refused");
        }
    }

    public void write(BleDevice bleDevice, String serviceUUID, String characteristicUUID, byte[] data, BleWriteCallback callback) {
        write(bleDevice, serviceUUID, characteristicUUID, data, true, callback);
    }

    /**
     * With split the data goes in packets of the split write size, one after the other, each
     * reported as current of total; without it in one packet.
     */
    public void write(BleDevice bleDevice, String serviceUUID, String characteristicUUID, byte[] data, boolean split,
                      final BleWriteCallback callback) {
        final Connection connection = connected(bleDevice);
        final BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUUID, characteristicUUID);
        // Empty data fails before the connection is checked, so this failure wins over not
        // connected.
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "no data"));
            return;
        }
        // Splits into fixed-size packets, e.g. 45 bytes with a size of 20 gives packets of 20, 20
        // and 5; without split the whole array is one packet.
        int size = split && splitWriteNum > 0 ? splitWriteNum : data.length;
        final List<byte[]> packets = new ArrayList<>();
        for (int from = 0; from < data.length; from += size) {
            packets.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + size)));
        }
        new Operation() {
            int sent;

            @Override
            void fail(BleException exception) {
                callback.onWriteFailure(exception);
            }

            @Override
            void onCharacteristicWrite() {
                finish();
                // next increments sent as the packet goes out, so here it is the 1-based number of
                // the packet just confirmed and sent - 1 is its index; e.g. the second of three
                // reports (2, 3, second packet).
                callback.onWriteSuccess(sent, packets.size(), packets.get(sent - 1));
                if (sent < packets.size()) {
                    // The next packet goes out only after the device confirmed the previous one,
                    // and each packet arms a new request timeout.
                    next();
                }
            }

            /**
             * Sends the next packet once the device has taken the one before.
             */
            Operation next() {
                // The connection and characteristic were looked up once for the whole write, so
                // every packet goes to the same characteristic, and begin can only refuse the
                // first packet.
                if (begin(connection, characteristic != null)) {
                    characteristic.setValue(packets.get(sent++));
                    if (!connection.gatt.writeCharacteristic(characteristic)) {
                        failNow("write refused");
                    }
                }
                return this;
            }
        }.next();
    }

    public void notify(BleDevice bleDevice, String serviceUUID, String characteristicUUID, final BleNotifyCallback callback) {
        final Connection connection = connected(bleDevice);
        final BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUUID, characteristicUUID);
        Operation operation = new Operation() {
            @Override
            void fail(BleException exception) {
                callback.onNotifyFailure(exception);
            }

            @Override
            void onDescriptorWrite() {
                finish();
                // The callback is stored by characteristic UUID only after the device accepted the
                // descriptor write; a second notify on the same UUID replaces the first.
                connection.notifyCallbacks.put(characteristic.getUuid(), callback);
                callback.onNotifySuccess();
            }
        };
        if (!operation.begin(connection, characteristic != null)) {
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // setCharacteristicNotification turns on delivery on this side; the descriptor write below
        // is what asks the device to send.
        if (!connection.gatt.setCharacteristicNotification(characteristic, true)) {
            operation.failNow("notify refused");
        } else if (descriptor == null) {
            // Nothing to configure on the device: the notifications already come.
            operation.onDescriptorWrite();
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!connection.gatt.writeDescriptor(descriptor)) {
                operation.failNow("notify refused");
            }
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, final BleMtuChangedCallback callback) {
        Connection connection = connected(bleDevice);
        Operation operation = new Operation() {
            @Override
            void fail(BleException exception) {
                callback.onSetMTUFailure(exception);
            }

            @Override
            void onMtuChanged(int mtu, int status) {
                finish();
                // A failing status reaches the failure callback as a GATT error with that status,
                // rather than through the timeout.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onMtuChanged(mtu);
                } else {
                    callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status));
                }
            }
        };
        // MTU needs no characteristic, so begin is given true for found.
        if (operation.begin(connection, true) && !connection.gatt.requestMtu(mtu)) {
            operation.failNow("mtu refused");
        }
    }

    private Connection connected(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        // Only a Connection whose services were discovered counts; a connecting or disconnecting
        // one is treated as missing.
        return connection != null && connection.state == BluetoothProfile.STATE_CONNECTED ? connection : null;
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String serviceUUID, String characteristicUUID) {
        // UUID.fromString throws IllegalArgumentException for a malformed string, but only when
        // there is a connection to look it up on.
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(serviceUUID));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUUID));
    }

    /**
     * One GATT request waiting for its answer; the device takes one at a time.
     */
    private abstract class Operation implements Runnable {
        /**
         * Set by begin and used by finish to clear the connection's pending slot.
         */
        private Connection connection;

        /**
         * False, after the failure is reported, when there is no connected device or no such
         * characteristic.
         */
        boolean begin(Connection connection, boolean found) {
            if (connection == null) {
                fail(new BleException(BleException.ERROR_CODE_OTHER, "device not connected"));
                return false;
            }
            if (!found) {
                fail(new BleException(BleException.ERROR_CODE_OTHER, "characteristic not found"));
                return false;
            }
            this.connection = connection;
            // Claims the connection's single pending slot, where answer, close and onMtuChanged
            // look for the request to complete.
            connection.pending = this;
            // The timeout is the Operation itself: run fails it after operateTimeout ms, 5000 by
            // default, unless finish removes it first.
            handler.postDelayed(this, operateTimeout);
            return true;
        }

        void finish() {
            handler.removeCallbacks(this);
            // Clears the slot only if this is still the pending request, so a late finish cannot
            // clear a newer one.
            if (connection.pending == this) {
                connection.pending = null;
            }
        }

        void failNow(String description) {
            // finish comes before fail so the slot is free again when the caller's failure
            // callback starts a new request.
            finish();
            fail(new BleException(BleException.ERROR_CODE_GATT, description));
        }

        @Override
        public void run() {
            // The timeout path, in the same order as failNow but with a timeout error code.
            finish();
            fail(new BleException(BleException.ERROR_CODE_TIMEOUT, "timeout"));
        }

        abstract void fail(BleException exception);

        /**
         * No-op defaults: each request type overrides only the reply it waits for.
         */
        void onCharacteristicRead(byte[] value) {
        }

        void onCharacteristicWrite() {
        }

        void onDescriptorWrite() {
        }

        void onMtuChanged(int mtu, int status) {
        }
    }

    /**
     * One device's GATT link; it is both the callback given to connectGatt and the Runnable posted
     * as the connect timeout.
     */
    private class Connection extends BluetoothGattCallback implements Runnable {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        /**
         * Notify callbacks by characteristic UUID; notify fills them and onCharacteristicChanged
         * reads them on the callback thread.
         */
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new LinkedHashMap<>();
        BluetoothGatt gatt;
        /**
         * Becomes CONNECTED after service discovery, DISCONNECTING on a requested disconnect and
         * DISCONNECTED in close.
         */
        int state = BluetoothProfile.STATE_CONNECTING;
        /**
         * Retries used so far; it is never reset, so reConnectCount bounds the retries over this
         * Connection's whole life.
         */
        int retries;
        /**
         * Set by disconnect; it stops retries and is passed to onDisConnected.
         */
        boolean activeDisconnect;
        Operation pending;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        void connect() {
            state = BluetoothProfile.STATE_CONNECTING;
            // autoConnect false makes a direct connect attempt, and the LE transport is requested
            // explicitly.
            gatt = bleDevice.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            // The connect timeout is the Connection itself, removed once services are discovered
            // or the connection closes.
            handler.postDelayed(this, connectOverTime);
        }

        /**
         * The connect timed out.
         */
        @Override
        public void run() {
            // Discovery success moves the state on, so the timeout acts only while the device is
            // still connecting.
            if (state == BluetoothProfile.STATE_CONNECTING) {
                failed(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timeout"));
            }
        }

        void disconnect() {
            activeDisconnect = true;
            // A connected link is torn down through gatt.disconnect and finished in
            // onConnectionStateChange; otherwise it is closed and dropped at once, with no
            // onDisConnected call.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                state = BluetoothProfile.STATE_DISCONNECTING;
                gatt.disconnect();
            } else {
                close();
                connections.remove(bleDevice.getMac());
            }
        }

        void close() {
            handler.removeCallbacks(this);
            if (pending != null) {
                // A request still waiting is failed now rather than left to its timeout.
                pending.failNow("disconnected");
            }
            if (gatt != null) {
                gatt.close();
            }
            state = BluetoothProfile.STATE_DISCONNECTED;
        }

        private void failed(BleException exception) {
            close();
            // A retry is scheduled only while retries remain and no disconnect was requested; e.g.
            // with setReConnectCount(2, 1000) a device that keeps failing is tried three times,
            // 1000 ms after each failure, before onConnectFail.
            if (retries < reConnectCount && !activeDisconnect) {
                retries++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retry is skipped if connect has replaced this Connection or it was
                        // removed meanwhile.
                        if (connections.get(bleDevice.getMac()) == Connection.this) {
                            connect();
                        }
                    }
                }, reConnectInterval);
                return;
            }
            connections.remove(bleDevice.getMac());
            callback.onConnectFail(bleDevice, exception);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A link up with success starts service discovery; the device counts as
                    // connected once onServicesDiscovered succeeds.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!gatt.discoverServices()) {
                            failed(new BleException(BleException.ERROR_CODE_GATT, "discover services refused"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        // A drop while still connecting counts as a failed attempt and may be
                        // retried; a later drop ends the connection, and close's DISCONNECTED
                        // state keeps a repeated event from reporting onDisConnected again.
                        if (state == BluetoothProfile.STATE_CONNECTING) {
                            failed(new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status));
                        } else if (state != BluetoothProfile.STATE_DISCONNECTED) {
                            close();
                            connections.remove(bleDevice.getMac());
                            callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Discovery results arriving after close or a connect timeout are ignored.
                    if (state != BluetoothProfile.STATE_CONNECTING) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failed(new BleException(BleException.ERROR_CODE_GATT, "discover services status " + status));
                        return;
                    }
                    // Cancels the connect timeout now that the link is usable.
                    handler.removeCallbacks(Connection.this);
                    state = BluetoothProfile.STATE_CONNECTED;
                    callback.onConnectSuccess(bleDevice, gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            answer(status, new Runnable() {
                @Override
                public void run() {
                    pending.onCharacteristicRead(value);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            answer(status, new Runnable() {
                @Override
                public void run() {
                    pending.onCharacteristicWrite();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            answer(status, new Runnable() {
                @Override
                public void run() {
                    pending.onDescriptorWrite();
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike answer, the status goes to the request itself, which decides success
                    // or failure; a read, write or notify request waiting here ignores it through
                    // its no-op default.
                    if (pending != null) {
                        pending.onMtuChanged(mtu, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Looked up on the callback thread; only characteristics enabled through notify have
            // an entry, so changes to others are ignored.
            final BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            final byte[] value = characteristic.getValue();
            if (notifyCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyCallback.onCharacteristicChanged(value);
                    }
                });
            }
        }

        /**
         * Answers the request in flight when the device replied; a reply to a request that another
         * has replaced since is dropped.
         */
        private void answer(final int status, final Runnable success) {
            // The request is taken when the reply arrives and compared again after the post, so a
            // request that timed out or failed in between gets no second result.
            final Operation operation = pending;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (operation == null || pending != operation) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        success.run();
                    } else {
                        // A status other than success fails the request with that status instead
                        // of running its success path.
                        pending.failNow("gatt status " + status);
                    }
                }
            });
        }
    }
}
