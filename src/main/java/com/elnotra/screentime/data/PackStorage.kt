/*
 * Stores downloaded question packs and a small local index as AES-GCM encrypted files in the app's
 * private "packs" directory, with a key that depends on the package name and the device's Android
 * ID. Every index operation decrypts and parses the whole index, changes one section (versions,
 * blockedIds, masteryByChild or masteryResetAt) and writes the whole object back, so sections a
 * call does not touch are kept. Pack files are named from a sanitized packId, and only packs
 * listed in the versions section are read back and parsed through LocalStore. Mastery counts are
 * kept per child, keyed by stemHash.
 */
package com.elnotra.screentime.data

import android.content.Context
import android.provider.Settings
import com.elnotra.screentime.model.Question
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class PackStorage(
    private val context: Context,
    private val localStore: LocalStore
) {

    companion object {
        // stemHash：SHA-256 前 16 hex
        fun stemHash(subject: String, stem: String): String {
            // A blank or whitespace-only subject falls back to "general", and lowercasing makes
            // the subject case-insensitive.
            val s = subject.trim().lowercase()
            val subj = if (s.isEmpty()) "general" else s
            // Whitespace and ASCII and full-width punctuation are stripped from the lowercased
            // stem, so "What is 2+2?" and "what is 22" both become "whatis22" and hash alike.
            val norm = stem.trim().lowercase()
                .replace(Regex("[\\s!\"#\$%&'()*+,\\-./:;<=>?@\\[\\\\\\]^_`{|}~，。！？、；：“”‘’（）【】《》·—…]+"), "")
            val bytes = "$subj::$norm".toByteArray(Charsets.UTF_8)
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Only the first 8 digest bytes are kept, each printed as two lowercase hex digits,
            // giving a 16-character string.
            return hash.take(8).joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * The directory is created on construction, so later writes into it find it present.
     */
    private val packsDir = File(context.filesDir, "packs").also { it.mkdirs() }
    private val indexFile = File(packsDir, "index.enc")   // 本地版本索引 + mastery + blocked

    // ---- 设备绑定密钥（AES-256） ----

    private fun deriveKey(): SecretKeySpec {
        // Any exception while reading the Android ID is swallowed, so key derivation itself never
        // throws.
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Throwable) { "" }
        val raw = "elnotra_pack_aes_v1:${context.packageName}:$androidId"
        // SHA-256 yields exactly 32 bytes, an AES-256 key; it is recomputed per call, and a
        // changed Android ID or package name gives a different key that cannot decrypt existing
        // files.
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(keyBytes, "AES")
    }

    private fun encryptBytes(plain: ByteArray): ByteArray {
        // Each write gets a fresh random 12-byte IV stored in front of the ciphertext; with the
        // 128-bit tag the output is plaintext length plus 28 bytes.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(), GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(plain)
    }

    private fun decryptBytes(blob: ByteArray): ByteArray? {
        return try {
            // A blob of 12 bytes or fewer has nothing after the IV, so it is rejected before
            // decryption.
            if (blob.size <= 12) return null
            val iv = blob.copyOfRange(0, 12)
            val cipherText = blob.copyOfRange(12, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(), GCMParameterSpec(128, iv))
            // A wrong key or altered bytes fail the GCM tag check, and that exception becomes
            // null.
            cipher.doFinal(cipherText)
        } catch (e: Throwable) { null }
    }

    // ---- 内部索引读写 ----

    private fun loadIndexObj(): JSONObject {
        // A missing, undecryptable or unparsable index all read as an empty object.
        if (!indexFile.exists()) return JSONObject()
        val plain = decryptBytes(indexFile.readBytes()) ?: return JSONObject()
        return try { JSONObject(plain.toString(Charsets.UTF_8)) } catch (e: Throwable) { JSONObject() }
    }

    private fun saveIndexObj(obj: JSONObject) {
        indexFile.writeBytes(encryptBytes(obj.toString().toByteArray(Charsets.UTF_8)))
    }

    // ---- 版本索引 ----

    fun loadInstalledVersions(): Map<String, Int> {
        val idx = loadIndexObj().optJSONObject("versions") ?: return emptyMap()
        val map = mutableMapOf<String, Int>()
        // An entry that is not an int reads as version 1.
        for (key in idx.keys()) map[key] = idx.optInt(key, 1)
        return map
    }

    // ---- Blocked Question Ids ----

    fun saveBlockedQuestionIds(ids: Set<String>) {
        val obj = loadIndexObj()
        val arr = JSONArray()
        ids.forEach { arr.put(it) }
        obj.put("blockedIds", arr)
        saveIndexObj(obj)
    }

    fun loadBlockedQuestionIds(): Set<String> {
        val arr = loadIndexObj().optJSONArray("blockedIds") ?: return emptySet()
        val out = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            // Entries are trimmed, and blank ones are dropped.
            val v = arr.optString(i, "").trim()
            if (v.isNotEmpty()) out.add(v)
        }
        return out
    }

    // ---- Mastery（本地 stemHash 累计，按 childId 分桶；reset_at 替换语义） ----

    fun loadMasteryResetAt(childId: String): Long {
        val resets = loadIndexObj().optJSONObject("masteryResetAt") ?: return 0L
        // A child with no recorded reset reads as 0, which any positive server reset time exceeds.
        return resets.optLong(childId, 0L)
    }

    fun loadMasteryCounts(childId: String): Map<String, Int> {
        val all = loadIndexObj().optJSONObject("masteryByChild") ?: return emptyMap()
        val childObj = all.optJSONObject(childId) ?: return emptyMap()
        val m = mutableMapOf<String, Int>()
        for (k in childObj.keys()) {
            val c = childObj.optInt(k, 0)
            // Zero, negative or non-int counts are left out of the result.
            if (c > 0) m[k] = c
        }
        return m
    }

    /** stemHash 计数 +1，返回新计数 */
    fun incrementMastery(childId: String, subject: String, stem: String): Int {
        val hash = stemHash(subject, stem)
        val idx = loadIndexObj()
        // The nested objects are attached to idx before the count changes, so the new count is
        // included in the save; a hash seen for the first time becomes 1.
        val all = idx.optJSONObject("masteryByChild") ?: JSONObject().also { idx.put("masteryByChild", it) }
        val childObj = all.optJSONObject(childId) ?: JSONObject().also { all.put(childId, it) }
        val next = childObj.optInt(hash, 0) + 1
        childObj.put(hash, next)
        saveIndexObj(idx)
        return next
    }

    /**
     * 用服务端 mastery 合并。
     * reset_at 语义：服务端 reset_at 比本地新 → 整体替换（不累加）。
     * 否则 → 各 hash 取 max。
     * 返回本地数据是否有变化。
     */
    fun mergeServerMastery(childId: String, serverCounts: Map<String, Int>, serverResetAt: Long): Boolean {
        val idx = loadIndexObj()
        val resets = idx.optJSONObject("masteryResetAt") ?: JSONObject().also { idx.put("masteryResetAt", it) }
        val localResetAt = resets.optLong(childId, 0L)
        val all = idx.optJSONObject("masteryByChild") ?: JSONObject().also { idx.put("masteryByChild", it) }
        val childObj = all.optJSONObject(childId) ?: JSONObject().also { all.put(childId, it) }

        var changed = false
        // Example: local resetAt 100 and server 200 means the server's positive counts replace
        // local ones, even lower ones; with server 100 or less, each hash takes the larger value,
        // so local 3 and server 5 gives 5, while server 2 keeps 3.
        if (serverResetAt > localResetAt) {
            // 重置过 → 整体替换
            val fresh = JSONObject()
            for ((h, c) in serverCounts) {
                if (c > 0) fresh.put(h, c)
            }
            // An empty server map still replaces the child's counts, which leaves them empty.
            all.put(childId, fresh)
            resets.put(childId, serverResetAt)
            saveIndexObj(idx)
            changed = true
        } else {
            for ((h, c) in serverCounts) {
                val cur = childObj.optInt(h, 0)
                if (c > cur) {
                    childObj.put(h, c)
                    changed = true
                }
            }
            // The index is written only when some count rose.
            if (changed) saveIndexObj(idx)
        }
        return changed
    }

    // ---- 题包读写（按 packId 分别加密存储） ----

    /** 加密保存题包并更新版本索引 */
    fun saveEncryptedPack(packId: String, version: Int, questionsJsonArray: String) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "math/grade 3" is stored as "math_grade_3.enc" while the index keeps the raw packId.
        val safeName = packId.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        val packFile = File(packsDir, "$safeName.enc")
        packFile.writeBytes(encryptBytes(questionsJsonArray.toByteArray(Charsets.UTF_8)))

        val idx = loadIndexObj()
        val versions = idx.optJSONObject("versions") ?: JSONObject().also { idx.put("versions", it) }
        versions.put(packId, version)
        saveIndexObj(idx)
    }

    fun removePack(packId: String) {
        val safeName = packId.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        // The delete result is ignored, and the version entry is removed either way.
        File(packsDir, "$safeName.enc").delete()
        val idx = loadIndexObj()
        val versions = idx.optJSONObject("versions") ?: JSONObject().also { idx.put("versions", it) }
        versions.remove(packId)
        saveIndexObj(idx)
    }

    fun loadAllPackQuestions(): List<Question> {
        val versions = loadInstalledVersions()
        if (versions.isEmpty()) return emptyList()
        val all = mutableListOf<Question>()
        for ((packId, _) in versions) {
            val safeName = packId.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            val packFile = File(packsDir, "$safeName.enc")
            // A listed pack whose file is missing or fails to decrypt is skipped, so the other
            // packs still load.
            if (!packFile.exists()) continue
            val plain = decryptBytes(packFile.readBytes()) ?: continue
            all.addAll(localStore.parseQuestionsJson(plain.toString(Charsets.UTF_8)))
        }
        return all
    }
}
