/*
 * Builds a 16-character device code by joining the Android ID, a MAC address and Build fields,
 * hashing the result with SHA-256 and keeping the first 16 hex characters in upper case. The first
 * code produced is stored in SharedPreferences, and later calls return that stored value. The MAC
 * lookup tries named network interfaces, then every other non-loopback, non-virtual interface,
 * then sysfs address files, and finally a fixed default. Small helpers report the model, OS
 * version and app version, and format a code for display.
 */
package com.example.zoushitu.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.FileReader
import java.net.NetworkInterface
import java.security.MessageDigest

object DeviceUtil {

    /**
     * 生成 16 位设备码：稳定且唯一
     * 规则：
     * 1. 读取 Android ID
     * 2. 再读取 MAC 地址与系统属性（Build 信息）
     * 3. 用 SHA-256 哈希生成稳定的 hex 字符串
     * 4. 截取前 16 位作为设备码
     */
    fun getDeviceCode(context: Context): String {
        // The fingerprint is hashed on every call, even when a stored code already exists.
        val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        // 1. 生成稳定哈希码
        val stableCode = generateStableCode(context)
        // 2. 读取已保存的设备码
        val savedCode = prefs.getString("device_uuid", null)
        // Only the first run writes. After that the stored value wins, so a changed Android ID or
        // MAC does not change the returned code.
        if (savedCode == null) {
            // 首次运行，写入
            prefs.edit().putString("device_uuid", stableCode).apply()
            return stableCode
        }
        // 3. 已保存过则保留旧值
        return savedCode
    }

    private fun generateStableCode(context: Context): String {
        // A null Android ID becomes an empty string, so the fingerprint still has five fields.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
        // 获取 MAC 地址（不含冒号）
        val mac = getMacAddress()
        // The "|" separator keeps adjacent fields from running together. For example, Android ID
        // "ab" with MAC "c" cannot collide with "a" and "bc".
        val fingerprint = listOf(
            androidId,
            mac,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.BOARD
        ).joinToString("|")
        // SHA-256 哈希输出 64 字符 hex
        val hash = sha256(fingerprint)
        // 前 16 位作为设备码，转大写便于识别
        return hash.take(16).uppercase()
    }

    fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * 获取设备型号
     */
    fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    /**
     * 获取 Android 版本
     */
    fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * 获取 App 版本号
     */
    fun getAppVersion(context: Context): String {
        return try {
            // A null versionName and a lookup failure both fall back to "1.0".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    private fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * 格式化设备码为 XXX-XXX-XX 形式（仅用于展示）
     */
    fun formatDeviceCode(code: String): String {
        // For example, "ABCDEF1234567890" becomes "ABC-DEF-12". Only the first eight characters
        // are shown, and codes shorter than 10 are returned unchanged.
        return if (code.length >= 10) {
            "${code.substring(0, 3)}-${code.substring(3, 6)}-${code.substring(6, 8)}"
        } else {
            code
        }
    }

    /**
     * 获取 MAC 地址，返回去掉冒号后的字符串
     */
    fun getMacAddress(): String {
        // 优先：通过 NetworkInterface 读取
        val realMac = tryGetMacFromNetworkInterface()
        // Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        if (realMac != null) return realMac.filter { it != ':' }

        // 兜底：从系统文件读取
        val fileMac = tryGetMacFromSystemFile()
        if (fileMac != null) return fileMac.filter { it != ':' }

        // 最终兜底：使用固定默认值（仍可生成有效设备码）
        return "02:00:00:00:00:00".filter { it != ':' }
    }

    fun tryGetMacFromNetworkInterface(): String? {
        try {
            // If the enumeration is null, the named-interface pass is skipped as well.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            val candidateNames = listOf("eth0", "wlan0", "eth1", "wlan1")
            // 优先尝试固定接口
            for (name in candidateNames) {
                val iface = NetworkInterface.getByName(name) ?: continue
                val mac = iface.hardwareAddress?.toMacString()
                // Blank results and the placeholder address are rejected, so the search moves on
                // to the next candidate.
                if (!mac.isNullOrBlank() && mac != "02:00:00:00:00:00") {
                    return mac
                }
            }
            // 再尝试所有接口
            for (iface in interfaces) {
                if (iface.isLoopback || iface.isVirtual) continue
                val mac = iface.hardwareAddress?.toMacString()
                if (!mac.isNullOrBlank() && mac != "02:00:00:00:00:00") {
                    return mac
                }
            }
        } catch (_: Exception) {}
        // Any exception thrown during the lookup ends up here, and the caller then falls back to
        // the sysfs files.
        return null
    }

    fun tryGetMacFromSystemFile(): String? {
        val paths = listOf(
            "/sys/class/net/eth0/address",
            "/sys/class/net/wlan0/address",
            "/sys/class/net/eth1/address",
            "/sys/class/net/wifi/address"
        )
        for (path in paths) {
            try {
                // Only the first line is read, then trimmed, and the reader is closed. If a path
                // cannot be read, the loop moves on to the next path.
                val line = BufferedReader(FileReader(path)).use { it.readLine()?.trim() }
                if (!line.isNullOrBlank() && line != "00:00:00:00:00:00") {
                    return line
                }
            } catch (_: Exception) {}
        }
        return null
    }

    fun ByteArray.toMacString(): String {
        // Produces uppercase, colon-separated pairs such as "0A:1B".
        return joinToString(":") { "%02X".format(it) }
    }
}
