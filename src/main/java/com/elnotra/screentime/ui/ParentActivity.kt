/*
 * Gates the parent settings screen behind a six-digit numeric PIN, then lets the parent edit the
 * screen-time rules held by LocalStore. When no PIN exists yet, the first valid entry becomes the
 * PIN; later entries must match it. Either way the gate is hidden, the settings panel is shown,
 * and loadCurrentSettings fills the form from the stored rule config. saveCurrentSettings reads
 * the form back, clamps the numbers and saves a copy with a higher version before closing. A
 * device-owner-only button can also leave deep control mode after a confirmation dialog.
 */
package com.elnotra.screentime.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elnotra.screentime.R
import com.elnotra.screentime.data.LocalStore
import com.elnotra.screentime.receiver.ElnotraDeviceAdminReceiver

class ParentActivity : AppCompatActivity() {

    private lateinit var store: LocalStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent)
        store = LocalStore(this)

        val pinGate = findViewById<LinearLayout>(R.id.layoutPinGate)
        val settingsPanel = findViewById<LinearLayout>(R.id.layoutParentSettings)
        val etPin = findViewById<EditText>(R.id.etPinInput)
        val tvPinPrompt = findViewById<TextView>(R.id.tvPinPrompt)

        // Read once in onCreate. A null value puts both the prompt and the verify handler into
        // first-time setup mode.
        val savedPin = store.getParentPin()
        tvPinPrompt.text = if (savedPin == null) {
            "首次进入，请设置 6 位家长密码"
        } else {
            "请输入 6 位家长密码"
        }

        findViewById<Button>(R.id.btnVerifyPin).setOnClickListener {
            val pin = etPin.text.toString().trim()
            // Accepts exactly six characters that are all digits after trimming. For example,
            // "12345" or "12a456" only sets a field error and leaves the gate shown.
            if (pin.length != 6 || !pin.all { it.isDigit() }) {
                etPin.error = "请输入 6 位数字"
                return@setOnClickListener
            }
            // First-time path: the entered PIN is stored with no confirmation step, and the panel
            // opens immediately.
            if (savedPin == null) {
                store.setParentPin(pin)
                pinGate.visibility = View.GONE
                settingsPanel.visibility = View.VISIBLE
                loadCurrentSettings()
            } else {
                if (pin == savedPin) {
                    pinGate.visibility = View.GONE
                    settingsPanel.visibility = View.VISIBLE
                    loadCurrentSettings()
                } else {
                    etPin.error = "密码错误"
                }
            }
        }

        findViewById<Button>(R.id.btnSaveRules).setOnClickListener {
            saveCurrentSettings()
        }

        val btnExitDeep = findViewById<Button>(R.id.btnExitDeepControl)
        // Checked only at creation. Without device owner status the button is removed from the
        // layout and cannot be tapped.
        btnExitDeep.visibility = if (ElnotraDeviceAdminReceiver.isDeviceOwner(this)) {
            View.VISIBLE
        } else {
            View.GONE
        }

        btnExitDeep.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("确认退出深度管控？")
                .setMessage("退出后将解除禁止卸载与禁止强行停止保护。")
                .setPositiveButton("确认退出") { _, _ ->
                    ElnotraDeviceAdminReceiver.exitDeepControlMode(this)
                    // Hidden right after exiting, since the owner-only action no longer applies.
                    btnExitDeep.visibility = View.GONE
                    Toast.makeText(this, "已退出深度管控模式", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun loadCurrentSettings() {
        val cfg = store.loadRuleConfig()
        findViewById<EditText>(R.id.etSessionMinutes).setText(cfg.sessionMinutes.toString())
        findViewById<EditText>(R.id.etRewardMinutes).setText(cfg.rewardMinutes.toString())
        findViewById<EditText>(R.id.etDailyCapMinutes).setText(cfg.dailyCapMinutes.toString())
        findViewById<Switch>(R.id.swVoiceEnabled).isChecked = cfg.voiceEnabled
        findViewById<Switch>(R.id.swReadAloud).isChecked = cfg.readAloudEnabled
        findViewById<Switch>(R.id.swMonitorAll).isChecked = cfg.monitorAllAppsFallback
        // Any stored band other than "7-9" checks the 4-6 button, so an unknown or missing value
        // still selects a choice.
        if (cfg.ageBand == "7-9") {
            findViewById<RadioButton>(R.id.rbAge79).isChecked = true
        } else {
            findViewById<RadioButton>(R.id.rbAge46).isChecked = true
        }
    }

    private fun saveCurrentSettings() {
        val old = store.loadRuleConfig()
        // Blank or non-numeric text falls back to a default before clamping. For example, "abc"
        // gives 20 and "0" becomes 1 after coerceIn.
        val newSession = findViewById<EditText>(R.id.etSessionMinutes).text.toString().toIntOrNull() ?: 20
        val newReward = findViewById<EditText>(R.id.etRewardMinutes).text.toString().toIntOrNull() ?: 10
        val newCap = findViewById<EditText>(R.id.etDailyCapMinutes).text.toString().toIntOrNull() ?: 60
        // Any checked id other than rbAge79, including no selection, saves "3-6".
        val newAgeBand = if (findViewById<RadioGroup>(R.id.rgAgeBand).checkedRadioButtonId == R.id.rbAge79) "7-9" else "3-6"
        // copy keeps every field the form does not edit. The cap clamps to 5..360, so "500" saves
        // as 360. The version increase marks the config as changed.
        val updated = old.copy(
            ageBand = newAgeBand,
            sessionMinutes = newSession.coerceIn(1, 120),
            rewardMinutes = newReward.coerceIn(1, 60),
            dailyCapMinutes = newCap.coerceIn(5, 360),
            voiceEnabled = findViewById<Switch>(R.id.swVoiceEnabled).isChecked,
            readAloudEnabled = findViewById<Switch>(R.id.swReadAloud).isChecked,
            monitorAllAppsFallback = findViewById<Switch>(R.id.swMonitorAll).isChecked,
            version = old.version + 1
        )
        store.saveRuleConfig(updated)
        Toast.makeText(this, "规则已保存（下一轮生效）", Toast.LENGTH_SHORT).show()
        // Closes the screen after saving, so reopening it asks for the PIN again.
        finish()
    }
}
