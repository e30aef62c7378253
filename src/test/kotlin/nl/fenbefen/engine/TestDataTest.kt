/*
 * Robolectric tests drive AndroidHost's calls and check their results and the events it records.
 * pack() builds a package from seeded random audio and a file that does not exist. open() reverses
 * the package format with the test's RSA private key and checks the packed bytes. The send test
 * plants a partial upload on a local TestServer and checks that sending completes it and rejects a
 * wrong key or checksum. The other tests cover cancelling and the device calls.
 */
package nl.fenbefen.engine

import android.util.Base64
import nl.fenbefen.example.AndroidHost
import nl.fenbefen.stubs.TestServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class TestDataTest {
    @get:Rule val dir = TemporaryFolder()
    private val host = AndroidHost()
    /**
     * Each test instance gets a fresh 2048-bit key pair; the host only ever sees the X.509-encoded
     * public half as Base64.
     */
    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val publicKey = Base64.encodeToString(rsa.public.encoded, Base64.NO_WRAP)
    /**
     * Only the send test sets this, so stop() does nothing in the other tests.
     */
    private var server: TestServer? = null

    @After
    fun stop() { server?.stop() }

    private fun pack(key: String, size: Int): Pair<String, Map<*, *>> {
        // Seeding Random with the size makes the contents reproducible, so a test can rebuild the
        // expected bytes from the size alone.
        val audio = dir.newFile().apply { writeBytes(ByteArray(size).also { java.util.Random(size.toLong()).nextBytes(it) }) }
        val out = dir.root.path + "/pakket-$key.bin"
        val entries = listOf(listOf("opname.wav", audio.path), listOf("weg.wav", dir.root.path + "/missing.wav"))
        // The result map carries the package's size and sha256, which the send test passes on.
        return out to host.call("pakkenTestData", key, entries, """{"titel":"Overleg"}""", out, publicKey) as Map<*, *>
    }

    /** Opens a package with the private key: the zip's entries by name. */
    private fun open(path: String): Map<String, ByteArray> {
        val input = DataInputStream(ByteArrayInputStream(File(path).readBytes()))
        val magic = ByteArray(6).also { input.readFully(it) }
        assertEquals("NTST1\n", String(magic))
        // A 2-byte unsigned length precedes the wrapped key; with a 2048-bit key that is 256
        // bytes.
        val wrapped = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
        val rsaCipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // SHA-256 is used for both the OAEP digest and MGF1; if the host wrapped the key
        // otherwise, doFinal throws.
        rsaCipher.init(Cipher.DECRYPT_MODE, rsa.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        val aes = SecretKeySpec(rsaCipher.doFinal(wrapped), "AES")
        // The 7-byte prefix, a 4-byte chunk counter and a 1-byte last flag make the 12-byte GCM
        // nonce.
        val prefix = ByteArray(7).also { input.readFully(it) }
        val plain = java.io.ByteArrayOutputStream()
        var counter = 0
        while (input.available() > 0) {
            val sealed = ByteArray(input.readInt()).also { input.readFully(it) }
            // available() on a ByteArrayInputStream is the exact count of remaining bytes, so 0
            // marks the final chunk.
            val last = input.available() == 0
            // For example, chunk 0 of several gets prefix|00 00 00 00|00, while the final chunk
            // gets flag 01. A reordered, dropped or truncated chunk gets the wrong nonce and fails
            // its tag check.
            val nonce = ByteBuffer.allocate(12).put(prefix).putInt(counter++).put((if (last) 1 else 0).toByte()).array()
            plain.write(Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, aes, GCMParameterSpec(128, nonce)) }.doFinal(sealed))
        }
        val zip = ZipInputStream(ByteArrayInputStream(plain.toByteArray()))
        // associate keeps insertion order, which the key-order check below relies on.
        return generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
    }

    @Test
    fun packOpensWithThePrivateKey() {
        // 3 shl 20 is 3,145,728 bytes.
        val (out, result) = pack("a", 3 shl 20)
        val files = open(out)
        assertEquals(listOf("overleg.json", "opname.wav"), files.keys.toList())   // the missing file is skipped
        assertEquals("""{"titel":"Overleg"}""", files["overleg.json"]!!.decodeToString())
        assertArrayEquals(ByteArray(3 shl 20).also { java.util.Random((3 shl 20).toLong()).nextBytes(it) }, files["opname.wav"])
        assertEquals(File(out).length().toDouble(), result["size"])
        // Only the length is compared. It comes from TestData.sha256 over the file read as
        // ISO-8859-1, which gives one char per byte.
        assertEquals(TestData.sha256(File(out).readBytes().toString(Charsets.ISO_8859_1)).length, (result["sha256"] as String).length)
        assertTrue(host.events.any { it.first == "onTestData" && it.second["step"] == "pakken" && it.second["progress"] == 1.0 })
    }

    @Test
    fun sendResumesFromWhatTheServerHolds() {
        val s = TestServer(0, "sleutel", dir.newFolder("server")).also { server = it }
        // This changes JVM-wide state so that HTTPS to the test server's certificate is accepted.
        HttpsURLConnection.setDefaultSSLSocketFactory(s.context(false).socketFactory)
        val (out, result) = pack("b", 6 shl 20)
        val bytes = File(out).readBytes()
        // 5 MiB of the 6 MiB package is already held under p1. The full-equality check after
        // sending shows the rest was added correctly.
        s.stored("p1").writeBytes(bytes.copyOf(5 shl 20))         // a send that stopped halfway
        host.call("versturenTestData", "b", out, "https://localhost:${s.port}/", "sleutel", "p1", result["sha256"])
        assertArrayEquals(bytes, s.stored("p1").readBytes())
        assertTrue(host.events.any { it.first == "onTestData" && it.second["step"] == "versturen" && it.second["progress"] == 1.0 })

        val wrongKey = assertThrows(AndroidHost.Rejection::class.java) {
            host.call("versturenTestData", "c", out, "https://localhost:${s.port}", "fout", "p2", result["sha256"])
        }
        assertEquals("De testserver kent deze testversie niet (fout 403).", wrongKey.message)
        val wrongSum = assertThrows(AndroidHost.Rejection::class.java) {
            // Sixty-four zeros have the length of a hex SHA-256 digest but do not match the
            // package.
            host.call("versturenTestData", "d", out, "https://localhost:${s.port}", "sleutel", "p3", "0".repeat(64))
        }
        assertEquals("SHA-256 klopt niet.", wrongSum.message)
    }

    @Test
    fun cancelStopsPackAndSend() {
        // The cancel for key "k" is registered before packing starts. The test expects packing
        // under that key to stop and leave no output file.
        host.call("cancel", "k")
        val e = assertThrows(AndroidHost.Rejection::class.java) { pack("k", 1 shl 20) }
        assertEquals("Gestopt", e.message)
        assertTrue(!File(dir.root, "pakket-k.bin").exists())
    }

    @Test
    fun deviceAnswersAndRestartNeedsALaunchScreen() {
        assertEquals(Runtime.getRuntime().availableProcessors(), (host.call("deviceInfo") as Map<*, *>)["kernen"])
        host.battery(40)
        assertEquals(40, (host.call("deviceState") as Map<*, *>)["accu"])
        // Only the text after the first ": " is compared, so any prefix on the message is ignored.
        assertEquals("Geen startscherm", assertThrows(AndroidHost.Rejection::class.java) { host.call("restart") }.message!!.substringAfter(": "))
    }
}
