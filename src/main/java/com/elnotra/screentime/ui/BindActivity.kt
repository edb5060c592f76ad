package com.elnotra.screentime.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.elnotra.screentime.config.AppConfig
import com.elnotra.screentime.data.LocalStore
import com.elnotra.screentime.databinding.ActivityBindBinding
import com.elnotra.screentime.network.ApiClient
import kotlin.concurrent.thread

/** 绑定家长：向后台申请绑定码，家长确认后保存设备 token 与孩子，再从孩子列表里选择本机的孩子。 */
class BindActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBindBinding
    private lateinit var store: LocalStore
    private lateinit var apiClient: ApiClient
    private val uiHandler = Handler(Looper.getMainLooper())
    private var pendingCode: String? = null
    private val statusPoll = object : Runnable {
        override fun run() {
            checkBindStatus()
            uiHandler.postDelayed(this, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBindBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = LocalStore(this)
        apiClient = ApiClient(store.getServerBaseUrl("https://api.example"))
        binding.tvBindStatus.text = if (store.getDeviceToken().isNullOrBlank()) "未绑定" else "已绑定家长端"
        binding.btnGenerateBindCode.setOnClickListener { generateBindCode() }
        binding.btnRefreshChildren.setOnClickListener { refreshChildren() }
    }

    override fun onResume() {
        super.onResume()
        if (pendingCode != null) uiHandler.post(statusPoll)
    }

    override fun onPause() {
        uiHandler.removeCallbacks(statusPoll)
        super.onPause()
    }

    private fun generateBindCode() {
        val platform = AppConfig.detectDevicePlatform(this)
        val deviceKey = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        binding.tvBindStatus.text = "正在获取绑定码…"
        thread {
            val res = apiClient.requestBindCode(deviceKey, platform, AppConfig.platformLabel(platform))
            runOnUiThread {
                if (res == null) {
                    binding.tvBindStatus.text = "无法连接家长端服务，请检查网络后重试"
                    return@runOnUiThread
                }
                pendingCode = res.code
                binding.tvBindCodeBig.text = res.code
                binding.tvBindStatus.text = "请在家长端输入绑定码（${AppConfig.platformLabel(platform)}）"
                uiHandler.removeCallbacks(statusPoll)
                uiHandler.post(statusPoll)
            }
        }
    }

    private fun checkBindStatus() {
        val code = pendingCode ?: return
        thread {
            val status = apiClient.getBindStatus(code) ?: return@thread
            val token = status.deviceToken
            if (!status.bound || token.isNullOrBlank()) return@thread
            runOnUiThread {
                if (pendingCode != code) return@runOnUiThread
                pendingCode = null
                uiHandler.removeCallbacks(statusPoll)
                store.setDeviceToken(token)
                status.childId?.let { store.saveRuleConfig(store.loadRuleConfig().copy(childId = it)) }
                binding.tvBindStatus.text = "已绑定家长端"
            }
        }
    }

    private fun refreshChildren() {
        val token = store.getDeviceToken()
        if (token.isNullOrBlank()) {
            binding.tvBindStatus.text = "请先完成绑定"
            return
        }
        thread {
            val children = apiClient.listChildren(token)
            runOnUiThread {
                binding.layoutChildrenButtons.removeAllViews()
                if (children.isEmpty()) {
                    binding.tvBindStatus.text = "没有获取到孩子列表，请确认家长端已添加孩子且网络正常"
                    return@runOnUiThread
                }
                for (child in children) {
                    val btn = Button(this)
                    btn.text = "${child.nickname}（${child.ageBand} 岁）"
                    btn.setOnClickListener {
                        store.saveRuleConfig(store.loadRuleConfig().copy(childId = child.id, ageBand = child.ageBand))
                        binding.tvBindStatus.text = "已选择：${child.nickname}"
                    }
                    binding.layoutChildrenButtons.addView(btn)
                }
            }
        }
    }
}
