/*
 * Reports network connectivity to a listener each time the receiver gets a broadcast. The listener
 * is held through a weak reference, so the receiver does not keep it alive; once it has been
 * collected, broadcasts are ignored. On each broadcast, onReceive asks isConnectedOrConnecting and
 * passes the result to onNetworkConnectionChanged. That check reads the active network through
 * NetworkInfo below API 23 and through NetworkCapabilities from API 23 on.
 */
package com.pribevio.android.broadcast_receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.lang.ref.WeakReference

class ConnectivityReceiver(connectivityReceiverListener: ConnectivityReceiverListener) :
    BroadcastReceiver() {

    var connectivityReceiverListener: WeakReference<ConnectivityReceiverListener>

    init {
        this.connectivityReceiverListener = WeakReference(connectivityReceiverListener)
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnected()

        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    override fun onReceive(context: Context, intent: Intent) {
        connectivityReceiverListener.get()?.run {
            onNetworkConnectionChanged(isConnectedOrConnecting(context))
        }
    }

    private fun isConnectedOrConnecting(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null) {
                    // Below API 23, a connected network counts only if its type is Wi-Fi, mobile
                    // or Ethernet.
                    return networkInfo.isConnected && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE || networkInfo.type == ConnectivityManager.TYPE_ETHERNET)
                }
            } else {
                val network = connectivityManager.activeNetwork
                if (network != null) {
                    val nwc = connectivityManager.getNetworkCapabilities(network)
                    if (nwc != null) {
                        // From API 23, the check looks only at the transport, so a cellular, Wi-Fi
                        // or Ethernet network counts even if it has no working internet access.
                        return nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                nwc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    }
                }
            }
        }
        // No active network, no NetworkInfo or no capabilities all end here and count as
        // disconnected.
        return false
    }
}
