/*
 * Reads quiz questions and prompts aloud in Simplified Chinese through Android TextToSpeech. Every
 * speak call stays silent until onInit finds Chinese usable and sets ready. release clears both
 * the engine and the flag, so any later call does nothing.
 */
package com.elnotra.screentime.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import com.elnotra.screentime.model.Question
import java.util.Locale

/**
 * TTS helper for quiz questions.
 *  - zh-CN TextToSpeech init
 *  - speak stem then options (A/B/C/D), pause between, slower for young kids
 *  - release() frees the engine
 */
class QuizTtsHelper(context: Context) : TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = TextToSpeech(context.applicationContext, this)
    private var ready = false

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val res = tts?.setLanguage(Locale.SIMPLIFIED_CHINESE)
            ready = res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED
        }
    }

    fun readQuestion(question: Question, ageBand: String) {
        if (!ready || !question.voice.readAloud) return
        // The two young-kid age bands get 0.85× speed; these strings must match exactly, or the
        // normal rate is used.
        val rate = if (ageBand == "3-6" || ageBand == "4-6") 0.85f else 1.0f
        tts?.setSpeechRate(rate)
        val labels = listOf("A", "B", "C", "D")
        // Stem
        tts?.speak("题目：${question.stem}", TextToSpeech.QUEUE_FLUSH, null, "stem")
        question.options.forEachIndexed { i, opt ->
            val label = labels.getOrElse(i) { (i + 1).toString() }
            // Short silence before each option
            tts?.playSilentUtterance(400, TextToSpeech.QUEUE_ADD, "pause_$i")
            tts?.speak("$label，$opt。", TextToSpeech.QUEUE_ADD, null, "opt_$i")
        }
    }

    fun speakPrompt(text: String) {
        if (!ready) return
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "prompt")
    }

    fun stop() {
        tts?.stop()
    }

    fun release() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
    }
}
