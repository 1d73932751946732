/*
 * Keeps a persistent device ID: a random UUID with its dashes removed, stored DES-encrypted in
 * three places. Those are a file under external storage, a file under the app's external cache
 * directory, and SharedPreferences. Once an ID is set, getDeviceID returns the in-memory copy.
 * Otherwise getIDFromFile picks one encrypted value from the stores, writes it back to all three
 * so they agree, and decrypts it with PHDESUtil's device key. If nothing is found or decryption
 * yields an empty string, a new ID is generated, encrypted and written to every store.
 */
package com.fennomex.lib.device

import android.content.Context
import android.os.Environment
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.UUID

object PHDeviceUtil {
    /**-------------------------常量-------------------------**/
    private val TAG = "PHDeviceUtil"
    private var IDFileName = "718E73997EBDCED673437652A24404F7"
    private val IDPath = "/com.puhui.yunmes/id"
    private const val SHAREDPREFERENCES_NAME = "fennomex_device"
    private const val SHAREDPREFERENCES_KEY = "fennomex_device_id"

    /**-------------------------存储-------------------------**/
    private var globalID: String = ""

    /**-------------------------设备id-------------------------**/
    fun getDeviceID(context: Context): String {
        // Only a non-empty ID is cached, so a lookup that failed is retried on the next call.
        if (globalID.length > 0)
            return globalID
        globalID = getIDFromFile(context)
        return globalID
    }

