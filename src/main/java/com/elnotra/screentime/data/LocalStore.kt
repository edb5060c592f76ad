/*
 * Persists the app's settings, daily timer state, question bank and quiz history in one private
 * SharedPreferences file. Simple values are stored directly, and structured objects are stored as
 * JSON strings under fixed keys. Each save method writes every field that its matching load method
 * reads, so the key names on both sides must stay in step. Most loads fall back to defaults when
 * data is absent or malformed. Question parsing is the exception: it lets JSON errors reach the
 * caller. Daily usage is stamped with the current yyyy-MM-dd date, and a load on a later day
 * resets it.
 */
package com.elnotra.screentime.data

import android.content.Context
import android.content.SharedPreferences
import com.elnotra.screentime.model.DailyUsageState
import com.elnotra.screentime.model.ExemptPeriod
import com.elnotra.screentime.model.InputMethod
import com.elnotra.screentime.model.Question
import com.elnotra.screentime.model.QuizLogEntry
import com.elnotra.screentime.model.RecognitionStatus
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.model.TimerState
import com.elnotra.screentime.model.VoiceConfig
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Local persistence using SharedPreferences (JSON blobs).
 */
class LocalStore(private val context: Context) {
  /**
   * Every key used by this class lives in this single file, so two methods that share a key name
   * would overwrite each other's data.
   */
  private val prefs: SharedPreferences = context.getSharedPreferences("elnotra_store", Context.MODE_PRIVATE)

  // ── Date ────────────────────────────────────────────────────────────────

