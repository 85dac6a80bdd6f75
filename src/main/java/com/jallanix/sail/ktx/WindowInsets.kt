/*
 * Keeps, per root view, a list of inset configurations and applies them from one window-insets
 * listener. Each call to setupWindowInsets wraps the given top and bottom views in InsetsConfig
 * entries held by weak reference. It appends them to the root's list in insetsConfigMap and
 * installs the listener only when that list was empty before. On each insets dispatch the listener
 * sets every live TOP target's topMargin to the status-bar inset plus its spacing in pixels, and
 * every BOTTOM target's bottomMargin to the navigation-bar inset plus its spacing. The two
 * deprecated helpers forward to setupWindowInsets with one side filled in.
 */
package com.jallanix.sail.ktx

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import com.jallanix.sail.logger.ALog
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * 私有属性：为每个View存储其设置的InsetsConfig列表
 * 使用WeakHashMap避免内存泄漏
 */
private val insetsConfigMap = WeakHashMap<View, MutableList<InsetsConfig>>()

/**
 * 统一的窗口Insets应用方法（私有）：根据存储的配置应用顶部和底部Insets到各个View
 *
 * @param windowInsets 接收到的WindowInsetsCompat
 */
private fun View.applyWindowInsetsUnified(windowInsets: WindowInsetsCompat) {
    // Roots that never received a config have no entry, so a dispatch to them does nothing; the
    // list is read fresh on each dispatch, so configs appended later are used at the next one.
    val configs = insetsConfigMap[this] ?: return

    // 分别获取系统栏和导航栏的Insets
    val systemBarsInsets = windowInsets.getInsets(
        WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout()
    )
    // Both unions include the display cutout, so a notch taller than the status bar or navigation
    // bar wins for that side; only top is read from the first and only bottom from the second.
    val navigationBarsInsets = windowInsets.getInsets(
        WindowInsetsCompat.Type.navigationBars() or
                WindowInsetsCompat.Type.displayCutout()
    )

    // 应用所有配置
    configs.forEach { config ->
        when (config.type) {
            InsetsType.TOP -> {
                // 应用顶部安全区域（状态栏）
                val statusBarHeight = systemBarsInsets.top
                // Spacing is converted from dp to pixels and truncated by toInt, e.g. 8dp at
                // density 2.625 gives 21 px.
                val visualSpacing = (config.visualSpacingDp * resources.displayMetrics.density).toInt()
                // With a 63 px status-bar inset and the 21 px above, totalTopMargin is 84.
                val totalTopMargin = statusBarHeight + visualSpacing

                // A collected target yields null and is skipped, while its config stays in the
                // list; the target's layoutParams must be MarginLayoutParams, since
                // updateLayoutParams casts to that type before writing and then reassigns them,
                // which requests a layout.
                config.targetView.get()?.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    // The margin is overwritten, not added to, so repeated dispatches don't
                    // accumulate; if two TOP configs name the same view, the one appended later
                    // wins.
                    topMargin = totalTopMargin
                }

                // 打印调试日志
                if (config.logCutoutInfo) {
                    // displayCutout is null when the window has no cutout, in which case only the
                    // height line below is logged.
                    windowInsets.displayCutout?.let { cutout ->
                        ALog.getInstance().d(config.tag, "SafeInsetTop: ${cutout.safeInsetTop}")
                        ALog.getInstance().d(config.tag, "BoundingRects: ${cutout.boundingRects}")
                    }
                    ALog.getInstance().d(
                        config.tag,
                        "<setupWindowInsetsForView> statusBarHeight=$statusBarHeight, " +
                                "totalTopMargin=$totalTopMargin"
                    )
                }
            }

            // Unlike the TOP branch, this one logs on every dispatch and never reads
            // logCutoutInfo.
            InsetsType.BOTTOM -> {
                // 应用底部安全区域（导航栏）
                val navigationHeight = navigationBarsInsets.bottom
                // Bottom spacing defaults to 0dp in setupWindowInsets, so by default the margin
                // equals the navigation-bar inset alone.
                val visualSpacing = (config.visualSpacingDp * resources.displayMetrics.density).toInt()
                val totalBottomMargin = navigationHeight + visualSpacing

                config.targetView.get()?.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    bottomMargin = totalBottomMargin
                }

                // 打印调试日志
                ALog.getInstance().d(
                    config.tag,
                    "<setupBottomWindowInsets> navigationBarHeight=$navigationHeight, " +
                            "totalBottomMargin=$totalBottomMargin"
                )
            }
        }
    }
}

