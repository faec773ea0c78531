/*
 * Stores license fields from an authorization response or a trial license in the private
 * "auth_pref" SharedPreferences and rebuilds a LicenseInfo from them. Both save methods write the
 * same four keys, so the most recent save overwrites the other's data. The core-ktx edit block
 * applies changes asynchronously by default.
 */
package com.example.zoushitu.util

import android.content.Context
import androidx.core.content.edit
import com.example.zoushitu.api.LicenseInfo
import com.example.zoushitu.data.AuthResponse

object AuthManager {

    private const val PREF_NAME = "auth_pref"
    private const val KEY_LICENSE_STATUS = "license_status"
    private const val KEY_LICENSE_TYPE = "license_type"
    private const val KEY_EXPIRE_TIME = "expire_time"
    private const val KEY_DAYS_LEFT = "days_left"

    fun saveLicense(context: Context, response: AuthResponse) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        sp.edit {
            putString(KEY_LICENSE_TYPE, response.license.type)
            putString(KEY_LICENSE_STATUS, response.license.status)
            putString(KEY_EXPIRE_TIME, response.license.expire_time)
            putInt(KEY_DAYS_LEFT, response.license.days_left)
        }
    }

    fun saveLicenseFromTrial(context: Context, license: LicenseInfo, deviceCode: String) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        sp.edit {
            putString(KEY_LICENSE_TYPE, license.type)
            putString(KEY_LICENSE_STATUS, license.status)
            putString(KEY_EXPIRE_TIME, license.expire_time)
            // A null days_left is stored as 0.
            putInt(KEY_DAYS_LEFT, license.days_left ?: 0)
        }
    }

    /**
     * Returns null unless both type and status are stored; the expire time may be null, and days
     * left reads 0 when it is absent.
     */
    fun getLocalLicense(context: Context): LicenseInfo? {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val type = sp.getString(KEY_LICENSE_TYPE, null) ?: return null
        val status = sp.getString(KEY_LICENSE_STATUS, null) ?: return null
        val expireTime = sp.getString(KEY_EXPIRE_TIME, null)
        val daysLeft = sp.getInt(KEY_DAYS_LEFT, 0)
        return LicenseInfo(
            status = status,
            type = type,
            expire_time = expireTime,
            days_left = daysLeft
        )
    }

    fun clearLicense(context: Context) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Removes every key in this preferences file, so getLocalLicense returns null afterwards.
        sp.edit { clear() }
    }
}
