/*
 * Holds process-wide connection state in one singleton: the auto-mode flag, the current access
 * strategy, a GPS position, a strategy-request flag, the scene mode, a log list and a connection
 * timer. Strategy, position, auto mode and the request flag are read and written under the
 * object's own lock, while the scene mode and timer fields are plain fields. The timer reports
 * elapsed time only between connectTimeRun and connectTimeStop.
 */
package com.jallanix.sail.apmanager

import com.jallanix.sail.strategymgr.AccessStrategy
import java.util.LinkedList
import java.util.Locale
import kotlin.math.abs

object AccessStrategyStatus {

    const val MAINLAND_LATITUDE  = 31.2222911
    const val MAINLAND_LONGITUDE = 121.3603732
    const val OTHER_LATITUDE     = 22.286832
    const val OTHER_LONGITUDE    = 114.210927


    private var mAutoMode           = true
    private var mStrategy: AccessStrategy?  = null
    /**
     * Both coordinates start at 0.0, so isGpsValueValid reports false until
     * setLatitudeAndLongitude stores a non-zero pair.
     */
    private var mLatitude           = 0.0
    private var mLongitude          = 0.0
    private var mStrategyRequesting = false
    private var mSceneMode          = SCENE_AUTO

    /**
     *  log data list
     */
    val mKnlLogList: LinkedList< String > = LinkedList< String >()

    /**
     * connect time
     */
    private var mConnectTimeRun: Boolean = false
    private var mConnectStartTick        = System.currentTimeMillis()

    private val TAG: String = "[LXHVPN]/StrategyStatus"

    var isAutoMode: Boolean
        get() {
            synchronized(this) {
                return mAutoMode
            }
        }
        set(autoMode: Boolean) {
            synchronized(this) {
                mAutoMode = autoMode
            }
        }

    fun setStrategy(strategy: AccessStrategy) {
        synchronized(this) {
            mStrategy = strategy
        }
    }

    // null until a strategy has been set
    fun getStrategy(): AccessStrategy? {
        synchronized(this) {
            return mStrategy
        }
    }

    // GPS data
    fun setLatitudeAndLongitude(latitude: Double , logitude: Double ) {
        // Writing both under one lock means isGpsValueValid, which checks both in one locked
        // block, never sees a new latitude paired with an old longitude.
        synchronized(this) {
            mLatitude  = latitude
            mLongitude = logitude
        }
    }

    val latitude: Double
        get() {
            synchronized(this) {
                return mLatitude
            }
        }
    val longitude: Double
        get() {
            synchronized(this) {
                return mLongitude
            }
        }

    val isGpsValueValid: Boolean
        get() {
            synchronized(this) {
                // Whether the longitude and latitude detection value is valid
                // Southern and western positions are negative, so the size is what counts.
                if (abs(mLatitude) < 0.0001 || abs(mLongitude) < 0.0001) {
                    return false
                }
            }
            return true
        }

    var isStrategyRequesting: Boolean
        get() {
            synchronized(this) {
                return mStrategyRequesting
            }
        }
        set(requesting) {
            synchronized(this) {
                mStrategyRequesting = requesting
            }
        }

    var sceneMode: Int
        get() = mSceneMode
        set(scene) { mSceneMode = scene }
    /**
     * connection time clock
     */
    fun connectTimeRun() {
        // Calling this again resets the start tick, so elapsed time counts from the latest call.
        mConnectStartTick = System.currentTimeMillis()
        mConnectTimeRun   = true
    }

    fun connectTimeStop() {
        // The text goes back to 00:00:00 because the flag, not the tick, gates it.
        mConnectStartTick = System.currentTimeMillis()
        mConnectTimeRun   = false
    }

    val connectTimeText: String
    get() {
        if(!mConnectTimeRun)
            return "00:00:00";

        // Whole seconds, truncated by integer division. Example: 3,725,400 ms gives 3725 s, so
        // hour 1, min (3725-3600)/60 = 2 and sec 5, shown as 01:02:05; past 99 hours more digits
        // print, since %02d only sets a minimum width.
        val connectSec = (System.currentTimeMillis() - mConnectStartTick).div(1000)

        val hour  = (connectSec / 3600)
        val min   = (connectSec - (hour * 3600)) / 60
        val sec   = connectSec % 60
        return String.format(Locale.getDefault(),"%02d:%02d:%02d", hour , min , sec)
    }

    const val SCENE_AUTO     = 0
    const val SCENE_MAINLAND = 1
    const val SCENE_OTHER    = 2
}
