/*
 * Drives Bluetooth LE printing for a React Native app through one shared BlePrintManager. Callers
 * queue raw print jobs with addTask, and a loop on a single-thread executor keeps writing a
 * printer status query while jobs remain. The printer's reply arrives on the notify subscription
 * made after connecting, and a "00" reply takes the next job from the queue and writes it in
 * chunks; write progress toggles isPrinting so polling pauses during a transfer. With no device,
 * operations reconnect to the last device saved in local storage or open a selection dialog, and
 * connection changes go to JavaScript as device events and to one pending BleConnectCallback.
 */
package com.selnolia.workflow.ble;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selnolia.workflow.ble.callback.BleConnectCallback;
import com.selnolia.workflow.ble.callback.BleGattCallback;
import com.selnolia.workflow.ble.callback.BleMtuChangedCallback;
import com.selnolia.workflow.ble.callback.BleNotifyCallback;
import com.selnolia.workflow.ble.callback.BleReadCallback;
import com.selnolia.workflow.ble.callback.BleScanAndConnectCallback;
import com.selnolia.workflow.ble.callback.BleWriteCallback;
import com.selnolia.workflow.ble.callback.PrintProgressCallback;
import com.selnolia.workflow.ble.data.BleDevice;
import com.selnolia.workflow.ble.data.ExtraBean;
import com.selnolia.workflow.ble.data.LastDeviceBean;
import com.selnolia.workflow.ble.data.WriteBleCharacteristic;
import com.selnolia.workflow.ble.exception.BleException;
import com.selnolia.workflow.ble.scan.BleScanRuleConfig;
import com.selnolia.workflow.ble.ui.DeviceSelectDlg;
import com.selnolia.workflow.ble.utils.BleLog;
import com.selnolia.workflow.ble.utils.BluetoothSPUtils;
import com.selnolia.workflow.ble.utils.DeviceUtils;
import com.selnolia.workflow.ble.utils.HexUtil;
import com.selnolia.workflow.utils.ContextUtil;
import com.selnolia.workflow.utils.HandlerUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙打印管理
 */
public class BlePrintManager {
    /**
     * Also serves as the initialized marker: connectStatusCheck throws until initBle sets it, so
     * every operation that checks the connection fails before initialization.
     */
    public static Application appContext;//全局变量，在initBle中初始化

    /**
     * 蓝牙连接状态的事件名称
     */
    public static final String BLE_DEVICE_CONNECT_STATUS_EVENT = "bleDevicesConnectStatusEvent";
    /**
     * Copied from each task's ExtraBean in addTask, so it replaces the tspl default for all later
     * tasks, not only the one being added.
     */
    String mDeviceProtocol = "tspl";//打印的协议
    /**
     * Chooses the status query bytes in getDeviceStatus: "cpcl" selects one command, and "tspl" or
     * any other value selects the other. It is set on every addTask call, so the latest task
     * decides how the printer is polled.
     */
    String mDeviceStateProtocol = "tspl";//获取状态的协议
    /**
     * Each element is one whole print job. Only the notify callback removes jobs, one at a time
     * after a "00" status reply; the polling loop just runs while it is non-empty.
     */
    private LinkedBlockingQueue<byte[]> printQueue = new LinkedBlockingQueue<>();
    /**
     * A single worker thread, so together with isPrintThreadStart at most one polling loop runs at
     * a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // 当前 Activity
    private AppCompatActivity mCurrentActivity;
    /**
     * Set in startProcessing and cleared when the loop ends or a disconnect is handled, which lets
     * the next addTask or connection submit a fresh loop.
     */
    private volatile boolean isPrintThreadStart = false;//是否已经开始启动打印
    /**
     * Set true when the notify callback takes a job and kept true while write progress reports
     * current below total; it goes false once current reaches total. While true the loop skips
     * status polling and rechecks every 500 ms.
     */
    private volatile boolean isPrinting = false;//打印机是否正在打印中
    /**
     * Set from each status reply, true for "00" and false for anything else, and cleared on
     * disconnect.
     */
    private volatile boolean isDeviceOK = false;//打印机是否正常

