/*
 * Starts and stops one listener that forwards device position fixes from the GPS and network
 * providers to a caller-supplied callback. locationEngCreate checks fine-location permission,
 * refuses to start while a listener is already stored, builds the listener, sets mEngRunning and
 * registers with each enabled provider. locationEngDestroy clears the flag, unregisters the
 * listener and drops it. All state lives in this singleton's fields, so each create must be paired
 * with a destroy before another create can succeed.
 */
package com.jallanix.sail.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.jallanix.sail.logger.ALog

/**
 * Utility class for getting device location using the Android LocationManager API.
 */
object LocationUtility {
  private const val TAG = "[LXHVPN]/LocationUtil"

  // Listener callbacks are ignored while this is false
  var mEngRunning = false

  /**
   * Non-null means an engine is registered; it blocks a second create and is the key passed to
   * removeUpdates.
   */
  private var mLocationListener: LocationListener? = null

  /**
   * Returns 0 once registration is attempted, or -10004 when fine-location permission is missing
   * or a listener already exists; the suppression relies on that explicit permission check.
   */
  @SuppressLint("MissingPermission")
  fun locationEngCreate(ctx: Context, callback:(state: Int, latitude: Double, longitude: Double)->Unit): Int {
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
      ALog.getInstance().e(TAG, "<locationEngCreate> NOT location permission!")
      return -10004
    }
    if (mLocationListener != null) {
      ALog.getInstance().e(TAG, "<autoDetectorCreate> location listener already running!")
      return -10004
    }

    // Every callback returns early while mEngRunning is false, so fixes delivered after destroy
    // clears the flag never reach the caller.
    mLocationListener = object : LocationListener {
      override fun onLocationChanged(location: Location) {
        if (!mEngRunning) {
          return
        }
        val latitude = location.getLatitude()
        val longitude = location.getLongitude()
        callback(0, latitude, longitude)

      }
      // For batched deliveries only the first location in the list is reported, with the same
      // state 0 as single fixes.
      override fun onLocationChanged(locations: MutableList<Location>) {
        if (!mEngRunning) {
          return
        }
        val latitude = locations[0].getLatitude()
        val longitude = locations[0].getLongitude()
        callback(0, latitude, longitude)
      }
      override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        if (!mEngRunning) {
          return
        }
        ALog.getInstance().d(TAG, "<onStatusChanged> locations")
      }
      override fun onProviderEnabled(provider: String) {
        if (!mEngRunning) {
          return
        }
        ALog.getInstance().d(TAG, "<onProviderEnabled> locations")
      }
      override fun onProviderDisabled(provider: String) {
        if (!mEngRunning) {
          return
        }
        ALog.getInstance().d(TAG, "<onProviderDisabled> locations")
      }
    }
    val mLocManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // The flag is set before registration so that the first fix a provider delivers is not
    // dropped.
    mEngRunning = true
    if (!mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      ALog.getInstance().e(TAG, "<autoDetectorCreate> GPS_PROVIDER disabled!")
    } else {
      // A minimum time of 0 ms and distance of 0 m ask for every fix. Both providers share this
      // listener object, so one removeUpdates call stops both.
      mLocManager.requestLocationUpdates(
              LocationManager.GPS_PROVIDER, 0, 0f, mLocationListener!!)
    }
    if (!mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      ALog.getInstance().e(TAG, "<autoDetectorCreate> NETWORK_PROVIDER disabled!")
    } else {
      mLocManager.requestLocationUpdates(
              LocationManager.NETWORK_PROVIDER, 0, 0f, mLocationListener!!)
    }

    ALog.getInstance().d(TAG, "<locationEngCreate> done")
    return 0
  }  // fun locationEngCreate

  /**
   * Has no effect when no listener is stored, so calling it twice or before create does nothing.
   */
  fun locationEngDestroy(ctx: Context) {
    if (mLocationListener != null) {
      // Clearing the flag first makes callbacks that are already queued return early while the
      // listener is being removed.
      mEngRunning = false
      val mLocManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      mLocManager.removeUpdates(mLocationListener!!)
      mLocationListener = null

      ALog.getInstance().d(TAG, "<locationEngDestroy> done")
    }
  }
}
