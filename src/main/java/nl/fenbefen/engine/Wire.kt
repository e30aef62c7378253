package nl.fenbefen.engine

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Berichttypes en constanten van het protocol.
 *
 * Frame op de lijn: 1 type-byte, 4 lengte-bytes (big-endian), dan de nutslading.
 */
object Wire {
    const val PROFILES = 7
    const val HOST_PROFILES = 15
    const val AUDIO = 2
    const val MUTE = 3
    const val PING = 4
    const val STATUS = 5
    const val MARK = 6
    const val DONE = 8
    const val STATE = 11
    const val BYE = 12
    const val WELCOME = 10

    const val ACK = 13
    const val WEAK = 14

    const val PORT = 47110
    const val SERVICE_TYPE = "_fenbefen._tcp."
    const val SERVICE_PREFIX = "Fenbefen-"

    const val HOLD_OPUS = 30_000

    const val HOLD_PCM = 6_000
    const val BLE_BURST_BYTES = 2_000
    const val BLE_BYTES_PER_SEC = 10_000 // bytes per seconde (80 kb/s)
    const val BLE_WINDOW_BYTES = BLE_BURST_BYTES * 8 // maximaal aantal onbevestigde bytes
    const val ACK_TIMEOUT_MS = 6_000L // zonder bevestiging niet langer wachten
    const val GIVE_UP_MS = 10L * 60_000L

    const val HELLO = 1

    /** Codes die met een cijfer 5 t/m 9 beginnen gaan via Bluetooth. */
    fun bluetooth(code: String): Boolean = code.firstOrNull()?.let { it in '5'..'9' } ?: false

    /** RMS-niveau (0..1) van 16-bit little-endian PCM. */
    fun rms(pcm: ByteArray, offset: Int, length: Int): Float {
        val buf = ByteBuffer.wrap(pcm, offset, length).order(ByteOrder.LITTLE_ENDIAN)
        val n = length / 2
        var s = 0.0
        for (i in 0 until n) { val v = buf.short.toDouble(); s += v * v }
        return if (n == 0) 0f else (sqrt(s / n) / 32768.0).toFloat()
    }

    /** De eerste 8 bytes van een frame als big-endian positie. */
    fun position(frame: ByteArray): Long = ByteBuffer.wrap(frame, 0, 8).long

    /** Stuur één bericht; versleuteld als er voor deze stroom een groepssleutel is. */
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        BadPaddingException::class, IllegalBlockSizeException::class)
    fun send(out: DataOutputStream, type: Int, payload: ByteArray) {
        synchronized(out) {
            val seal = GroupCrypto.sealFor(out)
            val bytes = if (seal != null) seal.seal(type, payload) else payload
            out.writeByte(type); out.writeInt(bytes.size); out.write(bytes); out.flush()
        }
    }

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        BadPaddingException::class, IllegalBlockSizeException::class)
    fun send(out: DataOutputStream, type: Int, json: JSONObject) =
        send(out, type, json.toString().toByteArray(Charsets.UTF_8))

    /** Lees één bericht -> (type, ontsleutelde bytes). Werpt bij lijnfouten. */
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        IllegalBlockSizeException::class)
    fun read(inp: DataInputStream): Pair<Int, ByteArray> {
        val type = inp.readUnsignedByte()
        val len = inp.readInt()
        if (len < 0 || len > 1_048_576) throw IOException("Ongeldig bericht")
        var payload = ByteArray(len)
        inp.readFully(payload)
        // ontsleutelen als er een groepssleutel is; lukt dat niet, dan werpt open een IOException
        GroupCrypto.sealFor(inp)?.let { seal -> payload = seal.open(type, payload) }
        return type to payload
    }
}
