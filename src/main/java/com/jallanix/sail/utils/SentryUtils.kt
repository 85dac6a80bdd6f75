/*
 * Wraps Sentry error and event reporting in a singleton. init records the app version and starts
 * the Sentry Android SDK, choosing the environment from the debug flag. The report methods then
 * forward exceptions, throwables, info-level events and plain messages to Sentry, so init should
 * run before any of them.
 */
package com.jallanix.sail.utils

import android.content.Context
import android.os.Build
import android.util.Log
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.Message

object SentryUtils {
  private const val TAG = "[LXHVPN]/SnetryUtil"

  /**
   * Built once, when the object loads, by joining Build.BRAND, PRODUCT and HARDWARE with hyphens.
   */
  var mDevType = "${Build.BRAND}-${Build.PRODUCT}-${Build.HARDWARE}"
  var mDevId: String? = Build.ID

  private var mVersion = "unknown"

  fun init(ctx: Context, appVersion: String, isDebug: Boolean) {
    mVersion = appVersion

    SentryAndroid.init(ctx) {
      options -> options.dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/0"
      if (isDebug) {
        options.environment = "simulator"
      } else {
        options.environment = "production"
      }
      // A rate of 1.0 sends every transaction trace instead of a sample.
      options.tracesSampleRate = 1.0
    }

    Log.d(TAG, "<init> done, appVersion=$appVersion, isDebug=$isDebug")
  }

  fun reportException(exception: Exception) {
    Sentry.captureException(exception)
  }

  fun reportException(throwable: Throwable) {
    Sentry.captureException(throwable)
  }

  /**
   * Builds the event by hand so that it is captured at INFO level with the given text as its
   * message.
   */
  fun reportEvent(eventMessage: String) {
    val message = Message()
    message.setMessage(eventMessage)

    val event = SentryEvent()
    event.level = SentryLevel.INFO
    event.message = message

    Sentry.captureEvent(event)
  }

  fun reportMessage(message: String) {
    Sentry.captureMessage(message)
  }
}
