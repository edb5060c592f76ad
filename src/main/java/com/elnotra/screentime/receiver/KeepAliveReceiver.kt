package com.elnotra.screentime.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.elnotra.screentime.service.MonitorService

/** 保活心跳闹钟：重新以前台服务拉起 MonitorService。 */
class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        runCatching {
            ContextCompat.startForegroundService(context, Intent(context, MonitorService::class.java))
        }
    }
}
