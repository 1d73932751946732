/*
 * Searches the GATT services of a BleDevice for the first characteristic that has a requested
 * property and returns its service and characteristic UUIDs as a WriteBleCharacteristic. Services
 * are scanned in list order, and inside each service its characteristics in list order. When the
 * service list is null or empty, or nothing matches, both UUIDs are empty strings, so callers have
 * to check for that.
 */
package com.selnolia.workflow.ble.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.selnolia.workflow.ble.BleManager;
import com.selnolia.workflow.ble.data.BleDevice;
import com.selnolia.workflow.ble.data.WriteBleCharacteristic;

import java.util.List;

public class DeviceUtils {

	
	/**
	 * propertityType codes are 1 read, 2 write with response, 3 write without response, 4 notify,
	 * 5 indicate; any other value never matches.
	 */
	public static WriteBleCharacteristic filterWriteCharacteristic(BleDevice bleDevice,int propertityType) {

        List<BluetoothGattService> gattServices = BleManager.getInstance()
                .getBluetoothGattServices(bleDevice);

        String serviceUuid="";
        String characteristicUuid =  "";
        boolean isHaveSuitableUUID = false;

        // With no services the method returns empty UUIDs at once instead of scanning.
        if(gattServices == null || gattServices.isEmpty()){
            BleLog.i("filterWriteCharacteristic 服务列表为空");
            return new WriteBleCharacteristic(serviceUuid,characteristicUuid);
        }

        for(int i = 0; i < gattServices.size(); i++) {//搜索所有的服务和特征值

            BluetoothGattService gattService = gattServices.get(i);
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();

            for (int j = 0; j < characteristics.size(); j++) {
                BluetoothGattCharacteristic characteristic = characteristics.get(j);

                int charaProp = characteristic.getProperties();//得到属性
                boolean isMatch = isMatch(propertityType, charaProp);
                //寻找满足要求的特征值的uuid
                Log.i("DeviceUtils", "                是否符合="+isMatch);
                if (isMatch) {
                    isHaveSuitableUUID = true;
                    serviceUuid = gattService.getUuid().toString();
                    characteristicUuid = characteristic.getUuid().toString();
                    // The inner break together with the flag check below ends both loops, so the
                    // first match in service order, then characteristic order, wins.
                    break;
                }
            }
            if (isHaveSuitableUUID) {
                break;
            }
        }
        return new WriteBleCharacteristic(serviceUuid,characteristicUuid);
    }



    /**
     * 判断某几个属性是否有
     * @param propertityType
     * @param charaProp
     * @return
     */
    private static boolean isMatch(int propertityType, int charaProp) {

        // Each branch tests one property bit. A characteristic with several properties matches
        // every type whose bit is set, e.g. one with WRITE and NOTIFY matches both 2 and 4.
        if (propertityType == 1) {
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                return true;
            }
        } else if (propertityType == 2) {
            //有应答的写
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                return true;
            }
        } else if (propertityType == 3) {
            //只写，没有应答。
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                return true;
            }
        } else if (propertityType == 4) {
            //只可以通知 ------------------------------
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                return true;
            }
        } else if (propertityType == 5) {
            //只可以指示 ------------------------------
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                return true;
            }
        }

        // Reached when the code is outside 1 to 5 or the required bit is not set.
        return false;
    }




}
