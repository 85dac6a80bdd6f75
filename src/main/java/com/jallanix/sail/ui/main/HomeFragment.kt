/*
 * Runs the home tab: a connect switch that starts and stops the background service, and a spinner
 * that chooses the access scene. The owning MainActivity's serviceStatus LiveData drives the
 * switch, the tip text, the connect-time label and the spinner's visibility. A main-looper Handler
 * carries two self-rearming messages: the scene-info request and the connect-timer tick. In auto
 * mode (sceneMode 0), scene requests send the Wi-Fi SSID and coordinates to the server and switch
 * strategy when the returned region differs, restarting a running service; spinner choices 1 and 2
 * switch directly. onAppReady must run before the switch is enabled and before connect clicks do
 * anything.
 */
package com.jallanix.sail.ui.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jallanix.sail.GlobalData
import com.jallanix.sail.R
import com.jallanix.sail.apmanager.AccessStrategyStatus
import com.jallanix.sail.benchmark.BenchmarkMgr
import com.jallanix.sail.bg.BoxService
import com.jallanix.sail.constant.Status
import com.jallanix.sail.database.Settings
import com.jallanix.sail.databinding.FragmentHomepageBinding
import com.jallanix.sail.ktx.CustomToast
import com.jallanix.sail.ktx.commonDialogBuilder
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.strategymgr.AccessStrategyMgr
import com.jallanix.sail.ui.MainActivity
import com.jallanix.sail.utils.CommandClient
import com.jallanix.sail.utils.LocationUtility
import com.jallanix.sail.utils.NetworkMonitor
import com.jallanix.sail.utils.ServerReqMgr
import com.jallanix.sail.utils.doubleClick
import com.jallanix.sail.utils.storage.StorageAdapter
import java.net.HttpURLConnection
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as the CommandClient handler, so log callbacks from the Log-type connection arrive here.
 * The client connects each time Started is observed and disconnects when the view is destroyed.
 */
class HomeFragment : Fragment(R.layout.fragment_homepage), CommandClient.Handler {
    /**
     * Created in onCreate on the activity's main looper. While it is null, sendSingleMessage and
     * removeSingleMessage do nothing.
     */
    private var mMsgHandler: Handler? = null
    private var mBinding: FragmentHomepageBinding? = null
    /**
     * Set to true once onAppReady has built the spinner adapter for the current view, and reset in
     * onDestroyView so a recreated view is initialized again. onBtnConnect refuses with a toast
     * while it is false.
     */
    private var mInitModeListWgt = false
    private var commandClient = CommandClient(lifecycleScope, CommandClient.ConnectionType.Log, this)
    /**
     * pendingUserAction records which transition a click or a strategy switch requested. Only
     * reaching that target status animates the switch; every other status change sets the switch
     * without animation.
     */
    private enum class ConnectUserAction { NONE, USER_CONNECT, USER_DISCONNECT }
    private var pendingUserAction = ConnectUserAction.NONE

