/*
 * Robolectric tests of the first launch and of how stored values are kept. Values are kept
 * encrypted in the database behind a memory cache, and values from the legacy SharedPreferences
 * file are carried over. Before writing legacy values, tests wait for the start's own cleanup log
 * line and then empty the legacy file. That way the start's cleanup cannot act on what the test
 * writes, and the test's values are the only ones present.
 */
package com.jallanix.sail

import android.util.Base64
import com.jallanix.sail.brand.BrandConfig
import com.jallanix.sail.ui.LoginActivity
import com.jallanix.sail.utils.storage.LegacyDataCache
import com.jallanix.sail.utils.storage.MemoryCache
import com.jallanix.sail.utils.storage.StorageAdapter
import com.jallanix.sail.utils.storage.StorageManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Before
    fun start() {
        Harness.start()
    }

    @Test
    fun firstStartOpensSignIn() {
        Harness.launch()
        val login = Harness.follow(LoginActivity::class.java)
        // On first start, the sign-in screen opens with the account field focused.
        assertTrue(login.binding.etAccount.isFocused)
    }

    @Test
    fun authValuesAreStoredEncrypted() {
        StorageAdapter.setValue("KEY_ACCOUNT", "alice@example.com")
        // KEY_ACCOUNT is kept in the database row named auth_account.
        val row = StorageManager.dao.get("auth_account")!!
        assertTrue(row.isEncrypted)
        assertNotEquals("alice@example.com", row.string)
        // The stored text is non-empty Base64 and differs from the plain account.
        assertTrue(Base64.decode(row.string, Base64.NO_WRAP).isNotEmpty())
        // A new read goes past the memory cache to the database row.
        MemoryCache.clear()
        assertEquals("alice@example.com", StorageAdapter.getValue("KEY_ACCOUNT", ""))
    }

    /** Lets this test's own start finish its background work, then drops its legacy cache. */
    private fun emptyLegacyFile() {
        Harness.waitFor("first start's background work") {
            // Waits for this log line so the start's cleanup cannot run after the test has written
            // its legacy values.
            ShadowLog.getLogsForTag("[VPN]/Application").any { "Old unencrypted files cleaned up" in it.msg }
        }
        runBlocking { LegacyDataCache.clearSharedPreferences(Harness.app) }
    }

    @Test
    fun clearedValueDoesNotComeBackFromTheLegacyCache() {
        // An updated install whose legacy preferences are loaded but not yet migrated signs out.
        emptyLegacyFile()
        Harness.app.getSharedPreferences(BrandConfig.legacyPrefName, 0).edit()
            .putString("KEY_TOKEN", "legacy-token").commit()
        LegacyDataCache.loadFromSharedPreferencesSync(Harness.app)
        // Once loaded into the legacy cache, the value is readable before any migration.
        assertEquals("legacy-token", StorageAdapter.getValue("KEY_TOKEN", ""))
        StorageAdapter.clearValue("KEY_TOKEN")
        MemoryCache.clear()
        // After clearValue and an emptied memory cache, the read gives the default and not the
        // legacy copy.
        assertEquals("", StorageAdapter.getValue("KEY_TOKEN", ""))
        // Leaves the legacy file empty again.
        runBlocking { LegacyDataCache.clearSharedPreferences(Harness.app) }
    }

    @Test
    fun legacyPreferencesAreMigratedAtStart() {
        // A process start of an install updated from a version that kept its settings in
        // SharedPreferences.
        emptyLegacyFile()
        Harness.app.getSharedPreferences(BrandConfig.legacyPrefName, 0).edit()
            .putString("KEY_ACCOUNT", "bob@example.com")
            .putString("KEY_REGION_ID", "abroad")
            .commit()
        // Calling onCreate again stands for a new process start, which migrates the legacy file.
        Harness.app.onCreate()
        Harness.waitFor("migration") { StorageManager.getBoolean("migration_completed_v1", false) }
        // KEY_REGION_ID ends up under strategy_region_id.
        assertEquals("abroad", StorageManager.getString("strategy_region_id"))
        assertTrue(StorageManager.dao.get("auth_account")!!.isEncrypted)
        MemoryCache.clear()
        assertEquals("bob@example.com", StorageAdapter.getValue("KEY_ACCOUNT", ""))
        // The legacy file is emptied after the migration.
        Harness.waitFor("legacy file cleared") {
            Harness.app.getSharedPreferences(BrandConfig.legacyPrefName, 0).all.isEmpty()
        }
    }
}
