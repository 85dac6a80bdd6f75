/*
 * Draws a pill-shaped on/off switch whose logical state (internalChecked) and visual state
 * (thumbPosition, 0 to 1) are kept apart. Setting isChecked updates the state, animates
 * thumbPosition toward 0 or 1 and then calls the listener, while setCheckedWithoutAnimation jumps
 * both at once and calls no listener. onMeasure sets the track and thumb sizes, which start at
 * zero, so it must run before onDraw. onDraw reads thumbPosition twice: to blend the track colour
 * and to place the thumb.
 */
package com.jallanix.sail.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.jallanix.sail.R

/**
 * iOS 风格的开关控件
 * 特点：
 * - 椭圆形轨道，滑块带有阴影效果
 * - 带有动画效果
 * - 没有描边
 */
class IOSSwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    
    // 默认尺寸
    private val defaultWidth = (80 * resources.displayMetrics.density).toInt()
    /**
     * With defaultWidth this asks for 80×40 dp, so at density 2 the view wants 160×80 px.
     */
    private val defaultHeight = (40 * resources.displayMetrics.density).toInt()
    
    // 轨道相关属性
    private var trackWidth = 0f
    private var trackHeight = 0f
    private var checkedTrackColor = Color.parseColor("#293692") // 默认开启时蓝色
    private var uncheckedTrackColor = Color.parseColor("#E5E5EA") // 默认关闭时灰色
    
    // 滑块相关属性
    private var thumbRadius = 0f
    private var thumbColor = Color.WHITE
    private var shadowColor = Color.parseColor("#33000000") // 轻微阴影
    /**
     * At density 2 this is 6 px, which leaves an 80 px track with a thumb radius of 40 - 6 = 34.
     */
    private var thumbPadding = 3f * resources.displayMetrics.density // 滑块内边距
    
    // 画笔
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = thumbColor
    }
    
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = shadowColor
        maskFilter = BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL)
    }
    
    // 动画相关
    private var animator: ValueAnimator? = null
    
    // 状态
    private var internalChecked = false  // 使用内部变量存储状态
    /**
     * Besides placing the thumb, this value is also the blend fraction for the track colour.
     */
    private var thumbPosition = 0f // 0表示左侧(off)，1表示右侧(on)
    
    /**
     * 开关状态属性
     */
    var isChecked: Boolean
        get() = internalChecked
        set(value) {
            // Assigning the current value does nothing: no animation and no listener call. The
            // listener runs right after the animation starts, not after it ends.
            if (internalChecked != value) {
                internalChecked = value
                animateSwitch(value)
                onCheckedChangeListener?.invoke(value)
            }
        }
    
    // 状态改变监听器
    var onCheckedChangeListener: ((Boolean) -> Unit)? = null
    
    /**
     * A checked state given in XML snaps thumbPosition straight to its end and does not notify the
     * listener.
     */
    init {
        // 使用软件层以支持阴影模糊效果
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        
        // 解析属性（按 styleable 下标：0 选中状态，1 开启颜色，2 关闭颜色）
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.IOSSwitchView,
            0, 0
        )
        try {
            internalChecked = typedArray.getBoolean(R.styleable.IOSSwitchView_iosChecked, false)
            checkedTrackColor = typedArray.getColor(
                R.styleable.IOSSwitchView_iosCheckedTrackColor,
                checkedTrackColor
            )
            uncheckedTrackColor = typedArray.getColor(
                R.styleable.IOSSwitchView_iosUncheckedTrackColor,
                uncheckedTrackColor
            )
        } finally {
            typedArray.recycle()
        }
        
        // 初始化滑块位置
        thumbPosition = if (internalChecked) 1f else 0f
    }
    
    /**
     * resolveSize uses the spec size for EXACTLY, the smaller of desired and spec for AT_MOST, and
     * the desired size for UNSPECIFIED. The track then fills the whole measured size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = defaultWidth
        val desiredHeight = defaultHeight
        
        val widthSize = View.resolveSize(desiredWidth, widthMeasureSpec)
        val heightSize = View.resolveSize(desiredHeight, heightMeasureSpec)
        
        setMeasuredDimension(widthSize, heightSize)
        
        // 计算轨道和滑块尺寸
        trackWidth = widthSize.toFloat()
        trackHeight = heightSize.toFloat()
        thumbRadius = trackHeight / 2 - thumbPadding
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // 绘制轨道
        val trackRadius = trackHeight / 2
        // At position 0 this is the unchecked colour and at 1 the checked colour; values in
        // between mix the two.
        val currentTrackColor = interpolateColor(
            uncheckedTrackColor, 
            checkedTrackColor, 
            thumbPosition
        )
        trackPaint.color = currentTrackColor
        canvas.drawRoundRect(
            RectF(0f, 0f, trackWidth, trackHeight),
            trackRadius,
            trackRadius,
            trackPaint
        )
        
        // 计算滑块位置
        val thumbCenterX = thumbPadding + thumbRadius + 
            (trackWidth - 2 * thumbPadding - 2 * thumbRadius) * thumbPosition
        // The thumbCenterX above moves from thumbPadding+thumbRadius to
        // trackWidth-thumbPadding-thumbRadius. For example, on a 160×80 px track with padding 6
        // and radius 34, it runs from 40 to 120 and is 80 at position 0.5.
        val thumbCenterY = trackHeight / 2
        
        // 绘制阴影
        canvas.drawCircle(
            thumbCenterX, 
            thumbCenterY + 1f, // 阴影略微向下偏移
            thumbRadius, 
            shadowPaint
        )
        
        // 绘制滑块
        canvas.drawCircle(
            thumbCenterX, 
            thumbCenterY, 
            thumbRadius, 
            thumbPaint
        )
    }
    
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Returning isEnabled on DOWN claims the gesture only when enabled, so UP reaches this
            // view. Every other action falls through to super.
            MotionEvent.ACTION_DOWN -> {
                return isEnabled
            }
            MotionEvent.ACTION_UP -> {
                if (isEnabled) {
                    performClick()
                }
                return isEnabled
            }
        }
        return super.onTouchEvent(event)
    }
    
    /**
     * Always reports the click as handled. Nothing here changes the checked state; only isChecked,
     * toggle and setCheckedWithoutAnimation do.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
    
    /**
     * 切换开关状态
     */
    fun toggle() {
        isChecked = !isChecked
    }
    
    /**
     * 设置开关状态，不触发动画
     */
    fun setCheckedWithoutAnimation(checked: Boolean) {
        if (internalChecked != checked) {
            internalChecked = checked
            // Cancelling stops a running animation from later overwriting the snapped
            // thumbPosition.
            animator?.cancel()
            thumbPosition = if (checked) 1f else 0f
            invalidate()
        }
    }
    
    /**
     * 设置开关动画
     */
    private fun animateSwitch(toChecked: Boolean) {
        // The new animation starts from the current thumbPosition, so reversing midway continues
        // from there. For example, from 0.6 back to 0, rather than jumping to an end first.
        animator?.cancel()
        
        val end = if (toChecked) 1f else 0f
        animator = ValueAnimator.ofFloat(thumbPosition, end).apply {
            duration = 250L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                thumbPosition = animation.animatedValue as Float
                invalidate()
            }
            start()
        }
    }
    
    /**
     * 插值计算颜色
     */
    private fun interpolateColor(start: Int, end: Int, fraction: Float): Int {
        // Each ARGB channel is interpolated linearly and truncated by toInt. For example, red 229
        // → 41 at fraction 0.5 gives 229 + (-188 × 0.5) = 135. The shr on a negative colour
        // sign-extends, but masking with 0xff keeps each channel between 0 and 255.
        val startA = (start shr 24) and 0xff
        val startR = (start shr 16) and 0xff
        val startG = (start shr 8) and 0xff
        val startB = start and 0xff
        
        val endA = (end shr 24) and 0xff
        val endR = (end shr 16) and 0xff
        val endG = (end shr 8) and 0xff
        val endB = end and 0xff
        
        return ((startA + (endA - startA) * fraction).toInt() shl 24) or
               ((startR + (endR - startR) * fraction).toInt() shl 16) or
               ((startG + (endG - startG) * fraction).toInt() shl 8) or
               (startB + (endB - startB) * fraction).toInt()
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops update callbacks from invalidating the view after it has left the window.
        animator?.cancel()
    }
}
