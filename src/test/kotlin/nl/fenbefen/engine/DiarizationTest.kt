/*
 * Drives speaker diarization end to end through AndroidHost.call, with WAVs built by Sounds and
 * one-character model files, and also calls Diarizer and SpeakerGroups directly. The shared
 * `turns` file alternates two tones in four 4 s turns, so a correct run labels them 0,1,0,1. The
 * module keeps one diarizer from call to call until releaseDiarizer clears it. A running diarize
 * job keeps its diarizer even when another call with other model paths arrives during it.
 */
package nl.fenbefen.engine

import nl.fenbefen.engine.Sounds.HIGH
import nl.fenbefen.engine.Sounds.LOW
import nl.fenbefen.engine.Sounds.Part
import nl.fenbefen.example.AndroidHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class DiarizationTest {
    /**
     * TemporaryFolder is a rule, so each test gets a fresh folder, and the lazy files below are
     * created in it on first use within that test.
     */
    @get:Rule val dir = TemporaryFolder()
    private val host = AndroidHost()
    /**
     * The tests expect calls with these one-character files to succeed, while a path that does not
     * exist is rejected.
     */
    private val seg by lazy { dir.newFile("seg.onnx").apply { writeText("m") }.path }
    private val emb by lazy { dir.newFile("emb.onnx").apply { writeText("m") }.path }
    private val turns by lazy {
        // Four 4 s tones (LOW at 0.5, HIGH at 0.4, alternating) with 0.8 s silences between them,
        // 18.4 s in all. The turns sit at 0–4, 4.8–8.8, 9.6–13.6 and 14.4–18.4 s, the same spans
        // the sharedPhone test passes.
        Sounds.wav(dir.newFile("turns.wav"), Part(4.0, LOW, 0.5), Part(0.8), Part(4.0, HIGH, 0.4), Part(0.8), Part(4.0, LOW, 0.5), Part(0.8), Part(4.0, HIGH, 0.4))
    }

    @Test
    fun diarizeFollowsTheTurns() {
        val result = host.call("diarize", seg, emb, turns, 0.0, 0.5) as Map<*, *>
        val speakers = (result["segments"] as List<*>).map { (it as Map<*, *>)["speaker"] }
        // The segments' speaker indices must alternate with the tones across the four turns.
        assertEquals(listOf(0, 1, 0, 1), speakers)
        val voices = result["speakers"] as List<*>
        assertEquals(2, voices.size)
        // Speaker 0 holds turns one and three, 4 s each, so about 8 s; the 0.3 s tolerance absorbs
        // segment edges.
        assertEquals(8.0, ((voices[0] as Map<*, *>)["seconds"] as Double), 0.3)
        // Progress is sent as a Float, and one event must reach exactly 1f.
        assertTrue(host.events.any { it.first == "onDiarizeProgress" && it.second["progress"] == 1f })
    }

    @Test
    fun embedFileGivesAUnitVector() {
        val v = (host.call("embedFile", seg, emb, turns) as List<*>).map { it as Float }
        // The Euclidean norm must be 1 within 1e-4; the squares are summed as Double.
        assertEquals(1.0, sqrt(v.sumOf { it.toDouble() * it }), 1e-4)
    }

    @Test
    fun sharedPhoneSplitsTwoVoicesAndKeepsOneAlone() {
        // Spans in seconds, one per tone of `turns`.
        val spans = listOf(listOf(0.0, 4.0), listOf(4.8, 8.8), listOf(9.6, 13.6), listOf(14.4, 18.4))
        val two = host.call("sharedPhone", turns, spans, seg, emb) as Map<*, *>
        val parts = (two["parts"] as List<*>).map { (it as Map<*, *>)["voice"] }
        assertEquals(2, (two["voices"] as List<*>).size)
        // Voices are compared only for equality, so the test does not depend on which tone gets
        // which label.
        assertTrue(parts[0] == parts[2] && parts[1] == parts[3] && parts[0] != parts[1])

        // One tone covering all four spans must give a single voice.
        val alone = Sounds.wav(dir.newFile("alone.wav"), Part(18.4, LOW, 0.5))
        val one = host.call("sharedPhone", alone, spans, seg, emb) as Map<*, *>
        assertEquals(1, (one["voices"] as List<*>).size)
        // Too few windows to split: one voice, even without any embedding.
        val short = host.call("sharedPhone", alone, listOf(listOf(0.0, 2.0)), seg, emb) as Map<*, *>
        assertEquals(listOf(0), (short["parts"] as List<*>).map { (it as Map<*, *>)["voice"] })
    }

    @Test
    fun missingModelRejectsAndReleaseBuildsANewDiarizer() {
        // The rejection message must name the missing file.
        val e = assertThrows(AndroidHost.Rejection::class.java) { host.call("diarize", dir.root.path + "/none.onnx", emb, turns, 0.0, 0.5) }
        assertTrue(e.message!!.contains("none.onnx"))
        // The first embedFile builds the diarizer, and a second call with the same paths must
        // return the same instance.
        host.call("embedFile", seg, emb, turns)
        val first = host.module.diarizer
        host.call("embedFile", seg, emb, turns)
        assertSame(first, host.module.diarizer)
        // releaseDiarizer sets the module's field to null, and the next call must build a new
        // instance.
        host.call("releaseDiarizer")
        assertEquals(null, host.module.diarizer)
        host.call("embedFile", seg, emb, turns)
        assertNotSame(first, host.module.diarizer)
    }

    @Test
    fun aJobWithOtherModelsWaitsUntilTheDiarizerInUseIsDone() {
        // Forty alternating 4 s parts, 160 s in all, so the diarize job is still running when the
        // embedFile call below arrives.
        val long = Sounds.wav(dir.newFile("long.wav"), *Array(40) { if (it % 2 == 0) Part(4.0, LOW, 0.5) else Part(4.0, HIGH, 0.4) })
        val result = java.util.concurrent.CompletableFuture<Map<*, *>>()
        // callAsync returns at once; the callback completes the future, and runUntil pumps the
        // host while the job works.
        host.callAsync("diarize", listOf(seg, emb, long, 0.0, 0.5)) { value, _ -> result.complete(value as Map<*, *>?) }
        host.runUntil { host.events.any { it.first == "onDiarizeProgress" } }
        // These model files are newly created under other names. The diarize job must still finish
        // with two speakers that both carry embeddings.
        host.call("embedFile", dir.newFile("seg2.onnx").path, dir.newFile("emb2.onnx").path, turns)
        host.runUntil { result.isDone }
        val voices = result.get()["speakers"] as List<*>
        assertEquals(2, voices.size)
        assertTrue(voices.all { ((it as Map<*, *>)["embedding"] as List<*>).isNotEmpty() })
    }

    @Test
    fun speakerGroupsMergeByNumberOrSimilarity() {
        // a and b are orthogonal. a2 normalizes (0.95, 0.1) by about 0.955, so its cosine with a
        // is about 0.995 and it counts as alike.
        val a = floatArrayOf(1f, 0f); val b = floatArrayOf(0f, 1f); val a2 = Diarizer.normalize(floatArrayOf(0.95f, 0.1f))
        // The fourth turn, of 3 s, gets no embedding in the first call.
        val secs = doubleArrayOf(20.0, 20.0, 20.0, 3.0)
        // Without a number, alike turns merge and unlike ones stay apart; a turn without an
        // embedding goes to the speaker with the most seconds.
        val byLikeness = SpeakerGroups.assign(listOf(a, b, a2, null), secs, 0)
        assertEquals(byLikeness[0], byLikeness[2])
        assertTrue(byLikeness[0] != byLikeness[1])
        assertEquals(byLikeness[0], byLikeness[3])
        // A given number stops the merging there.
        assertEquals(1, SpeakerGroups.assign(listOf(a, b, a2), doubleArrayOf(20.0, 20.0, 20.0), 1).distinct().size)
        // No embeddings at all: everyone is speaker 0.
        assertArrayEquals(intArrayOf(0, 0), SpeakerGroups.assign(listOf(null, null), doubleArrayOf(1.0, 1.0), 0))
        // Short turns are clustered when there are too few long ones, and late turns go to the nearest centroid.
        val mixed = SpeakerGroups.assign(listOf(a, b, a2, b), doubleArrayOf(2.0, 2.0, 1.0, 0.5), 1)
        // All four turns, short and late alike, must end in the single group.
        assertEquals(1, mixed.distinct().size)
    }

    @Test
    fun diarizerNormalizesAndRefusesTooLittleSpeech() {
        // A 3-4-5 triangle: (3, 4) divided by its length 5 gives (0.6, 0.8). A zero vector must
        // come back as exact zeros.
        assertArrayEquals(floatArrayOf(0.6f, 0.8f), Diarizer.normalize(floatArrayOf(3f, 4f)), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 0f), Diarizer.normalize(floatArrayOf(0f, 0f)), 0f)
        val d = Diarizer(seg, emb, 1)
        // 1600 zero samples must make embed throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { d.embed(FloatArray(1600)) }
        // Embeddings of a LOW and a HIGH tone must have an absolute cosine below 0.9.
        assertTrue(abs(Diarizer.cosine(d.embed(floatsOf(Part(2.0, LOW, 0.5))), d.embed(floatsOf(Part(2.0, HIGH, 0.5))))) < 0.9f)
    }

    /**
     * Scales 16-bit samples into floats by dividing by 32768, so full scale maps to about ±1.
     */
    private fun floatsOf(p: Part) = Sounds.samples(p).let { s -> FloatArray(s.size) { s[it] / 32768f } }
}
