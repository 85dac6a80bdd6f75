/*
 * Debug menu screen: each button opens another debug screen, flips one of three switches held on
 * DebugNetworkConfig, or sends a timestamped test exception, event or message through SentryUtils.
 * Each switch change and each report is confirmed with a short toast. The switch values are held
 * on DebugNetworkConfig rather than in this activity, so closing the screen does not reset them.
 */
package com.jallanix.sail.ui.debug

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.jallanix.sail.R
import com.jallanix.sail.databinding.ActivityDebugBinding
import com.jallanix.sail.ui.shared.AbstractActivity
import com.jallanix.sail.utils.DebugNetworkConfig
import com.jallanix.sail.utils.SentryUtils

class DebugActivity : AbstractActivity<ActivityDebugBinding>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.title_debug)

        binding.scanVPNButton.setOnClickListener {
            startActivity(Intent(this, VPNScanActivity::class.java))
        }

        binding.testErrorButton.setOnClickListener {
            startActivity(Intent(this, ErrorTestActivity::class.java))
        }

        binding.testConfigFallbackButton.setOnClickListener {
            // The switch is toggled rather than set, so a second tap undoes the first. The message
            // is chosen from the value after the flip: false becomes true and the enabled text is
            // shown.
            DebugNetworkConfig.forceHttpFailureForConfig = !DebugNetworkConfig.forceHttpFailureForConfig
            val message = if (DebugNetworkConfig.forceHttpFailureForConfig) {
                "已开启：模拟配置下载网络异常（配置下载/更新相关 HTTP 请求将失败）"
            } else {
                "已关闭：恢复正常配置下载请求"
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        binding.testStrategyListFailureButton.setOnClickListener {
            // Same toggle-then-announce pattern as the config switch. The three flags are separate
            // fields, so several simulated failures can be on at once.
            DebugNetworkConfig.forceStrategyListFailure = !DebugNetworkConfig.forceStrategyListFailure
            val message = if (DebugNetworkConfig.forceStrategyListFailure) {
                "已开启：模拟策略列表接口失败（触发本地策略列表降级）"
            } else {
                "已关闭：恢复策略列表正常请求"
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        binding.testSceneInfoFailureButton.setOnClickListener {
            DebugNetworkConfig.forceSceneInfoFailure = !DebugNetworkConfig.forceSceneInfoFailure
            val message = if (DebugNetworkConfig.forceSceneInfoFailure) {
                "已开启：模拟场景信息接口失败（验证手动选择策略逻辑）"
            } else {
                "已关闭：恢复场景信息接口正常请求"
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        // The exception is thrown and caught at once so that reportException receives a real
        // Exception. The millisecond timestamp in its message keeps repeated test reports apart.
        binding.testSentryExceptionButton.setOnClickListener {
            try {
                throw RuntimeException("测试异常上报 - ${System.currentTimeMillis()}")
            } catch (e: Exception) {
                SentryUtils.reportException(e)
                Toast.makeText(this, "已上报测试异常", Toast.LENGTH_SHORT).show()
            }
        }

        binding.testSentryEventButton.setOnClickListener {
            // Event and message reports take only a string; the timestamp again makes each tap's
            // report distinct.
            SentryUtils.reportEvent("测试事件上报 - ${System.currentTimeMillis()}")
            Toast.makeText(this, "已上报测试事件", Toast.LENGTH_SHORT).show()
        }

        binding.testSentryMessageButton.setOnClickListener {
            SentryUtils.reportMessage("测试消息上报 - ${System.currentTimeMillis()}")
            Toast.makeText(this, "已上报测试消息", Toast.LENGTH_SHORT).show()
        }
    }

}
