package nl.fenbefen.engine

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GroupHostTest {
    @get:Rule val dir = TemporaryFolder()

    @After
    fun stop() { GroupHost.stop(); Recorder.running = false; Recorder.samples = 0 }

    /** 320 PCM samples of [value] at the participant's [position]. */
    private fun chunk(position: Long, value: Int): ByteArray {
        val pcm = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN)
        repeat(320) { pcm.putShort(value.toShort()) }
        return ByteBuffer.allocate(648).putLong(position).put(pcm.array()).array()
    }

    private fun connect(): Socket {
        GroupHost.start(RuntimeEnvironment.getApplication(), dir.root.path, "1234", "Jan", "Overleg")
        return Socket(InetAddress.getLoopbackAddress(), GroupHost.info()["port"] as Int)
    }

    @Test
    fun aParticipantWithoutEncryptionIsToldToUpdate() {
        val socket = connect()
        Wire.send(DataOutputStream(socket.getOutputStream()), Wire.HELLO, JSONObject().put("code", "1234"))
        val (type, body) = Wire.read(DataInputStream(socket.getInputStream()))
        assertEquals(Wire.BYE to "versie", type to JSONObject(String(body)).getString("reason"))
    }

    /** GroupHost places a participant's audio on the recording's clock, whatever the participant's clock says. */
    @Test
    fun audioLandsWhereTheRecordingIsAndNeverOverwrites() {
        val socket = connect()
        val out = DataOutputStream(socket.getOutputStream().buffered())
        val input = DataInputStream(socket.getInputStream().buffered())
        GroupCrypto.client(out, input, "1234")
        Wire.send(out, Wire.HELLO, JSONObject().put("code", "1234").put("name", "Piet").put("key", "k").put("codec", "pcm"))
        assertEquals(Wire.WELCOME, Wire.read(input).first)
        Recorder.running = true
        Recorder.samples = 16000
        GroupHost.setState("opname")
        // The first chunk ends where the recording is now: offset 16000 - 0 - 320.
        Wire.send(out, Wire.AUDIO, chunk(0, 1000))
        // The acknowledgement comes once the chunk is placed.
        while (Wire.read(input).first != Wire.ACK) continue
        // One second on, on both clocks: the gap is silence.
        Recorder.samples = 32000
        Wire.send(out, Wire.AUDIO, chunk(16000, 2000))
        // Sent again: already written, so left alone.
        Wire.send(out, Wire.AUDIO, chunk(16000, 4000))
        // Half a second ahead of the recording: pulled back to its end.
        Wire.send(out, Wire.AUDIO, chunk(24320, 3000))
        socket.close()
        while ((GroupHost.info()["members"] as List<*>).any { (it as Map<*, *>)["connected"] == true }) Thread.sleep(10)
        Recorder.samples = 40000
        val track = (GroupHost.stop().single()["path"] as String).let { WavReader(it) }
        val samples = track.read(0, track.numSamples.toInt()).map { Math.round(it * 32768) }
        assertEquals(40000, samples.size)
        val expected = List(40000) { i ->
            when (i) { in 15680..<16000 -> 1000; in 31680..<32000 -> 2000; in 32000..<32320 -> 3000; else -> 0 }
        }
        assertEquals(expected, samples)
    }
}
