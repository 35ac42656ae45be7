/*
 * Derives a device identifier from the Wi-Fi MAC address and the ANDROID_ID setting by reading
 * both strings, hashing them together with SHA-256 and turning the digest into a UUID string.
 * Nothing is stored, so each call recomputes the same value while those two inputs stay unchanged.
 * getDeviceId is the public entry and rethrows checked digest errors as IllegalStateException.
 */
package com.lanvovan.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

object AndroidDeviceIdentifier {


    private fun hashToUuid(bs: ByteArray): String {
        // nameUUIDFromBytes MD5-hashes the 32-byte digest and sets version-3 bits, giving a
        // 36-character UUID string.
        return UUID.nameUUIDFromBytes(bs).toString().lowercase()
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun sha256Of(s1: String, s2: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.reset()
        // The two strings go in back to back with no separator, so the digest depends only on
        // their concatenation.
        digest.update(s1.toByteArray(Charset.forName("UTF-8")))
        digest.update(s2.toByteArray(Charset.forName("UTF-8")))
        return digest.digest()
    }

    // UUID derived from a SHA-256 hash of the Wi-Fi MAC address and ANDROID_ID
    @Throws(NoSuchAlgorithmException::class)
    private fun computeDeviceId(context: Context): String {
        val wifiMacAddress = getWifiMacAddress(context)
        val androidId = getAndroidId(context)

        val hashBytes = sha256Of(wifiMacAddress, androidId)

        return hashToUuid(hashBytes)
    }

    private fun getWifiMacAddress(context: Context): String {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        val wifiInfo = wifiManager.connectionInfo
        // A null MAC is replaced by a fixed string, which leaves ANDROID_ID as the only varying
        // input.
        return wifiInfo.macAddress ?: "000000000000"

    }

    private fun getAndroidId(context: Context): String {
        var androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Same fixed-string fallback when ANDROID_ID is null.
        if (androidId == null) androidId = "0000000000000000"
        return androidId
    }

    fun getDeviceId(ctx: Context): String {

        try {
            return computeDeviceId(ctx)
        } catch (e: UnsupportedEncodingException) {
            throw IllegalStateException("Could not determine device identifier", e)
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException("Could not determine device identifier", e)
        }

    }


}
