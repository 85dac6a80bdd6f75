/*
 * Hosts the three tabs in one container and follows BoxService's status for the activity's
 * lifetime. onCreate sets up the tabs, connects to the service status and starts the strategy load
 * on an IO coroutine. The load's completion callback moves back to the main thread, picks a
 * strategy, stores its profile id in Settings and only then schedules the periodic update work.
 * Status updates arrive from ServiceConnection on the main thread, drive AccessStrategyStatus's
 * connection timer and are exposed through serviceStatus.
 */
package com.jallanix.sail.ui

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.jallanix.sail.GlobalData
import com.jallanix.sail.R
import com.jallanix.sail.apmanager.AccessStrategyStatus
import com.jallanix.sail.bg.BoxService
import com.jallanix.sail.bg.ServiceConnection
import com.jallanix.sail.constant.Status
import com.jallanix.sail.database.Settings
import com.jallanix.sail.databinding.ActivityMainBinding
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.strategymgr.AccessStrategyMgr
import com.jallanix.sail.strategymgr.StrategyUpdateWork
import com.jallanix.sail.strategymgr.initializeWithTimeout
import com.jallanix.sail.ui.main.HomeFragment
import com.jallanix.sail.ui.main.MoreFragment
import com.jallanix.sail.ui.main.NetStatusFragment
import com.jallanix.sail.utils.storage.StorageAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The main screen: Home, Net status and More tabs. At start it loads the strategies and their
 * profiles, selects the default one and marks the app ready.
 */
class MainActivity : AppCompatActivity(), ServiceConnection.Callback {

    companion object {
        private const val TAG = "[VPN]/MainActivity"
        /**
         * Set in every onCreate, so after recreation it refers to the newest instance.
         */
        lateinit var mInstance: MainActivity
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * The activity is both the context and the callback. connect in onCreate and disconnect in
     * onDestroy bracket the listener registration.
     */
    private val connection = ServiceConnection(this, this)
    private val _serviceStatus = MutableLiveData<Status>()
    val serviceStatus: LiveData<Status> = _serviceStatus

    /**
     * Reuses a fragment that the FragmentManager restored under this tag after recreation, so a
     * second copy is not added.
     */
    private val homeFragment by lazy { supportFragmentManager.findFragmentByTag("home") as? HomeFragment ?: HomeFragment() }
    private val netStatusFragment by lazy { supportFragmentManager.findFragmentByTag("netstatus") as? NetStatusFragment ?: NetStatusFragment() }
    private val moreFragment by lazy { supportFragmentManager.findFragmentByTag("more") as? MoreFragment ?: MoreFragment() }

    /**
     * Registered as a field because the Activity Result API requires registration before the
     * activity starts. If the user refuses the permission, the service is simply not started.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) BoxService.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mInstance = this
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // An unknown item id returns false, so the item is not shown as selected and the title
        // stays the same.
        binding.navView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> showTab(homeFragment, "home")
                R.id.navigation_netstatus -> showTab(netStatusFragment, "netstatus")
                R.id.navigation_more -> showTab(moreFragment, "more")
                else -> return@setOnItemSelectedListener false
            }
            supportActionBar?.title = item.title
            true
        }
        // Setting selectedItemId runs the listener above, which shows the Home tab and sets the
        // title.
        binding.navView.selectedItemId = R.id.navigation_home
        // connect posts the current status straight away, so serviceStatus gets a value even when
        // the service is not running.
        connection.connect()

        lifecycleScope.launch(Dispatchers.IO) {
            initializeWithTimeout(applicationContext) { errCode, httpCode, _ ->
                ALog.getInstance().d(TAG, "<initialize> errCode=$errCode, httpCode=$httpCode")
                // The UI work is moved to the main dispatcher. It runs whatever errCode is, so the
                // app is marked ready even after a failed or timed-out load.
                lifecycleScope.launch(Dispatchers.Main) { onStrategiesReady() }
            }
        }
    }

    private fun showTab(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        // Other tabs are detached rather than removed, so their fragments stay in the manager and
        // can be attached again later.
        supportFragmentManager.fragments.forEach { if (it !== fragment) transaction.detach(it) }
        // A detached fragment is attached again; one never added is added with its tag, which the
        // lazy lookups above rely on after recreation.
        if (fragment.isDetached) transaction.attach(fragment)
        else if (!fragment.isAdded) transaction.add(R.id.fragment_container, fragment, tag)
        // commitNow applies the change before returning, so the fragment's added or detached state
        // is current when the listener finishes.
        transaction.commitNow()
    }

    /**
     * Selects the default strategy and its profile, lets the Home tab start and schedules the
     * periodic strategy update.
     */
    private fun onStrategiesReady() {
        // Falls back to the first strategy in the list when the default region and office pair is
        // not found. With an empty list nothing is selected and the stored profile id is left
        // unchanged.
        val strategy = AccessStrategyMgr.getStrategyById(
            AccessStrategyMgr.DEFAULT_REGION_ID, AccessStrategyMgr.DEFAULT_OFFICE_ID
        ) ?: AccessStrategyMgr.strategyList.firstOrNull()
        if (strategy != null) {
            AccessStrategyStatus.setStrategy(strategy)
            Settings.selectProfileId = strategy.profileId
        }
        GlobalData.mAppReady = true
        // Home is called directly only when its view exists. mAppReady is set just before this, so
        // it is already true by then.
        if (homeFragment.view != null) homeFragment.onAppReady()
        // Scheduled once the start-up load is done: the worker's first run must not sync the
        // profiles at the same time as that load.
        StrategyUpdateWork.enqueue(applicationContext)
    }

    /** Starts the VPN service, asking for the VPN permission first where Android needs it. */
    fun startService() {
        // prepare returns null when this app already holds the VPN permission; otherwise it
        // returns the system consent intent.
        val prepare = VpnService.prepare(this)
        if (prepare != null) vpnPermission.launch(prepare) else BoxService.start()
    }

    override fun onServiceStatusChanged(status: Status) {
        // Started starts the connection timer and Stopped stops it; Starting and Stopping leave
        // the timer as it is.
        when (status) {
            Status.Started -> AccessStrategyStatus.connectTimeRun()
            Status.Stopped -> AccessStrategyStatus.connectTimeStop()
            else -> {}
        }
        // Setting value must happen on the main thread, and ServiceConnection posts every update
        // through a main-thread Handler.
        _serviceStatus.value = status
    }

    /** The backend refused the token: sign out and open the sign-in screen. */
    fun handleTokenExpired() {
        StorageAdapter.clearValue("KEY_TOKEN")
        StorageAdapter.clearValue("KEY_ACCOUNT")
        StorageAdapter.clearValue("KEY_EXPIRE")
        StorageAdapter.clearValue("KEY_DURATION")
        // A stop is sent only when the last reported status is Started.
        if (serviceStatus.value == Status.Started) BoxService.stop()
        // -1 is the value Settings uses for no selected profile.
        Settings.selectProfileId = -1
        // NEW_TASK together with CLEAR_TASK clears the whole current task, so pressing Back on the
        // sign-in screen cannot return to this activity.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    override fun onDestroy() {
        // Removes the listener, so BoxService no longer holds a reference to this activity through
        // it.
        connection.disconnect()
        super.onDestroy()
    }
}