    /**
     * Internal so it can be refreshed after an automatic strategy switch, which makes item 0
     * recompute its label with the new region name.
     */
    internal var mSceneAdapter: ArrayAdapter<String>? = null
    /**
     * Returns null once the fragment is detached. Every `!!` call site below assumes the fragment
     * is still attached.
     */
    internal fun getOwnerActivity() : MainActivity? {
        return activity as MainActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ALog.getInstance().d(TAG, "<onCreate>")
        // Bound to the activity's main looper, so message handling and view updates run on the UI
        // thread. This requires the activity to be attached when onCreate runs.
        mMsgHandler = object : Handler(getOwnerActivity()!!.mainLooper) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MSG_ID_REQUEST_SCENE_INFO -> onMsgRequestSceneInfo(msg)
                    MSG_ID_CONNECT_TIMER -> onMsgConnectTimer(msg)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        ALog.getInstance().d(TAG, "<onCreateView>")
        mBinding = FragmentHomepageBinding.inflate(inflater, container, false)
        val binding = mBinding!!

        // The observer is scoped to viewLifecycleOwner, so it stops when the view is destroyed.
        // Each branch ignores updates until GlobalData.mAppReady is set. Started shows the timer
        // and spinner and connects the log client. The other three statuses reset the time to
        // 00:00:00, cancel the tick and hide both views.
        getOwnerActivity()!!.serviceStatus.observe(viewLifecycleOwner) {
            Log.d(TAG, "serviceStatus.observe, Status=" + it)
            // This is evaluated before the app-ready check, so a matching pending action is
            // cleared even when the update is ignored.
            val animate = shouldAnimateForStatus(it)
            when (it) {
                Status.Stopped -> {
                    if (!GlobalData.mAppReady) return@observe
                    refreshConnectBtn(it, animate)
                    binding.tvConnectTime.text = "00:00:00"
                    removeSingleMessage(MSG_ID_CONNECT_TIMER)
                    binding.tvConnectTime.visibility = View.INVISIBLE
                    binding.spinScene.visibility = View.INVISIBLE
                }
                Status.Starting -> {
                    if (!GlobalData.mAppReady) return@observe
                    refreshConnectBtn(it, animate)
                    binding.tvConnectTime.text = "00:00:00"
                    removeSingleMessage(MSG_ID_CONNECT_TIMER)
                    binding.tvConnectTime.visibility = View.INVISIBLE
                    binding.spinScene.visibility = View.INVISIBLE
                }
                Status.Started -> {
                    if (!GlobalData.mAppReady) return@observe
                    refreshConnectBtn(it, animate)
                    // The first tick comes after CONNECT_TIMER_INTERVAL, and onMsgConnectTimer
                    // re-arms itself from then on.
                    sendSingleMessage(MSG_ID_CONNECT_TIMER, CONNECT_TIMER_INTERVAL)
                    binding.tvConnectTime.visibility = View.VISIBLE
                    binding.spinScene.visibility = View.VISIBLE
                    commandClient.connect()
                }
                Status.Stopping -> {
                    if (!GlobalData.mAppReady) return@observe
                    refreshConnectBtn(it, animate)
                    binding.tvConnectTime.text = "00:00:00"
                    removeSingleMessage(MSG_ID_CONNECT_TIMER)
                    binding.tvConnectTime.visibility = View.INVISIBLE
                    binding.spinScene.visibility = View.INVISIBLE
                }
            }
        }
        // Disable switch until APP pre-configuration is done.
        binding.vpnSwitch.isEnabled = false
        // The switch and the tip label both pass the switch view to onBtnConnect, so the
        // doubleClick debounce applies to the same view whichever one is tapped.
        binding.vpnSwitch.setOnClickListener {
            onBtnConnect(it)
        }
        binding.tvConnectTip.setOnClickListener {
            onBtnConnect(binding.vpnSwitch)
        }

        // Init basic UI element.
        refreshSceneUI()
        // Check connection timer.
        val serviceStatus = getOwnerActivity()!!.serviceStatus.value
        // This sets the time label once, for a view created while the service is already running,
        // so it is not blank until the first tick. A null status falls into the else branch and
        // shows the stored text.
        if (serviceStatus == Status.Stopped || serviceStatus == Status.Stopping) {
            binding.tvConnectTime.text = ""
        }
        else {
            val strConnectTime = AccessStrategyStatus.connectTimeText
            binding.tvConnectTime.text = strConnectTime
        }
        // If current APP is ready, then we do initialization directly.
        if (GlobalData.mAppReady && !mInitModeListWgt) {
            onAppReady()
        }

        return binding.root
    }

    /**
     * Cancels both pending messages and tears down location detection and network monitoring. The
     * ?.let skips the teardown when the activity is already gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        ALog.getInstance().d(TAG, "<onDestroy>")
        removeSingleMessage(MSG_ID_REQUEST_SCENE_INFO)
        removeSingleMessage(MSG_ID_CONNECT_TIMER)
        getOwnerActivity()?.let { activity ->
            autoDetectorDestroy(activity.applicationContext)
            // A new Home tab starts the monitor again once the app is ready.
            NetworkMonitor.stop(activity.applicationContext)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        ALog.getInstance().d(TAG, "<onDestroyView>")
        // Disconnecting here pairs with the connect call in the Started branch of the status
        // observer.
        commandClient.disconnect()
        mBinding = null  // 释放View引用防止内存泄漏
        mInitModeListWgt = false  // 标记需要重新初始化
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "<onStart>")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "<onStop>")
    }

    /**
     * Order matters: build the spinner, mark it initialized, enable the switch, request scene info
     * at once, then handle location. When permission is already granted, checkLocationPermission
     * runs onLocationPermissionDone(true) itself; the detector is then created a second time here
     * and the monitor started whatever sceneMode is. When permission is not granted, the launcher
     * callback does this work later.
     */
    fun onAppReady() {
        ALog.getInstance().d(TAG, "<onAppReady> start requesting scene info and location...")

        initModeListWgt()
        mInitModeListWgt = true
        mBinding?.vpnSwitch?.isEnabled = true

        // Start requesting scene info right away.
        sendSingleMessage(MSG_ID_REQUEST_SCENE_INFO, 0)

        if (checkLocationPermission()) {
            autoDetectorCreate(getOwnerActivity()!!.applicationContext)
            networkMonitorStart()
        }
    }