    private ConcurrentHashMap<String, BleConnectCallback> mBleConnectCallbackMap = new ConcurrentHashMap<>();
    /**
     * The single pending checkPrintReady caller waiting for a reconnect. It is invoked once, with
     * the device on connect or null on disconnect, and then cleared; a newer checkPrintReady call
     * replaces one that has not fired yet.
     */
    private BleConnectCallback mLastBleConnectCallback = null;
    /**
     * Raised when the device lacks a needed write characteristic; the polling loop shows a toast,
     * clears it and stops.
     */
    private volatile boolean deviceError = false;
    /**
     * Status queries sent without an answer. Reset by addTask, by any notify reply and when there
     * is no device. Once it passes 30, roughly 15 seconds of unanswered polls at 500 ms each, the
     * loop stops with a toast.
     */
    private volatile int getStatusCount = 0;

    /**
     * In-memory copy of the last connected device persisted through BluetoothSPUtils, loaded
     * lazily by getLastConnectDevice.
     */
    private LastDeviceBean mLastConnectDevice;
    /**
     * The connected printer, null when none. Set by onConnectStatus or when autoConnectDevice
     * finds the saved device already connected; cleared by a handled disconnect or by Bluetooth
     * switching off.
     */
    private BleDevice currentDevice;
    private PrintProgressCallback mPrintProgressCallBack;
    private String toConnectingDeviceMac;//现在正在连接的设备mac，断开回调只处理该设备

    //单例模式-单例持有类 SingletonHolder
    private static class SingletonHolder {
        /**
         * Built when the holder class is first initialized by getInstance; JVM class
         * initialization makes this lazy and run only once without explicit locking.
         */
        private static final BlePrintManager INSTANCE = new BlePrintManager();
    }

    //构造方法
    private BlePrintManager() {
    }

