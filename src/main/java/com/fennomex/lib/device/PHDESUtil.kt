/*
 * Encrypts strings with DES into Base64 text and decrypts them back. The key is either a string
 * the caller passes in or one built from the device brand and model. Each direction turns the key
 * bytes into a DESKeySpec, then a SecretKey, then runs a Cipher. Any exception is caught, and an
 * empty string is returned instead of a result.
 */
package com.fennomex.lib.device

import android.os.Build
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

object PHDESUtil {
    // 加解密统一使用的编码方式
    private const val DES_ENCODE = "UTF-8"

    // 转换spec时的加密算法
    private const val ALGORITHM = "DES"


    /**
     * 生成秘钥key
     */
    private fun generateKey(): String {
        // Brand "ab" and model "c" give "ab;c". DESKeySpec needs at least 8 key bytes, so any key
        // shorter than 8 characters gets a fixed suffix appended.
        val key = Build.BRAND + ";" + Build.MODEL
        return if (key.length < 8) key + "_phzz_key" else key
    }

    /**
     * 加密
     */
    fun encode(key: String, data: String) = try {
        // 生成原始对称密钥
        val desKeySpec = DESKeySpec(key.toByteArray(charset(DES_ENCODE)))
        // 为我们选择的 DES 算法生成一个密钥工厂
        val keyFactory = SecretKeyFactory.getInstance(ALGORITHM)
        // 将原始密钥转换为 Key 对象
        val secretKey = keyFactory.generateSecret(desKeySpec)
        // Cipher 对象实际完成加密操作
        val cipher = Cipher.getInstance(ALGORITHM)
        // 初始化
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // 执行加密操作,返回加密后的字符数组
        val encryptedBytesArray = cipher.doFinal(data.toByteArray(charset(DES_ENCODE)))
        // 转换为 Base64 字符
        Base64.encodeToString(encryptedBytesArray, Base64.DEFAULT)
    } catch (e: Exception) {
        // The empty string is the only sign of failure a caller gets.
        e.printStackTrace()
        ""
    }

    /**
     * Text encoded with the device-derived key decodes only where brand and model match.
     */
    fun encode(data: String) = encode(generateKey(), data)


    /**
     * 解密
     */
    fun decode(key: String, encodeStr: String): String {
        // Empty input skips Base64 and the cipher and is returned as is.
        if (encodeStr.isEmpty())
            return encodeStr
        return try {
            // Base64解码
            val decodeStr = Base64.decode(encodeStr, Base64.DEFAULT)
            val desKeySpec = DESKeySpec(key.toByteArray(charset(DES_ENCODE)))
            val keyFactory = SecretKeyFactory.getInstance(ALGORITHM)
            val secretKey = keyFactory.generateSecret(desKeySpec)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            val decryptedBytesArray = cipher.doFinal(decodeStr)
            String(decryptedBytesArray, charset(DES_ENCODE))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun decode(encodeStr: String): String {
        return decode(generateKey(), encodeStr)
    }

}