    private fun getIDFromFile(context: Context): String {
        return try {
            var encryptID: String = getIDFromStorage()

            val cacheID: String = getIDFromCache(context)
            // The storage file is preferred, and SharedPreferences is read only when both files
            // are empty. The cache value wins when storage is empty. It also wins when both are
            // set, differ, and the cache file is at least as new as the storage file. getCacheFile
            // is reached here only when cacheID is non-empty, which means externalCacheDir was
            // non-null.
            if (encryptID.isEmpty() && cacheID.isEmpty()) {
                encryptID = getIDFromSharedPreferences(context)
            } else if ((encryptID.isEmpty() && cacheID.isNotEmpty()) ||
                    ((encryptID.isNotEmpty() && cacheID.isNotEmpty()) && encryptID != cacheID && compareFileLatest(
                        getCacheFile(context),
                        getStorageFile()
                    ))
            ) {
                encryptID = cacheID
            }
            var id: String = ""
            if (encryptID.isNotEmpty()) {
                //不为空对文件内容进行同步
                syncIDFile(encryptID, context)
                // An empty result means the stored text did not decrypt under the current device
                // key, and it leads to a new ID being generated.
                id = PHDESUtil.decode(encryptID)
            }
            if (id.isEmpty()) {
                //为空生成并存储
                id = generateID()
                // The fresh value overwrites whatever undecryptable value was just synced.
                syncIDFile(PHDESUtil.encode(id), context)
            }
            id
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
    }

    /**
     * 比较文件最新更改
     * @param aFile
     * @param bFile
     * @return true：第一个文件最新或者第一个文件存在，第二个文件不存在；false：第一个不存在，第二个文件存在
     */
    private fun compareFileLatest(aFile: File, bFile: File): Boolean {
        // Ties favour the first file: equal lastModified times return true, as does the case where
        // neither file exists.
        if (aFile.exists() && bFile.exists()) {
            //都存在，比较最新更改
            return aFile.lastModified() >= bFile.lastModified()
        } else if (!aFile.exists() && bFile.exists()) {
            //第一个不存在，第二个存在,以第二个为准
            return false
        } else if (aFile.exists() && !bFile.exists()) {
            //第一个存在，第二个不存在，以第一个为准
            return true
        }
        //都不存在，无所谓了，第二个不存在
        return true
    }

    /**
     * The two file writers catch their own exceptions and return false, so a failing location does
     * not stop the later writes.
     */
    private fun syncIDFile(encryptID: String, context: Context) {
        saveStorage(encryptID)
        saveCache(encryptID, context)
        saveSharedPreferences(encryptID, context)
    }

    private fun getIDFromStorage(): String {
        //存储在手机内部存储空间，获取指定存放id文件夹名称的文件
        if (Environment.getExternalStorageDirectory() == null) {
            return ""
        }
        return getIDFromFile(getStorageFile())
    }


    private fun getIDFromCache(context: Context): String {
        //存储在应用外部缓存目录，获取指定存放id文件夹名称的文件
        if (context.externalCacheDir == null) {
            return ""
        }
        return getIDFromFile(getCacheFile(context))
    }

    private fun getCacheFile(context: Context): File {
        // Precondition: externalCacheDir must be non-null, or the !! throws.
        return File(context.externalCacheDir!!.absolutePath + getFilePath() + File.separator + getFileName())
    }

    private fun getStorageFile(): File {
        return File(Environment.getExternalStorageDirectory().absolutePath + getFilePath() + File.separator + getFileName())
    }

    private fun getIDFromSharedPreferences(context: Context): String {
        return context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(SHAREDPREFERENCES_KEY, "") ?: ""
    }

    private fun getIDFromFile(file: File): String {
        var result: String = ""
        if (file.exists()) {
            val sb = StringBuffer()
            try {
                val inputStream = FileInputStream(file)
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                var line: String? = bufferedReader.readLine()
                while (line != null) {
                    // Every line, the last included, gets a "\n" after it, so the returned text
                    // always ends with a newline.
                    sb.append(line).append("\n")
                    line = bufferedReader.readLine()
                }
                result = sb.toString()
                bufferedReader.close()
                inputStreamReader.close()
                inputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
                // A read error leaves result empty, which callers treat as no stored ID.
                DeviceLog.logd(TAG, "getIDFromFile error:" + e.message)
            }
        } else {
            DeviceLog.logd(TAG, "getIDFromFile fileNotExist")
        }
        return result
    }

    private fun saveStorage(encryptID: String): Boolean {
        try {
            if (Environment.getExternalStorageDirectory() == null) {
                return false
            }
            //获取指定文件夹里指定的id文件
            return saveIDFile(encryptID, Environment.getExternalStorageDirectory().absolutePath + getFilePath())
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    private fun saveCache(encryptID: String, context: Context): Boolean {
        try {
            if (context.externalCacheDir == null) {
                // With no external cache directory, the value goes to SharedPreferences instead
                // and the method reports success.
                saveSharedPreferences(encryptID, context)
                return true
            }
            return saveIDFile(encryptID, context.externalCacheDir!!.absolutePath + getFilePath())
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    private fun saveSharedPreferences(encryptID: String, context: Context): Boolean {
        val editor = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(SHAREDPREFERENCES_KEY, encryptID)
        // commit writes synchronously, but its result is ignored and true is returned regardless.
        editor.commit()
        return true
    }

    private fun saveIDFile(encryptID: String, dirPath: String): Boolean {
        //获取指定文件夹里指定的id文件
        val file = File(dirPath)
        if (!file.exists()) {
            file.mkdirs()
        }
        // mkdirs may fail, and this check then skips writing entirely.
        if (file.exists()) {
            val idFile = File(file, getFileName())
            if (idFile.exists()) {
                // The old file is deleted and recreated so that the write starts from an empty
                // file.
                idFile.delete()
            }
            idFile.createNewFile()
            val writer = FileWriter(idFile)
            try {
                writer.write(encryptID)
                DeviceLog.logd(TAG, "save success:" + file)
            } catch (e: Exception) {
                e.printStackTrace()
                DeviceLog.logd(TAG, "save error:" + e.message)
                // The finally block still closes the writer before false is returned.
                return false
            } finally {
                writer.close()
            }
            return true
        } else {
            return false
        }
    }

    private fun getFileName(): String {
        return IDFileName
    }

    private fun generateID(): String {
        var uuid: String = UUID.randomUUID().toString()
        DeviceLog.logd(TAG, "id:" + uuid)
        // A 36-character UUID minus its four hyphens leaves 32 hex characters, while the log shows
        // the hyphenated form.
        return uuid.replace("-", "")
    }

    private fun getFilePath(): String {
        return IDPath
    }
}