    //获得单例对象
    public static BlePrintManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 初始化蓝牙库
     *
     * @param application getApplicationContext()
     */
    public void initBle(Application application) {
        // Must be assigned before the two register calls below, which both register through it.
        appContext = application;
        BleManager.getInstance().init(application);
        // Connection defaults: 3 reconnect attempts 5000 ms apart, a split write size of 20, and
        // 5000 ms connect and operation timeouts.
        BleManager.getInstance()
                .enableLog(false)
                .setReConnectCount(3, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(5000)
                .setOperateTimeout(5000);

        // The default scan rule sets only a 5000 ms timeout; autoConnectDevice later passes its
        // own MAC-targeted rule to the same initScanRule call.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(5000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);

        registerActivityLifecycleCallbacks();
        registerBluetoothState();
    }

    private boolean hasRegisterBroadcast = false;

    //注册蓝牙状态广播
    private void registerBluetoothState() {
        // The receiver lives on the application context, so a repeated initBle call must not
        // register it a second time.
        if(hasRegisterBroadcast){
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        appContext.registerReceiver(bluetoothReceiver, filter);
        hasRegisterBroadcast = true;
    }

    //广播监听
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only a full switch-off is handled: every connection is dropped, currentDevice
                // cleared and JavaScript sent an event without device fields. Switching Bluetooth
                // back on reconnects nothing by itself.
                if (state == BluetoothAdapter.STATE_OFF) {
                    BleLog.i("广播,蓝牙已关闭");
                    BleManager.getInstance().disconnectAllDevice();
                    currentDevice = null;
                    sendEventToRn(null);
                }
            }
        }
    };

    /**
     * 添加打印任务
     * @param byteData
     */
    public void addTask(byte[] byteData, ExtraBean extraBean) {
        // A new task restarts the unanswered-poll budget, so a loop that gave up gets 30 more
        // polls.
        getStatusCount = 0;
        // Null data or a missing ExtraBean drops the task silently: nothing is queued and no
        // progress is reported.
        if (byteData == null) return;
        if(extraBean == null){
            //没传extraBean的情况，直接返回
            return;
        }
        mDeviceProtocol = extraBean.getProtocol(); //通过extraBean获取打印构建时使用的协议
        mDeviceStateProtocol = extraBean.getStateProtocol();
        // The result is ignored: with no device this starts an asynchronous reconnect, and the job
        // is still queued so the loop can send it once a device appears.
        connectStatusCheck();//检测蓝牙是否已经连接好，没有连接会走自动重连逻辑
        BleLog.i("addTask,添加任务");
        BleLog.i("addTask,添加任务协议"+mDeviceProtocol);
        BleLog.i("addTask,添加任务协议 mDeviceStateProtocol:"+mDeviceStateProtocol);
        printQueue.offer(byteData);//加入打印队列
        BleLog.d("节点：添加任务到打印队列了,当前任务数："+byteData.length+" 时间："+ BleLog.formatDateMSeconds(new Date()));
        BleLog.i("addTask,添加任务成功,当前任务数量："+printQueue.size());
        //开启自动打印线程
        startProcessing();
        //更新打印进度
        updatePrintProgress(false);
    }

    //任务开启逻辑
    private synchronized void startProcessing() {
        // synchronized plus this flag keeps a second addTask from submitting another loop while
        // one is running.
        if (isPrintThreadStart) return;
        BleLog.i("startProcessing,开始队列处理");
        isPrintThreadStart = true;
        // The loop only sends status queries; jobs are written from the notify callback. Example
        // with one job and an idle printer: a poll goes out, the reply "00" takes the job and sets
        // isPrinting, the queue is now empty, so the loop ends at its next condition check.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //循环处理！！！
                    while (!printQueue.isEmpty()) {
                        // Waits for a reconnect started elsewhere, sleeping 1 s and rechecking for
                        // as long as jobs remain.
                        if (currentDevice == null) {
                            BleLog.i("startProcessing,currentDevice为空");
                            Thread.sleep(1000);
                            continue;
                        }

                        int connectState = BleManager.getInstance().getConnectState(currentDevice);
                        // The flags are reset and progress is reported with isExceptionQuit
                        // true; queued jobs stay in the queue.
                        if (connectState == BluetoothProfile.STATE_DISCONNECTED || connectState == BluetoothProfile.STATE_DISCONNECTING) {
                            BleLog.i("startProcessing,设备已经断开");
                            isPrintThreadStart = false;
                            isDeviceOK = false;
                            isPrinting = false;
                            //更新打印进度渲染数据提交
                            updatePrintProgress(true);
                            break;
                        }

                        // deviceError is consumed here so the next loop does not stop at once.
                        if (deviceError) {
                            showToast("打印机状态异常，请检查打印机");
                            BleLog.i("startProcessing,打印机状态异常 deviceError");
                            deviceError = false;
                            break;
                        }

                        // No polling during a transfer, so a status reply cannot start a second
                        // job while one is still being written.
                        if (isPrinting) {
                            BleLog.i("startProcessing,正在打印不需要获取状态");
                            Thread.sleep(500);
                            continue;
                        }

                        try {
                            BleLog.i("startProcessing,获取打印机状态");
                            // Returning skips the rest of the loop; the finally block still clears
                            // isPrintThreadStart, and queued jobs wait until a new addTask or
                            // connection starts the loop again.
                            if (getStatusCount > 30) {
                                showToast("打印机状态异常，请检查打印机");
                                BleLog.i("startProcessing,获取打印机状态超过30次，不再获取");
                                return;
                            }
                            //getDeviceStatus()会走到远端的回调onCharacteristicChanged（）
                            BlePrintManager.getInstance().getDeviceStatus();
                            getStatusCount++;
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit path, whether normal end, break, return or exception, so
                    // a later startProcessing can submit a new loop.
                    isPrintThreadStart = false;
                }
            }
        });
    }

    //读硬件数据
    private void readData() {
        // Returns early, possibly after starting a reconnect, when there is no device.
        boolean connectFlag = connectStatusCheck();
        if (!connectFlag) return;
        //判断设备是否支持读
        final WriteBleCharacteristic writeBleCharacteristic = DeviceUtils.filterWriteCharacteristic(currentDevice, 1);
        if(writeBleCharacteristic.isValid()) {
            BleManager.getInstance().read(
                    currentDevice,
                    writeBleCharacteristic.getServiceUUID(),
                    writeBleCharacteristic.getCharacteristicUUID(),
                    new BleReadCallback() {

                        @Override
                        public void onReadSuccess(byte[] data) {
                            BleLog.i("readData,onReadSuccess: " + HexUtil.encodeHexStr(data));
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            BleLog.i("readData,读数据失败: " + exception.getDescription());
                            showToast("读数据失败");
                        }
                    });
        }else{
            //设备不支持读
            BleLog.i("readData,设备不支持读操作");
            showToast("设备不支持读操作");
        }

    }

    //获取设备状态
    public void getDeviceStatus() {

        // With no device the poll counter is reset, so waiting for a reconnect does not use up the
        // 30-poll budget.
        if (currentDevice == null) {
            getStatusCount = 0;
            return;
        }

        BleLog.i("getDeviceStatus,currentDevice=" + currentDevice.getName());
        byte[] data = HexUtil.hexStringToBytes("1B68");
        // The initial value equals the cpcl branch; tspl and any unknown protocol share the second
        // query.
        if(mDeviceStateProtocol.equals("cpcl")){
            data = HexUtil.hexStringToBytes("1B68");
        }else if(mDeviceStateProtocol.equals("tspl")){
            data = HexUtil.hexStringToBytes("1B213F");
        }else{
            data = HexUtil.hexStringToBytes("1B213F");
        }
        // The write result is only logged; the printer's answer comes back through the
        // subscription made by notifyData, not through this callback.
        final WriteBleCharacteristic writeBleCharacteristic = DeviceUtils.filterWriteCharacteristic(currentDevice, 2);
        if(writeBleCharacteristic.isValid()) {
            BleManager.getInstance().write(
                    currentDevice,
                    writeBleCharacteristic.getServiceUUID(),
                    writeBleCharacteristic.getCharacteristicUUID(),
                    data,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            BleLog.i("getDeviceStatus,onWriteSuccess:" + current + " " + total + " " + HexUtil.encodeHexStr(justWrite));
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            BleLog.i("getDeviceStatus,onWriteFailure:" + exception + " " + exception.getDescription());
                        }
                    });
        }else{
            BleLog.i("getDeviceStatus,未获取到写特征");
            // deviceError makes the polling loop stop with a toast on its next pass.
            deviceError=true;
            getStatusCount = 0;
        }
    }

    //写硬件数据
    private void writeData(byte[] data) {
        // Called from the notify callback with a job already removed from the queue and isPrinting
        // already set.
        boolean connectFlag = connectStatusCheck();
        if (!connectFlag) return;
        //判断设备是否支持写
        final WriteBleCharacteristic writeBleCharacteristic = DeviceUtils.filterWriteCharacteristic(currentDevice, 3);
        if(writeBleCharacteristic.isValid()) {
            // Progress arrives as current of total; isPrinting stays true until current reaches
            // total or a packet fails, so the polling loop resumes status queries only after the
            // job has ended.
            BleManager.getInstance().write(
                    currentDevice,
                    writeBleCharacteristic.getServiceUUID(),
                    writeBleCharacteristic.getCharacteristicUUID(),
                    data,
                    true,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            BleLog.i("writeData,onWriteSuccess:" + current + " " + total + " ");
                            if (current >= total) {
                                isPrinting = false;
                            } else {
                                isPrinting = true;
                            }
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            BleLog.i("writeData,onWriteFailure:" + exception + " " + exception.getDescription());
                            isPrinting = false;
                        }
                    });
        }else{
            //未获取到写特征
            BleLog.i("writeData 设备不支持写，未获取到写特征");
            // Without a write characteristic the printer is treated as unusable: deviceError stops
            // the loop and every connection is dropped.
            deviceError=true;
            showToast("设备连接异常，请检查打印机");
            BleManager.getInstance().disconnectAllDevice();
        }
    }

    //订阅硬件数据
    private void notifyData() {
        // Called from onConnectStatus and from autoConnectDevice; the callback registered here is
        // what actually starts each print job.
        boolean connectFlag = connectStatusCheck();
        if (!connectFlag) return;
        //判断设备是否支持订阅
        final WriteBleCharacteristic writeBleCharacteristic = DeviceUtils.filterWriteCharacteristic(currentDevice, 4);
        if(writeBleCharacteristic.isValid()) {
            BleManager.getInstance().notify(
                    currentDevice,
                    writeBleCharacteristic.getServiceUUID(),
                    writeBleCharacteristic.getCharacteristicUUID(),
                    new BleNotifyCallback() {

                        @Override
                        public void onNotifySuccess() {
                            BleLog.i("notifyData,onNotifySuccess");
                        }

                        @Override
                        public void onNotifyFailure(final BleException exception) {
                            BleLog.i("notifyData,onNotifyFailure:" + exception.getDescription());
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // Any reply counts as an answer, so the unanswered-poll count restarts
                            // even when the status is not "00".
                            getStatusCount = 0;
                            String resultStr = HexUtil.encodeHexStr(data);
                            BleLog.i("notifyData,onCharacteristicChanged:" + resultStr);
                            // Only the exact hex "00" means ready; any other reply marks the
                            // device not OK and leaves the queue untouched, so the loop keeps
                            // polling.
                            if (resultStr.equals("00")) {
                                BleLog.i("notifyData,onCharacteristicChanged:打印机状态正确");
                                try {
                                    isDeviceOK = true;
                                    if (isPrinting) {
                                        BleLog.i("notifyData,onCharacteristicChanged:正在传输数据，等待任务结束");
                                    } else if (!printQueue.isEmpty()) {
                                        // Set before writeData so the polling loop stops sending
                                        // queries while the job goes out.
                                        isPrinting = true;
                                        byte[] dataTask = printQueue.take();
                                        BleLog.i("notifyData,开始打印任务，取出一个任务");
                                        BleLog.d("节点：打印传输开始 时间："+ BleLog.formatDateMSeconds(new Date()));
                                        writeData(dataTask);
                                        BleLog.i("notifyData,发送指令,剩余任务数量："+printQueue.size());
                                    } else {
                                        BleLog.i("startProcessing,开始打印任务 任务为空");
                                    }
                                    //更新打印进度渲染数据提交
                                    updatePrintProgress(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                isDeviceOK = false;
                            }

                        }
                    });
        }else{
            //未获取到订阅特征
            BleLog.i("notifyData,设备不支持订阅notify");
            showToast("设备连接异常，请检查打印机");
            BleManager.getInstance().disconnectAllDevice();
        }
    }

    /**
     * 自动重连上次连接的设备
     */
    private void autoConnectDevice() {
        // Uses the memory copy if present, otherwise loads from storage.
        LastDeviceBean lastDevice = getLastConnectDevice();//本地缓存的上次打印的设备
        // No saved device: the user is asked to pick one in the dialog, and any pending
        // checkPrintReady callback stays stored until onConnectStatus or onDisConnectStatus
        // answers it.
        if (lastDevice == null || TextUtils.isEmpty(lastDevice.getMac())) {
            BleLog.i("autoConnectDevice 没有上次连接的设备");
            showToast("没有上次连接的设备");
            showDeviceDlg();
            BleLog.i("autoConnectDevice 弹框去连接设备");
            return;
        }

        //判断蓝牙本地是否已经有连接上的设备
        final List<BleDevice> bleDevices = BleManager.getInstance().getAllConnectedDevice();
        // If the saved MAC is already among connected devices it is adopted without scanning, and
        // the steps of a fresh connection run here: pending callback, persistence, notify
        // subscription and the polling loop.
        if (bleDevices != null && !bleDevices.isEmpty()) {//看已连接的设备中是否有上次的设备
            BleLog.i("autoConnectDevice 设备已经有连接的设备");
            for (BleDevice device : bleDevices) {
                if (lastDevice.getMac().equals(device.getMac())) {//当前连接的设备和上次连接的设备一样，就不用连接了
                    currentDevice = device;
                    //本地持有一个callback！！！
                    if(mLastBleConnectCallback != null){
                        mLastBleConnectCallback.onDeviceConnected(device);
                        mLastBleConnectCallback = null;
                    }
                    BleLog.i("autoConnectDevice 连接的设备正是上次连接的设备,不用重新连接直接打印");
                    setLastConnectDevice(new LastDeviceBean(device.getMac(), device.getName()));
                    //订阅通知
                    notifyData();
                    //直接开启打印任务
                    startProcessing();
                    return;
                }
            }
        }


        showToast("开始自动连接打印机");
        BleLog.i("autoConnectDevice 有上次设备,开始直接连接");
        final String mac = lastDevice.getMac();
        // Recorded so onDisConnected below reacts only to this device and ignores disconnects from
        // others.
        toConnectingDeviceMac = lastDevice.getMac();
        // Scan rule limited to the saved MAC with auto-connect on, replacing the default rule
        // given to initScanRule in initBle.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(5000)
                .setAutoConnect(true)
                .setDeviceMac(mac)
                .build();
        // Reapplies the same connection settings as initBle before scanning.
        BleManager.getInstance().setReConnectCount(3, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(5000)
                .setOperateTimeout(5000);
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {

            @Override
            public void onScanFinished(BleDevice scanResult) {
                // A null result is treated as the saved device not being found, so the user is
                // asked to choose one.
                if (scanResult != null) {
                    BleLog.i("autoConnectDevice onScanFinished scanResult=" + scanResult.getMac() + " name=" + scanResult.getName());
                } else {
                    BleLog.i("autoConnectDevice onScanFinished scanResult=null");
                    showToast("自动连接打印机失败");
                    showDeviceDlg();
                }
            }

            @Override
            public void onStartConnect() {
                BleLog.i("autoConnectDevice onStartConnect");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                BleLog.i("autoConnectDevice onConnectFail:" + exception.getDescription());
                showToast("自动连接打印机失败");
                showDeviceDlg();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                BleLog.i("autoConnectDevice onConnectSuccess:" + bleDevice.getName() + " " + bleDevice.getMac());
                // onConnectStatus sets currentDevice, persists the device, subscribes and fires
                // the pending callback, all before the polling loop is started.
                onConnectStatus(bleDevice);
                showToast("自动连接设备成功");
                setLastConnectDevice(new LastDeviceBean(bleDevice.getMac(), bleDevice.getName()));
                notifyData();
                startProcessing();

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, final BleDevice device, BluetoothGatt gatt, int status) {
                BleLog.i("autoConnectDevice onDisConnected");
                // Filtering by MAC keeps the disconnect of an earlier device from clearing the
                // state of the newly connected one.
                if(device.getMac().equals(toConnectingDeviceMac)) {
                    BleLog.i("autoConnectDevice onDisConnected 11");
                    onDisConnectStatus(device,status);
                }
            }

            @Override
            public void onScanStarted(boolean success) {
                BleLog.i("autoConnectDevice onScanStarted success=" + success);
            }

            @Override
            public void onScanning(BleDevice result) {
                BleLog.i("autoConnectDevice onScanFinished scanResult=" + result.getMac() + " name=" + result.getName());
            }
        });
    }

    /**
     * 连接设备
     *
     * @param bleDevice
     */
    public void connect(final BleDevice bleDevice, final BleGattCallback bleGattCallback) {
        // Set before connecting so the disconnect filter below matches this device rather than an
        // earlier one.
        toConnectingDeviceMac = bleDevice.getMac();
        BleLog.i("connect,开始连接设备:" + bleDevice.getName() + " " + bleDevice.getMac());
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                BleLog.i("connect,onStartConnect");
                bleGattCallback.onStartConnect();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                BleLog.i("connect,onConnectFail:" + exception.getDescription());
                bleGattCallback.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                BleLog.i("connect,onConnectSuccess:" + bleDevice.getName() + " " + bleDevice.getMac());
                // The caller's callback runs before onConnectStatus, so at that moment
                // currentDevice may still be the old value or null.
                bleGattCallback.onConnectSuccess(bleDevice, gatt, status);
                onConnectStatus(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, final BleDevice device, BluetoothGatt gatt, int status) {
                BleLog.i("connect,onDisconnected:" + device.getName() + " " + device.getMac());
                bleGattCallback.onDisConnected(isActiveDisConnected, device, gatt, status);
                // The caller always hears of the disconnect, but shared state is reset only for
                // the device being connected.
                if(device.getMac().equals(toConnectingDeviceMac)) {
                    onDisConnectStatus(bleDevice,status);
                }
            }
        });
    }

    /**
     * Shared success path for connect and for the scan-and-connect in autoConnectDevice: persist,
     * make current, subscribe to status replies, tell JavaScript, then fire and clear the pending
     * callback.
     */
    private void onConnectStatus(BleDevice bleDevice){
        setLastConnectDevice(new LastDeviceBean(bleDevice.getMac(), bleDevice.getName()));
        currentDevice = bleDevice;
        BlePrintManager.getInstance().notifyData();
        //往Rn发送事件
        sendEventToRn(bleDevice);
        if (mLastBleConnectCallback != null) {
            mLastBleConnectCallback.onDeviceConnected(bleDevice);
            mLastBleConnectCallback = null;
        }
    }

    /**
     * Resets every print flag, clears currentDevice, emits an event without device fields and
     * answers the pending callback with null. The print queue is kept, so jobs remain for the next
     * connection.
     */
    private void onDisConnectStatus(BleDevice bleDevice, int status){
        BleLog.i("connect,onDisConnected,设备已经断开");
        isPrintThreadStart = false;
        isDeviceOK = false;
        isPrinting = false;
        currentDevice = null;
        sendEventToRn(null);
        if (mLastBleConnectCallback != null) {
            mLastBleConnectCallback.onDeviceConnected(null);
            mLastBleConnectCallback = null;
        }
    }

    /**
     * 设置MTU
     *
     * @param mtu
     */
    public void setMtu(int mtu) {

        // Needs a connected device; otherwise it returns, possibly after starting a reconnect, and
        // the MTU is left unchanged.
        boolean connectFlag = connectStatusCheck();
        if (!connectFlag) return;

        BleManager.getInstance().setMtu(currentDevice, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                BleLog.i("onSetMTUFailure:" + exception.getDescription());
                showToast("设置MTU失败:" + exception.getDescription());
            }

            @Override
            public void onMtuChanged(int mtu) {
                showToast("设置MTU成功:" + mtu);
            }
        });
    }

    //进行蓝牙连接检测：1.appContext；2.currentDevice
    private boolean connectStatusCheck() {
        // A missing initBle is a programming error, so it throws instead of returning false.
        if (appContext == null) {
            throw new RuntimeException("请先调用initBle方法初始化");
        }
        // false means the caller must not proceed now; with Bluetooth on it also starts an
        // asynchronous reconnect whose outcome arrives through callbacks.
        if (currentDevice == null) {
            BleLog.i("没有连接设备,开始自动重连");
            boolean ok = BleManager.getInstance().isBlueEnable();
            if (!ok) {
                BleLog.i("connectStatusCheck 蓝牙不可用");
                showToast("蓝牙不可用，请检查蓝牙和位置服务是否打开");
                return false;
            }
            //检测本地蓝牙连接设备
            autoConnectDevice();
            return false;
        } else {
            return true;
        }
    }

    //从本地缓存中拿上次打印的设备
    private LastDeviceBean getLastConnectDevice() {
        // Loaded from storage only once; afterwards setLastConnectDevice keeps memory and storage
        // in step.
        if (mLastConnectDevice == null) {
            mLastConnectDevice = BluetoothSPUtils.getLastConnectDevice();
        }
        return mLastConnectDevice;
    }

    /**
     * 设置上次连接的设备
     * @param lastDeviceBean
     */
    public void setLastConnectDevice(LastDeviceBean lastDeviceBean) {
        mLastConnectDevice = lastDeviceBean;
        BluetoothSPUtils.putLastConnectDevice(lastDeviceBean);
    }

    DeviceSelectDlg deviceSelectDlg;//定义一个dialog
    /**
     * 展示设备选择框
     */
    public void showDeviceDlg() {
        // JavaScript is told the dialog is opening before the UI work is posted, even when no
        // activity is available to show it.
        sendEventToRnDlg(true);
        HandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                deviceSelectDlg = new DeviceSelectDlg();

                if (mCurrentActivity == null) return;

                FragmentManager supportFragmentManager = mCurrentActivity.getSupportFragmentManager();

                FragmentTransaction transaction = supportFragmentManager.beginTransaction();

                // Any earlier dialog with the same tag is removed and committed immediately, so at
                // most one selection dialog exists.
                Fragment prev = supportFragmentManager.findFragmentByTag("DeviceSelectDlg");
                if (prev != null) {
                    transaction.remove(prev);
                }

                transaction.commitNowAllowingStateLoss();

                if(deviceSelectDlg.isVisible() || deviceSelectDlg.isRemoving()){
                    return;
                }
                //判断生命周期，安全地显示对话框
                if (!mCurrentActivity.getSupportFragmentManager().isStateSaved()) {
                    // 如果状态没有被保存，则可以正常显示
                    deviceSelectDlg.show(mCurrentActivity.getSupportFragmentManager(), "DeviceSelectDlg");
                } else {
                    // 如果状态已经被保存，则通过允许状态丢失的事务添加
                    mCurrentActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .add(deviceSelectDlg, "DeviceSelectDlg")
                            .commitAllowingStateLoss();
                }
            }
        });
    }

    //更新打印进度渲染数据提交
    private void updatePrintProgress(boolean isExceptionQuit){
        // Reports how many jobs remain queued; isExceptionQuit is true only when the polling loop
        // stopped because the device disconnected.
        if(mPrintProgressCallBack != null){
            mPrintProgressCallBack.onPrintProgress(printQueue.size(), isExceptionQuit);
        }
    }

    public void setPrintProgressCallBack(PrintProgressCallback printProgressCallBack){
        mPrintProgressCallBack = printProgressCallBack;
    }

    /**
     * 检查连接状态,对外暴露
     * @param bleConnectCallback
     * @param debug true 直接回调当前设备
     */
    public void checkPrintReady(BleConnectCallback bleConnectCallback, boolean debug) {
        // Debug mode skips every check and passes currentDevice as it is, null when nothing is
        // connected.
        if(debug){
            //调试
            bleConnectCallback.onDeviceConnected(currentDevice);
            return;
        }
        checkPrintReady(bleConnectCallback);
    }

    /**
     * The callback gets a device at once only when currentDevice reports STATE_CONNECTED; with
     * Bluetooth off it gets null at once, otherwise it is stored and answered by the reconnect
     * outcome.
     */
    public void checkPrintReady(BleConnectCallback bleConnectCallback) {
        boolean blueEnable = isBlueEnable();
        if (!blueEnable) {
            BleLog.i("checkPrintReady 蓝牙开关没打开");
            showToast("蓝牙未打开，请先打开蓝牙开关");
            bleConnectCallback.onDeviceConnected(null);
            return;
        }
        //当前设备是空
        if (currentDevice == null) {
            BleLog.i("checkPrintReady 没有设备连接 走自动重连逻辑");
            mLastBleConnectCallback = bleConnectCallback;
            //这里本地持有了一个callback对象！！！
            autoConnectDevice();
        } else {
            //yes->判断状态是否已连接
            int status = BleManager.getInstance().getConnectState(currentDevice);
            BleLog.i("checkPrintReady 有设备连接 status=" + status);
            if (status == BluetoothProfile.STATE_CONNECTED) {
                BleLog.i("checkPrintReady 有设备连接 状态已连接，回调");
                bleConnectCallback.onDeviceConnected(currentDevice);
            } else {
                // A device that is still set but not in STATE_CONNECTED, for example still
                // connecting, is treated like no device.
                BleLog.i("checkPrintReady 有设备连接，但是状态不对，走重连逻辑 status=" + status);
                mLastBleConnectCallback = bleConnectCallback;
                autoConnectDevice();
            }
        }
    }

    public boolean isBlueEnable() {
        return BleManager.getInstance().isBlueEnable();
    }

    public BleDevice getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Static so the worker thread and Bluetooth callbacks can call it; the posted runnable shows
     * the toast on appContext, which initBle sets.
     */
    public static void showToast(final String msg) {
        if (!TextUtils.isEmpty(msg)) {
            HandlerUtil.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 检测定位是否开启
     */
    public boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Location counts as on when either the GPS or the network provider is enabled.
        return gps || network;
    }

    /**
     * 向RN发送连接状态事件，设备为空表示已断开
     *
     * @param bleDevice
     */
    private void sendEventToRn(BleDevice bleDevice) {
        // A map without fields means disconnected; with a device it carries its name and MAC.
        WritableMap writableMap = Arguments.createMap();
        if (bleDevice != null) {
            BleLog.i("connect,onDisConnected sendEventToRn,bleDevice=" + bleDevice.getName());
            BleLog.i("connect,onDisConnected sendEventToRn,bleDevice=" + bleDevice.getMac());
            writableMap.putString("deviceName", bleDevice.getName());
            writableMap.putString("deviceMac", bleDevice.getMac());
        } else {
            BleLog.i("connect,onDisConnected sendEventToRn,bleDevice=null");
        }
        // Emitted as BLE_DEVICE_CONNECT_STATUS_EVENT through the React context held by ContextUtil.
        ContextUtil.getInstance().getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(BLE_DEVICE_CONNECT_STATUS_EVENT, writableMap);
    }

    private void sendEventToRnDlg(boolean status) {
        WritableMap writableMap = Arguments.createMap();
        // Only true is sent from this class, when the selection dialog is requested.
        writableMap.putBoolean("deviceDlgShow", status);
        ContextUtil.getInstance().getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("deviceDlgEvent", writableMap);
    }

    /**
     * 记录当前的activity(用于显示Dialog)
     */
    class PrintActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Both the created and resumed hooks update the tracked activity, so it follows the most
         * recent AppCompatActivity; other activity types are ignored and the previous reference
         * stays until it is destroyed.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // 检查是否是 AppCompatActivity 类型
            if (activity instanceof AppCompatActivity) {
                mCurrentActivity = (AppCompatActivity) activity;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // 检查是否是 AppCompatActivity 类型
            if (activity instanceof AppCompatActivity) {
                mCurrentActivity = (AppCompatActivity) activity;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == mCurrentActivity) {
                mCurrentActivity = null;
            }
        }
    }

    private void registerActivityLifecycleCallbacks() {
        // Called from initBle after appContext is set, so dialogs have an activity to use; a
        // destroyed one is dropped.
        appContext.registerActivityLifecycleCallbacks(new PrintActivityLifecycleCallbacks());
    }

}