  fun todayDate(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

  // ── Device token ────────────────────────────────────────────────────────

  fun getDeviceToken(): String? = prefs.getString("device_token", null)

  /**
   * Passing null removes the stored token, because SharedPreferences treats a null string value as
   * a removal.
   */
  fun setDeviceToken(token: String?) {
    prefs.edit().putString("device_token", token).apply()
  }

  // ── Parent PIN ──────────────────────────────────────────────────────────

  fun getParentPin(): String? = prefs.getString("parent_pin", null)

  /**
   * The PIN is stored exactly as given, with no format check at this point.
   */
  fun setParentPin(pin: String) {
    prefs.edit().putString("parent_pin", pin).apply()
  }

  // ── Subscription ────────────────────────────────────────────────────────

  fun isSubscriptionActive(defaultVal: Boolean = false): Boolean =
    prefs.getBoolean("subscription_active", defaultVal)

  /**
   * The flag stays unset until the first call, and until then isSubscriptionActive returns the
   * caller's default.
   */
  fun setSubscriptionActive(active: Boolean) {
    prefs.edit().putBoolean("subscription_active", active).apply()
  }

  /**
   * The elvis operator only satisfies the nullable return type of getString; when the key is
   * absent, getString already returns defaultUrl.
   */
  fun getServerBaseUrl(defaultUrl: String): String =
    prefs.getString("api_base_url", defaultUrl) ?: defaultUrl

  // ── Rule config ─────────────────────────────────────────────────────────

  fun loadRuleConfig(): RuleConfig {
    // When no blob has ever been saved, the constructor defaults of RuleConfig apply.
    val raw = prefs.getString("rule_config", null) ?: return RuleConfig()
    // Any parse failure, such as an exemptPeriods entry missing startHour, discards the whole
    // stored config in favour of RuleConfig(), not just the bad field.
    return try {
      val o = JSONObject(raw)
      val subjects = mutableListOf<String>()
      val subjArr = o.optJSONArray("subjects")
      // A missing array leaves its collection empty, and the three package sets silently collapse
      // duplicate entries.
      if (subjArr != null) { for (i in 0 until subjArr.length()) subjects.add(subjArr.getString(i)) }
      val managed = mutableSetOf<String>()
      val pkgArr = o.optJSONArray("managedPackages")
      if (pkgArr != null) { for (i in 0 until pkgArr.length()) managed.add(pkgArr.getString(i)) }
      val blocked = mutableSetOf<String>()
      val blkArr = o.optJSONArray("blockedPackages")
      if (blkArr != null) { for (i in 0 until blkArr.length()) blocked.add(blkArr.getString(i)) }
      val exemptPkgs = mutableSetOf<String>()
      val expArr = o.optJSONArray("exemptPackages")
      if (expArr != null) { for (i in 0 until expArr.length()) exemptPkgs.add(expArr.getString(i)) }
      val exempt = mutableListOf<ExemptPeriod>()
      val exArr = o.optJSONArray("exemptPeriods")
      if (exArr != null) {
        for (i in 0 until exArr.length()) {
          val p = exArr.getJSONObject(i)
          // All four fields use getInt, so a period with any field absent throws and falls to the
          // catch below.
          exempt.add(ExemptPeriod(p.getInt("startHour"), p.getInt("startMinute"), p.getInt("endHour"), p.getInt("endMinute")))
        }
      }
      // Absent keys take the inline defaults. Two counts are clamped: a stored questionsPerUnlock
      // of 0 becomes 1 and 15 becomes 10, while a mastery threshold of 25 becomes 20. An empty or
      // absent subjects array is replaced by the four default subjects.
      RuleConfig(
        childId = o.optString("childId", "default_child"),
        ageBand = o.optString("ageBand", "4-6"),
        sessionMinutes = o.optInt("sessionMinutes", 20),
        rewardMinutes = o.optInt("rewardMinutes", 10),
        dailyCapMinutes = o.optInt("dailyCapMinutes", 60),
        questionsPerUnlock = o.optInt("questionsPerUnlock", 1).coerceIn(1, 10),
        masteryCorrectThreshold = o.optInt("masteryCorrectThreshold", 3).coerceIn(0, 20),
        subjects = if (subjects.isNotEmpty()) subjects else listOf("math", "chinese", "english", "general"),
        difficultyMode = o.optString("difficultyMode", "adaptive"),
        voiceEnabled = o.optBoolean("voiceEnabled", true),
        readAloudEnabled = o.optBoolean("readAloudEnabled", true),
        monitorAllAppsFallback = o.optBoolean("monitorAllAppsFallback", true),
        managedPackages = managed,
        blockedPackages = blocked,
        exemptPackages = exemptPkgs,
        exemptPeriods = exempt,
        emergencyPhone = o.optString("emergencyPhone", ""),
        version = o.optInt("version", 1),
        scheduleMode = o.optString("scheduleMode", "auto"),
        weekendSessionMinutes = o.optInt("weekendSessionMinutes", 30),
        weekendDailyCapMinutes = o.optInt("weekendDailyCapMinutes", 90),
        holidaySessionMinutes = o.optInt("holidaySessionMinutes", 30),
        holidayDailyCapMinutes = o.optInt("holidayDailyCapMinutes", 120),
        customPeriodsJson = o.optString("customPeriodsJson", "[]"),
        appDailyLimitsJson = o.optString("appDailyLimitsJson", "{}"),
      )
    } catch (e: Exception) { RuleConfig() }
  }

  /**
   * The keys written here must match those read in loadRuleConfig, or a saved value will quietly
   * reload as its default.
   */
  fun saveRuleConfig(rule: RuleConfig) {
    val o = JSONObject().apply {
      put("childId", rule.childId)
      put("ageBand", rule.ageBand)
      put("sessionMinutes", rule.sessionMinutes)
      put("rewardMinutes", rule.rewardMinutes)
      put("dailyCapMinutes", rule.dailyCapMinutes)
      put("questionsPerUnlock", rule.questionsPerUnlock)
      put("masteryCorrectThreshold", rule.masteryCorrectThreshold)
      put("difficultyMode", rule.difficultyMode)
      put("voiceEnabled", rule.voiceEnabled)
      put("readAloudEnabled", rule.readAloudEnabled)
      put("monitorAllAppsFallback", rule.monitorAllAppsFallback)
      put("emergencyPhone", rule.emergencyPhone)
      put("version", rule.version)
      put("scheduleMode", rule.scheduleMode)
      put("weekendSessionMinutes", rule.weekendSessionMinutes)
      put("weekendDailyCapMinutes", rule.weekendDailyCapMinutes)
      put("holidaySessionMinutes", rule.holidaySessionMinutes)
      put("holidayDailyCapMinutes", rule.holidayDailyCapMinutes)
      put("customPeriodsJson", rule.customPeriodsJson)
      put("appDailyLimitsJson", rule.appDailyLimitsJson)
      put("subjects", JSONArray(rule.subjects))
      // JSONArray needs a collection, so each set is converted to a list, and the saved order
      // follows the set's iteration order.
      put("managedPackages", JSONArray(rule.managedPackages.toList()))
      put("blockedPackages", JSONArray(rule.blockedPackages.toList()))
      put("exemptPackages", JSONArray(rule.exemptPackages.toList()))
      put("exemptPeriods", JSONArray().apply {
        rule.exemptPeriods.forEach { p ->
          put(JSONObject().apply {
            put("startHour", p.startHour); put("startMinute", p.startMinute)
            put("endHour", p.endHour); put("endMinute", p.endMinute)
          })
        }
      })
    }
    // The whole blob is replaced, and apply() writes to disk asynchronously.
    prefs.edit().putString("rule_config", o.toString()).apply()
  }

  // ── Daily usage ─────────────────────────────────────────────────────────

  fun loadDailyUsage(defaultSessionMinutes: Int): DailyUsageState {
    // Today's date is read once so that every path below stamps the same date.
    val today = todayDate()
    // With nothing saved, a fresh round starts from the session length; for example, 20 minutes
    // gives 1200 seconds.
    val raw = prefs.getString("daily_usage", null) ?: return DailyUsageState(
      date = today,
      roundRemainingSeconds = defaultSessionMinutes * 60,
    )
    try {
      val o = JSONObject(raw)
      // optString returns an empty string for a missing date, and that never equals today, so a
      // blob without a date is treated as a new day.
      if (o.optString("date") != today) {
        // New day — reset, keeping only the difficulty level
        return DailyUsageState(
          date = today,
          roundRemainingSeconds = defaultSessionMinutes * 60,
          currentDifficulty = o.optInt("currentDifficulty", 1),
        )
      }
      // The saved enum name is mapped back with valueOf, and any unknown name falls back to IDLE
      // instead of failing the whole load.
      return DailyUsageState(
        date = today,
        usedSecondsToday = o.optInt("usedSecondsToday", 0),
        otherDevicesSecondsToday = o.optInt("otherDevicesSecondsToday", 0),
        roundRemainingSeconds = o.optInt("roundRemainingSeconds", defaultSessionMinutes * 60),
        state = try { TimerState.valueOf(o.optString("state", TimerState.IDLE.name))
                } catch (_: Throwable) { TimerState.IDLE },
        cooldownRemainingSeconds = o.optInt("cooldownRemainingSeconds", 0),
        consecutiveWrongInRound = o.optInt("consecutiveWrongInRound", 0),
        currentDifficulty = o.optInt("currentDifficulty", 1),
        streakRight = o.optInt("streakRight", 0),
        streakWrong = o.optInt("streakWrong", 0),
        // Not persisted; always restored as 0
        temporaryUnlockUntilElapsedMs = 0L,
        // 每日家长解锁
        unlockedTodayByParent = o.optBoolean("unlockedTodayByParent", false),
      )
    } catch (e: Exception) {
      // Malformed JSON is handled like missing data, so the saved difficulty level is lost as
      // well.
      return DailyUsageState(
        date = today,
        roundRemainingSeconds = defaultSessionMinutes * 60,
      )
    }
  }

  /**
   * The date written here is what the next loadDailyUsage compares with today to decide on a
   * reset. temporaryUnlockUntilElapsedMs is deliberately left out.
   */
  fun saveDailyUsage(usage: DailyUsageState) {
    val o = JSONObject().apply {
      put("date", usage.date)
      put("usedSecondsToday", usage.usedSecondsToday)
      put("otherDevicesSecondsToday", usage.otherDevicesSecondsToday)
      put("roundRemainingSeconds", usage.roundRemainingSeconds)
      put("state", usage.state.name)
      put("cooldownRemainingSeconds", usage.cooldownRemainingSeconds)
      put("consecutiveWrongInRound", usage.consecutiveWrongInRound)
      put("currentDifficulty", usage.currentDifficulty)
      put("streakRight", usage.streakRight)
      put("streakWrong", usage.streakWrong)
      put("unlockedTodayByParent", usage.unlockedTodayByParent)
    }
    prefs.edit().putString("daily_usage", o.toString()).apply()
  }

  // ── Question bank ───────────────────────────────────────────────────────

  fun loadQuestions(): List<Question> {
    // A cached bank always takes priority. The asset seed is read only when nothing is cached, and
    // it is never written back, so each such load re-reads the asset.
    val cached = prefs.getString("cached_questions", null) ?: run {
      // Load seed from assets
      val seed = try {
        // A missing or unreadable asset yields an empty list. Invalid JSON inside the asset is not
        // caught here and reaches the caller.
        context.assets.open("seed_questions.json").bufferedReader().use { it.readText() }
      } catch (e: Throwable) { null } ?: return emptyList()
      return parseQuestionArray(seed)
    }
    return parseQuestionArray(cached)
  }

  /**
   * The string is stored unchecked, so invalid JSON only surfaces later, as an exception thrown by
   * loadQuestions.
   */
  fun saveQuestions(questionsJson: String) {
    prefs.edit().putString("cached_questions", questionsJson).apply()
  }

  // ── Quiz logs ───────────────────────────────────────────────────────────

  fun loadQuizLogs(): MutableList<QuizLogEntry> {
    // A single entry that lacks a required field, such as recordId, makes the whole history load
    // as empty.
    val raw = prefs.getString("quiz_logs", null) ?: return mutableListOf()
    return try {
      val list = mutableListOf<QuizLogEntry>()
      val arr = JSONArray(raw)
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Enums are matched on their wire value. Unknown or missing values fall back to TOUCH and
        // MATCHED.
        list.add(
          QuizLogEntry(
            recordId = o.getString("recordId"),
            childId = o.getString("childId"),
            questionId = o.getString("questionId"),
            knowledgePoint = o.optString("knowledgePoint", ""),
            isCorrect = o.getBoolean("isCorrect"),
            inputMethod = InputMethod.entries.firstOrNull { it.wire == o.optString("inputMethod") } ?: InputMethod.TOUCH,
            recognitionStatus = RecognitionStatus.entries.firstOrNull { it.wire == o.optString("recognitionStatus") } ?: RecognitionStatus.MATCHED,
            isCooldown = o.optBoolean("isCooldown", false),
            answeredAtEpochMs = o.getLong("answeredAtEpochMs"),
          ),
        )
      }
      list
    } catch (e: Exception) { mutableListOf() }
  }

