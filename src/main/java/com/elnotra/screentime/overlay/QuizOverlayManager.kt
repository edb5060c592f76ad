/*
 * Shows a full-screen window over other apps that holds one of three panels: a four-option quiz, a
 * rest countdown, or a locked screen with parent PIN unlock and an emergency dial button.
 * ensureOverlayView inflates and attaches a single view on first use, and showQuiz, showCooldown
 * and showLocked then only switch which container is visible, until dismiss removes the window.
 * While the overlay is up, the music stream is muted once and restored on dismiss, and
 * QuizAccessibilityService is told whether to block the back key. A quiz answer comes either from
 * a tapped option, confirmed through a feedback popup, or from speech matched by
 * VoiceAnswerMatcher, and each outcome is reported through onAnswerSubmitted for the caller to act
 * on. release does what dismiss does and also frees the TTS helper.
 */
package com.elnotra.screentime.overlay

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.Uri
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.elnotra.screentime.R
import com.elnotra.screentime.config.AppConfig
import com.elnotra.screentime.model.InputMethod
import com.elnotra.screentime.model.Question
import com.elnotra.screentime.model.RecognitionStatus
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.service.QuizAccessibilityService
import com.elnotra.screentime.voice.MatchConfidence
import com.elnotra.screentime.voice.QuizTtsHelper
import com.elnotra.screentime.voice.VoiceAnswerMatcher
import java.util.Locale

/**
 * 管理答对啦的全屏答题覆盖层。
 * 负责显示、关闭、音量控制、TTS、语音输入。
 */
