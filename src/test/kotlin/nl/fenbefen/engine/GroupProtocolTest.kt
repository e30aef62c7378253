/*
 * Tests Wire framing and GroupCrypto at the byte level over a real loopback socket pair.
 * handshake() connects two sockets and runs the client on its own thread. On this thread it reads
 * the participant's KEY frame and finishes with GroupCrypto.host. From then on, Wire.send and
 * Wire.read on those streams seal and open each message. The tests check that frames round-trip,
 * that sealed bytes which are tampered with or sent under another type are refused, and that
 * mismatched codes give keys that do not open.
 */
package nl.fenbefen.engine

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Wire framing and GroupCrypto's handshake and tamper check, between two ends of a connection. */
@RunWith(RobolectricTestRunner::class)
class GroupProtocolTest {
    private class End(socket: Socket) {
        val out = DataOutputStream(socket.getOutputStream())
        val input = DataInputStream(socket.getInputStream())
    }

    /** A participant and a host that did the handshake with their own codes. */
    private fun handshake(participantCode: String, hostCode: String): Pair<End, End> {
        // The server socket is closed once the single connection is accepted.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val participant = End(Socket(InetAddress.getLoopbackAddress(), server.localPort))
        val host = End(server.accept())
        server.close()
        // The client runs on its own thread because it waits for the host's reply, which this
        // thread sends only after reading the client's key frame.
        val sending = thread { GroupCrypto.client(participant.out, participant.input, participantCode) }
        val (type, body) = Wire.read(host.input)
        assertEquals(GroupCrypto.KEY, type)
        GroupCrypto.host(host.out, host.input, body, hostCode)
        sending.join()
        return participant to host
    }

    @Test
    fun aFrameIsTypeLengthAndPayloadAndAnOversizedLengthIsRefused() {
        val bytes = ByteArrayOutputStream()
        Wire.send(DataOutputStream(bytes), Wire.MARK, byteArrayOf(7, 8, 9))
        // A frame is one type byte, a 4-byte big-endian length and the payload: here type 6
        // (MARK), length 3, then 7, 8, 9.
        assertArrayEquals(byteArrayOf(6, 0, 0, 0, 3, 7, 8, 9), bytes.toByteArray())
        val (type, body) = Wire.read(DataInputStream(bytes.toByteArray().inputStream()))
        assertEquals(Wire.MARK, type)
        assertArrayEquals(byteArrayOf(7, 8, 9), body)
        // Type 2 with the length bytes 00 10 00 01, that is 1048577, and no payload; read must
        // refuse it with this message.
        val oversized = byteArrayOf(2, 0, 0x10, 0, 1)
        assertEquals("Ongeldig bericht", assertThrows(IOException::class.java) { Wire.read(DataInputStream(oversized.inputStream())) }.message)
    }

    @Test
    fun theHandshakeSealsBothWaysAndATamperedMessageIsRefused() {
        val (participant, host) = handshake("1234", "1234")
        Wire.send(participant.out, Wire.HELLO, "hallo".toByteArray())
        val (type, body) = Wire.read(host.input)
        assertEquals(Wire.HELLO to "hallo", type to String(body))
        Wire.send(host.out, Wire.WELCOME, "welkom".toByteArray())
        assertEquals("welkom", String(Wire.read(participant.input).second))
        // What goes over the line is sealed, not the plain text.
        val sealed = GroupCrypto.sealFor(participant.out)!!.seal(Wire.AUDIO, "geluid".toByteArray())
        assertEquals(false, String(sealed).contains("geluid"))
        // Flips the lowest bit of the first sealed byte.
        sealed[0] = (sealed[0].toInt() xor 1).toByte()
        // raw writes the frame without sealing it again, so the host receives the tampered bytes
        // as they are.
        raw(participant, Wire.AUDIO, sealed)
        assertEquals("Bericht klopt niet (versleuteling)", assertThrows(IOException::class.java) { Wire.read(host.input) }.message)
        // The frame type is bound to the message: the same sealed bytes under another type fail.
        raw(participant, Wire.MUTE, GroupCrypto.sealFor(participant.out)!!.seal(Wire.AUDIO, byteArrayOf(1)))
        assertThrows(IOException::class.java) { Wire.read(host.input) }
        // Both ends still count alike, so the next message opens.
        Wire.send(participant.out, Wire.MARK, ByteArray(0))
        assertEquals(Wire.MARK, Wire.read(host.input).first)
    }

    @Test
    fun anotherCodeDerivesKeysThatDoNotOpen() {
        // Each end uses a different code.
        val (participant, host) = handshake("1234", "4321")
        Wire.send(participant.out, Wire.HELLO, "hallo".toByteArray())
        assertThrows(IOException::class.java) { Wire.read(host.input) }
    }

    private fun raw(end: End, type: Int, bytes: ByteArray) {
        // Writes a frame by hand in Wire's layout (type, length, bytes) and skips sealing.
        end.out.writeByte(type); end.out.writeInt(bytes.size); end.out.write(bytes); end.out.flush()
    }
}
