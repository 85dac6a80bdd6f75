package com.jallanix.sail.ui.debug

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jallanix.sail.databinding.ViewVpnAppItemBinding
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Debug screen listing the installed apps that offer a VPN service, with the proxy core each one
 * ships where its native libraries tell it.
 */
class VPNScanActivity : AppCompatActivity() {

    class VpnApp(
        val name: String,
        val packageName: String,
        val icon: Drawable,
        val isSystem: Boolean,
        val coreType: String?,
        val corePath: String?,
        val goVersion: String?,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "VPN apps"
        val list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@VPNScanActivity) }
        setContentView(list)
        lifecycleScope.launch {
            list.adapter = Adapter(withContext(Dispatchers.IO) { scan() })
        }
    }

    private fun scan(): List<VpnApp> {
        val services = packageManager.queryIntentServices(Intent(VpnService.SERVICE_INTERFACE), 0)
        return services.map { it.serviceInfo.applicationInfo }.distinctBy { it.packageName }.map { info ->
            val core = findCore(info)
            VpnApp(
                name = info.loadLabel(packageManager).toString(),
                packageName = info.packageName,
                icon = info.loadIcon(packageManager),
                isSystem = info.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                coreType = core?.let { coreTypeOf(it.first) },
                corePath = core?.first,
                goVersion = core?.second?.let { goVersionOf(it) },
            )
        }
    }

    /** The first native library that looks like a proxy core, as (path, content). */
    private fun findCore(info: ApplicationInfo): Pair<String, ByteArray>? {
        info.nativeLibraryDir?.let { dir ->
            File(dir).listFiles()?.firstOrNull { coreTypeOf(it.name) != null }?.let {
                return it.path to it.readBytes()
            }
        }
        val apk = info.sourceDir?.let { File(it) }?.takeIf { it.isFile } ?: return null
        return runCatching {
            ZipFile(apk).use { zip ->
                zip.entries().asSequence()
                    .firstOrNull { it.name.startsWith("lib/") && coreTypeOf(it.name) != null }
                    ?.let { entry -> "${apk.path}!/${entry.name}" to zip.getInputStream(entry).readBytes() }
            }
        }.getOrNull()
    }

    private fun coreTypeOf(path: String): String? {
        val name = path.substringAfterLast('/').lowercase()
        if (!name.endsWith(".so")) return null
        return when {
            "box" in name -> "sing-box"
            "clash" in name || "mihomo" in name -> "Clash"
            "xray" in name -> "Xray"
            "v2ray" in name -> "V2Ray"
            "gojni" in name -> "Go"
            else -> null
        }
    }

    private fun goVersionOf(content: ByteArray): String? =
        Regex("go1\\.\\d+(\\.\\d+)?").find(String(content, Charsets.ISO_8859_1))?.value

    private class Adapter(private val apps: List<VpnApp>) : RecyclerView.Adapter<Adapter.Holder>() {
        class Holder(val binding: ViewVpnAppItemBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ViewVpnAppItemBinding.inflate(android.view.LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = apps.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val app = apps[position]
            with(holder.binding) {
                appIcon.setImageDrawable(app.icon)
                appName.text = app.name
                packageName.text = app.packageName
                appTypeText.text = if (app.isSystem) "System app" else "User app"
                coreTypeText.text = app.coreType ?: "Unknown core"
                corePathText.text = app.corePath
                corePathLayout.visibility = if (app.corePath != null) View.VISIBLE else View.GONE
                goVersionText.text = app.goVersion
                goVersionLayout.visibility = if (app.goVersion != null) View.VISIBLE else View.GONE
            }
        }
    }
}
