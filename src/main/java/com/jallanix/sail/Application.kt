/*
 * Holds process-wide startup for the app and a static handle to the Application instance that the
 * companion's lazy system-service getters read. attachBaseContext stores that handle; onCreate
 * then sets up logging, builds a device description string for the server request, version and
 * Sentry helpers, and prepares the Go/libbox runtime. It loads legacy preferences synchronously so
 * they are ready at once, then on a background coroutine initializes config encryption, migrates
 * and verifies data, and deletes leftover unencrypted JSON configs. Finally it registers a
 * receiver for package installs.
 */
package com.jallanix.sail

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.jallanix.sail.bg.AppChangeReceiver
import com.jallanix.sail.brand.BrandConfig
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.utils.SentryUtils
import com.jallanix.sail.utils.ServerReqMgr
import com.jallanix.sail.utils.encryption.ConfigEncryptionManager
import com.jallanix.sail.utils.log.JsonLogger
import com.jallanix.sail.utils.log.LogLevel
import com.jallanix.sail.utils.log.LoggerConfig
import com.jallanix.sail.utils.storage.LegacyDataCache
import com.jallanix.sail.utils.storage.MigrationManager
import com.jallanix.sail.utils.storage.StorageAdapter
import go.Seq
import io.nekohasekai.libbox.Libbox
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Application : android.app.Application() {

    companion object {
        private const val TAG = "[VPN]/Application"

        /**
         * Set in attachBaseContext, before onCreate; reading it earlier throws
         * UninitializedPropertyAccessException, and every lazy getter below depends on it.
         */
        lateinit var application: Application

        /**
         * Each lazy getter looks up its service once, on first access, and caches it; the !! turns
         * a missing service into a NullPointerException at that access.
         */
        val notification by lazy {
            ContextCompat.getSystemService(
                application,
                NotificationManager::class.java
            )!!
        }

        val connectivity by lazy {
            ContextCompat.getSystemService(application, ConnectivityManager::class.java)!!
        }

        val packageManager by lazy { application.packageManager }

        val powerManager by lazy {
            ContextCompat.getSystemService(application, PowerManager::class.java)!!
        }

        val notificationManager by lazy {
            ContextCompat.getSystemService(application, NotificationManager::class.java)!!
        }

        val wifiManager by lazy {
            ContextCompat.getSystemService(application, WifiManager::class.java)!!
        }

        val clipboard by lazy {
            ContextCompat.getSystemService(application, ClipboardManager::class.java)!!
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // ContentProviders are created between attachBaseContext and onCreate, so assigning here
        // lets the companion accessors be used from them too.
        application = this
    }

    override fun onCreate() {
        super.onCreate()

        JsonLogger.initialize(
            LoggerConfig(
                logLevel = LogLevel.INFO,
                tagPrefix = BrandConfig.logTagPrefix
            )
        )

        // When external storage is unavailable the safe call yields null and the concatenation
        // produces the path "null/" plus the log file name.
        val logFilePath = getExternalFilesDir(null)?.absolutePath + "/" + BrandConfig.logFileName
        ALog.getInstance().initialize(this, logFilePath)
        // The user id is only tagged on the log when a non-empty account is already stored.
        val account = StorageAdapter.getValue("KEY_ACCOUNT", "")
        if (!TextUtils.isEmpty(account)) {
            ALog.getInstance().setUserId(account)
        }
        ALog.getInstance().d(TAG, "<onCreate> ================= ${BrandConfig.displayName} Application ============")
        ALog.getInstance().d(TAG, "<onCreate> libbox_version=${Libbox.version()}")
        val uuid = generateDeviceUUID(this)
        // Joins three build fields with underscores, so brand "acme", product "p1" and hardware
        // "h2" give "acme_p1_h2".
        val modelStr = Build.BRAND.toString() + "_" +
                Build.PRODUCT.toString() + "_" +
                Build.HARDWARE.toString()
        val osVersion = "Android" + Build.VERSION.RELEASE.toString()
        // This one semicolon-separated string is handed unchanged to the server request manager
        // and the version manager, and the same version string goes to Sentry.
        val extraInfo =
            "device_id:$uuid; device_model:$modelStr; os_version:$osVersion; platform:Android"
        ServerReqMgr.initialize("1.4.0", extraInfo)
        AppVersionMgr.setHeaderInfo(appVersion = "1.4.0", extraInfo)
        SentryUtils.init(this, "1.4.0", false)
        SentryUtils.reportEvent("${BrandConfig.displayName} application start at " + getTimestamp())
        SentryUtils.reportMessage("${BrandConfig.displayName} application start message: " + getTimestamp())
        GlobalData.mAppReady = false
        // Gives the Go mobile binding runtime this context before the locale is pushed into
        // libbox.
        Seq.setContext(this)
        // Turns the BCP 47 tag into underscore form, for example "en-US" becomes "en_US".
        val locale = Locale.getDefault().toLanguageTag().replace("-", "_")
        Libbox.setLocale(locale)
        
        // Runs on the main thread before the background work starts, so the cached data is in
        // memory even if migration later clears the preferences.
        LegacyDataCache.loadFromSharedPreferencesSync(this)
        ALog.getInstance().d(TAG, "LegacyDataCache loaded synchronously, data is ready for StartupActivity")
        
        GlobalScope.launch(Dispatchers.IO) {
            // Must run before migration and cleanup, since both depend on the encryption manager
            // to write or recognise encrypted content.
            ConfigEncryptionManager.initialize(this@Application)

            if (MigrationManager.needsMigration(this@Application)) {
                ALog.getInstance().d(TAG, "Starting data migration...")
                val result = MigrationManager.migrate(this@Application)
                if (result.success) {
                    ALog.getInstance().d(TAG, "Migration completed: ${result.message}")
                    val verified = MigrationManager.verifyMigration(this@Application)
                    // Preferences are cleared only when migration reports success and verification
                    // passes; on either failure they stay in place and only an error is logged.
                    if (verified) {
                        ALog.getInstance().d(TAG, "Migration verification passed")
                        LegacyDataCache.clearSharedPreferences(this@Application)
                        ALog.getInstance().d(TAG, "SharedPreferences data cleared")
                    } else {
                        ALog.getInstance().e(TAG, "Migration verification failed")
                    }
                } else {
                    ALog.getInstance().e(TAG, "Migration failed: ${result.message}")
                }
            } else {
                ALog.getInstance().d(TAG, "No migration needed")
            }
            
            // Runs whatever the migration outcome was, including when no migration was needed.
            cleanupOldUnencryptedFiles()
        }

        // Register app installed listener
        val appReceiver = AppChangeReceiver()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            // Package-added broadcasts carry a package: URI, so without this data scheme the
            // filter would not match them.
            addDataScheme("package")
        }
        registerReceiver(appReceiver, filter)
    }

    /**
     * Builds a local-time stamp; milliseconds are not zero-padded, so 7 ms prints as ".7" rather
     * than ".007".
     */
    private fun getTimestamp(): String {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1 // Calendar.MONTH is 0-based
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        val millisecond = calendar.get(Calendar.MILLISECOND)

        return String.format(
            Locale.getDefault(),
            "%d-%02d-%02d %02d:%02d:%02d.%d",
            year, month, day, hour, minute, second, millisecond
        )
    }

    /**
     * The high 64 bits come from the ANDROID_ID hash (0 if it is null) and the low 64 bits from
     * the board hash shifted into the upper 32 bits ORed with the serial hash, so the same device
     * values give the same UUID on every launch.
     */
    private fun generateDeviceUUID(context: Context): String {
        val androidId = android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )

        val serialNumber = Build.SERIAL
        val board = Build.BOARD

        val deviceUuid = UUID(
            androidId.hashCode().toLong(),
            (board.hashCode().toLong() shl 32) or serialNumber.hashCode().toLong()
        )

        return deviceUuid.toString()
    }

    /**
     * Errors from either directory pass are caught here and logged once; per-file read errors are
     * handled inside cleanupDirectory.
     */
    private suspend fun cleanupOldUnencryptedFiles() =
        withContext(Dispatchers.IO) {
            try {
                val configDir = java.io.File(filesDir, "configs")
                cleanupDirectory(configDir)
                
                // Skipped when external storage is unavailable and getExternalFilesDir returns
                // null.
                val externalConfigDir = getExternalFilesDir(null)?.let { 
                    java.io.File(it, "configs") 
                }
                if (externalConfigDir != null) {
                    cleanupDirectory(externalConfigDir)
                }
                
                ALog.getInstance().d(TAG, "Old unencrypted files cleaned up")
            } catch (e: Exception) {
                ALog.getInstance().e(TAG, "Failed to cleanup old files: ${e.message}")
            }
        }

    /**
     * Scans only the top level of the directory and only regular files ending in ".json"; a file
     * is deleted when the encryption manager reports its bytes as not encrypted, and a file that
     * fails to read is logged and kept.
     */
    private fun cleanupDirectory(dir: java.io.File) {
        if (!dir.exists() || !dir.isDirectory) return
        
        dir.listFiles()?.forEach { file ->
            if (file.isFile && file.name.endsWith(".json")) {
                try {
                    val content = file.readBytes()
                    if (!ConfigEncryptionManager.isAnyEncrypted(content)) {
                        file.delete()
                        ALog.getInstance().d(TAG, "Deleted old unencrypted file: ${file.path}")
                    }
                } catch (e: Exception) {
                    ALog.getInstance().w(TAG, "Failed to check file: ${file.path}, error: ${e.message}")
                }
            }
        }
    }

}