  /**
   * Each append reads, rebuilds and rewrites the entire log. If the stored log fails to parse, it
   * is replaced by a log holding only this new entry.
   */
  fun appendQuizLog(entry: QuizLogEntry) {
    val logs = loadQuizLogs()
    logs.add(entry)
    // Keep last 1000 entries max
    val trimmed = if (logs.size > 1000) logs.takeLast(1000) else logs
    // Field names and wire values mirror loadQuizLogs, so entries round-trip unchanged.
    val arr = JSONArray()
    trimmed.forEach { e ->
      arr.put(JSONObject().apply {
        put("recordId", e.recordId)
        put("childId", e.childId)
        put("questionId", e.questionId)
        put("knowledgePoint", e.knowledgePoint)
        put("isCorrect", e.isCorrect)
        put("inputMethod", e.inputMethod.wire)
        put("recognitionStatus", e.recognitionStatus.wire)
        put("isCooldown", e.isCooldown)
        put("answeredAtEpochMs", e.answeredAtEpochMs)
      })
    }
    prefs.edit().putString("quiz_logs", arr.toString()).apply()
  }

  // ── JSON parsing helpers ────────────────────────────────────────────────

  fun parseQuestionsJson(jsonText: String): List<Question> = parseQuestionArray(jsonText)

