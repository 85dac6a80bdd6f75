/*
 * Screen for exercising ErrorHandler's display and reporting by hand. A list built from
 * ErrorTestHelper's test cases and a row of fixed HTTP status buttons follow the same steps: build
 * an error-info object through ErrorTestHelper, show it through ErrorHandler, then pass it to
 * ErrorHandler.reportError. Retry callbacks rerun the same test, so each retry shows and reports
 * the error again.
 */
package com.jallanix.sail.ui.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jallanix.sail.databinding.ActivityErrorTestBinding
import com.jallanix.sail.databinding.ItemErrorTestBinding
import com.jallanix.sail.ui.shared.AbstractActivity
import com.jallanix.sail.utils.ErrorHandler
import com.jallanix.sail.utils.ErrorTestHelper
import com.jallanix.sail.utils.ErrorType

class ErrorTestActivity : AbstractActivity<ActivityErrorTestBinding>() {

    /**
     * Assigned in onCreate before the RecyclerView receives it; reading it earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ErrorTestAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle("错误处理测试")

        // 初始化适配器
        adapter = ErrorTestAdapter(ErrorTestHelper.getAllTestCases()) { testCase ->
            testError(testCase)
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        // 测试按钮点击
        binding.testHttp400Button.setOnClickListener { testHttpError(400) }
        binding.testHttp401Button.setOnClickListener { testHttpError(401) }
        binding.testHttp403Button.setOnClickListener { testHttpError(403) }
        binding.testHttp404Button.setOnClickListener { testHttpError(404) }
        binding.testHttp500Button.setOnClickListener { testHttpError(500) }
        binding.testHttp502Button.setOnClickListener { testHttpError(502) }
        binding.testHttp503Button.setOnClickListener { testHttpError(503) }
    }

    /**
     * Chooses between a dialog and a toast. Auth and permission errors get a dialog with an empty
     * callback, and network and server errors get a dialog whose callback reruns this method. Any
     * other type gets a dialog only when canRetry is true, and a toast otherwise. Every branch
     * ends at reportError, so one tap reports once.
     */
    private fun testError(testCase: ErrorTestHelper.TestCase) {
        val errorCodeInfo = ErrorTestHelper.createErrorCodeInfo(testCase.errorCode)

        when (testCase.errorType) {
            ErrorType.AUTH_ERROR, ErrorType.PERMISSION_ERROR -> {
                ErrorHandler.showErrorDialog(this, errorCodeInfo, false) { }
            }
            ErrorType.NETWORK_ERROR, ErrorType.SERVER_ERROR -> {
                // Each retry shows a fresh dialog and reports again, with no limit on repeats.
                ErrorHandler.showErrorDialog(this, errorCodeInfo, false, { testError(testCase) })
            }
            else -> {
                if (testCase.canRetry) {
                    ErrorHandler.showErrorDialog(this, errorCodeInfo, false)
                } else {
                    ErrorHandler.showErrorToast(this, errorCodeInfo, false)
                }
            }
        }

        // 上报错误
        ErrorHandler.reportError(errorCodeInfo)
    }

    /**
     * Same flow for a bare status code: tapping the 503 button builds info from 503 and offers a
     * retry that calls this again with 503.
     */
    private fun testHttpError(httpCode: Int) {
        val errorCodeInfo = ErrorTestHelper.createHttpErrorInfo(httpCode)
        ErrorHandler.showErrorDialog(this, errorCodeInfo, false, { testHttpError(httpCode) })

        // 上报错误
        ErrorHandler.reportError(errorCodeInfo)
    }

    private class ErrorTestAdapter(
        private val testCases: List<ErrorTestHelper.TestCase>,
        private val onItemClick: (ErrorTestHelper.TestCase) -> Unit
    ) : RecyclerView.Adapter<ErrorTestAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemErrorTestBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ViewHolder(binding)
        }

        /**
         * The listener is reset on every bind and captures the case at this position, so a
         * recycled holder triggers the case it currently shows.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val testCase = testCases[position]
            holder.binding.testNameText.text = testCase.name
            holder.binding.testDescriptionText.text = testCase.description
            holder.binding.testErrorCodeText.text = "错误码: ${testCase.errorCode}"
            holder.binding.testErrorTypeText.text = "类型: ${testCase.errorType.name}"
            holder.binding.testCanRetryText.text = if (testCase.canRetry) "可重试" else "不可重试"
            holder.binding.testButton.setOnClickListener { onItemClick(testCase) }
        }

        override fun getItemCount(): Int = testCases.size

        class ViewHolder(val binding: ItemErrorTestBinding) : RecyclerView.ViewHolder(binding.root)
    }
}
