/*
 * Finds the hardware address of the router the device reaches, but only when coarse location
 * permission is granted. On a connected Wi-Fi network it returns the access point's BSSID.
 * Otherwise it reads the gateway IP from a system property through a getprop subprocess and looks
 * that IP up in the kernel ARP table. Errors on that fallback path are printed and give an empty
 * string, while a missing permission gives null.
 */
package com.selnolia.workflow.mac

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.util.ArrayList

object TerminalUtil {

    /**
     * Without coarse location permission this shows a short toast and returns null instead of
     * looking anything up.
     */
    fun getRouteMac(context: Context): String? {
        return if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            getRouteMacOfActiveNetwork(context)
        } else {
            Toast.makeText(context, "没有定位权限", Toast.LENGTH_SHORT).show()
            null
        }
    }

    private fun getRouteMacOfActiveNetwork(context: Context): String? {
        // A null connectivity service sends the lookup straight to the ARP fallback.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return getGatewayMac(context)
        val networkInfo = connectivityManager.activeNetworkInfo
        // Only a connected Wi-Fi network uses the BSSID; mobile, ethernet, disconnected or absent
        // networks fall back to the gateway lookup.
        return if (networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            getConnectedWifiMacAddress(context)
        } else {
            getGatewayMac(context)
        }
    }

    /**
     * Returns null when the Wi-Fi service or connection info is missing, or when the connection
     * reports no bssid.
     */
    private fun getConnectedWifiMacAddress(context: Context): String? {
        var macAddress: String? = null
        val wifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        wifiManager?.run {
            val list = scanResults
            val wifiInfo = connectionInfo
            if (list != null && wifiInfo != null) {
                for (index in 0 until list.size) {
                    if (wifiInfo.bssid == list[index].BSSID) {
                        macAddress = list[index].BSSID
                        break
                    }
                }
            }
            // If no scan result matched, the connection's own bssid is used directly.
            if (macAddress == null && wifiInfo?.bssid != null) {
                macAddress = wifiInfo.bssid
            }
        }
        return macAddress
    }


    /**
     * Any exception from the property read or the ARP parse is printed and leaves the empty
     * string.
     */
    private fun getGatewayMac(context: Context): String {
        var macAddress = ""
        try {
            val gateWay = getGateway(context)
            macAddress = getMacFromFile(gateWay)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return macAddress
    }

    private fun getGateway(context: Context): String {
        // A null service makes this cast throw, which getGatewayMac catches.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // Unlike the caller, this does not check isConnected, so a disconnected Wi-Fi network
        // still reads the wlan0 property; every other case reads eth0.
        return if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            cmd("dhcp.wlan0.gateway")
        } else {
            cmd("dhcp.eth0.gateway")
        }
    }

    // Looks up the gateway IP in the ARP table; column 0 is the IP, column 3 the hardware address.
    private fun getMacFromFile(gatewayIp: String?): String {
        if (TextUtils.isEmpty(gatewayIp)) {
            return ""
        }
        val arpLines: List<String> = readFile("/proc/net/arp")
        // The first line of the ARP file is the column header, so a file with at most one line has
        // no entries.
        if (arpLines.size <= 1) {
            return ""
        }
        for (line in 1 until arpLines.size) {
            val infoLine: MutableList<String> = ArrayList()
            val parts = arpLines[line].split(" ").toTypedArray()
            for (element in parts) {
                if (element.isNotEmpty()) {
                    infoLine.add(element)
                }
            }
            // More than four fields are required before index 3 is read, and the IP comparison
            // ignores case.
            if (infoLine.size > 4 && infoLine[0].equals(gatewayIp, ignoreCase = true)) {
                return infoLine[3].uppercase()
            }
        }
        return ""
    }

    private fun readFile(filePath: String): List<String> {
        val file = File(filePath)
        val res: MutableList<String> = ArrayList()
        try {
            // If the file cannot be opened, the error is printed and an empty list is returned.
            val br = BufferedReader(FileReader(file))
            while (true) {
                try {
                    // A null line ends the loop. An exception here is printed and reading
                    // continues.
                    val line = br.readLine() ?: break
                    res.add(line)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            br.close()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return res
    }

    private fun cmd(propName: String): String {
        var line: String? = null
        val p: Process
        try {
            // Runs getprop as a separate process and reads only the first line of its output.
            p = Runtime.getRuntime().exec("getprop $propName")
            val input = p.inputStream
            val `in` = BufferedReader(InputStreamReader(input))
            line = `in`.readLine()
            if (line != null) {
                `in`.close()
                p.destroy()
                return line
            }
            try {
                `in`.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // exitValue throws if the process has not finished yet; that exception is only
                // printed.
                p.exitValue()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns an empty string when getprop printed nothing or any step threw.
        return line ?: ""
    }

}