  /**
   * Required fields are read with getString, getInt and getJSONArray, which throw on absence.
   * Nothing is caught here, so one bad question fails the whole parse for every caller.
   */
  private fun parseQuestionArray(jsonText: String): List<Question> {
    val result = mutableListOf<Question>()
    val arr = JSONArray(jsonText)
    for (i in 0 until arr.length()) {
      val o = arr.getJSONObject(i)
      val opts = mutableListOf<String>()
      val optArr = o.getJSONArray("options")
      for (j in 0 until optArr.length()) opts.add(optArr.getString(j))
      val voiceObj = o.optJSONObject("voice")
      val aliasMap = mutableMapOf<String, List<String>>()
      if (voiceObj != null) {
        val aliasesObj = voiceObj.optJSONObject("aliases")
        if (aliasesObj != null) {
          // Each alias key must map to an array of strings; any other shape throws.
          for (key in aliasesObj.keys()) {
            val vArr = aliasesObj.getJSONArray(key)
            val al = mutableListOf<String>()
            for (idx in 0 until vArr.length()) al.add(vArr.getString(idx))
            aliasMap[key] = al
          }
        }
      }
      // optString returns an empty string for a missing media field and the text "null" for a JSON
      // null, and both map to a null media value. When the voice object is missing, readAloud
      // defaults to true and the alias map is empty.
      result.add(
        Question(
          id = o.getString("id"),
          ageBand = o.getString("ageBand"),
          subject = o.getString("subject"),
          knowledgePoint = o.getString("knowledgePoint"),
          difficulty = o.getInt("difficulty"),
          type = o.optString("type", "single_choice"),
          stem = o.getString("stem"),
          options = opts,
          answerIndex = o.getInt("answerIndex"),
          explanation = o.getString("explanation"),
          media = o.optString("media").takeIf { it.isNotBlank() && it != "null" },
          status = o.optString("status", "active"),
          version = o.optInt("version", 1),
          voice = VoiceConfig(
            readAloud = voiceObj?.optBoolean("readAloud", true) ?: true,
            aliases = aliasMap,
          ),
        ),
      )
    }
    // The result is a new list on each call, built in the same order as the source array.
    return result
  }
}
