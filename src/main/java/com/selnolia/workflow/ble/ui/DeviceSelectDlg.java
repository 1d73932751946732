/*
 * A full-screen dialog fragment that the user cannot cancel, used to scan for BLE printers and
 * connect to one. Once its view is created it checks the runtime Bluetooth and location
 * permissions. startScan then lists the devices that are already connected and, when the 5-second
 * scan ends, appends the named devices it found. Tapping a row whose MAC differs from
 * mCurrentConnectDevice disconnects every device, connects the chosen one through BlePrintManager,
 * saves it as the last device and closes the dialog. After onViewCreated hands mDeviceList to the
 * adapter, both use the same list object, so each change to the list is followed by a notify call.
 */
package com.selnolia.workflow.ble.ui;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnolia.workflow.R;
import com.selnolia.workflow.ble.BleManager;
import com.selnolia.workflow.ble.BlePrintManager;
import com.selnolia.workflow.ble.callback.BleGattCallback;
import com.selnolia.workflow.ble.callback.BleScanCallback;
import com.selnolia.workflow.ble.data.BleDevice;
import com.selnolia.workflow.ble.data.LastDeviceBean;
import com.selnolia.workflow.ble.exception.BleException;
import com.selnolia.workflow.ble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceSelectDlg extends AppCompatDialogFragment {

    private LinearLayout llContent;
    private RecyclerView mRecyclerView;
    private DeviceListAdapter mAdapter; // RecyclerView的适配器

    /**
     * The list the adapter draws. startScan clears it and fills it again; connectDevice changes
     * the status of its items in place.
     */
    private List<BleDevice> mDeviceList = new ArrayList<>();

    /**
     * The device treated as current; tapping a row with this MAC does not reconnect. startScan
     * sets it from the connected devices and a successful connect sets it; a failed connect or a
     * disconnect clears it.
     */
    private BleDevice mCurrentConnectDevice;
    private TextView tvEmptyText;
    private View btnRescan;
    private View btnRescanEmpty, pbScan, llEmptyDevice, btnClose;
    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * fragment is started. checkAndRequestPermissions launches it.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * The devices BleManager reported as connected when the latest scan began. They are removed
     * from the scan results so they are not listed twice.
     */
    private List<BleDevice> mAllConnectedDevice;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and taps outside do not close the dialog; only btnClose or a successful
        // connect does.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // 注册权限请求回调
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // The result map holds only the permissions that were requested, so ones
                    // granted earlier are not in it.
                    if (areAllPermissionsGranted(result)) {
                        onPermissionsGranted();
                    } else {
                        BlePrintManager.showToast("权限被拒绝，无法连接打印机");
                    }
                }
        );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_device_list, container, false);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent window background lets the layout's own background and shape show around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 1. 初始化控件
        llContent = view.findViewById(R.id.ll_content);
        tvEmptyText = view.findViewById(R.id.tv_empty_device);
        btnRescan = view.findViewById(R.id.tv_rescan);
        btnRescanEmpty = view.findViewById(R.id.btn_rescan_empty);
        pbScan = view.findViewById(R.id.pb_scan);
        llEmptyDevice = view.findViewById(R.id.ll_empty_device);
        // 2. 调整弹窗大小
        resizeDlg();

        // 3. 初始化关闭按钮
        btnClose = view.findViewById(R.id.btn_close);

        mRecyclerView = view.findViewById(R.id.recycler_view);

        // The adapter receives the mDeviceList object itself, so later changes to the list made by
        // startScan and connectDevice appear after a notify.
        mAdapter = new DeviceListAdapter(mDeviceList);
        mRecyclerView.setAdapter(mAdapter);