class QuizOverlayManager(
    private val context: Context,
    private val onAnswerSubmitted: (Question, Boolean, InputMethod, RecognitionStatus) -> Unit,
    private val onParentPinUnlockMinutes: (Int) -> Unit,
    private val onParentPinUnlockToday: () -> Unit,
    private val validateParentPin: (String) -> Boolean,
    private val onEmergencyCallClick: () -> String
) {

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val audioManager  = context.getSystemService(Context.AUDIO_SERVICE)  as AudioManager

    /**
     * Non-null exactly while the view is attached to the window manager; isShowing is derived from
     * it, and dismiss clears it after removal.
     */
    private var overlayView: View? = null
    private var speechRecognizer: SpeechRecognizer? = null
    private var currentQuestion: Question? = null
    /**
     * Volume level captured before muting; null means this class has not muted the stream, which
     * lets muteMediaVolume run on every show call without overwriting the saved level with 0.
     */
    private var savedMusicVolume: Int? = null
    /**
     * Counts unclear voice attempts for the current question; showQuiz resets it and
     * handleVoiceUnclear compares it against AppConfig.VOICE_MAX_RETRIES.
     */
    private var voiceRetryCount = 0
    /** 确认段时记录已猜到的选项 index */
    private var pendingConfirmIndex: Int? = null

    private val ttsHelper = QuizTtsHelper(context)

    val isShowing: Boolean get() = overlayView != null

    // ── 显示答题 ──────────────────────────────────────────────────────────────

    fun showQuiz(
        question: Question,
        rule: RuleConfig,
        remainingTodayMinutes: Int,
        currentIndex: Int = 1,
        totalCount: Int = 1
    ) {
        currentQuestion = question
        // Per-question voice state is reset before binding, so a confirmation pending from the
        // previous question cannot submit an answer against the new one.
        voiceRetryCount = 0
        pendingConfirmIndex = null

        // Reuses the attached view if there is one, so moving from cooldown or locked to a quiz
        // never adds a second window.
        val view = ensureOverlayView()
        bindQuizView(view, question, rule, remainingTodayMinutes, currentIndex, totalCount)

        muteMediaVolume()
        QuizAccessibilityService.setBlockingBackKey(true)

        // Read-aloud needs both the rule and the question to allow it; listening starts right
        // after the read-aloud request.
        if (rule.readAloudEnabled && question.voice.readAloud) {
            ttsHelper.readQuestion(question, rule.ageBand)
        }
        if (rule.voiceEnabled) {
            startVoiceListening(view, question)
        }
    }

    // ── 显示解析提示 ──────────────────────────────────────────────────────────

    fun showExplanationHint(explanation: String) {
        // Does nothing when no overlay is attached, because the safe-call chain stops at the null
        // view.
        overlayView?.findViewById<TextView>(R.id.tvVoiceHint)?.text = "小提示：$explanation"
    }

    // ── 显示冷却 ──────────────────────────────────────────────────────────────

    fun showCooldown(secondsRemaining: Int) {
        // Recognizer and TTS are stopped first so a late voice result cannot submit an answer for
        // a quiz that is no longer on screen.
        stopVoiceListening()
        ttsHelper.stop()

        val view = ensureOverlayView()
        view.findViewById<LinearLayout>(R.id.layoutQuizContainer).visibility     = View.GONE
        view.findViewById<LinearLayout>(R.id.layoutCooldownContainer).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.layoutLockedContainer).visibility   = View.GONE
        // The number is shown as given and nothing here counts down, so the caller has to call
        // showCooldown again for each new value.
        view.findViewById<TextView>(R.id.tvCooldownTimer).text =
            "休息一下：还剩 $secondsRemaining 秒"

        // A no-op for the volume if it is already muted from an earlier panel.
        muteMediaVolume()
        QuizAccessibilityService.setBlockingBackKey(true)
    }

    // ── 显示锁定 ──────────────────────────────────────────────────────────────

    fun showLocked(
        message: String,
        showGoHomeButton: Boolean = false,
        onGoHome: (() -> Unit)? = null
    ) {
        stopVoiceListening()
        ttsHelper.stop()

        val view = ensureOverlayView()
        view.findViewById<LinearLayout>(R.id.layoutQuizContainer).visibility     = View.GONE
        view.findViewById<LinearLayout>(R.id.layoutCooldownContainer).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.layoutLockedContainer).visibility   = View.VISIBLE
        view.findViewById<TextView>(R.id.tvLockedMessage).text = message

        // 重置应急信息
        view.findViewById<TextView>(R.id.tvEmergencyInfo).visibility = View.GONE
        // 折叠家长解锁区
        view.findViewById<LinearLayout>(R.id.layoutParentUnlockArea).visibility = View.GONE
        view.findViewById<TextView>(R.id.tvToggleParentUnlock).text =
            "我是家长，输入密码解锁 ▾"

        // 「回到主页」默认隐藏，可由调用方开启；显示时不拦截返回键
        val btnGoHome = view.findViewById<Button>(R.id.btnGoHome)
        btnGoHome.visibility = if (showGoHomeButton) View.VISIBLE else View.GONE
        // The listener is rebound on every showLocked call, so the onGoHome from the latest call
        // is used; dismiss runs first so the overlay is gone before the callback acts.
        btnGoHome.setOnClickListener {
            dismiss()
            onGoHome?.invoke()
        }

        muteMediaVolume()
        QuizAccessibilityService.setBlockingBackKey(!showGoHomeButton)
    }

    // ── 解锁 / 清理 ───────────────────────────────────────────────────────────

    fun dismiss() {
        stopVoiceListening()
        ttsHelper.stop()
        // Back-key blocking is lifted before the window goes away, because every show method
        // turned it on.
        QuizAccessibilityService.setBlockingBackKey(false)
        restoreMediaVolume()
        // removeViewImmediate failures are swallowed and the reference is cleared anyway, so a
        // second dismiss only repeats the stop calls.
        overlayView?.let { runCatching { windowManager.removeViewImmediate(it) } }
        overlayView = null
        currentQuestion = null
    }

    fun release() {
        dismiss()
        ttsHelper.release()
    }

    // ── 内部：确保 overlay view 存在 ──────────────────────────────────────────

    private fun ensureOverlayView(): View {
        // Early return keeps at most one overlay window attached at a time.
        overlayView?.let { return it }

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.overlay_quiz, null)

        // Only ACTION_DOWN is inspected: back is consumed, while the D-pad arrows stop voice and
        // TTS but return false so focus still moves between options.
        view.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) when (keyCode) {
                KeyEvent.KEYCODE_BACK -> true
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    stopVoiceListening(); ttsHelper.stop(); false
                }
                else -> false
            } else false
        }

        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission or addView throws; the
        // window is not marked unfocusable, so it takes key input for the PIN field and remote
        // navigation, and KEEP_SCREEN_ON holds the display awake.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.CENTER }

        windowManager.addView(view, params)
        overlayView = view
        // Unlock controls do not depend on the question, so they are wired once when the view is
        // created rather than on each show call.
        bindUnlockControls(view)
        return view
    }

    // ── 家长解锁：绑定交互 ────────────────────────────────────────────────────

    private fun bindUnlockControls(view: View) {
        val etPin = view.findViewById<EditText>(R.id.etParentPin)

        view.findViewById<Button>(R.id.btnUnlock15Min).setOnClickListener {
            // The trimmed PIN is checked; on success the field is cleared before the callback
            // runs, and on failure the text stays and an error is shown on the field.
            if (validateParentPin(etPin.text.toString().trim())) {
                etPin.text.clear(); onParentPinUnlockMinutes(15)
            } else {
                etPin.error = "家长密码错误"
            }
        }
        view.findViewById<Button>(R.id.btnUnlockToday).setOnClickListener {
            if (validateParentPin(etPin.text.toString().trim())) {
                etPin.text.clear(); onParentPinUnlockToday()
            } else {
                etPin.error = "家长密码错误"
            }
        }

        // 展开 / 收起家长解锁区
        val tvToggle   = view.findViewById<TextView>(R.id.tvToggleParentUnlock)
        val unlockArea = view.findViewById<LinearLayout>(R.id.layoutParentUnlockArea)
        tvToggle.setOnClickListener {
            // The toggle reads the current visibility; showLocked collapses the area each time it
            // runs, so the label and area start in step.
            val expanded = unlockArea.visibility == View.VISIBLE
            unlockArea.visibility = if (expanded) View.GONE else View.VISIBLE
            tvToggle.text = if (expanded) "我是家长，输入密码解锁 ▾" else "收起家长解锁 ▴"
        }

        // 应急拨号（号码为空时用 110）
        val tvEmergencyInfo = view.findViewById<TextView>(R.id.tvEmergencyInfo)
        view.findViewById<Button>(R.id.btnEmergencyCall).setOnClickListener {
            // A blank number from the callback falls back to the fixed number in ifBlank.
            val number = onEmergencyCallClick().ifBlank { "110" }
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the given
            // context, which may not be an Activity.
            val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // 立即拨号启动，同时 dismiss overlay（覆盖全屏必须关掉才能看到拨号盘）
            if (dialIntent.resolveActivity(context.packageManager) != null) {
                // The overlay is already removed when startActivity runs, so if the launch throws,
                // the failure is swallowed and the overlay stays gone.
                dismiss()
                runCatching { context.startActivity(dialIntent) }
            } else {
                // 没有拨号能力（如 TV / 平板）：显示文字提示
                tvEmergencyInfo.text = "当前设备无拨号功能，请用手机拨打家长电话：$number"
                tvEmergencyInfo.visibility = View.VISIBLE
            }
        }
    }

    // ── 答题 View 绑定 ────────────────────────────────────────────────────────

    private fun bindQuizView(
        view: View,
        q: Question,
        rule: RuleConfig,
        remainingTodayMinutes: Int,
        currentIndex: Int = 1,
        totalCount: Int = 1
    ) {
        // All three containers and the feedback popup are reset, because the same view may still
        // show the previous question's popup or another panel.
        view.findViewById<LinearLayout>(R.id.layoutQuizContainer).visibility     = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.layoutCooldownContainer).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.layoutLockedContainer).visibility   = View.GONE
        view.findViewById<FrameLayout>(R.id.layoutFeedbackPopup).visibility      = View.GONE

        // With currentIndex 2 and totalCount 3 the header counts "第 2 / 3 题"; a single question
        // shows the fixed slogan instead.
        view.findViewById<TextView>(R.id.tvAppHeader).text =
            if (totalCount > 1) "答对啦 · 第 $currentIndex / $totalCount 题" else "答对啦 · 答对继续看"
        view.findViewById<TextView>(R.id.tvStem).text = q.stem

        // Only the value "tv" switches the guidance to remote-control wording and turns on focus
        // handling below.
        val platform  = AppConfig.detectDevicePlatform(context)
        val selectGuide = if (platform == "tv") "请用遥控器选择答案" else "请直接点击选项作答"

        view.findViewById<TextView>(R.id.tvStatusFooter).text =
            "今日剩余约 $remainingTodayMinutes 分钟 · $selectGuide"
        view.findViewById<TextView>(R.id.tvVoiceHint).text =
            if (rule.voiceEnabled) "正在听你说答案..." else selectGuide

        val optionButtons = listOf(
            view.findViewById<Button>(R.id.btnOptionA),
            view.findViewById<Button>(R.id.btnOptionB),
            view.findViewById<Button>(R.id.btnOptionC),
            view.findViewById<Button>(R.id.btnOptionD)
        )
        // Four labels match the four buttons; with fewer options, getOrElse gives the extra
        // buttons empty text, so a three-option question shows "D. " on the last button.
        val labels = listOf("A", "B", "C", "D")

        // 重置语音提示颜色
        view.findViewById<TextView>(R.id.tvVoiceHint).setTextColor(0xFFFACC15.toInt())

        optionButtons.forEachIndexed { idx, btn ->
            val optText = q.options.getOrElse(idx) { "" }
            // Re-enabling and restoring the default background undo what the previous answer did
            // to these same buttons.
            btn.isEnabled = true
            // 重置样式
            btn.setBackgroundResource(R.drawable.bg_btn_quiz_option)
            btn.text = "${labels[idx]}. $optText"
            btn.setOnClickListener {
                stopVoiceListening()
                ttsHelper.stop()

                // 禁用所有选项，防止重复点击
                optionButtons.forEach { it.isEnabled = false }

                val isCorrect = (idx == q.answerIndex)

                // 答案字符串（对当前题和正确答案都需要）
                val rightLabel = labels.getOrElse(q.answerIndex) { "A" }
                val rightText  = q.options.getOrElse(q.answerIndex) { "" }
                val exp        = if (q.explanation.isNullOrBlank()) "" else "（${q.explanation}）"
                val dp         = context.resources.displayMetrics.density

                // 始终把正确答案标绿、加 ✓ 前缀
                optionButtons.getOrNull(q.answerIndex)?.apply {
                    background = pillBg(dp, 0xFF14532D.toInt(), 0xFF22C55E.toInt())
                    // When the tapped button is the right one, it gets only this prefix; when it
                    // is wrong, the else branch also adds its cross prefix.
                    text = "✓ $text"
                }

                // 鼓励语（随机从池中取）
                val rightPraise = listOf(
                    "太棒了！思路真清晰！",
                    "答对啦，真是个小机灵鬼！",
                    "厉害！又拿下一题！",
                    "完全正确，给你点赞！",
                    "真聪明，继续保持！",
                    "哇，反应真快！"
                ).random()
                val wrongEncourage = listOf(
                    "没关系，差一点点就对啦！",
                    "别灰心，记住这题下次一定对！",
                    "加油，看看解析就懂啦～",
                    "敢于作答就很棒，我们再来一题！"
                ).random()

                // 填充弹窗内容
                val popup     = view.findViewById<FrameLayout>(R.id.layoutFeedbackPopup)
                val popupCard = view.findViewById<LinearLayout>(R.id.cardFeedbackPopup)
                val tvTitle   = view.findViewById<TextView>(R.id.tvFeedbackTitle)
                val tvFbStem  = view.findViewById<TextView>(R.id.tvFeedbackStem)
                val tvPraise  = view.findViewById<TextView>(R.id.tvFeedbackPraise)
                val tvDetail  = view.findViewById<TextView>(R.id.tvFeedbackDetail)
                val btnNext   = view.findViewById<Button>(R.id.btnFeedbackNext)

                tvFbStem.text = "原题：${q.stem}"

                if (isCorrect) {
                    // ── 回答正确 ──
                    tvTitle.text = "🎉 回答正确！"
                    tvTitle.setTextColor(0xFF4ADE80.toInt())
                    tvPraise.text = rightPraise
                    tvDetail.text = if (q.explanation.isNullOrBlank()) "继续加油！"
                                    else "解析：${q.explanation}"
                    popupCard.background = pillBg(dp, 0xFF0F291E.toInt(), 0xFF22C55E.toInt())
                    btnNext.text = "太棒了，继续"
                } else {
                    // ── 回答错误 ──
                    btn.background = pillBg(dp, 0xFF7F1D1D.toInt(), 0xFFEF4444.toInt())
                    btn.text = "✗ ${btn.text}"
                    tvTitle.text = "💡 答错啦，再接再厉"
                    tvTitle.setTextColor(0xFFFCA5A5.toInt())
                    tvPraise.text = wrongEncourage
                    tvDetail.text = "正确答案：$rightLabel. $rightText$exp"
                    popupCard.background = pillBg(dp, 0xFF2A1215.toInt(), 0xFFEF4444.toInt())
                    btnNext.text = "我明白了，下一题"
                }

                // 显示弹窗 + 入场动画
                popup.visibility = View.VISIBLE
                // The card starts scaled to 0.88 and transparent, then animates to full size and
                // opacity over 160 ms.
                popupCard.scaleX = 0.88f; popupCard.scaleY = 0.88f; popupCard.alpha = 0f
                popupCard.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(160).start()

                // 点击"下一题" → 仅提交一次
                if (platform == "tv") btnNext.requestFocus()
                // Each option click makes a fresh flag and replaces btnNext's listener, so a
                // double tap on the popup button submits only once per answer.
                var submitted = false
                btnNext.setOnClickListener {
                    if (submitted) return@setOnClickListener   // 防重复
                    submitted = true
                    popup.visibility = View.GONE
                    // Touch answers always report MATCHED; the caller's handling of this callback
                    // decides what the overlay shows next.
                    onAnswerSubmitted(q, isCorrect, InputMethod.TOUCH, RecognitionStatus.MATCHED)
                }
            }
        }

        // On TV the first option takes focus so the remote can navigate from a known starting
        // point.
        if (platform == "tv") optionButtons.first().requestFocus()
    }

    // ── 圆角胶囊背景 ──────────────────────────────────────────────────────────

    private fun pillBg(dp: Float, fillColor: Int, strokeColor: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fillColor)
            // Sizes are in dp, converted to pixels: at density 2.0 the radius is 32 px and the
            // stroke 4 px.
            cornerRadius = 16f * dp
            setStroke((2f * dp).toInt(), strokeColor)
        }

    // ── 语音识别 ───────────────────────────────────────────────────────────────

    private fun startVoiceListening(view: View, q: Question) {
        // Without a recognition service the hint changes to manual guidance and no recognizer is
        // created.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            val fallbackHint = if (AppConfig.detectDevicePlatform(context) == "tv")
                "当前设备无语音服务，请用遥控器选择" else "请直接点击下方选项作答"
            view.findViewById<TextView>(R.id.tvVoiceHint).text = fallbackHint
            return
        }
        // Any existing recognizer is destroyed first, because this method is re-entered for
        // retries and for confirmation replies.
        stopVoiceListening()

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    view.findViewById<TextView>(R.id.tvVoiceHint).text = "麦克风已开启，请说出你的答案"
                }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                // Every error code, timeouts included, goes through the unclear path, so each one
                // is reported and counts toward the retry limit.
                override fun onError(error: Int) { handleVoiceUnclear(view, q) }
                override fun onResults(results: Bundle?) {
                    val texts = results?.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION
                    ) ?: emptyList<String>()
                    // Up to three hypotheses are requested but only the first is used; no results
                    // count as an empty transcript.
                    handleVoiceTranscript(view, q, texts.firstOrNull() ?: "")
                }
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
        }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.SIMPLIFIED_CHINESE.toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }
        // A failing startListening is swallowed, leaving the hint as it was with no retry
        // scheduled.
        runCatching { speechRecognizer?.startListening(intent) }
    }

    private fun handleVoiceTranscript(view: View, q: Question, spoken: String) {
        // The normalized text is used only for the yes/no check; the matcher below gets the raw
        // transcript.
        val norm = VoiceAnswerMatcher.normalize(spoken)

        // 二次确认：孩子说了"是/对"
        pendingConfirmIndex?.let { confirmed ->
            if (norm in setOf("是", "对", "是的", "没错", "嗯")) {
                pendingConfirmIndex = null
                onAnswerSubmitted(q, confirmed == q.answerIndex, InputMethod.VOICE, RecognitionStatus.MATCHED)
                return
            }
            if (norm in setOf("不是", "不对", "错")) {
                pendingConfirmIndex = null
                handleVoiceUnclear(view, q)
                return
            }
        }

        val match = VoiceAnswerMatcher.match(spoken, q)
        when (match.confidence) {
            MatchConfidence.HIGH -> {
                // HIGH or MEDIUM without an index is treated as unclear; the early return works
                // because handleVoiceUnclear returns Unit.
                val idx = match.matchedIndex ?: return handleVoiceUnclear(view, q)
                onAnswerSubmitted(q, idx == q.answerIndex, InputMethod.VOICE, RecognitionStatus.MATCHED)
            }
            MatchConfidence.MEDIUM -> {
                val idx = match.matchedIndex ?: return handleVoiceUnclear(view, q)
                // MEDIUM asks for confirmation instead of submitting: index 1 prompts "B", and an
                // index past the labels such as 5 prompts "6".
                pendingConfirmIndex = idx
                val labels = listOf("A", "B", "C", "D")
                val label = labels.getOrElse(idx) { "${idx + 1}" }
                val prompt = "你说的是 $label 吗？"
                view.findViewById<TextView>(R.id.tvVoiceHint).text = prompt
                ttsHelper.speakPrompt(prompt)
                // Listening restarts for the yes/no reply, which handleVoiceTranscript reads
                // through pendingConfirmIndex.
                startVoiceListening(view, q)
            }
            MatchConfidence.LOW -> handleVoiceUnclear(view, q)
        }
    }

    private fun handleVoiceUnclear(view: View, q: Question) {
        // Each unclear attempt is reported as a wrong VOICE answer with status UNCLEAR before any
        // retry, so the caller must read the status to tell it apart from a real wrong answer.
        onAnswerSubmitted(q, false, InputMethod.VOICE, RecognitionStatus.UNCLEAR)
        // The count is raised before comparing, so with a limit of 2 the first two unclear
        // attempts re-listen and the third stops voice input.
        voiceRetryCount++
        if (voiceRetryCount <= AppConfig.VOICE_MAX_RETRIES) {
            val prompt = "我没听清，再说一次吧"
            view.findViewById<TextView>(R.id.tvVoiceHint).text = prompt
            ttsHelper.speakPrompt(prompt)
            startVoiceListening(view, q)
        } else {
            view.findViewById<TextView>(R.id.tvVoiceHint).text =
                "请用遥控器方向键或触屏选择（不算答错）"
            stopVoiceListening()
        }
    }

    /**
     * If stopListening throws, destroy is skipped, but the reference is dropped in every case so
     * the next start creates a new recognizer.
     */
    private fun stopVoiceListening() {
        runCatching {
            speechRecognizer?.stopListening()
            speechRecognizer?.destroy()
        }
        speechRecognizer = null
    }

    // ── 音量控制 ──────────────────────────────────────────────────────────────

    private fun muteMediaVolume() {
        // The level is saved only on the first mute; later calls while muted leave both the saved
        // value and the stream alone.
        if (savedMusicVolume == null) {
            savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        }
    }

    /**
     * Restores the saved level, passing flags 0 so no volume UI is shown, then clears it so the
     * next mute captures a fresh level; does nothing if never muted.
     */
    private fun restoreMediaVolume() {
        savedMusicVolume?.let {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0)
        }
        savedMusicVolume = null
    }
}
