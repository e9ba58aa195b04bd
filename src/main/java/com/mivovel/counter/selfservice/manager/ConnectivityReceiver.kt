package com.mivovel.counter.selfservice.manager

import android.content.Context
import android.net.ConnectivityManager

class ConnectivityReceiver {

    companion object {
        /**
         * True when the device has an active network that is connected.
         */
        @JvmStatic
        fun isConnected(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected == true
        }
    }
}
