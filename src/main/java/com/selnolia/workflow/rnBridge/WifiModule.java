/*
 * Exposes Wi-Fi and location queries to React Native JavaScript as promise-based methods. The
 * constructor caches a WifiManager taken from the application context, and every Wi-Fi method
 * rejects with WIFI_UNAVAILABLE when it is null. Scanning takes two calls: startWifiScan only asks
 * the system to scan, and getWifiScanResults returns whatever results the system holds at that
 * moment, so reading too soon can give old or empty results. getGpsInfo reads the cached last GPS
 * fix and converts it with buildLocationMap.
 */
package com.selnolia.workflow.rnBridge;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * WifiModule 是一个为 React Native 提供 Wi-Fi 操作功能的模块。
 * 它允许 JavaScript 代码通过 Promise 异步调用 Android 的 Wi-Fi 和定位服务，
 * 实现无线网络的扫描、连接状态获取和GPS定位等功能。
 */
public class WifiModule extends ReactContextBaseJavaModule {
  /**
   * May be null if the system service is not available, which is why each Wi-Fi method checks it
   * first.
   */
  private WifiManager wifiManager;
  /**
   * 标记接收器是否已注册（目前未使用）。
   */
  private boolean isReceiverRegistered = false;

  /**
   * 构造函数，由 React Native 框架调用。
   *
   * @param reactContext React 应用的上下文。
   */
  public WifiModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // ApplicationContext 能有更长的生命周期，避免潜在的内存泄露。
    wifiManager = (WifiManager) reactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }

  /**
   * 启动一次Wi-Fi网络扫描。
   * 此方法是异步的。扫描结果需要稍后通过 getWifiScanResults 方法获取。
   *
   * @param promise 用于返回扫描启动结果的 Promise 对象。
   */
  @ReactMethod
  public void startWifiScan(Promise promise) {
    if (wifiManager == null) {
      // 如果 WifiManager 不可用，则拒绝 Promise。
      promise.reject("WIFI_UNAVAILABLE", "WifiManager is not available");
      return;
    }

    // 尝试启动扫描。
    boolean success = wifiManager.startScan();
    // A false return is turned into a SCAN_FAILED rejection rather than resolving with false, so
    // JavaScript only ever sees true on success.
    if (success) {
      // 扫描成功启动。
      promise.resolve(true);
    } else {
      // 扫描未能启动。
      promise.reject("SCAN_FAILED", "Failed to start WiFi scan");
    }
  }

  /**
   * 获取扫描到的可用Wi-Fi网络列表。
   * 此方法应在 startWifiScan 调用后稍作延迟再调用，以确保扫描结果可用。
   *
   * @param promise 用于将扫描结果（一个包含各 Wi-Fi 网络信息的 Map 数组）返回给 JavaScript。
   */
  @ReactMethod
  public void getWifiScanResults(Promise promise) {
    if (wifiManager == null) {
      promise.reject("WIFI_UNAVAILABLE", "WifiManager is not available");
      return;
    }

    // Only SecurityException is turned into a rejection; any other exception thrown inside this
    // block is not caught here.
    try {
      // 获取系统返回的扫描结果列表。
      List<ScanResult> scanResults = wifiManager.getScanResults();

      // 创建一个 React Native 原生的数组用于存放结果。
      WritableArray wifis = Arguments.createArray();

      // 遍历扫描结果，将其转换为字典（Map）并添加到数组中。
      for (ScanResult scanResult : scanResults) {
        WritableMap wifi = Arguments.createMap();
        wifi.putString("SSID", scanResult.SSID);
        wifi.putString("BSSID", scanResult.BSSID);
        wifi.putInt("level", scanResult.level);
        // The long timestamp is passed as a string so its value reaches JavaScript as exact
        // digits.
        wifi.putString("timestamp", String.valueOf(scanResult.timestamp));
        wifi.putString("capabilities", scanResult.capabilities);
        wifi.putInt("frequency", scanResult.frequency);
        wifis.pushMap(wifi);
      }

      // 将包含所有 Wi-Fi 信息的数组返回给 JavaScript。
      promise.resolve(wifis);
    } catch (SecurityException e) {
      // 如果缺少必要的权限（如 ACCESS_FINE_LOCATION），获取扫描结果会抛出 SecurityException。
      promise.reject("PERMISSION_DENIED", "Missing location permission for WiFi scan", e);
    }
  }

  /**
   * Once the manager check passes, this method always resolves. If reading the connection info
   * fails, the error is only logged and the map holds just isWifiEnabled.
   */
  @ReactMethod
  public void getWifiInfo(Promise promise) {
    if (wifiManager == null) {
      promise.reject("WIFI_UNAVAILABLE", "WifiManager is not available");
      return;
    }

    // isWifiEnabled is added before the try, so it is present even when connection details are
    // missing.
    WritableMap wifiInfo = Arguments.createMap();
    wifiInfo.putBoolean("isWifiEnabled", wifiManager.isWifiEnabled());

    try {
      // 获取当前已连接的 Wi-Fi 信息
      WifiInfo info = wifiManager.getConnectionInfo();
      if (info != null){
          wifiInfo.putString("SSID", info.getSSID());
          wifiInfo.putString("BSSID", info.getBSSID());
          wifiInfo.putInt("rssi", info.getRssi());
          int ip = info.getIpAddress();// 获取 IP 地址 (4 字节整数)
          // The int holds the address with its lowest byte as the first octet, e.g. 0x0100A8C0
          // gives 192.168.0.1.
          String ipAddress = (ip & 0xff) + "." +
                             (ip >> 8 & 0xff) + "." +
                             (ip >> 16 & 0xff) + "." +
                             (ip >> 24 & 0xff);
          wifiInfo.putString("ipAddress", ipAddress);
          wifiInfo.putInt("linkSpeed", info.getLinkSpeed());
      }
    } catch (Exception e) {
      // 在某些情况下，获取 WifiInfo 可能抛出异常
      Log.e("WifiModule", "Error getting connection info", e);
    }
    promise.resolve(wifiInfo);
  }

  /**
   * 获取设备最后一次已知的GPS位置信息。
   * 此方法不会主动触发新的定位，而是返回系统缓存的最后一次GPS位置。
   * 为了更精确的定位，应用可能需要注册位置监听器。
   *
   * @param promise 用于返回位置信息的 Promise 对象。
   */
  @ReactMethod
  public void getGpsInfo(Promise promise) {
    // 获取 LocationManager 系统服务。
    LocationManager locationManager = (LocationManager) getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    // Returns without reading any location when the service is missing.
    if (locationManager == null) {
      promise.reject("UNAVAILABLE", "LocationManager is not available");
      return;
    }
    try {
      // 尝试获取最后一次已知的 GPS 位置。
      Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      // A null fix, meaning no GPS location is cached, becomes a NO_LOCATION rejection instead of
      // resolving with empty data.
      if (lastKnownLocation != null) {
        promise.resolve(buildLocationMap(lastKnownLocation));
      } else {
        promise.reject("NO_LOCATION", "No GPS location available");
      }
    } catch (SecurityException e) {
      promise.reject("PERMISSION_DENIED", "Missing location permission", e);
    }
  }

  /**
   * 将 Android 的 Location 对象转换为 React Native 可用的 WritableMap。
   *
   * @param location 要转换的位置对象。
   * @return 包含位置信息的 WritableMap。
   */
  private WritableMap buildLocationMap(Location location) {
    // Every numeric field is stored as a string, including the long time and elapsedRealtimeNanos
    // values, so JavaScript must parse them.
    WritableMap locationMap = Arguments.createMap();

    locationMap.putString("latitude", String.valueOf(location.getLatitude()));
    locationMap.putString("longitude", String.valueOf(location.getLongitude()));
    locationMap.putString("altitude", String.valueOf(location.getAltitude()));
    locationMap.putString("accuracy", String.valueOf(location.getAccuracy()));
    locationMap.putString("speed", String.valueOf(location.getSpeed()));
    locationMap.putString("bearing", String.valueOf(location.getBearing()));
    locationMap.putString("time", String.valueOf(location.getTime()));
    locationMap.putString("provider", location.getProvider());
    locationMap.putString("elapsedRealtimeNanos", String.valueOf(location.getElapsedRealtimeNanos()));

    // 某些属性只在较高版本的 Android 上可用，需要进行版本检查。
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // getVerticalAccuracyMeters exists only from API 26 (O), so on older devices this key is
      // absent from the map.
      locationMap.putString("verticalAccuracyMeters", String.valueOf(location.getVerticalAccuracyMeters()));
    }

    return locationMap;
  }

  /**
   * 返回此模块在 React Native 中暴露的 JavaScript 名称。
   * JavaScript 中将通过 `NativeModules.WifiModule` 来访问此模块。
   *
   * @return 模块的名称 "WifiModule"。
   */
  @Override
  public String getName() {
    // JavaScript code looks up this module under this exact string.
    return "WifiModule";
  }
}