    private fun initModeListWgt() {
        val binding = mBinding ?: return
        val configuration = getOwnerActivity()!!.resources.configuration
        // Uses locales[0] on API 24 and above, and the older single locale field below that.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales[0]
        } else {
            configuration.locale
        }
        // Preprocessing the list of scene-info, and return as the named list.
        val sceneInfoList = mutableListOf<String>(
            getOwnerActivity()!!.resources.getText(R.string.scene_auto).toString()
        )
        // Item 0 is the auto entry. Then each strategy with officeId "OutOffice" is added in
        // reverse order of strategyList, using its zh description when the language is "zh".
        // Positions 1 and 2 are handled below as mainLand and abroad, so the order produced here
        // decides which label leads to which switch.
        for (strategy in AccessStrategyMgr.strategyList.reversed()) {
            if (strategy.officeId == "OutOffice") {
                val displayName = if (locale.language.compareTo("zh") == 0) { strategy.descriptionZhcn } else { strategy.descriptionZhus }
                sceneInfoList.add(displayName)
            }
        }
        mSceneAdapter = object : ArrayAdapter<String>(requireActivity(), R.layout.spinner_custom, sceneInfoList) {
            // Builds the collapsed spinner view, reusing convertView when given. For position 0
            // the label becomes spinner_auto filled with the current region's display name.
            // notifyDataSetChanged reruns this, which refreshes the name after a switch.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: LayoutInflater.from(parent.context)
                    .inflate(R.layout.spinner_custom, parent, false)
                val title = view.findViewById<TextView>(android.R.id.text1)
                val leftIcon = view.findViewById<ImageView>(R.id.iv_left_icon)
                val rightIcon = view.findViewById<ImageView>(R.id.iv_right_icon)
                title.text = getItem(position)
                // This is to make sure the left-icon is "ic_spinner_left".
                leftIcon.setImageResource(R.drawable.ic_spinner_left)
                rightIcon.setImageResource(R.drawable.ic_spinner_right)
                if (position == 0) {
                    val text = getString(R.string.spinner_auto, getCurrSceneDisplayName())
                    title.text = text
                }
                return view
            }
            // Marks the dropdown row that matches the spinner's current selection as checked and
            // bold. Typeface.create derives from the row's existing typeface, so only the style
            // changes.
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                val checkedView = view.findViewById<CheckedTextView>(android.R.id.text1)
                val isSelected = (position == binding.spinScene.selectedItemPosition)
                checkedView.isChecked = isSelected
                // dropdown 中被选中时做手动加粗
                checkedView.typeface = Typeface.create(
                    checkedView.typeface,
                    if (checkedView.isChecked) Typeface.BOLD else Typeface.NORMAL
                )
                return view
            }
        }
        mSceneAdapter!!.setDropDownViewResource(R.layout.scene_spinner_item)
        binding.spinScene.adapter = mSceneAdapter
        // Starts on the auto entry without animation, before the listener is attached.
        binding.spinScene.setSelection(0, false)
        binding.spinScene.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d(TAG, "<onItemSelected> position=" + position)
                // Any position other than 1 or 2, including 0, selects auto. Each handler returns
                // early unless the service is Started.
                when (position) {
                    1 -> { // MAINLAND
                        onBtnSceneMainland()
                    }

                    2 -> { // ABROAD
                        onBtnSceneOther()
                    }

                    else -> { // AUTO
                        onBtnSceneAuto()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Only Stopped and Started change the switch's checked state. Starting and Stopping change
     * only the tip text, so the switch keeps its last position during a transition.
     */
    private fun refreshConnectBtn(status: Status, animate: Boolean) {
        val binding = mBinding ?: return
        Log.d(TAG, "<refreshConnectBtn> status=" + status)
        when (status) {
            Status.Stopped -> {
                if (animate) binding.vpnSwitch.isChecked = false
                else binding.vpnSwitch.setCheckedWithoutAnimation(false)
                binding.tvConnectTip.text = getText(R.string.tip_click_to_connect)
            }
            Status.Starting -> {
                binding.tvConnectTip.text = getText(R.string.tip_connecting)
            }
            Status.Started -> {
                if (animate) binding.vpnSwitch.isChecked = true
                else binding.vpnSwitch.setCheckedWithoutAnimation(true)
                binding.tvConnectTip.text = getText(R.string.tip_click_to_disconnect)
            }
            Status.Stopping -> {
                binding.tvConnectTip.text = getText(R.string.tip_disconnecting)
            }
        }
    }

    /**
     * Registered as a property initializer during construction, because the Activity Result API
     * needs registration before the fragment reaches STARTED. Both outcomes go to
     * onLocationPermissionDone.
     */
    private val requestLocationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            Log.d(TAG, "<registerForActivityResult> isGranted=" + isGranted)
            if (isGranted) onLocationPermissionDone(true)
            else onLocationPermissionDone(false)
        }

    /**
     * Returns true only when permission is already granted, and by then
     * onLocationPermissionDone(true) has already run. Otherwise it launches the request and
     * returns false; the result arrives later through the launcher. It also returns false when
     * detached.
     */
    private fun checkLocationPermission(): Boolean {
        val activity = getOwnerActivity() ?: return false
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "<checkLocationPermission> granted")
            onLocationPermissionDone(true)
            return true
        } else {
            requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            return false
        }
    }

    /**
     * A denial shows a dialog, but the location engine is still created. Network monitoring starts
     * only in auto mode. Nothing happens when the view or the activity is gone.
     */
    private fun onLocationPermissionDone(isGranted: Boolean) {
        val activity = getOwnerActivity() ?: return
        val binding = mBinding ?: return
        ALog.getInstance().d(TAG, "<onMsgLocationPermissionDone> granted=" + isGranted)
        if (!isGranted) {
            val cont = binding.root.context
            val tipText = this.getString(R.string.err_no_locate_permission)
            cont.commonDialogBuilder(tipText).show()
        }
        autoDetectorCreate(activity.applicationContext)
        if (AccessStrategyStatus.sceneMode == 0) {
            networkMonitorStart()
        }
    }

    /**
     * Removing pending messages with the same id first keeps at most one queued per id, and the
     * latest call wins. For example, a 10 s retry followed by a 0 delay call leaves only the
     * immediate message. A delay of zero or less sends at once.
     */
    internal fun sendSingleMessage(msgId: Int, delayInMs: Long) {
        val msgHandler = mMsgHandler ?: return
        msgHandler.removeMessages(msgId)
        if (delayInMs > 0) {
            msgHandler.sendEmptyMessageDelayed(msgId, delayInMs)
        } else {
            msgHandler.sendEmptyMessage(msgId)
        }
    }

    private fun removeSingleMessage(msgId: Int) {
        val msgHandler = mMsgHandler ?: return
        msgHandler.removeMessages(msgId)
    }

    /**
     * Returns to auto mode: sets sceneMode 0, restarts network monitoring when permission is held,
     * and requests scene info immediately.
     */
    private fun onBtnSceneAuto() {
        val activity = getOwnerActivity() ?: return
        val binding = mBinding ?: return
        // Extra status check, just in case.
        if (getOwnerActivity()!!.serviceStatus.value != Status.Started) {
            ALog.getInstance().e(TAG, "<onBtnSceneAuto> bad state, serviceStatus=" + getOwnerActivity()!!.serviceStatus.value)
            return
        }

        AccessStrategyStatus.sceneMode = 0
        refreshSceneUI()
        if (checkLocationPermission()) {
            networkMonitorStart()
        }
        sendSingleMessage(MSG_ID_REQUEST_SCENE_INFO, 0)
        ALog.getInstance().d(TAG, "<onBtnSceneAuto> done")
    }

    /**
     * Stops network monitoring first, so network changes no longer trigger auto requests. If the
     * current strategy is already mainLand, it only records sceneMode 1. Otherwise it switches
     * strategy and cancels any queued scene request. getStrategy()!! throws when no strategy is
     * set.
     */
    private fun onBtnSceneMainland() {
        val activity = getOwnerActivity() ?: return
        val binding = mBinding ?: return
        // Extra status check, just in case.
        if (getOwnerActivity()!!.serviceStatus.value != Status.Started) {
            ALog.getInstance().e(TAG, "<onBtnSceneMainland> bad state, serviceStatus=" + getOwnerActivity()!!.serviceStatus.value)
            return
        }

        networkMonitorStop()

        val strategy = AccessStrategyStatus.getStrategy()!!
        val oldRegionId = strategy.regionId
        if (oldRegionId.compareTo("mainLand") == 0) {
            AccessStrategyStatus.sceneMode = 1
            ALog.getInstance().e(TAG, "<onBtnSceneMainland> bad state, current already is MAINLAND")
            return
        }
        AccessStrategyStatus.sceneMode = 1
        refreshSceneUI()
        switchStrategy("mainLand")
        removeSingleMessage(MSG_ID_REQUEST_SCENE_INFO)
        ALog.getInstance().d(TAG, "<onBtnSceneMainland> done, " + "switching strategy: " + oldRegionId + " -> mainLand" + " ......")
    }

    /**
     * Same flow as the mainland handler, but with region "abroad" and sceneMode 2.
     */
    private fun onBtnSceneOther() {
        val activity = getOwnerActivity() ?: return
        val binding = mBinding ?: return
        // Extra status check, just in case.
        if (getOwnerActivity()!!.serviceStatus.value != Status.Started) {
            ALog.getInstance().e(TAG, "<onBtnSceneOther> bad state, serviceStatus=" + getOwnerActivity()!!.serviceStatus.value)
            return
        }

        networkMonitorStop()

        val strategy = AccessStrategyStatus.getStrategy()!!
        val oldRegionId = strategy.regionId
        if (oldRegionId.compareTo("abroad") == 0) {
            AccessStrategyStatus.sceneMode = 2
            ALog.getInstance().e(TAG, "<onBtnSceneOther> bad state, current already is ABROAD")
            return
        }
        AccessStrategyStatus.sceneMode = 2
        refreshSceneUI()
        switchStrategy("abroad")
        removeSingleMessage(MSG_ID_REQUEST_SCENE_INFO)
        ALog.getInstance().d(TAG, "<onBtnSceneOther> done, " + "switching strategy: " + oldRegionId + " -> abroad" + " ......")
    }

    private fun refreshSceneUI() {
        val activity = getOwnerActivity() ?: return
    }

    /**
     * Returns an empty string when no strategy is set; otherwise returns the locale-specific
     * display name of the current region. Only position 0 of the spinner uses it.
     */
    internal fun getCurrSceneDisplayName(): String {
        val configuration = getOwnerActivity()!!.resources.configuration
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales[0]
        } else {
            configuration.locale
        }
        val strategy = AccessStrategyStatus.getStrategy() ?: return ""
        return if (locale.language.compareTo("zh") == 0) {
            AccessStrategyMgr.getDisplayNameZh(strategy.regionId)
        }
        else {
            AccessStrategyMgr.getDisplayNameEn(strategy.regionId)
        }
    }

    // Check WIFI SSID/LBS.
    private fun onMsgRequestSceneInfo(msg: Message) {
        // Sends the SSID and stored coordinates to the server. It skips when a request is already
        // in flight or the mode is not auto, and sets isStrategyRequesting until the callback
        // finishes. The callback then falls back to a cached region or retries, switches strategy
        // on the UI thread when the region differs, and schedules the next request.
        val activity = getOwnerActivity() ?: return
        val wifiSsid = getWifiSsid()
        val latitude = AccessStrategyStatus.latitude.toString()
        val longitude = AccessStrategyStatus.longitude.toString()
        // These are used only in the log line. Converting through Float then Int truncates toward
        // zero: 31.87 gives 31, and -122.4 gives -122.
        val lat_i = latitude.toFloat().toInt()
        val lon_i = longitude.toFloat().toInt()

        if (AccessStrategyStatus.isStrategyRequesting) {
            ALog.getInstance().e(TAG, "<onMsgRequestSceneInfo> bad status, already ongoing")
            return
        }
        if (AccessStrategyStatus.sceneMode != 0) {
            ALog.getInstance().e(TAG, "<onMsgRequestSceneInfo> bad status, sceneMode=" + AccessStrategyStatus.sceneMode)
            return
        }
        ALog.getInstance().d(TAG, "<onMsgRequestSceneInfo> ssidName=" + wifiSsid + ", latitudeInt=" + lat_i + ", longitudeInt=" + lon_i)

        // The flag is cleared in the callback's finally. If the callback runs off the UI thread,
        // that happens before the posted switch block has run.
        AccessStrategyStatus.isStrategyRequesting = true
        ServerReqMgr.reqSceneInfo(wifiSsid, latitude, longitude) { errCode, errMsg, httpCode, regionId, officeId ->
            try {
                ALog.getInstance().d(TAG, "<onMsgRequestSceneInfo.SceneInfoCallback> errCode=" + errCode + ", regionId=" + regionId + ", officeId=" + officeId)
                // The mode can change while the request is pending; a manual choice made in the
                // meantime makes the result be dropped.
                if (AccessStrategyStatus.sceneMode != 0) {
                    ALog.getInstance().e(TAG, "<onMsgRequestSceneInfo.SceneInfoCallback> bad status, sceneMode=" + AccessStrategyStatus.sceneMode)
                    return@reqSceneInfo
                }

                // Handle 'token expired' response code.
                if (errCode != 0 && httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (activity != null) {  // 检查Activity是否存在
                        activity.runOnUiThread { activity.handleTokenExpired() }
                    }
                    return@reqSceneInfo
                }
                val targetRegionId: String
                // On error or an empty regionId, the region cached under KEY_REGION_ID is used.
                // With no cached value, the request is retried in 10 s. A successful reply
                // overwrites the cache.
                if (errCode != 0 || TextUtils.isEmpty(regionId)) {
                    val cachedRegionId = StorageAdapter.getValue("KEY_REGION_ID", "")
                    ALog.getInstance().d(
                        TAG,
                        "<onMsgRequestSceneInfo.SceneInfoCallback> savedRegionId=" + cachedRegionId
                    )
                    if (TextUtils.isEmpty(cachedRegionId)) {
                        sendSingleMessage(MSG_ID_REQUEST_SCENE_INFO, SCENE_INFO_RETRY_INTERVAL)
                        return@reqSceneInfo
                    }
                    targetRegionId = cachedRegionId
                }
                else {
                    targetRegionId = regionId
                    StorageAdapter.setValue("KEY_REGION_ID", regionId)
                }

                // Captured and possibly lowered inside the UI-thread block below, before that
                // block schedules the next request with it.
                var retryMsgIntervalMs = SCENE_INFO_REQUEST_INTERVAL  // 默认5分钟

                // The activity is fetched again because the callback can arrive after detach. Then
                // no next request is scheduled.
                val currActivity = getOwnerActivity()
                if (currActivity != null) {
                    currActivity.runOnUiThread {
                        try {
                            val strategy = AccessStrategyStatus.getStrategy()
                            val oldRegionId = strategy?.regionId  // 使用安全调用

                            // With no current strategy, the block returns without rescheduling, so
                            // the periodic request stops.
                            if (oldRegionId == null) {
                                ALog.getInstance().e(TAG, "<onMsgRequestSceneInfo> strategy or regionId is null")
                                return@runOnUiThread
                            }

                            if (oldRegionId.compareTo(targetRegionId) != 0) {
                                ALog.getInstance().d(
                                    TAG,
                                    "<onMsgRequestSceneInfo> switching " + "strategy: " + oldRegionId + " -> " + targetRegionId + " ......"
                                )
                                // 切换策略
                                val switchStatus = switchStrategy(targetRegionId)
                                // A failed switch, such as an unknown region or a transitional
                                // service state, shortens the next attempt to 10 s. A successful
                                // switch refreshes the item 0 label.
                                if (!switchStatus) {
                                    retryMsgIntervalMs = SCENE_INFO_RETRY_INTERVAL
                                }
                                else {
                                    mSceneAdapter?.notifyDataSetChanged()
                                }
                            }
                            // Reached whether or not a switch happened, so requests repeat every 5
                            // minutes while auto mode is active.
                            sendSingleMessage(MSG_ID_REQUEST_SCENE_INFO, retryMsgIntervalMs)
                        } catch (e: Exception) {
                            ALog.getInstance().e(TAG, "<onMsgRequestSceneInfo> error in runOnUiThread: $e")
                        }
                    }
                } else {
                    ALog.getInstance().e(TAG, "<onMsgRequestSceneInfo> activity is null in callback")
                }
            } finally {
                AccessStrategyStatus.isStrategyRequesting = false
            }
        }
    }

    /**
     * Looks up the "OutOffice" strategy for the region and refuses while the service is Starting
     * or Stopping. It then sets the strategy and its profile id and resets benchmarks. Returns
     * true when stopped too, so the strategy applies to the next connect. When Started, it stops
     * the service and restarts it after 500 ms.
     */
    internal fun switchStrategy(targetRegionId: String): Boolean {
        val activity = getOwnerActivity() ?: return false
        val newStrategy = AccessStrategyMgr.getStrategyById(targetRegionId, "OutOffice")
        if (newStrategy == null) {
            ALog.getInstance().e(TAG, "<switchStrategy> NOT found, targetRegionId=" + targetRegionId)
            return false
        }

        val serviceStatus = activity.serviceStatus.value
        if (serviceStatus == Status.Starting || serviceStatus == Status.Stopping) {
            ALog.getInstance().e(TAG, "<switchStrategy> [ERROR] bad serviceStatus=" + serviceStatus)
            return false
        }

        AccessStrategyStatus.setStrategy(newStrategy)
        Settings.selectProfileId = newStrategy.profileId
        ALog.getInstance().d(TAG, "<switchStrategy> newStrategyId=" + newStrategy.strategyId + ", newProfileId=" + newStrategy.profileId)

        if (serviceStatus == Status.Started) {
            // Both pending actions are set, so the Stopped and then the Started status each
            // animate the switch.
            pendingUserAction = ConnectUserAction.USER_DISCONNECT
            BoxService.stop()
            // This is a posted Runnable, not a message with a what code, so removeSingleMessage
            // does not cancel it.
            mMsgHandler!!.postDelayed({
                pendingUserAction = ConnectUserAction.USER_CONNECT
                activity.startService()
            }, 500)
        }
        BenchmarkMgr.resetLastBenchTimestamp()
        BenchmarkMgr.benchStopAll()
        return true
    }

    private fun autoDetectorCreate(ctx: Context): Int {
        // Returns -10004 when detached and 0 otherwise. Each location result updates
        // AccessStrategyStatus, which the next scene request reads, and persists the coordinates
        // as strings under KEY_LATITUDE and KEY_LONGITUDE.
        val activity = getOwnerActivity() ?: return -10004

        LocationUtility.locationEngCreate(activity.applicationContext)
        { errCode, latitude, longitude ->
            AccessStrategyStatus.setLatitudeAndLongitude(latitude, longitude)
            // Save value to Preference setttings.
            StorageAdapter.setValue("KEY_LATITUDE", latitude.toString())
            StorageAdapter.setValue("KEY_LONGITUDE", longitude.toString())
        }
        ALog.getInstance().d(TAG, "<autoDetectorCreate> done")
        return 0
    }

    private fun autoDetectorDestroy(ctx: Context) {
        val activity = getOwnerActivity() ?: return
        // Releases the engine created in autoDetectorCreate.
        LocationUtility.locationEngDestroy(activity)
    }

    private fun getWifiSsid(): String {
        var ssidName: String = ""

        val wifiManager = getOwnerActivity()!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Android reports a UTF-8 SSID wrapped in double quotes, so "\"Office\"" becomes Office.
        // Any other value, including the system's unknown-SSID placeholder, is returned unchanged.
        ssidName = wifiManager.connectionInfo.ssid

        if (ssidName.startsWith("\"") && ssidName.endsWith("\"")) {
            ssidName = ssidName.substring(1, ssidName.length - 1)
        }
        return ssidName
    }

    private fun networkMonitorStart() {
        // On each network change other than a disconnect, the strategy list is refreshed. An
        // immediate scene request follows only in auto mode with no request in flight.
        // requireContext throws when the fragment is detached.
        NetworkMonitor.start(requireContext()) { networkType ->
            if (networkType == NetworkMonitor.DISCONNECTED) {  // Network not connected.
                ALog.getInstance().d(TAG, "<networkMonitorStart.NetMonitorCallback> Network DISCONNECTED return")
                return@start
            }
            ALog.getInstance().d(TAG, "<networkMonitorStart.NetMonitorCallback> Network changed, triggering strategy list update")
            // 触发获取接入策略接口
            AccessStrategyMgr.updateStrategies()
            if (AccessStrategyStatus.sceneMode != 0) {
                ALog.getInstance().d(TAG, "<networkMonitorStart.NetMonitorCallback> NOT in auto mode")
                return@start
            }
            if (AccessStrategyStatus.isStrategyRequesting) {
                ALog.getInstance().d(TAG, "<networkMonitorStart.NetMonitorCallback> scene info is requesting")
                return@start
            }
            sendSingleMessage(MSG_ID_REQUEST_SCENE_INFO, 0)
            ALog.getInstance().d(TAG, "<networkMonitorStart.NetMonitorCallback> done")
        }
    }

    private fun networkMonitorStop() {
        NetworkMonitor.stop(requireContext())
    }

    /**
     * Ignores rapid repeat taps, taps before initialization (with a toast) and taps before the app
     * is ready. Stopped starts the service and Started stops it; each first records the pending
     * action so the resulting status animates the switch. Transitional states only show a wait
     * toast, and a null status does nothing.
     */
    private fun onBtnConnect(v: View) {
        // 防止重复点击
        if (v.doubleClick()) return
        if (!mInitModeListWgt) {
            val tipMsg = getString(R.string.initializing_please_retry_later)
            popupMessage(tipMsg, false)
            return
        }

        val activity = getOwnerActivity() ?: return
        val binding = mBinding ?: return
        if (!GlobalData.mAppReady)
            return
        val curStatus = activity.serviceStatus.value
        ALog.getInstance().d(TAG, "<onBtnConnect> current serviceStatus=" + curStatus)
        when (curStatus) {
            Status.Stopped -> {
                pendingUserAction = ConnectUserAction.USER_CONNECT
                // The tip and time labels change at once, before the status update arrives through
                // the observer.
                binding.tvConnectTip.text = getText(R.string.tip_connecting)
                binding.tvConnectTime.text = "00:00:00"
                activity.startService()
                BenchmarkMgr.resetLastBenchTimestamp()
                BenchmarkMgr.benchStopAll()
                ALog.getInstance().d(TAG, "<onBtnConnect> start service")
            }
            Status.Starting -> {
                val tipMsg = getString(R.string.service_starting_please_wait)
                popupMessage(tipMsg, false)
            }
            Status.Started -> {
                pendingUserAction = ConnectUserAction.USER_DISCONNECT
                binding.tvConnectTip.text = getText(R.string.tip_disconnecting)
                binding.tvConnectTime.text = "00:00:00"
                // The tick is cancelled here so the label is not refreshed while stopping; the
                // Stopping observer branch cancels it again.
                removeSingleMessage(MSG_ID_CONNECT_TIMER)
                BoxService.stop()
                BenchmarkMgr.resetLastBenchTimestamp()
                BenchmarkMgr.benchStopAll()
                    ALog.getInstance().d(TAG, "<onBtnConnect> stop service")

            }
            Status.Stopping -> {
                val tipMsg = getString(R.string.service_stopping_please_wait)
                popupMessage(tipMsg, false)
            }
            null -> {}
        }
    }

    /**
     * Copies the shared connect-time text into the label and re-arms for 500 ms. When the binding
     * is null it returns without re-arming, which ends the tick loop.
     */
    private fun onMsgConnectTimer(msg: Message) {
        val activity = getOwnerActivity() ?: return
        val binding = mBinding ?: return
        val strConnectTime = AccessStrategyStatus.connectTimeText
        binding.tvConnectTime.text = strConnectTime
        sendSingleMessage(MSG_ID_CONNECT_TIMER, CONNECT_TIMER_INTERVAL)
    }

    /**
     * CommandClient callbacks are moved onto the main dispatcher before the shared log list is
     * touched. They run in the fragment's lifecycleScope, so they are dropped once the fragment is
     * destroyed.
     */
    override fun onConnected() {
        lifecycleScope.launch(Dispatchers.Main) {
            Log.d(TAG, "<onConnected>")
            AccessStrategyStatus.mKnlLogList.clear()
        }
    }

    override fun clearLogs() {
        lifecycleScope.launch(Dispatchers.Main) {
            Log.d(TAG, "<clearLogs>")
            AccessStrategyStatus.mKnlLogList.clear()
        }
    }

    /**
     * Every message in one batch gets the same timestamp prefix. Then the oldest entries are
     * trimmed to keep at most MAX_KNLLOG_COUNT: with 1990 stored and 25 appended, 2015 minus 2000
     * removes the first 15.
     */
    override fun appendLogs(messageList: List<String>) {
        lifecycleScope.launch(Dispatchers.Main) {
            val knlLogList = AccessStrategyStatus.mKnlLogList
            val timestamp = getTimestamp()
            for (message in messageList) {
                val timestampLog = "$timestamp $message"
                knlLogList.add(timestampLog)
            }
            val removeCount = knlLogList.size - MAX_KNLLOG_COUNT
            Log.d(TAG, "<appendLogs> messageList.size=" + messageList.size + "  messageList=" + messageList)
            if (removeCount > 0) {
                knlLogList.subList(0, removeCount).clear()
                Log.d(TAG, "<appendLogs> removeCount=" + removeCount + ", knlLogList.size=" + knlLogList.size)
            }
        }
    }

    /**
     * Formats as [year-MM-dd HH:mm:ss] in local time. One is added to the month because
     * Calendar.MONTH starts at zero.
     */
    private fun getTimestamp(): String {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        val millisecond = calendar.get(Calendar.MILLISECOND)
        return String.format(Locale.getDefault(), "[%d-%02d-%02d %02d:%02d:%02d]",
            year, month, dayOfMonth, hourOfDay, minute, second)
    }

    /**
     * With USER_CONNECT, Starting returns false and keeps the action pending, while Started
     * returns true and clears it. NONE always returns false.
     */
    private fun shouldAnimateForStatus(newStatus: Status): Boolean {
        val should = when (pendingUserAction) {
            ConnectUserAction.USER_CONNECT -> newStatus == Status.Started
            ConnectUserAction.USER_DISCONNECT -> newStatus == Status.Stopped
            ConnectUserAction.NONE -> false
        }

        if (should) pendingUserAction = ConnectUserAction.NONE
        return should
    }

    private fun popupMessage(msg: String, success: Boolean) {
        // Requires an attached activity.
        CustomToast.show(getOwnerActivity()!!, msg, Toast.LENGTH_SHORT, success)
    }

    companion object {
        private const val TAG = "[VPN]/HomeFrag"

        /**
         * Handler what codes. Distinct ids let removeMessages cancel the scene request and the
         * timer independently.
         */
        private const val MSG_ID_REQUEST_SCENE_INFO = 0x4002
        /**
         * After a completed round the next request comes in 300000 ms; a failed round retries in
         * 10000 ms.
         */
        private const val SCENE_INFO_REQUEST_INTERVAL = 5 * 60 * 1000L  // 5 min
        private const val SCENE_INFO_RETRY_INTERVAL = 10 * 1000L  // 10 seconds

        private const val MSG_ID_CONNECT_TIMER = 0x4003
        /**
         * The label refreshes twice per second.
         */
        private const val CONNECT_TIMER_INTERVAL = 500L

        /**
         * Cap on the shared log list, enforced in appendLogs.
         */
        private const val MAX_KNLLOG_COUNT = 2000

        private const val RESET_TIME = "00:00:00"
    }

}
