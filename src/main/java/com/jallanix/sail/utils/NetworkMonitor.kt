/*
 * Reports connectivity changes for Wi-Fi or cellular networks to one registered callback, as
 * either DISCONNECTED or CONNECTED_WIFI. start stores the callback and registers a shared
 * NetworkCallback. onAvailable and onLost keep mNetworks in step with the system and derive the
 * reported state from it. stop unregisters the callback, empties the set and clears the stored
 * callback. Any matching network, cellular included, is reported as CONNECTED_WIFI.
 */
package com.jallanix.sail.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.jallanix.sail.logger.ALog

/**
 * Utility class for monitoring network changes using the Android ConnectivityManager API.
 */
object NetworkMonitor {
  private const val TAG = "[LXHVPN]/NetMonitor"

  const val DISCONNECTED: Int = 0
  const val CONNECTED_WIFI: Int = 1

  /**
   * Non-null while the monitor is started, and start checks it to reject a second call.
   */
  private var mCallback: ((Int) -> Unit)? = null

  /** The matching networks that are up, so a loss is reported as DISCONNECTED only when none is. */
  private val mNetworks = java.util.concurrent.ConcurrentHashMap.newKeySet<Network>()


  /**
   * The same instance is used for both register and unregister, which the system needs in order to
   * match the two calls.
   */
  private val mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      ALog.getInstance().d(TAG, "<onAvailable> network=$network")
      // Because this is a set, a repeated onAvailable for the same network adds nothing.
      mNetworks.add(network)
      if (mCallback != null) {
        mCallback!!(CONNECTED_WIFI)
      }
    }

    override fun onLost(network: Network) {
      ALog.getInstance().d(TAG, "<onLost> network=$network")
      mNetworks.remove(network)
      // While another matching network stays up, the loss is a change to that network.
      if (mCallback != null) {
        // For example, with Wi-Fi and cellular both up, losing Wi-Fi leaves one entry and reports
        // CONNECTED_WIFI; losing cellular next empties the set and reports DISCONNECTED.
        mCallback!!(if (mNetworks.isEmpty()) DISCONNECTED else CONNECTED_WIFI)
      }
    }
  }

  /**
   * Returns 0 after registering, or -10004 if a callback is already stored.
   */
  fun start(ctx: Context, callback: (Int) -> Unit) : Int {
    if (mCallback != null) {
      ALog.getInstance().e(TAG, "<start> already is running!")
      return -10004
    }
    mCallback = callback
    val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                    .addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build(),
            mNetworkCallback
    )
    ALog.getInstance().d(TAG, "<start> done")
    return 0
  }

  fun stop(ctx: Context) {
    if (mCallback != null) {
      val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      connectivityManager.unregisterNetworkCallback(mNetworkCallback)
      // Emptying the set keeps networks from one run out of the next run's count.
      mNetworks.clear()
      mCallback = null
      ALog.getInstance().d(TAG, "<stop> done")
    }
  }
}
