package com.jallanix.sail.ui.shared

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.viewbinding.ViewBinding
import com.jallanix.sail.ktx.CustomToast
import java.lang.reflect.ParameterizedType

/**
 * Base of the app's screens: builds the binding named by the type argument and shows it.
 */
abstract class AbstractActivity<VB : ViewBinding> : AppCompatActivity() {

    lateinit var binding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = createBinding(layoutInflater)
        setContentView(binding.root)
        if (shouldInitImmersionBar()) {
            // Transparent status bar with dark icons over the screen's own background.
            window.statusBarColor = Color.TRANSPARENT
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        }
    }

    /** Screens that lay themselves out under the system bars return false. */
    open fun shouldInitImmersionBar(): Boolean = true

    fun popupMessage(message: String, success: Boolean) {
        CustomToast.show(this, message, Toast.LENGTH_SHORT, success)
    }

    /** Sends what to handler after delay ms, replacing one still pending. */
    fun sendSingleMessage(handler: Handler, what: Int, delay: Long) {
        handler.removeMessages(what)
        handler.sendEmptyMessageDelayed(what, delay)
    }

    @Suppress("UNCHECKED_CAST")
    private fun createBinding(inflater: LayoutInflater): VB {
        var type = javaClass.genericSuperclass
        while (type !is ParameterizedType) type = (type as Class<*>).genericSuperclass
        val bindingClass = type.actualTypeArguments[0] as Class<VB>
        return bindingClass.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as VB
    }
}
