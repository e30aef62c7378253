/*
 * Packs test files and a JSON note into a zip, encrypts it into a framed package file, uploads
 * that file in resumable pieces over HTTPS, and reports device and battery facts. pack writes the
 * plain header through a DigestOutputStream and then feeds the zip through SealOut, which seals 1
 * MiB records with AES-GCM into that same stream. Because the header and the records go through
 * one digest stream, the returned SHA-256 covers every byte of the file. send asks the server how
 * much it already holds, PUTs the rest in 4 MiB pieces and ends with a POST carrying that hash and
 * the size. Both long loops poll a shared cancel set, so calling cancel with the same key stops
 * them with an IOException.
 */
package nl.fenbefen.engine

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.security.DigestOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.json.JSONObject

/**
 * Beta-testdata delen: pakketten opbouwen, versleutelen en in blokken
 * naar de testserver sturen, plus een toestel- en toestandsmeting.
 *
 * ## Pakketformaat
 *   magic   : "NTST1\n"
 *   wlen    : u16 BE, lengte van de ingepakte sleutel
 *   wrapped : RSA-OAEP (SHA-256) ingepakte AES-256-sleutel
 *   n0      : 7 willekeurige bytes als nonce-voorvoegsel
 *   records : u32 BE lengte + AES-256-GCM-versleuteld blok, herhaald.
 *             Nonce per record: voorvoegsel | u32 BE teller | u8
 *             markering laatste record.
 * De versleutelde inhoud is een zip met overleg.json en de bestanden.
 *
 * ## HTTP
 *   GET    {basis}/{id}            → {ontvangen}
 *   PUT    {basis}/{id}?van=N      octet-stream → {ontvangen}
 *   POST   {basis}/{id}/klaar      {sha256, grootte}
 */
object TestData {

    /**
     * Upload piece size for send, separate from the record size: 4 shl 20 is 4194304 bytes, so a
     * 10 MiB package goes up as 4, 4 and 2 MiB.
     */
    private const val SEND_BLOCK = 4 shl 20
    /** Grootte van één versleuteld record. */
    private const val PLAIN_BLOCK = 1 shl 20
    private const val HEADER = "X-Fenbefen-Sleutel"
    private val MAGIC = "NTST1\n".toByteArray()
    /**
     * A concurrent set, so keys added by cancel are seen by pack or send loops running on other
     * threads.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()

    fun cancel(key: String) {
        cancelled.add(key)
    }

    /**
     * Throws an IOException, so pack deletes its file. In send the call sits outside retrying, so
     * a stop is not retried.
     */
    private fun checkCancelled(key: String) {
        if (key in cancelled) throw IOException("Gestopt")
    }

    /**
     * Hashes the platform-default (UTF-8 on Android) bytes of text and returns 64 lowercase hex
     * characters.
     */
    fun sha256(text: String): String {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
    }

