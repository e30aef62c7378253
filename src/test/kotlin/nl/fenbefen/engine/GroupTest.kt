/*
 * Runs a group host and a participant in one process through AndroidHost. startGroupHost and
 * joinGroup connect over loopback, by address, by code alone, or over the transport the host
 * reports as bluetooth. The fake microphone is silent for 3 s and then plays a tone, which lets
 * the track test see when audio arrived. Host and client are shared objects. @After leaves, stops
 * the host, resets test mode and extra mics, and waits for the recorder thread, so each test
 * starts from no session.
 */
package nl.fenbefen.engine

import nl.fenbefen.engine.Sounds.LOW
import nl.fenbefen.engine.Sounds.Part
import nl.fenbefen.example.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @get:Rule val dir = TemporaryFolder()
    // The microphone is quiet for 3 s, then hears a tone.
    private val host by lazy { AndroidHost(Sounds.wav(dir.newFile("mic.wav"), Part(3.0), Part(20.0, LOW, 0.5))) }

    private fun hostInfo() = host.call("groupHostInfo") as Map<*, *>
    private fun clientInfo() = host.call("groupClientInfo") as Map<*, *>
    private fun members() = hostInfo()["members"] as List<*>
    private fun member() = members()[0] as Map<*, *>

    /** Starts a host with [code] and lets the participant join it at its address. */
    private fun joinByAddress(code: String): Map<*, *> {
        // The host's result gives the port that the participant dials on loopback.
        val started = host.call("startGroupHost", dir.root.path, code, "Jan", "Overleg") as Map<*, *>
        val joined = host.call("joinGroup", code, "127.0.0.1:${started["port"]}", "Piet", "Pixel") as Map<*, *>
        // Waits until the participant is listed and the shared Recorder runs, so callers start
        // once audio can flow.
        host.runUntil { members().isNotEmpty() && Recorder.running }
        return joined
    }

    @After
    fun stop() {
        GroupClient.leave(); GroupHost.stop()
        // The host keeps these from one session to the next.
        GroupHost.setTestMode(false); GroupHost.setExtraMics(false)
        while (Recorder.threadAlive) Thread.sleep(10)
    }

    @Test
    fun participantJoinsAWifiHostByAddress() {
        assertEquals("Overleg", joinByAddress("1234")["title"])
        assertEquals("Piet", member()["name"])
        // Title, test mode and extra mics change on the host, and the participant must see them
        // under the keys title, testmodus and extra.
        host.call("rename", "Jan", "Nieuw overleg")
        host.call("setTestMode", true)
        host.call("setExtraMics", true)
        host.runUntil { clientInfo().let { it["title"] == "Nieuw overleg" && it["testmodus"] == true && it["extra"] == true } }
        host.call("stopGroupHost")
        // Stopping the host must end the participant's session with the reason "klaar".
        host.runUntil { clientInfo()["ended"] == "klaar" }
        assertTrue(host.events.any { it.first == "onGroup" })
    }

    @Test
    fun joiningAgainWhileJoinedLeavesAndJoinsAnew() {
        joinByAddress("1234")
        // Lets the first session settle before the second join.
        Thread.sleep(1_000)
        host.call("joinGroup", "1234", "127.0.0.1:${hostInfo()["port"]}", "Piet", "Pixel")
        // The first join's loops end on their closed link and leave the new one alone.
        Thread.sleep(1_000)
        // After the new join, both the participant's and the host's views must show a live link.
        assertEquals(true, clientInfo()["connected"])
        assertEquals(true, member()["connected"])
    }

    @Test
    fun participantFindsAWifiHostByCodeAloneAndProfilesGoBothWays() {
        // Host and participant share this process, so both send the same profile JSON.
        host.call("setProfilesOut", """[{"naam":"Jan"}]""")
        host.call("startGroupHost", dir.root.path, "2345", "Jan", "Overleg")
        // An empty address makes the participant find the host by its code alone.
        assertEquals("Jan", (host.call("joinGroup", "2345", "", "Piet", "Pixel") as Map<*, *>)["host"])
        val profiles = ArrayList<Any?>()
        // takeProfiles may return them one call at a time, so results are gathered until one has
        // come from each side.
        host.runUntil { profiles.addAll(host.call("takeProfiles") as List<*>); profiles.size == 2 }
        assertEquals(listOf("""[{"naam":"Jan"}]""", """[{"naam":"Jan"}]"""), profiles)
        host.call("leaveGroup")
        host.runUntil { member()["connected"] == false }
        // After leaving, the client no longer reports itself active.
        assertEquals(false, clientInfo()["active"])
    }

    @Test
    fun theParticipantsAudioLandsInItsTrackOnTheRecordingsClock() {
        joinByAddress("3456")
        host.call("setState", "opname")
        // Records for 5 s of samples, well past the tone's start at 3 s.
        host.runUntil { Recorder.samples >= 5 * SAMPLE_RATE }
        host.call("mark")
        // The mark must reach the host's list of marks.
        host.runUntil { (hostInfo()["marks"] as List<*>).size == 1 }
        // stopGroupHost returns one map per track, and a single participant gives one track.
        val tracks = host.call("stopGroupHost") as List<*>
        val track = WavReader((tracks.single() as Map<*, *>)["path"] as String)
        val audio = track.read(0, track.numSamples.toInt())
        // The tone starts at 3 s on the microphone; it arrives in the track after no more than the
        // time it took to travel.
        val onset = audio.indexOfFirst { kotlin.math.abs(it) > 0.05f }.toDouble() / SAMPLE_RATE
        assertTrue("onset $onset", onset in 3.0..3.5)
    }

    @Test
    fun aMutedParticipantShowsMutedAndSendsNoAudio() {
        joinByAddress("4567")
        host.call("setMuted", true)
        // The host's member map must show the mute.
        host.runUntil { member()["muted"] == true }
        host.call("setState", "opname")
        host.runUntil { Recorder.samples >= 4 * SAMPLE_RATE }
        // Nothing reached the track, so it is left out.
        assertEquals(emptyList<Any>(), host.call("stopGroupHost"))
    }

    @Test
    fun aBluetoothHostIsFoundNearbyAndJoinedByItsCode() {
        host.call("startGroupHost", dir.root.path, "5678", "Jan", "Overleg")
        // The scan must find exactly this host's code and name.
        assertEquals(listOf(mapOf("code" to "5678", "host" to "Jan")), host.call("nearbyScan", 0.2))
        host.call("joinGroup", "5678", "", "Piet", "Pixel")
        host.runUntil { members().isNotEmpty() }
        // Joining without an address, the host reports its transport as bluetooth.
        assertEquals("bluetooth", hostInfo()["transport"])
    }

    @Test
    fun aPhoneThatRecordsCannotJoin() {
        host.call("startRecording", dir.root.path + "/opname.wav", null)
        host.runUntil { Recorder.threadAlive }
        // joinGroup must reject while a recording runs.
        val e = assertThrows(AndroidHost.Rejection::class.java) { host.call("joinGroup", "1234", "127.0.0.1", "Piet", "Pixel") }
        assertEquals("Er loopt al een opname", e.message)
    }

    @Test
    fun aWrongCodeIsRefusedWithItsOwnMessage() {
        // A two-digit code is refused with its own message.
        val e = assertThrows(AndroidHost.Rejection::class.java) { host.call("joinGroup", "12", "127.0.0.1", "Piet", "Pixel") }
        assertEquals("Vul de code van vier cijfers in.", e.message)
    }
}