/**
 * 内部实现：设置顶部和底部窗口Insets
 *
 * @param topConfig 顶部配置（可选）
 * @param bottomConfig 底部配置（可选）
 */
private fun View.setupWindowInsetsInternal(
    topConfig: InsetsConfig? = null,
    bottomConfig: InsetsConfig? = null
) {
    // 获取或创建该View的配置列表
    val configs = insetsConfigMap.getOrPut(this) { mutableListOf() }
    // Checked before adding, so an earlier call that passed neither view leaves an empty list and
    // the next call with a view still counts as the first.
    val isFirstConfig = configs.isEmpty()

    // 添加配置
    topConfig?.let { configs.add(it) }
    // Configs are only appended, never replaced or removed, so calling again with the same target
    // adds a second entry that is applied as well.
    bottomConfig?.let { configs.add(it) }

    // 只在第一次配置时设置监听器
    if (isFirstConfig && configs.isNotEmpty()) {
        // Installing the listener replaces any listener already on the root; nothing here requests
        // a new insets dispatch, so configs added after the last dispatch wait for the next one.
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
            // 统一应用所有Insets配置
            view.applyWindowInsetsUnified(windowInsets)
            // Returning CONSUMED keeps these insets from being passed on to the root's child views
            // in this dispatch.
            WindowInsetsCompat.CONSUMED
        }
    }
}

/**
 * 设置窗口Insets（统一方法）
 *
 * 这是推荐使用的方法，可以同时设置顶部和底部的窗口Insets。
 * - 为指定View添加顶部安全区域（状态栏）
 * - 为指定View添加底部安全区域（导航栏）
 *
 * 用法示例：
 * ```kotlin
 * // 仅设置顶部Insets
 * rootView.setupWindowInsets(topView = toolbarView)
 *
 * // 仅设置底部Insets
 * rootView.setupWindowInsets(bottomView = bottomView)
 *
 * // 同时设置顶部和底部
 * rootView.setupWindowInsets(
 *     topView = toolbarView,
 *     bottomView = bottomView
 * )
 *
 * // 设置所有参数
 * rootView.setupWindowInsets(
 *     topView = toolbarView,
 *     topVisualSpacingDp = 16f,
 *     bottomView = bottomView,
 *     bottomVisualSpacingDp = 8f,
 *     tag = "MyActivity"
 * )
 * ```
 *
 * @receiver 根View，通常是ConstraintLayout或FrameLayout
 * @param topView 应用顶部Insets的View（可选）
 * @param topVisualSpacingDp 顶部视觉间距（dp），默认8dp
 * @param bottomView 应用底部Insets的View（可选）
 * @param bottomVisualSpacingDp 底部视觉间距（dp），默认0dp
 * @param tag 日志标签，默认"WindowInsets"
 * @param logCutoutInfo 是否打印刘海屏信息，默认true
 */
fun View.setupWindowInsets(
    topView: View? = null,
    topVisualSpacingDp: Float = 8f,
    bottomView: View? = null,
    bottomVisualSpacingDp: Float = 0f,
    tag: String = "WindowInsets",
    logCutoutInfo: Boolean = true
) {
    // Each side becomes a config only when its view is non-null; passing both as null still
    // creates an empty list entry for the root but installs no listener.
    setupWindowInsetsInternal(
        topConfig = topView?.let {
            InsetsConfig(
                targetView = WeakReference(it),
                type = InsetsType.TOP,
                visualSpacingDp = topVisualSpacingDp,
                tag = tag,
                logCutoutInfo = logCutoutInfo
            )
        },
        bottomConfig = bottomView?.let {
            // logCutoutInfo is fixed to false here, but the BOTTOM branch never reads it, so its
            // log line is written on every dispatch anyway.
            InsetsConfig(
                targetView = WeakReference(it),
                type = InsetsType.BOTTOM,
                visualSpacingDp = bottomVisualSpacingDp,
                tag = tag,
                logCutoutInfo = false  // 底部insets不需要打印刘海屏信息
            )
        }
    )
}

