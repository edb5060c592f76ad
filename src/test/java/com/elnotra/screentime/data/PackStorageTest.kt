package com.elnotra.screentime.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PackStorageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packs = PackStorage(app, LocalStore(app))

    @Test
    fun serverMasteryMergesByMaxUnlessItsResetIsNewer() {
        packs.incrementMastery("kid", "math", "1 + 1 = ？")
        val hash = PackStorage.stemHash("math", "1+1=?")
        assertEquals(mapOf(hash to 1), packs.loadMasteryCounts("kid"))
        assertFalse(packs.mergeServerMastery("kid", mapOf(hash to 1), 0L))
        assertTrue(packs.mergeServerMastery("kid", mapOf(hash to 4, "other" to 2), 0L))
        assertEquals(mapOf(hash to 4, "other" to 2), packs.loadMasteryCounts("kid"))
        assertTrue(packs.mergeServerMastery("kid", mapOf("other" to 1), 50L))
        assertEquals(mapOf("other" to 1), packs.loadMasteryCounts("kid"))
        assertEquals(50L, packs.loadMasteryResetAt("kid"))
    }

    @Test
    fun packsAreStoredEncryptedAndRemoved() {
        val json = """[{"id":"p/1","ageBand":"4-6","subject":"math","knowledgePoint":"k","difficulty":1,"stem":"secret stem","options":["a","b"],"answerIndex":0,"explanation":"e"}]"""
        packs.saveEncryptedPack("p/1", 2, json)
        packs.saveBlockedQuestionIds(setOf("x"))
        assertEquals(mapOf("p/1" to 2), packs.loadInstalledVersions())
        assertEquals(listOf("secret stem"), packs.loadAllPackQuestions().map { it.stem })
        assertFalse(app.filesDir.resolve("packs/p_1.enc").readText(Charsets.ISO_8859_1).contains("secret"))
        packs.removePack("p/1")
        assertEquals(emptyList<Any>(), packs.loadAllPackQuestions())
        assertEquals(setOf("x"), packs.loadBlockedQuestionIds())
    }
}
