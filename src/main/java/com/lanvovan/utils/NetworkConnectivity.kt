/*
 * Answers whether a network is connected, using the application context. With no context or no
 * active network, it answers false.
 */
package com.lanvovan.utils

import android.content.Context
import android.net.ConnectivityManager
import com.lanvovan.ApplicationClass

object NetworkConnectivity {
    /**
     * True when the application's ConnectivityManager has a connected active network.
     */
    fun isNetworkAvailable(): Boolean {
        val manager = ApplicationClass.appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