/**
 * 为指定View设置窗口Insets（自动适配刘海屏/挖孔屏）
 *
 * @deprecated 建议使用 [setupWindowInsets] 方法，可以同时设置顶部和底部
 *
 * 这个扩展函数会为指定的View添加窗口Insets监听，自动为其添加状态栏高度的顶边距。
 * 适用于需要顶部对齐的View，如返回按钮、工具栏等。
 *
 * 用法示例：
 * ```kotlin
 * // 为返回按钮设置Insets
 * rootView.setupWindowInsetsForView(btnBack)
 *
 * // 为工具栏设置Insets，并添加额外的16dp间距
 * rootView.setupWindowInsetsForView(
 *     targetView = toolbarView,
 *     visualSpacingDp = 16f
 * )
 *
 * // 自定义日志标签
 * rootView.setupWindowInsetsForView(
 *     targetView = mainContent,
 *     tag = "MyActivity"
 * )
 * ```
 *
 * @receiver 根View，通常是ConstraintLayout或FrameLayout
 * @param targetView 需要应用Insets的View（必需）
 * @param visualSpacingDp 视觉间距（dp），在安全区域基础上额外添加，默认8dp
 * @param tag 日志标签，默认"WindowInsets"
 * @param logCutoutInfo 是否打印刘海屏信息，默认true
 */
@Deprecated(
    message = "建议使用 setupWindowInsets() 方法，可以同时设置顶部和底部",
    replaceWith = ReplaceWith("setupWindowInsets(topView = targetView, topVisualSpacingDp = visualSpacingDp, tag = tag, logCutoutInfo = logCutoutInfo)"),
    level = DeprecationLevel.WARNING
)
/**
 * Adds only a top config, the same as calling setupWindowInsets with topView set and bottomView
 * left null.
 */
fun View.setupWindowInsetsForView(
    targetView: View,
    visualSpacingDp: Float = 8f,
    tag: String = "WindowInsets",
    logCutoutInfo: Boolean = true
) {
    setupWindowInsets(
        topView = targetView,
        topVisualSpacingDp = visualSpacingDp,
        tag = tag,
        logCutoutInfo = logCutoutInfo
    )
}

/**
 * 为指定View设置底部窗口Insets（自动适配导航栏）
 *
 * @deprecated 建议使用 [setupWindowInsets] 方法，可以同时设置顶部和底部
 *
 * 这个扩展函数会为指定的View添加窗口Insets监听，自动为其添加导航栏高度的底边距。
 * 适用于需要底部对齐的View，如底部操作栏等。
 *
 * 用法示例：
 * ```kotlin
 * // 为底部栏设置底部Insets
 * rootView.setupBottomWindowInsets(bottomBar)
 *
 * // 为操作按钮设置底部Insets，并添加额外的8dp间距
 * rootView.setupBottomWindowInsets(
 *     targetView = actionButtons,
 *     visualSpacingDp = 8f
 * )
 *
 * // 自定义日志标签
 * rootView.setupBottomWindowInsets(
 *     targetView = bottomSheet,
 *     tag = "MyActivity"
 * )
 * ```
 *
 * @receiver 根View，通常是ConstraintLayout或FrameLayout
 * @param targetView 需要应用Insets的View（必需）
 * @param visualSpacingDp 视觉间距（dp），在安全区域基础上额外添加，默认0dp
 * @param tag 日志标签，默认"WindowInsets"
 */
@Deprecated(
    message = "建议使用 setupWindowInsets() 方法，可以同时设置顶部和底部",
    replaceWith = ReplaceWith("setupWindowInsets(bottomView = targetView, bottomVisualSpacingDp = visualSpacingDp, tag = tag)"),
    level = DeprecationLevel.WARNING
)
/**
 * Adds only a bottom config; logCutoutInfo isn't forwarded, and its default of true has no effect
 * because no top config is made.
 */
fun View.setupBottomWindowInsets(
    targetView: View,
    visualSpacingDp: Float = 0f,
    tag: String = "WindowInsets"
) {
    setupWindowInsets(
        bottomView = targetView,
        bottomVisualSpacingDp = visualSpacingDp,
        tag = tag
    )
}
