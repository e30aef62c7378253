/*
 * Checks GroupMix, both through the host's "mix" call and directly. Several tracks are summed into
 * one WAV whose length is that of the longest track. Each stretch goes to the track whose own
 * voice is there, and silence goes to nobody. The tracks are built from Sounds parts at 16000
 * samples a second.
 */
package nl.fenbefen.engine

import nl.fenbefen.engine.Sounds.HIGH
import nl.fenbefen.engine.Sounds.LOW
import nl.fenbefen.engine.Sounds.Part
import nl.fenbefen.example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupMixTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * A tone of two frequencies, so the third track has a voice unlike LOW and HIGH.
     */
    private val mid = listOf(700.0, 1400.0)

    /** Track [own] of three speaks in its turn and hears the others' turns leak in, 20 dB down. */
    private fun track(own: Int, seconds: Double = 2.0) = Sounds.wav(dir.newFile("t$own.wav"),
        *listOf(LOW, HIGH, mid).mapIndexed { i, f -> Part(seconds, f, if (i == own) 0.5 else 0.05) }.toTypedArray())

    @Test
    fun mixFollowsTheTurnsByTrack() {
        val host = AndroidHost()
        val out = dir.root.path + "/mix.wav"
        val tracks = listOf(track(0), track(1), track(2))
        val result = host.call("mix", tracks, out) as Map<*, *>
        val segments = (result["segments"] as List<*>).map { it as Map<*, *> }
        assertEquals(listOf(0, 1, 2), segments.map { it["speaker"] })
        // The middle segment must last 2 s within 0.11 s.
        assertEquals(2.0, segments[1]["end"] as Double - segments[1]["start"] as Double, 0.11)
        assertEquals(listOf(0, 1, 2), (result["speakers"] as List<*>).map { (it as Map<*, *>)["speaker"] })
        assertTrue(host.events.any { it.first == "onDiarizeProgress" && it.second["progress"] == 1f })
        val mix = WavReader(out)
        // Three 2 s parts per track give 6 s, or 96000 samples.
        assertEquals(6 * 16000L, mix.numSamples)
        // The mix holds all three tracks, summed.
        val sum = tracks.map { WavReader(it).run { read(40_000, 1)[0].also { close() } } }.sum()
        assertEquals(sum, mix.read(40_000, 1)[0], 3 / 32768f)
        mix.close()
        // An input file that does not exist must reject the call.
        assertThrows(AndroidHost.Rejection::class.java) { host.call("mix", listOf(dir.root.path + "/none.wav"), out) }
    }

    @Test
    fun silenceBelongsToNobodyAndAShortTrackEndsInSilence() {
        // long is 2 + 6 + 2 = 10 s and short is 2 + 2 = 4 s, so the mix is 10 s, or 160000
        // samples.
        val long = Sounds.wav(dir.newFile("long.wav"), Part(2.0, LOW, 0.5), Part(6.0), Part(2.0, LOW, 0.5))
        val short = Sounds.wav(dir.newFile("short.wav"), Part(2.0), Part(2.0, HIGH, 0.5))
        val result = GroupMix.run(listOf(long, short), dir.root.path + "/m.wav") {}
        // long speaks at 0–2 s, short at 2–4 s and long again at 8–10 s; the silence from 4 to 8 s
        // gets no segment.
        assertEquals(listOf(0, 1, 0), result.segments.map { it.speaker })
        assertEquals(2.0, result.segments[1].end - result.segments[1].start, 0.11)
        // Track 0 speaks for 2 + 2 = 4 s.
        assertEquals(4.0, result.seconds[0], 0.21)
        assertEquals(10 * 16000L, WavReader(dir.root.path + "/m.wav").numSamples)
    }
}