// 创建分隔线装饰器
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
// 添加到 RecyclerView
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position comes from getAdapterPosition. An index of -1 or one out of range
                    // throws, the catch below handles it, and the tap is ignored.
                    BleDevice bleDevice = mDeviceList.get(position);
                    // A tap on the device already marked current does nothing; a tap on any other
                    // device starts a connect.
                    if (mCurrentConnectDevice == null || !mCurrentConnectDevice.getMac().equals(bleDevice.getMac())) {
                        connectDevice(bleDevice, position);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        // 4. 设置关闭按钮的点击事件
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // 5. 设置重新扫描按钮的点击事件
        btnRescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reScanClick();
            }
        });
        btnRescanEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reScanClick();
            }
        });

        // Scanning starts only along the permission path: at once if every permission is already
        // granted, or after the system prompt returns.
        checkAndRequestPermissions();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancelScan is called only when Bluetooth is on, so leaving the dialog stops a scan that
        // is still running.
        if (BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().cancelScan();
        }
    }

    private void resizeDlg() {
        ViewGroup.LayoutParams layoutParams = llContent.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Height is two thirds of the display height; for example, a 2400 px screen gives 1600 px.
        // Width fills the window.
        layoutParams.height = (int) (dm.heightPixels * 2.0f / 3.0f);
        llContent.setLayoutParams(layoutParams);
    }

    /**
     * Registers the scan callback, then resets mDeviceList and fills it with the connected
     * devices, which the named scan results are appended to when the scan finishes. Shows a
     * message and returns if Bluetooth is off.
     */
    private void startScan() {
        if (!BleManager.getInstance().isBlueEnable()) {
            BlePrintManager.showToast("蓝牙不可用，请检查蓝牙是否打开");
            return;
        }
        // The scan ends after 5 × 1000 = 5000 ms, and onScanFinished then receives the list it
        // gathered.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(5 * 1_000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);

        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Each device found sets the busy state again: the progress view is shown and the
                // rescan button hidden.
                pbScan.setVisibility(View.VISIBLE);
                btnRescan.setVisibility(View.GONE);

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // 去掉扫描结果中已连接的设备
                if(mAllConnectedDevice != null && mAllConnectedDevice.size() > 0){
                    // The loop runs backwards so that removing index i does not shift entries
                    // still to be visited; break stops the inner loop at the first MAC match.
                    for (int i = scanResultList.size()-1; i >= 0; i--) {
                        for (int j = 0; j < mAllConnectedDevice.size(); j++) {
                            String mac = mAllConnectedDevice.get(j).getMac();
                            if(scanResultList.get(i).getMac().equals(mac)){
                                scanResultList.remove(i);
                                break;
                            }
                        }
                    }
                }
                // Devices whose name is null or empty are skipped. The others are added after the
                // connected devices already in mDeviceList.
                for (int i = 0; i < scanResultList.size(); i++) {
                    String name = scanResultList.get(i).getName();
                    if (!TextUtils.isEmpty(name)) {
                        mDeviceList.add(scanResultList.get(i));
                    }
                }
                pbScan.setVisibility(View.GONE);
                btnRescan.setVisibility(View.VISIBLE);
                // The empty state appears only when neither connected devices nor named results
                // exist; its message points the user to location services.
                if (mDeviceList.isEmpty()) {
                    tvEmptyText.setText("没有找到可用的蓝牙打印机\n请检查是否开启了\"位置服务开关\"");
                    llEmptyDevice.setVisibility(View.VISIBLE);
                } else {
                    llEmptyDevice.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        // Runs after scan() is called: the list is cleared and seeded with the connected devices,
        // so they are listed first.
        mDeviceList.clear();
        mAllConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        for (int i = 0; i < mAllConnectedDevice.size(); i++) {
            // Each connected device gets status 2 and shows as connected. mCurrentConnectDevice
            // ends up as the last one in the list, or keeps its old value when none are connected.
            mAllConnectedDevice.get(i).setConnectStatus(2);
            mCurrentConnectDevice = mAllConnectedDevice.get(i);
        }

        mDeviceList.addAll(mAllConnectedDevice);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * position must be the index of bleDevice in mDeviceList, because onStartConnect updates the
     * row through that index.
     */
    private void connectDevice(BleDevice bleDevice, final int position) {
        if (!BleManager.getInstance().isBlueEnable()) {
            BlePrintManager.showToast("蓝牙不可用，请检查蓝牙是否打开");
            return;
        }
        // Only one printer stays connected: every device is disconnected and every row is reset to
        // status 0 before the new connect starts.
        BleManager.getInstance().disconnectAllDevice();
        for (int i = 0; i < mDeviceList.size(); i++) {
            mDeviceList.get(i).setConnectStatus(0);
        }
        mAdapter.notifyDataSetChanged();

        BlePrintManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                try {
                    // position was captured at tap time. If mDeviceList has since shrunk, get
                    // throws, the catch handles it, and only the row update is skipped.
                    mDeviceList.get(position).setConnectStatus(1);
                    mAdapter.notifyItemChanged(position);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                BlePrintManager.showToast("连接设备失败:" + exception.getDescription());
                // Clearing the current device lets a tap on the same row try to connect again.
                mCurrentConnectDevice = null;
                bleDevice.setConnectStatus(0);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                try {
                    mCurrentConnectDevice = bleDevice;
                    // Saves the device's MAC and name in BlePrintManager as the last connected
                    // printer.
                    BlePrintManager.getInstance().setLastConnectDevice(new LastDeviceBean(bleDevice.getMac(), bleDevice.getName()));

                    // The device itself is marked, as a rescan may have moved or replaced its row.
                    bleDevice.setConnectStatus(2);
                    mAdapter.notifyDataSetChanged();

                    BlePrintManager.showToast("连接设备成功");
                    // dismissAllowingStateLoss avoids an IllegalStateException if this callback
                    // arrives after the host has saved its state.
                    dismissAllowingStateLoss();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // After a disconnect, any row can start a connect again.
                mCurrentConnectDevice = null;
            }
        });
    }

    private void reScanClick() {
        startScan();
    }


    private void updateSelectDevice() {
    }

    /**
     * Gives the new list to the adapter only; mDeviceList keeps its old reference, which taps and
     * scans still use. Does nothing before onViewCreated creates the adapter.
     */
    public void updateDeviceList(List<BleDevice> devices) {
        if (mAdapter != null) {
            mAdapter.updateData(devices);
        }
    }

    /**
     * Reaches the adapter only when called before onViewCreated, because the adapter keeps the
     * list it was built with.
     */
    public void setDeviceList(List<BleDevice> deviceList) {
        this.mDeviceList = deviceList;
    }

    public BleDevice getCurrentConnectDevice() {
        return mCurrentConnectDevice;
    }

    // --- 权限请求逻辑 ---

    private void checkAndRequestPermissions() {
        // Requests only the permissions not yet granted; if none are missing, the scan path runs
        // directly without a prompt.
        List<String> requiredPermissions = getRequiredPermissions();
        List<String> permissionsToRequest = new ArrayList<>();

        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (permissionsToRequest.isEmpty()) {
            onPermissionsGranted();
        } else {
            permissionLauncher.launch(permissionsToRequest.toArray(new String[0]));
        }
    }

    /**
     * 根据Android版本获取所需权限列表
     */
    private List<String> getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        // From API 31, scanning and connecting need the runtime permissions BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT; fine location is also requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(Manifest.permission.BLUETOOTH);
        } else {
            // Before API 23, permissions are granted at install time, so checkSelfPermission
            // reports them as granted and no prompt is launched.
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return permissions;
    }

    /**
     * 检查权限请求结果
     */
    private boolean areAllPermissionsGranted(Map<String, Boolean> grantResults) {
        // Any false value makes the result false; an empty map returns true.
        for (Boolean isGranted : grantResults.values()) {
            if (!isGranted) {
                return false;
            }
        }
        return true;
    }

    /**
     * 所有权限都已授予后的回调
     */
    private void onPermissionsGranted() {
        // The scan starts whether or not location services are on; if they are off and nothing is
        // found, the empty state shows the location hint.
        if (isLocationServiceEnabled(requireContext().getApplicationContext())) {
            startScan();
        } else {
            startScan();

        }
    }

    /**
     * 检查定位服务是否开启
     */
    public boolean isLocationServiceEnabled(Context context) {
        // Returns true when either the GPS or the network provider is enabled. If the query
        // throws, both values stay false and the result is false.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false;
        boolean networkLocation = false;
        try {
            gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkLocation = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return gps || networkLocation;
    }
}
