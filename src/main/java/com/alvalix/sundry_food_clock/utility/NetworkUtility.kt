package com.alvalix.sundry_food_clock.utility

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtility {

    /**
     * True when the device has an active network connection.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null and the result is false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
