/*
 * Plays the host's end of a group session on a loopback ServerSocket: it does the handshake with
 * GroupCrypto.host, sends a welcome and reads Wire frames, to check GroupClient in the
 * participant. In the first test the host acknowledges part of the audio and drops the link. The
 * participant must then send the unacknowledged blocks again, in order, on its next connection,
 * under the same key. The second test checks that a new join after leaveGroup leaves exactly one
 * receive thread and one send thread alive. @After leaves the group and waits for the Recorder
 * thread to end before the next test.
 */
package nl.fenbefen.engine

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import nl.fenbefen.engine.Sounds.LOW
import nl.fenbefen.engine.Sounds.Part
import nl.fenbefen.example.AndroidHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GroupClient keeps what the host has not acknowledged and sends it again after a new connection. */
@RunWith(RobolectricTestRunner::class)
class GroupClientResendTest {
    @get:Rule val dir = TemporaryFolder()

    @After
    fun leave() {
        GroupClient.leave()
        // Recorder is shared state; waiting for its thread keeps one test's recording from running
        // into the next.
        while (Recorder.threadAlive) Thread.sleep(10)
    }

    /** The host's end of one connection, after the handshake; [hello] is what the participant said. */
    private class Connection(val socket: Socket) {
        val out = DataOutputStream(socket.getOutputStream().buffered())
        val input = DataInputStream(socket.getInputStream().buffered())
        val hello: JSONObject

        init {
            // The participant's first frame carries its key material; once GroupCrypto.host has
            // it, frames on these streams are sealed. The second frame is the hello.
            GroupCrypto.host(out, input, Wire.read(input).second, "1234")
            hello = JSONObject(String(Wire.read(input).second))
            // The welcome sets rejoin to true for this session.
            Wire.send(out, Wire.WELCOME, JSONObject().put("host", "Jan").put("title", "Overleg").put("rejoin", true))
        }

        fun nextAudio(): Long {
            // Skips every frame that is not audio; Wire.position reads the block's sample position
            // from the body.
            while (true) { val (type, body) = Wire.read(input); if (type == Wire.AUDIO) return Wire.position(body) }
        }
    }

    @Test
    fun unacknowledgedAudioIsSentAgainInOrderAfterTheConnectionDrops() {
        val host = AndroidHost(Sounds.wav(dir.newFile("mic.wav"), Part(20.0, LOW, 0.5)))
        // Port 0 picks a free port, and the backlog of 1 is enough for one connection at a time.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val seen = CompletableFuture<Pair<List<Long>, List<JSONObject>>>()
        // The host side runs on another thread while runUntil pumps the participant on this one.
        seen.completeAsync {
            val first = Connection(server.accept())
            val sent = List(4) { first.nextAudio() }
            // The first two are acknowledged, then the connection drops.
            Wire.send(first.out, Wire.ACK, ByteBuffer.allocate(8).putLong(sent[1]).array())
            // Gives the participant time to read the acknowledgement before the socket closes.
            Thread.sleep(300)
            first.socket.close()
            val second = Connection(server.accept())
            (sent + List(2) { second.nextAudio() }) to listOf(first.hello, second.hello)
        }
        host.call("joinGroup", "1234", "127.0.0.1:${server.localPort}", "Piet", "")
        host.runUntil { seen.isDone }
        val (positions, hellos) = seen.get()
        // Audio goes out in blocks of 1600 samples; after the drop the third block comes first.
        assertEquals(listOf(0L, 1600L, 3200L, 4800L, 3200L, 4800L), positions)
        // The first hello says fresh and the reconnect does not; both carry the same key.
        assertEquals(listOf(true, false), hellos.map { it.getBoolean("fresh") })
        assertEquals(hellos[0].getString("key"), hellos[1].getString("key"))
        server.close()
    }

    @Test
    fun aNewJoinWhileTheOldSessionWaitsToDialAgainRunsOnlyItsOwnLoops() {
        val host = AndroidHost(Sounds.wav(dir.newFile("mic.wav"), Part(20.0, LOW, 0.5)))
        // A backlog of 5 leaves room for connections from both joins.
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val address = "127.0.0.1:${server.localPort}"
        // Accepts in the background so the handshake can go on while joinGroup runs on this
        // thread.
        val first = CompletableFuture.supplyAsync { Connection(server.accept()) }
        host.call("joinGroup", "1234", address, "Piet", "")
        // The connection drops; the participant waits 2 s before it dials again.
        first.get().socket.close()
        // Waits until the client reports the link down, which falls inside its 2 s wait before
        // dialing again.
        host.runUntil { (host.call("groupClientInfo") as Map<*, *>)["connected"] == false }
        host.call("leaveGroup")
        host.runUntil { !Recorder.threadAlive }
        val second = CompletableFuture.supplyAsync { Connection(server.accept()) }
        host.call("joinGroup", "1234", address, "Piet", "")
        second.get()
        // 2.5 s is longer than the 2 s wait, so any dial from the old session would have happened
        // by now.
        Thread.sleep(2_500)
        // Exactly one thread of each name must be alive, so the old session started no loops of
        // its own.
        val loops = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name in listOf("fenbefen-ontvangen", "fenbefen-versturen") }
        assertEquals(listOf("fenbefen-ontvangen", "fenbefen-versturen"), loops.map { it.name }.sorted())
        server.close()
    }
}
