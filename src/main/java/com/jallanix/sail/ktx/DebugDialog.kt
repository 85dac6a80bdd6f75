/*
 * Shows a live log stream in a dialog, with a RecyclerView over a LinkedList of lines. A
 * CommandClient on the Log connection calls back into the dialog through onConnected, clearLogs
 * and appendLogs. Each callback moves to the main thread, edits logList and then calls
 * updateViews. Because the Adapter reads that same list instance, each list edit and its adapter
 * notice happen together on the main thread. The client connects whenever MainActivity's
 * serviceStatus reports Started, and it disconnects on dismiss.
 */
package com.jallanix.sail.ktx

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jallanix.sail.R
import com.jallanix.sail.constant.Status
import com.jallanix.sail.databinding.ViewLogTextItemBinding
import com.jallanix.sail.ui.MainActivity
import com.jallanix.sail.utils.ColorUtils
import com.jallanix.sail.utils.CommandClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.LinkedList

class DebugDialog(
    context: Context,
    private val lifecycleScope: LifecycleCoroutineScope
) : AlertDialog(context), CommandClient.Handler {
    private val commandClient =
        CommandClient(lifecycleScope, CommandClient.ConnectionType.Log, this)

    private val mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_debug, null)

    /**
     * Shared by reference with Adapter, and capped at 300 lines by appendLogs.
     */
    val logList = LinkedList<String>()

    /**
     * Set in init; updateViews does nothing while it is still null.
     */
    private var adapter: Adapter? = null

    class LogViewHolder(private val binding: ViewLogTextItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(message: String) {
            binding.text.text = ColorUtils.ansiEscapeToSpannable(
                binding.root.context,
                message
            )
        }
    }

    class Adapter(private val logList: LinkedList<String>) :
        RecyclerView.Adapter<LogViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
            return LogViewHolder(
                ViewLogTextItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
            // A position past the end binds an empty line rather than throwing.
            holder.bind(logList.getOrElse(position) { "" })
        }

        override fun getItemCount(): Int = logList.size

    }

    /**
     * Example: with 290 lines, appending 20 leaves 300 after 10 are trimmed, so this removes items
     * 0 to 9 and inserts items 280 to 299.
     */
    fun updateViews(removeLen: Int = 0, insertLen: Int = 0) {
        if (adapter == null) {
            return
        }

        val rc = mDialogView.findViewById<RecyclerView>(R.id.rv_log)
        val tv = mDialogView.findViewById<TextView>(R.id.tv_status)

        // An empty list hides the log and shows the status text in its place.
        if (logList.isEmpty()) {
            rc.visibility = View.GONE
            tv.visibility = View.VISIBLE
        } else {
            // Visibility is only switched when the log is hidden, so repeated appends touch no
            // views here.
            val rcVisible = rc.visibility == View.VISIBLE
            if (!rcVisible) {
                rc.visibility = View.VISIBLE
                tv.visibility = View.GONE
            }
        }

        // No insert count means the list was cleared or this is the first fill, and a batch larger
        // than the list also dropped some of its own lines; the whole list is refreshed then.
        if (insertLen == 0 || insertLen > logList.size) {
            adapter!!.notifyDataSetChanged()
            if (logList.size > 0) {
                rc.scrollToPosition(logList.size - 1)
            }
        } else {
            // A size of exactly 300 after an append means the front was trimmed by removeLen,
            // which is zero when the append only just filled the list.
            if (logList.size == 300) {
                adapter!!.notifyItemRangeRemoved(0, removeLen)
            }
            adapter!!.notifyItemRangeInserted(logList.size - insertLen, insertLen)
            rc.scrollToPosition(logList.size - 1)
        }
    }

    /**
     * A fresh connection starts from an empty log.
     */
    override fun onConnected() {
        lifecycleScope.launch(Dispatchers.Main) {
            logList.clear()
            updateViews()
        }
    }

    override fun clearLogs() {
        lifecycleScope.launch(Dispatchers.Main) {
            logList.clear()
            updateViews()
        }
    }

    override fun appendLogs(messageList: List<String>) {
        lifecycleScope.launch(Dispatchers.Main) {
            // Keep at most 300 lines, dropping the oldest ones
            val insertLen = messageList.size
            // Example: 295 lines plus 10 new gives a total of 305, so the 5 oldest lines are
            // dropped after the append.
            val totalLen = logList.size + insertLen
            val removeLen = totalLen - 300
            logList.addAll(messageList)
            if (removeLen > 0) {
                for (i in 0..<removeLen) {
                    logList.removeFirst()
                }
            }
            updateViews(removeLen, insertLen)
        }
    }

    /**
     * The context must be a MainActivity, or the cast below throws ClassCastException.
     */
    init {
        setView(mDialogView)
        val mainActivity = context as MainActivity
        val closeBtn = mDialogView.findViewById<Button>(R.id.btn_close)
        closeBtn.setOnClickListener {
            // dismiss also runs the dismiss listener, which disconnects the client a second time.
            commandClient.disconnect()
            dismiss()
        }
        val rc = mDialogView.findViewById<RecyclerView>(R.id.rv_log)
        val tv = mDialogView.findViewById<TextView>(R.id.tv_status)
        rc.layoutManager = LinearLayoutManager(context)
        this.adapter = Adapter(logList)
        rc.adapter = adapter
        updateViews()
        // The observer is tied to the activity's lifecycle and removed when the dialog is
        // dismissed. Each Started status calls connect.
        val statusObserver = Observer<Status> {
            when (it) {
                Status.Stopped -> {
                    tv.setText(R.string.status_default)
                }

                Status.Starting ->
                    tv.setText(R.string.status_starting)

                // connect runs on each Started notice, including the one LiveData replays when the
                // observer is first added.
                Status.Started -> {
                    commandClient.connect()
                    tv.setText(R.string.status_started)
                }

                Status.Stopping ->
                    tv.setText(R.string.status_stopping)

                else -> {}
            }
        }
        mainActivity.serviceStatus.observe(mainActivity, statusObserver)
        // However the dialog is dismissed (close button, back key, outside tap), the log client
        // disconnects and the observer goes.
        setOnDismissListener {
            commandClient.disconnect()
            mainActivity.serviceStatus.removeObserver(statusObserver)
        }
    }
}
