package nl.fenbefen.engine

import android.util.Base64
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.WeakHashMap
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The group channel's encryption.
 *
 * The two phones do an ECDH exchange with fresh P-256 keys. The secrets result from the shared
 * secret plus the session code and both peers' public keys via HKDF.
 *
 * From then on every message over these streams can be sealed as an AES-256-GCM blob, with a
 * sequential nonce per direction. The [Seal] is attached to the streams and looked up via [sealFor].
 */
object GroupCrypto {
    /** Wire frame type for the key exchange. */
    const val KEY = 20

    /** Attached to a stream pair: while present, traffic through them can be sealed. */
    private val seals = Collections.synchronizedMap(WeakHashMap<Any, Seal>())

    /** Seal that has been negotiated over these streams, if any. Null = not over the group channel. */
    fun sealFor(stream: Any): Seal? = seals[stream]

    private const val VERSION = 1

    /**
     * Client side: send key, get key. On success both streams have a seal registered.
     * @throws IllegalStateException when the other end answers without a key exchange: host not updated yet.
     */
    fun client(out: DataOutputStream, inp: DataInputStream, code: String) {
        val own = newPair()
        Wire.send(out, KEY, message(own))
        // An EOF here means the host closed the connection instead of answering the key frame.
        val (type, body) = try {
            Wire.read(inp)
        } catch (e: EOFException) {
            throw IllegalStateException("De telefoon van de host heeft een oudere Fenbefen. Werk die eerst bij.")
        }
        if (type != KEY) throw IllegalStateException("De telefoon van de host heeft een oudere Fenbefen. Werk die eerst bij.")
        val peer = peerPub(body)
        val ownPub = pubBytes(own)
        // Order client, host on both sides, so both derive the same direction-bound secrets
        val (cs, sc) = derive(own, peer, code, ownPub, peer)
        register(out, inp, Seal(cs, sc))
    }

    /**
     * Host side: [firstBody] is the already-read body of the client's KEY frame.
     */
    fun host(out: DataOutputStream, inp: DataInputStream, firstBody: ByteArray, code: String) {
        val peer = peerPub(firstBody)
        val own = newPair()
        val ownPub = pubBytes(own)
        // The peer is passed as clientPub and our own key as hostPub, the same order the client
        // uses.
        val (cs, sc) = derive(own, peer, code, peer, ownPub)
        Wire.send(out, KEY, message(own))
        register(out, inp, Seal(sc, cs)) // reversed: their send-key is our receive-key
    }

    private fun register(out: DataOutputStream, inp: DataInputStream, seal: Seal) {
        seals[out] = seal
        seals[inp] = seal
    }

    private fun message(p: KeyPair) =
        JSONObject().put("v", VERSION).put("pub", Base64.encodeToString(pubBytes(p), Base64.NO_WRAP))

    private fun peerPub(body: ByteArray): ByteArray {
        val o = JSONObject(String(body))
        // optInt gives 0 when "v" is absent, so a body without it is rejected as another version.
        if (o.optInt("v") != VERSION) throw IOException("Andere versie van de groepsverbinding")
        return Base64.decode(o.getString("pub"), Base64.NO_WRAP)
    }

    internal fun newPair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun pubBytes(p: KeyPair) = p.public.encoded

    /**
     * Both phones derive the same 64 bytes, split into one key per direction; the ECDH secret is
     * wiped afterwards.
     */
    internal fun derive(own: KeyPair, peer: ByteArray, code: String, clientPub: ByteArray, hostPub: ByteArray): Pair<ByteArray, ByteArray> {
        val peerKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(peer))
        val ka = KeyAgreement.getInstance("ECDH").apply { init(own.private); doPhase(peerKey, true) }
        val shared = ka.generateSecret()
        // The session code is the salt and both public keys are in info, so a wrong code or a
        // swapped key gives different keys and the first open fails.
        val okm = hkdf(shared, code.toByteArray(), "fenbefen-groep-v1".toByteArray() + clientPub + hostPub, 64)
        shared.fill(0)
        // The first 32 bytes are the client-to-host key, the last 32 the host-to-client key.
        return okm.copyOfRange(0, 32) to okm.copyOfRange(32, 64)
    }

    /** HKDF-SHA256 (RFC 5869): extract then expand. */
    internal fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(length)
        var t = ByteArray(0)
        var done = 0
        var counter = 1
        while (done < length) {
            mac.update(t); mac.update(info); mac.update(counter.toByte())
            t = mac.doFinal()
            // With length 64 this runs twice, with counter 1 and 2, copying 32 bytes each time.
            // Counter is sent as one byte, so at most 255 blocks.
            val n = minOf(t.size, length - done)
            System.arraycopy(t, 0, out, done, n)
            done += n
            counter++
        }
        return out
    }

    /** Authenticated channel: any tampering with a sealed message makes [open] fail. */
    class Seal(sendKey: ByteArray, recvKey: ByteArray) {
        private val sendKey = SecretKeySpec(sendKey, "AES")
        private val recvKey = SecretKeySpec(recvKey, "AES")
        private var sent = 0L
        private var received = 0L
        private val enc = Cipher.getInstance("AES/GCM/NoPadding")
        private val dec = Cipher.getInstance("AES/GCM/NoPadding")

        /** Seals one message; the frame type is bound in AAD (tamper = tag mismatch). */
        fun seal(type: Int, plain: ByteArray): ByteArray = synchronized(enc) {
            // The counter advances on every call, so each message under this key gets a fresh
            // nonce. Both sides count messages in the same order, so a lost or reordered message
            // makes every later open fail.
            enc.init(Cipher.ENCRYPT_MODE, sendKey, GCMParameterSpec(128, nonce(sent++)))
            // Only the low 8 bits of type enter the AAD, and open must be given the same type or
            // the tag check fails.
            enc.updateAAD(byteArrayOf(type.toByte()))
            enc.doFinal(plain)
        }

        /** Opens one message; a failed tag check becomes an IOException. */
        fun open(type: Int, data: ByteArray): ByteArray = synchronized(dec) {
            try {
                // The counter advances before the tag check, so after a failed message the next
                // one is still checked against the sender's next nonce.
                dec.init(Cipher.DECRYPT_MODE, recvKey, GCMParameterSpec(128, nonce(received++)))
                dec.updateAAD(byteArrayOf(type.toByte()))
                dec.doFinal(data)
            } catch (e: AEADBadTagException) {
                throw IOException("Bericht klopt niet (versleuteling)")
            } catch (e: BadPaddingException) {
                throw IOException("Bericht klopt niet (versleuteling)")
            }
        }

        /** Nonce is 4 zero bytes then the send/receive counter — both sides count along. */
        private fun nonce(counter: Long): ByteArray =
            java.nio.ByteBuffer.allocate(12).putInt(0).putLong(counter).array()
    }
}