    /**
     * Formats each byte as two lowercase hex digits, negative bytes included.
     */
    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /** ABI, kernen, RAM en SoC voor het toestelbericht. */
    fun device(ctx: Context): Map<String, Any?> {
        val mi = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        // ramMb divides the total bytes by 1 MiB using integer division, so 8,000,000,000 bytes
        // gives 7629.
        return mapOf(
            "abi" to                        Build.SUPPORTED_ABIS.firstOrNull(),
            "kernen" to Runtime.getRuntime().availableProcessors(),
            "ramMb" to (mi.totalMem / (1 shl 20)),
            // SoC-naam pas vanaf SDK 31, daarvoor Build.HARDWARE.
            "soc" to (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}"
                else Build.HARDWARE
                ),
            "chromeos" to Toestel.chromeos(ctx),
            "draden" to Toestel.draden
        )
    }

    /** Batterij, lader en thermische status (vanaf API 29). */
    fun state(ctx: Context): Map<String, Any?> {
        // A null receiver only returns the sticky last battery broadcast. If there is none, the -1
        // and 0 defaults below apply.
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Any nonzero plugged value counts as charging, whatever the power source.
        val charge = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val warmte = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
        } else -1
        // accu is a percentage, for example level 150 at scale 200 gives 75. It is null when
        // either extra is missing.
        return mapOf(
            "accu" to (if (level >= 0 && scale > 0) level * 100 / scale else null),
            "lader" to charge,
            // PowerManager.THERMAL_STATUS_*, -1 als onbekend
            "warmte" to warmte
        )
    }

    /**
     * Start de app opnieuw via het startscherm en beëindigt het huidige proces.
     */
    fun restart(ctx: Context) {
        // Null when the package has no launcher activity, which is reported as an IOException.
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        if (intent == null) throw IOException("Geen startscherm")
        // The new task must be started before the process exits, or nothing would come back up.
        ctx.startActivity(Intent.makeRestartActivityTask(intent.component))
        Runtime.getRuntime().exit(0)
    }

    // ── Pakketen ────────────────────────────────────────────────

    private fun wrapKey(key: SecretKey, publicKeyB64: String): ByteArray {
        // The key string is Base64 of an X.509 SubjectPublicKeyInfo.
        val pub = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(Base64.decode(publicKeyB64, Base64.DEFAULT))
        )
        // SHA-256 is used both as the OAEP digest and inside MGF1, so the receiver must unwrap
        // with the same parameters.
        val c = Cipher.getInstance("RSA/ECB/OAEPPadding")
        c.init(
            Cipher.ENCRYPT_MODE, pub, OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT
            )
        )
        // Wraps the raw 32 bytes of the AES key. For a 2048-bit RSA key the result is 256 bytes,
        // which fits the u16 length field.
        return c.doFinal(key.encoded)
    }

    /**
     * Bouwt het versleutelde pakket in [target]. Geeft de grootte en de
     * SHA-256 van het geschreven bestand terug.
     */
    fun pack(cancelKey: String, entries: List<List<String>>, json: String,
             target: String, publicKeyB64: String, progress: (Double) -> Unit): Map<String, Any> {
        val out = File(target)
        out.parentFile?.mkdirs()
        // Each entry is read as [name in the zip, path on disk]. Files that do not exist are
        // dropped without an error.
        val files = entries.map { Pair(it[0], File(it[1])) }.filter { it.second.exists() }
        // Clamped to at least 1, so a list of empty or missing files cannot divide by zero in the
        // progress ratio.
        val total = files.sumOf { it.second.length() }.coerceAtLeast(1)
        val zipDig = MessageDigest.getInstance("SHA-256")
        val zip = try {
            val aes = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            val noncePrefix = ByteArray(7).also { SecureRandom().nextBytes(it) }
            val wrapped = wrapKey(aes, publicKeyB64)
            // The digest sits below SealOut, so it hashes the ciphertext file as written, not the
            // zip.
            val digestOut = DigestOutputStream(BufferedOutputStream(FileOutputStream(out), 1 shl 16), zipDig)
            // Kop onversleuteld, daarna de versleutelde records via dezelfde stroom.
            DataOutputStream(digestOut).apply {
                write(MAGIC); writeShort(wrapped.size); write(wrapped); write(noncePrefix); flush()
            }
            // Writes go from the zip through a 64 KiB buffer into SealOut, then through the digest
            // and a second buffer into the file.
            ZipOutputStream(BufferedOutputStream(SealOut(digestOut, aes, noncePrefix), 1 shl 16))
        } catch (e: Throwable) {
            // A failure while making the key, wrapping it or writing the header leaves no partial
            // file.
            out.delete()
            throw e
        }
        try {
            // Closing the zip cascades down to SealOut.close, which seals the final record and
            // closes the file stream.
            zip.use { zo ->
                zo.setLevel(1)
                var done = 0L
                var lastP = 0L
                zo.putNextEntry(ZipEntry("overleg.json"))
                zo.write(json.toByteArray())
                zo.closeEntry()
                val buf = ByteArray(1 shl 16)
                for ((name, file) in files) {
                    zo.putNextEntry(ZipEntry(name))
                    file.inputStream().use { inp ->
                        while (true) {
                            // Checked before each 64 KiB read, so a stop takes effect within one
                            // buffer.
                            checkCancelled(cancelKey)
                            val read = inp.read(buf)
                            if (read < 0) break
                            zo.write(buf, 0, read)
                            done += read
                            val now = System.currentTimeMillis()
                            // Progress is reported at most about every 300 ms. For example, 30 MiB
                            // done of 120 MiB reports 0.25.
                            if (now - lastP > 300) { lastP = now; progress(done.toDouble() / total) }
                        }
                    }
                    zo.closeEntry()
                }
            }
            // At this point every stream is closed, so out.length and the digest include the last
            // record.
            progress(1.0)
            return mapOf(
                "size" to out.length().toDouble(),
                "sha256" to hex(zipDig.digest())
            )
        } catch (e: Throwable) {
            // Geen half geschreven pakket laten staan.
            out.delete()
            throw e
        }
    }

    // ── Zending in blokken met voortgang ────────────────────────

    private class Refused(message: String) : IOException(message)

    private fun connect(url: String, method: String, key: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        /**
         * The scheme check comes before any request property is set or any connection is made.
         */
        if (!url.startsWith("https://")) throw IOException("Alleen https")
        c.requestMethod = method
        c.connectTimeout = 15_000
        c.readTimeout = 90_000
        c.setRequestProperty(HEADER, key)
        return c
    }

    /**
     * The body is read from the error stream for codes 400 and above. A body that is not JSON
     * becomes an empty object, so opt lookups return their defaults.
     */
    private fun answer(c: HttpURLConnection): Pair<Int, JSONObject> {
        val code = c.responseCode
        val body = (if (code < 400) c.inputStream else c.errorStream)
            ?.use { it.readBytes().decodeToString() }.orEmpty()
        c.disconnect()
        return code to runCatching { JSONObject(body) }.getOrDefault(JSONObject())
    }

    /**
     * 403, 413 and 507 get fixed messages. Other codes use the server's "error" text or a generic
     * message.
     */
    private fun refuse(code: Int, body: JSONObject): Nothing = throw Refused(
        when (code) {
            403 -> "De testserver kent deze testversie niet (fout 403)."
            507, 413 -> "De testserver heeft hier geen ruimte voor (fout $code)."
            else -> body.optString("error").ifEmpty { "De testserver gaf fout $code." }
        }
    )

    /** Herhaalt bij netfouten met oplopende wachttijd; een weigering gaat meteen door. */
    private fun <T> retrying(block: () -> T): T {
        // With six caught failures the waits are 2, 4, 8, 16, 30 and 30 seconds. The seventh
        // attempt is outside the loop and lets its exception escape.
        var wait = 2_000L
        repeat(6) { try { return block() } catch (e: Refused) { throw e } catch (e: IOException) {
            Log.w("FenbefenTest", "opnieuw proberen: ${e.message}")
            Thread.sleep(wait); wait = minOf(wait * 2, 30_000L)
        } }
        return block()
    }

    fun send(cancelKey: String, path: String, baseUrl: String, key: String, id: String,
             sha256: String, progress: (Double) -> Unit) {
        val file = File(path)
        if (!file.exists()) throw IOException("Het pakket is weg. Probeer opnieuw te versturen.")
        val total = file.length()
        val base = baseUrl.trimEnd('/') + "/" + id
        // Resumes from the count the server reports, so a restarted send skips bytes that were
        // already accepted.
        var offset = retrying {
            val (code, body) = answer(connect(base, "GET", key))
            if (code >= 500) throw IOException("Serverfout $code")
            if (code != 200) refuse(code, body)
            body.optLong("ontvangen", 0)
        }
        val buf = ByteArray(SEND_BLOCK)
        RandomAccessFile(file, "r").use { raf ->
            while (offset < total) {
                checkCancelled(cancelKey)
                // The last piece is shorter, for example 2 MiB when 8 of 10 MiB are already sent.
                val n = minOf(total - offset, SEND_BLOCK.toLong()).toInt()
                raf.seek(offset)
                raf.readFully(buf, 0, n)
                // A retry resends the same buffer at the same offset. The server's new "ontvangen"
                // value, not offset plus n, becomes the next offset.
                offset = retrying {
                    val c = connect("$base?van=$offset", "PUT", key)
                    c.doOutput = true
                    c.setFixedLengthStreamingMode(n)
                    c.setRequestProperty("Content-Type", "application/octet-stream")
                    c.outputStream.use { it.write(buf, 0, n) }
                    val (code, body) = answer(c)
                    // Bij 409 verder vanaf wat de server als ontvangen opgeeft.
                    if (code == 200 || code == 409) body.getLong("ontvangen")
                    else if (code >= 500 && code != 507) throw IOException("Serverfout $code") else refuse(code, body)
                }
                progress(offset.toDouble() / total)
            }
        }
        checkCancelled(cancelKey)
        // Sent only after the whole file has been accepted. The server receives the hash from pack
        // and the local file length.
        retrying { val c = connect("$base/klaar", "POST", key).apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(JSONObject().put("sha256", sha256).put("grootte", total)
                    .toString().toByteArray()) }
        }
            val (code, body) = answer(c)
            if (code == 200) Unit
            else if (code >= 500 && code != 507) throw IOException("Serverfout $code") else refuse(code, body)
            Unit
        }
    }

    /** Versleutelt de stroom in records van [PLAIN_BLOCK] bytes met AES-GCM. */
    private class SealOut(
        private val out: OutputStream,
        private val key: SecretKey,
        private val noncePrefix: ByteArray
    ) : OutputStream() {
        /**
         * The buffer collects plaintext until it holds PLAIN_BLOCK bytes. The counter numbers the
         * records so that each nonce is unique under one key.
         */
        private var closed = false
        private var counter = 0
        private var filled = 0
        private val buffer = ByteArray(PLAIN_BLOCK)
        private val frame = DataOutputStream(out)

        override fun write(b: Int) {
            write(byteArrayOf(b.toByte()), 0, 1)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            var pos = off
            var left = len
            while (left > 0) {
                // A full buffer is sealed only when more bytes arrive, so the last record, sealed
                // in close, always carries the final bytes.
                if (filled == buffer.size) seal(false)
                val n = minOf(left, buffer.size - filled)
                System.arraycopy(b, pos, buffer, filled, n)
                filled += n
                pos += n
                left -= n
            }
        }

        private fun seal(last: Boolean) {
            // The nonce is 7 prefix bytes plus a 4-byte big-endian counter plus 1 byte for the
            // last-record flag, 12 bytes in all.
            val nonce = ByteBuffer.allocate(12).put(noncePrefix).putInt(counter++)
                .put((if (last) 1 else 0).toByte()).array()
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
            // The output is the plaintext length plus a 16-byte tag, so a full record is 1048592
            // bytes after its 4-byte length prefix.
            val sealed = c.doFinal(buffer, 0, filled)
            frame.writeInt(sealed.size)
            frame.write(sealed)
            filled = 0
        }

        override fun flush() {
            frame.flush()
        }

        /**
         * The closed flag makes a second close a no-op, so the last-flagged record is written only
         * once. An empty stream still gets one tag-only last record.
         */
        override fun close() {
            if (closed) return
            closed = true
            seal(true)
            frame.flush()
            out.close()
        }
    }

}
