package com.elnotra.screentime

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.elnotra.screentime.data.LocalStore
import com.elnotra.screentime.ui.BindActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindActivityTest {
    companion object {
        lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic
        fun start() {
            backend = BackendStandIn()
        }

        @AfterClass @JvmStatic
        fun stop() = backend.close()
    }

    @Test
    fun pairingStoresTokenAndPickedChild() {
        backend.pointAppAtIt(RuntimeEnvironment.getApplication())
        backend.call("/parent/children", """{"id":"kid1","nickname":"小明","ageBand":"7-9"}""")
        backend.call("/parent/children", """{"id":"kid2","nickname":"小红","ageBand":"4-6"}""")
        val activity = Robolectric.buildActivity(BindActivity::class.java).setup().get()
        val code = activity.findViewById<TextView>(R.id.tvBindCodeBig)
        val status = activity.findViewById<TextView>(R.id.tvBindStatus)
        val store = LocalStore(activity)

        activity.findViewById<Button>(R.id.btnGenerateBindCode).performClick()
        waitUntil { code.text.length == 6 }
        backend.call("/parent/bind/confirm", """{"code":"${code.text}","childId":"kid1"}""")
        waitUntil { status.text == "已绑定家长端" }
        assertEquals(36, store.getDeviceToken()!!.length)
        assertEquals("kid1", store.loadRuleConfig().childId)

        activity.findViewById<Button>(R.id.btnRefreshChildren).performClick()
        val list = activity.findViewById<LinearLayout>(R.id.layoutChildrenButtons)
        waitUntil { list.childCount == 2 }
        (list.getChildAt(1) as Button).performClick()
        assertEquals("kid2", store.loadRuleConfig().childId)
        assertEquals("4-6", store.loadRuleConfig().ageBand)
    }

    @Test
    fun backendDownGivesReadableStatus() {
        val context = RuntimeEnvironment.getApplication()
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        context.getSharedPreferences("elnotra_store", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", "http://127.0.0.1:$closedPort").commit()
        val activity = Robolectric.buildActivity(BindActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvBindStatus)
        activity.findViewById<Button>(R.id.btnGenerateBindCode).performClick()
        waitUntil { status.text == "无法连接家长端服务，请检查网络后重试" }
        assertNull(LocalStore(activity).getDeviceToken())
    }
}
