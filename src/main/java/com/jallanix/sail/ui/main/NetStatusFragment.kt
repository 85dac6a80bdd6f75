/*
 * Shows network latency for eight benchmark slots, each pairing a time label and a spinner image
 * with an index into BenchmarkMgr, plus cards that open feedback and network diagnosis screens.
 * onCreateView builds the slot list and registers one BenchmarkMgr callback per index. It then
 * resumes spinners for running slots, starts a new round when the last one is at least four
 * minutes old, or just shows the stored times. A finished benchmark hops to the main thread, marks
 * its index stopped and, if the view still exists, swaps the spinner back to the redrawn time.
 * onDestroyView clears the callbacks and spinners before dropping the binding.
 */
package com.jallanix.sail.ui.main

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jallanix.sail.GlobalData
import com.jallanix.sail.R
import com.jallanix.sail.benchmark.BenchmarkMgr
import com.jallanix.sail.constant.Status
import com.jallanix.sail.databinding.FragmentNetstatusBinding
import com.jallanix.sail.ktx.setupWindowInsetsForView
import com.jallanix.sail.logger.ALog
import com.jallanix.sail.ui.FeedbackActivity
import com.jallanix.sail.ui.MainActivity
import com.jallanix.sail.ui.diagnosis.NetworkDiagnosisActivity
import com.jallanix.sail.utils.CommandClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NetStatusFragment : Fragment(R.layout.fragment_netstatus),CommandClient.Handler {
    private val TAG = "[LXHVPN]/NetStatusFrag"

    /**
     * Non-null only between onCreateView and onDestroyView; every slot lambda and refresh wrapper
     * returns early without touching views when it is null.
     */
    internal var mBinding: FragmentNetstatusBinding? = null
    private val TIME_TEXT_COLOR = Color.argb(255, 46, 204, 113)
    /**
     * Compared against BenchmarkMgr.getLastBenchTimestamp(): 4 * 60 * 1000 = 240000 ms.
     */
    private val NET_BENCHMARK_INTERVAL = 4 * 60 * 1000L // 4 minutes
    private var mMsgHandler: Handler? = null

    /**
     * Each field holds the running rotation for one slot; animStart assigns it and animStop ends
     * it and sets it back to null.
     */
    private var mAnimGmail: ObjectAnimator? = null
    private var mAnimChatGpt: ObjectAnimator? = null
    private var mAnimClaudeCode: ObjectAnimator? = null
    private var mAnimManus: ObjectAnimator? = null
    private var mAnimBaidu: ObjectAnimator? = null
    private var mAnimInnerSys: ObjectAnimator? = null
    private var mAnimKnWorkspace: ObjectAnimator? = null
    private var mAnimKnChat: ObjectAnimator? = null

    // Data-driven benchmark slot metadata
    internal data class BenchUi(
        val index: Int,
        val refresh: () -> Unit,
        val animStart: () -> Unit,
        val animStop: () -> Unit
    )
    /**
     * Filled by initBenchSlots in onCreateView; onDestroyView also reads it, which works because
     * onCreateView has always run by then.
     */
    private lateinit var benchSlots: List<BenchUi>

    private val mOwnerActivity: MainActivity?
        get() = activity as? MainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "<onCreate>")
        // The host must be a MainActivity, otherwise the !! throws a NullPointerException here.
        mMsgHandler = object : Handler(mOwnerActivity!!.mainLooper) {
            override fun handleMessage(msg: Message) { }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "<onDestroy>")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "<onCreateView>")
        val binding = FragmentNetstatusBinding.inflate(inflater, container, false)
        this.mBinding = binding

        // Must come first, because setupBenchCallbacks and the start-up branch below iterate
        // benchSlots.
        initBenchSlots()
        setupBenchCallbacks()

        // Weidu: hide optional network cards
        if (GlobalData.mAccountTeam == GlobalData.ACCOUNT_TEAM.Weidu) {
            binding.cardChatgpt.visibility = View.GONE
            binding.cardClaudeCode.visibility = View.GONE
            binding.cardManus.visibility = View.GONE
            binding.cardInnersys.visibility = View.GONE
        }

        // Clicking any network card benchmarks all slots that are not already running

        val onNetStatusClicked = View.OnClickListener {
            benchmarkAll()
        }

        binding.cardGmail.setOnClickListener(onNetStatusClicked)
        binding.cardChatgpt.setOnClickListener(onNetStatusClicked)
        binding.cardClaudeCode.setOnClickListener(onNetStatusClicked)
        binding.cardManus.setOnClickListener(onNetStatusClicked)
        binding.cardBaidu.setOnClickListener(onNetStatusClicked)
        binding.cardInnersys.setOnClickListener(onNetStatusClicked)
        binding.cardKnWorkspace.setOnClickListener(onNetStatusClicked)
        binding.cardKnChat.setOnClickListener(onNetStatusClicked)

        binding.cardFeedback.setOnClickListener { onBtnFeedback() }
        binding.cardNetworkDiagnosis.setOnClickListener { onBtnNetworkDiagnosis() }

        // Init portion of "is one of benchmark ongoing?"
        if (BenchmarkMgr.hasBenchOngoing()) {
            ALog.getInstance().d(TAG, "<onCreateView> has bench ongoing....")
            for (slot in benchSlots) {
                // Animators were ended in the previous onDestroyView, so a slot still running gets
                // a fresh spinner; finished slots show their stored time.
                if (BenchmarkMgr.isOngoing(slot.index)) slot.animStart()
                else slot.refresh()
            }
        } else if ((System.currentTimeMillis() - BenchmarkMgr.getLastBenchTimestamp()) >= NET_BENCHMARK_INTERVAL) {
            ALog.getInstance().d(TAG, "<onCreateView> benchmark all....")
            benchmarkAll()
        } else {
            ALog.getInstance().d(TAG, "<onCreateView> display bench time directly")
            for (slot in benchSlots) {
                // Clears any spinner state and puts the time label back in view before drawing the
                // stored result.
                slot.animStop()
                slot.refresh()
            }
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWindowInsets()
    }

    private fun setupWindowInsets() {
        val binding = mBinding ?: return
        binding.root.setupWindowInsetsForView(
            binding.tvNetstatusTitle, 8f, TAG
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "<onDestroyView> reset mBinding")
        // Detaches the callbacks first so a benchmark finishing later no longer reaches this
        // fragment's slots.
        resetBenchCallbacks()
        // The spinners end with the view; a new view starts them again for slots still running.
        for (slot in benchSlots) slot.animStop()
        mBinding = null
    }

    // ---- Data-driven benchmark slots ----

    private fun initBenchSlots() {
        // Each index must agree with the one hard-coded in its refresh wrapper and in
        // resetBenchCallbacks; slot 5 pairs the innersys views with refreshIntranetTime, which
        // reads index 5.
        benchSlots = listOf(
            benchSlot(0, { it.tvGmailTime },        { it.ivGmail },        { mAnimGmail },        { mAnimGmail = it },        ::refreshGmailTime),
            benchSlot(1, { it.tvChatgptTime },      { it.ivChatgpt },      { mAnimChatGpt },      { mAnimChatGpt = it },      ::refreshChatgptTime),
            benchSlot(2, { it.tvClaudeCodeTime },   { it.ivClaudeCode },   { mAnimClaudeCode },   { mAnimClaudeCode = it },   ::refreshClaudeCodeTime),
            benchSlot(3, { it.tvManusTime },        { it.ivManus },        { mAnimManus },        { mAnimManus = it },        ::refreshManusTime),
            benchSlot(4, { it.tvBaiduTime },        { it.ivBaidu },        { mAnimBaidu },        { mAnimBaidu = it },        ::refreshBaiduTime),
            benchSlot(5, { it.tvInnersysTime },     { it.ivInnersys },     { mAnimInnerSys },     { mAnimInnerSys = it },     ::refreshIntranetTime),
            benchSlot(6, { it.tvKnWorkspaceTime },  { it.ivKnWorkspace },  { mAnimKnWorkspace },  { mAnimKnWorkspace = it },  ::refreshKnWorkspaceTime),
            benchSlot(7, { it.tvKnChatTime },       { it.ivKnChat },       { mAnimKnChat },       { mAnimKnChat = it },       ::refreshKnChatTime),
        )
    }

    /**
     * Create a BenchUi for an index with standard start/stop animation logic.
     * @param getTime  Extract the time TextView from the binding
     * @param getIv    Extract the progress ImageView from the binding
     * @param getAnim  Read the current animation (before replacing/destroying)
     * @param setAnim  Write the new animation (after creation/destruction)
     * @param refresh  The corresponding refresh*Time() function
     */
    private fun benchSlot(
        index: Int,
        getTime: (FragmentNetstatusBinding) -> TextView,
        getIv: (FragmentNetstatusBinding) -> ImageView,
        getAnim: () -> ObjectAnimator?,
        setAnim: (ObjectAnimator?) -> Unit,
        refresh: () -> Unit
    ) = BenchUi(index,
        refresh = refresh,
        animStart = {
            val b = mBinding ?: return@BenchUi
            getTime(b).visibility = View.INVISIBLE
            getIv(b).visibility = View.VISIBLE
            setAnim(benchAnimCreate(getIv(b), 700L, 0L))
        },
        animStop = {
            val b = mBinding ?: return@BenchUi
            benchAnimDestroy(getAnim())
            setAnim(null)
            getIv(b).visibility = View.INVISIBLE
            getTime(b).visibility = View.VISIBLE
        }
    )

    /**
     * The callback passes urlPath and benchResult, but the UI reads the time again through
     * refresh, which calls BenchmarkMgr.getBenchTime.
     */
    private fun setupBenchCallbacks() {
        for (slot in benchSlots) {
            BenchmarkMgr.setBenchCallback(slot.index) { index, urlPath, benchResult ->
                lifecycleScope.launch(Dispatchers.Main) {
                    // Runs before the binding check, so BenchmarkMgr marks the index stopped even
                    // when no view is showing it.
                    BenchmarkMgr.benchStop(index)
                    // If onDestroyView ran before this coroutine got its turn, there are no views
                    // to update.
                    mBinding ?: return@launch  // view already destroyed

                    slot.animStop()
                    slot.refresh()
                }
            }
        }
    }

    private fun resetBenchCallbacks() {
        // Covers indices 0 to 7, the same eight indices benchSlots registers.
        for (i in 0 until 8) {
            BenchmarkMgr.setBenchCallback(i, null)
        }
    }

    // ---- Benchmark control ----

    private fun benchmarkAll() {
        for (slot in benchSlots) {
            startBenchmark(slot.index, slot.animStart)
        }
        // Set after the loop even when some slots were skipped as already running, so the next
        // four-minute check counts from this click.
        BenchmarkMgr.setLastBenchTimestamp()
    }

    private fun startBenchmark(index: Int, uiStart: () -> Unit) {
        // An already running slot keeps its current spinner and is not restarted; without this a
        // second click would start a second animator and lose the first.
        if (BenchmarkMgr.isOngoing(index)) return
        uiStart()
        BenchmarkMgr.benchStart(index)
    }

    private fun refreshBenchTime(index: Int, tvTime: TextView) {
        // A negative time means the target was not reached and shows the disconnected text in red;
        // for example 153 shows as "153 ms" in green.
        val t = BenchmarkMgr.getBenchTime(index)
        if (t < 0) {
            tvTime.text = getText(R.string.netstatus_disconnected).toString()
            tvTime.setTextColor(Color.RED)
        } else {
            tvTime.text = "$t ms"
            tvTime.setTextColor(TIME_TEXT_COLOR)
        }
    }

    // ---- refresh wrappers (used as benchSlot lambdas) ----

    internal fun refreshGmailTime()        { refreshBenchTime(0, mBinding?.tvGmailTime        ?: return) }
    /**
     * Each wrapper returns without drawing when the binding is gone, so the slot lambdas can call
     * it after the view is destroyed.
     */
    internal fun refreshChatgptTime()      { refreshBenchTime(1, mBinding?.tvChatgptTime      ?: return) }
    internal fun refreshClaudeCodeTime()   { refreshBenchTime(2, mBinding?.tvClaudeCodeTime   ?: return) }
    internal fun refreshManusTime()        { refreshBenchTime(3, mBinding?.tvManusTime        ?: return) }
    internal fun refreshBaiduTime()        { refreshBenchTime(4, mBinding?.tvBaiduTime        ?: return) }
    internal fun refreshIntranetTime()     { refreshBenchTime(5, mBinding?.tvInnersysTime     ?: return) }
    internal fun refreshKnWorkspaceTime()  { refreshBenchTime(6, mBinding?.tvKnWorkspaceTime ?: return) }
    internal fun refreshKnChatTime()       { refreshBenchTime(7, mBinding?.tvKnChatTime      ?: return) }

    private fun onBtnFeedback() {
        val activity: MainActivity = mOwnerActivity ?: return
        // A null service status is treated as Stopped.
        val status: Status = activity.serviceStatus.value ?: Status.Stopped
        var strStatus = "Stopped"
        when (status) {
            Status.Starting -> strStatus = "Starting"
            Status.Started -> strStatus = "Started"
            Status.Stopping -> strStatus = "Stopping"
            Status.Stopped -> strStatus = "Stopped"
        }

        // The status text is passed to FeedbackActivity through GlobalData, not through the
        // intent, so it must be set before the activity starts.
        GlobalData.mSrvStatusText = strStatus
        val intent = Intent(activity, FeedbackActivity::class.java)
        startActivity(intent)
    }

    private fun onBtnNetworkDiagnosis() {
        val activity: MainActivity = mOwnerActivity ?: return
        startActivity(Intent(activity, NetworkDiagnosisActivity::class.java))
    }

    private fun benchAnimCreate(imgView: ImageView, duration: Long, delay: Long): ObjectAnimator {
        // One full turn every duration milliseconds (700 ms from animStart), repeating forever
        // until benchAnimDestroy ends it.
        val objAnim = ObjectAnimator.ofFloat(imgView, "rotation", 0f, 360f)
        objAnim.duration = duration
        objAnim.interpolator = LinearInterpolator()
        objAnim.repeatCount = ObjectAnimator.INFINITE
        objAnim.repeatMode = ObjectAnimator.RESTART
        // animStart passes 0 here, so the spinner turns as soon as start() is called.
        objAnim.startDelay = delay
        objAnim.start()
        return objAnim
    }

    private fun benchAnimDestroy(objAnim: ObjectAnimator?) {
        objAnim?.let {
            // end() stops the infinite repeat; a null animator from a slot that never started is
            // skipped.
            it.end()
        }
    }
}
