package nl.fenbefen.engine

import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deelnemer. Leest hier geen bestand en bewaart niets: verbindt, stuurt audio
 * alleen als er een verbinding is, wacht bij weg lopen tot tien minuten, en
 * legt alleen vast wat de host later teruggeeft.
 */
object GroupClient {
    @Volatile var active = false
        private set
    @Volatile private var connected = false
    @Volatile private var muted = false
    @Volatile private var ended: String? = null
    @Volatile private var state = "verbinden"
    @Volatile private var hostName = ""
    @Volatile private var title = ""
    @Volatile private var hostRejoin = false
    @Volatile private var hostTest = false
    @Volatile private var hostExtra = false
    @Volatile private var weak = false
    @Volatile private var closing = false
    @Volatile private var doneSent = false

    @Volatile var profilesOut = "[]" // JSON-array, alleen verstuurd als die niet leeg is
    @Volatile private var profilesSent = false
    private val incomingProfiles = ConcurrentLinkedQueue<String>()

    /** Geeft de ontvangen profielen terug en wist de wachtrij. */
    fun takeProfiles(): List<String> =
        generateSequence { incomingProfiles.poll() }.toList()
    /**
     * Guarded by encoderLock because the audio thread, connect and leave all touch it.
     */
    private var encoder: Opus.Encoder? = null // null = zonder codec, oude PCM-pad
    private val encoderLock = Any()
    @Volatile private var hold = Wire.HOLD_OPUS // maximaal aantal vastgehouden pakketten

    fun info(): Map<String, Any?> =
        mapOf(
            "active" to active, "connected" to connected, "muted" to muted,
            "state" to state, "host" to hostName, "title" to title,
            "ended" to ended,
            // Het meterbeeld kijkt naar de bron, niet naar de verzonden pakketten;
            // op mute staat het op nul.
            "level" to if (muted) 0f else Recorder.level,
            "testmodus" to hostTest,
            "extra" to hostExtra,
            // Alleen tonen als het zin heeft.
            "weak" to (weak && !muted && state == "opname"),
        )

    fun mark() {
        val o = out ?: return
        // Runs on its own thread so the caller never waits on the socket write. Does nothing
        // without a connection.
        Thread({ runCatching { Wire.send(o, Wire.MARK, ByteArray(0)) } }, "fenbefen-markeren").start()
    }

    private var name = ""
    private var name2 = ""
    private var code = ""
    private var key = ""
    private var lastCode = ""
    private var lastKey = ""
    @Volatile private var fresh = false
    // Each join runs its own read and write loops; loops of an earlier join stop when it changes.
    @Volatile private var session = 0
    private var dial: () -> Link = { throw IOException("Geen host") }

    fun join(ctx: Context, roomCode: String, address: String, participant: String, participant2: String) {
        // The last session's microphone loop is waited for, so it is not taken for a recording below.
        if (active) { leave(); StopRecordingTask() }
        if (Recorder.threadAlive) error("Er loopt al een opname")
        name = participant.trim().ifEmpty { "Deelnemer" }
        name2 = participant2.trim()
        ended = null
        weak = false
        closing = false
        doneSent = false
        profilesSent = false
        // A block that the last session's microphone loop queued while it left is not for this host.
        queue.clear()
        muted = false
        state = "verbinden"
        code = roomCode.filter(Char::isDigit)
        // Non-digits are removed first, so "12-34" becomes "1234".
        if (code.length != 4) throw IllegalArgumentException("Vul de code van vier cijfers in.")
        // Zelfde sleutel alleen bij dezelfde code en als de host opvolgen toestaat.
        key = if (code == lastCode && hostRejoin && lastKey.isNotEmpty()) lastKey
            else UUID.randomUUID().toString()
        lastCode = code
        lastKey = key
        fresh = true
        dial =
            if (Wire.bluetooth(code)) {
                var device = Ble.find(ctx, code)
                val viaBle: () -> Link = {
                    try {
                        Ble.connect(device)
                    } catch (e: IOException) {
                        // A failed connect triggers one new search. A second failure is thrown.
                        device = Ble.find(ctx, code, true)
                        Ble.connect(device)
                    }
                }
                viaBle
            } else {
                val direct = Regex("""^(\d{1,3}(?:\.\d{1,3}){3})(?::(\d{1,5}))?$""").find(address.trim())
                var selected = direct?.let { InetSocketAddress(it.groupValues[1], it.groupValues[2].toIntOrNull() ?: Wire.PORT) }
                    ?: if (address.isBlank()) discover(ctx, code)
                    else throw IllegalArgumentException("Ongeldig adres. Voorbeeld: 192.168.1.20.")
                val open: (InetSocketAddress) -> Link = { target ->
                    Link.of(Socket().apply { connect(target, 5000); tcpNoDelay = true })
                }
                val viaTcp: () -> Link = {
                    try {
                        open(selected)
                    } catch (e: IOException) {
                        // Handmatig opgegeven adres blijft bindend.
                        if (direct != null) throw e
                        // The newly found address replaces selected, so later reconnects try it
                        // first.
                        selected = discover(ctx, code)
                        open(selected)
                    }
                }
                viaTcp
            }
        // If the encoder cannot be created, encoder stays null and audio goes out as PCM.
        synchronized(encoderLock) { encoder = runCatching { Opus.Encoder() }.getOrNull()
            // Zonder codec gaat er PCM over de lijn; houd dan een kleinere buffer vast.
            hold = if (encoder != null) Wire.HOLD_OPUS else Wire.HOLD_PCM }
        active = true
        // On failure, nothing has been started yet: no sink, no service and no threads. So only
        // active and the encoder need undoing.
        try {
            connect()
        } catch (error: Throwable) {
            active = false
            releaseEncoder()
            throw error
        }
        // In test mode the participant starts muted, and the host is told so.
        if (hostTest) setMuted(true)
        Recorder.sink = ::onAudio
        // Er wordt hier niets opgeslagen, maar microfoontoegang vraagt op Android
        // een voorgrondcontext.
        val who = if (hostName.isEmpty()) "de host" else hostName
        val guard = Intent(ctx, RecorderService::class.java).setAction(RecorderService.ACTION_START)
            .putExtra(RecorderService.EXTRA_TEXT, "Verbonden met $who. Er wordt hier niets opgeslagen.")
        ContextCompat.startForegroundService(ctx, guard)
        val mine = ++session
        Thread({ readLoop(mine) }, "fenbefen-ontvangen").start()
        Thread({ writeLoop(mine) }, "fenbefen-versturen").start()
    }

    /** Dempt de microfoon en meldt dat aan de host. */
    fun setMuted(value: Boolean) {
        muted = value
        // Audio queued before muting is discarded rather than sent afterwards.
        if (value) queue.clear()
        runCatching { out?.let { Wire.send(it, Wire.MUTE, byteArrayOf(if (value) 1 else 0)) } }
    }

    fun leave() {
        active = false
        connected = false
        Recorder.sink = null
        Recorder.running = false
        queue.clear()
        synchronized(unacked) { unacked.clear(); unackedBytes = 0 }
        link?.close()
        link = null
        out = null
        inputs = null
        releaseEncoder()
    }

    private fun releaseEncoder() {
        synchronized(encoderLock) { encoder?.release(); encoder = null }
    }

    internal fun onAudio(samples: ShortArray, count: Int, position: Long) {
        // No new audio is accepted once the host is wrapping up or the session has ended.
        if (!active || muted || closing || state == "klaar") return
        synchronized(encoderLock) {
            val current = encoder
            if (current != null) {
                current.encode(samples, count, position) { at, packet -> enqueue(at, packet) }
            } else {
                // PCM, little-endian
                val pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until count) pcm.putShort(samples[i])
                enqueue(position, pcm.array())
            }
        }
    }

    /** Positie (8 bytes) vóór het pakket; bij een volle buffer vallen de oudste weg. */
    private fun enqueue(position: Long, payload: ByteArray) {
        // ByteBuffer is big-endian by default, so the position prefix is big-endian. Only a PCM
        // payload is little-endian. Example: 480 samples give 960 bytes, so the packet is 968
        // bytes.
        val packet = ByteBuffer.allocate(payload.size + 8).putLong(position).put(payload).array()
        // hold can be below the queue capacity (6_000 for PCM), so the oldest packets are trimmed
        // first. The offerLast loop still covers a full queue.
        while (queue.size >= hold) queue.pollFirst()
        while (!queue.offerLast(packet)) queue.pollFirst()
    }

    @Volatile private var link: Link? = null
    @Volatile private var out: DataOutputStream? = null
    @Volatile private var inputs: DataInputStream? = null
    @Volatile private var lastAck = 0L
    @Volatile private var sentStatus: List<Bewaker.Waarschuwing>? = null

    // Uitgaande audiopakketten die nog verstuurd moeten worden.
    private val queue = LinkedBlockingDeque<ByteArray>(Wire.HOLD_OPUS)

    /** Verstuurd maar nog niet bevestigd door de host; bij uitval gaat dit terug in de wachtrij. */
    private var tokens = 0.0   // tokenbucket voor Bluetooth
    private var tokensAt = 0L
    private var unackedBytes = 0L // bytes in `unacked`
    private val unacked = ArrayDeque<ByteArray>()

    /** Zoekt de host via Zeroconf: kiest niet de eerste de beste server, maar die met onze code. */
    private fun discover(ctx: Context, roomCode: String): InetSocketAddress {
        val mgr = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
        val latch = CountDownLatch(1)
        var result: InetSocketAddress? = null
        var resolving = false
        val resolve = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
                latch.countDown()
            }

            override fun onServiceResolved(info: NsdServiceInfo) {
                result = InetSocketAddress(info.host, info.port)
                latch.countDown()
            }
        }
        val discovery = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(type: String, error: Int) {
                latch.countDown()
            }

            override fun onServiceFound(info: NsdServiceInfo) {
                // Slechts één service tegelijk oplossen.
                if (!resolving && info.serviceName.startsWith("${Wire.SERVICE_PREFIX}$roomCode")) {
                    resolving = true
                    mgr.resolveService(info, resolve)
                }
            }

            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onStopDiscoveryFailed(type: String, error: Int) {}
        }
        Multicast.aan(ctx)
        try {
            mgr.discoverServices(Wire.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery)
            // Waits at most 10 s. Both a failed start and a failed resolve end the wait early.
            latch.await(10, TimeUnit.SECONDS)
            runCatching { mgr.stopServiceDiscovery(discovery) }
        } finally {
            // Multicast is switched off in finally, even when discovery throws.
            Multicast.uit()
        }
        return result ?: error("Geen groep met code $roomCode gevonden. Controleer of je op hetzelfde wifi-netwerk of de hotspot van de host zit.")
    }

    /** Kiest, doet de handdruk en meldt zich aan; pas daarna wordt de verbinding in gebruik genomen. */
    private fun connect() {
        val next = dial()
        try {
            val output = DataOutputStream(BufferedOutputStream(next.output))
            val hello = JSONObject().put("code", code).put("name", name).put("name2", name2).put("key", key)
                .put("muted", muted).put("fresh", fresh)
            synchronized(encoderLock) { hello.put("codec", if (encoder != null) "opus" else "pcm") }
            val input = DataInputStream(BufferedInputStream(next.input))
            GroupCrypto.client(output, input, code)
            Wire.send(output, Wire.HELLO, hello)
            val (type, body) = Wire.read(input)
            if (type == Wire.BYE) error("Onjuiste code.")
            if (type == Wire.WELCOME) {
                val said = JSONObject(String(body))
                hostName = said.optString("host")
                title = said.optString("title")
                hostRejoin = said.optBoolean("rejoin")
                hostTest = said.optBoolean("testmodus")
                hostExtra = said.optString("soort") == "extra"
            }
            // A new link gets a fresh 6 s before writeLoop treats the missing acks as a lost
            // connection.
            lastAck = System.currentTimeMillis()
            // Only the first successful handshake after join sends fresh=true. Reconnects send
            // false.
            fresh = false
            sentStatus = null
            // Profiles go out once per join. If the send fails, profilesSent stays false and the
            // next connect tries again.
            if (!profilesSent && profilesOut != "[]") {
                if (runCatching { Wire.send(output, Wire.PROFILES, profilesOut.toByteArray()) }.isSuccess) profilesSent = true
            }
            // The streams are published only after the handshake succeeds, so readLoop and
            // writeLoop never use a half-opened link.
            link = next
            out = output
            inputs = input
            connected = true
        } catch (e: Throwable) {
            // On any failure the new link is closed, and the previous streams are left as they
            // were.
            next.close()
            throw e
        }
    }

    private fun dropConnection() {
        synchronized(unacked) {
            connected = false
            out = null
            inputs = null
            link?.close()
            // Onbevestigd terug vooraan in de wachtrij, in de oorspronkelijke volgorde.
            while (unacked.isNotEmpty() && queue.offerFirst(unacked.pollLast())) {}
            unacked.clear()
            unackedBytes = 0
        }
    }

    /** Leest berichten van de host; zonder verbinding wordt tot tien minuten opnieuw verbonden. */
    private fun readLoop(mine: Int) {
        var lost = 0L
        while (active && session == mine) {
            val source = inputs
            if (source == null) {
                val now = System.currentTimeMillis()
                // The loss time is kept across failed reconnects and reset only on success. The
                // limit is 600_000 ms.
                if (lost == 0L) lost = now
                // Na tien minuten zonder verbinding stoppen.
                if (now - lost > Wire.GIVE_UP_MS) {
                    ended = "weg"
                    state = "klaar"
                    leave()
                    return
                }
                Thread.sleep(2_000)
                // leave() or a new join may run during the sleep. This check keeps a reconnect
                // from starting after it.
                if (!active || session != mine) return
                if (runCatching { connect() }.isSuccess) lost = 0
                continue
            }
            try {
                val (type, body) = Wire.read(source)
                when (type) {
                    Wire.WELCOME -> {
                        val said = JSONObject(String(body))
                        hostName = said.optString("host")
                        title = said.optString("title")
                        hostRejoin = said.optBoolean("rejoin")
                        hostTest = said.optBoolean("testmodus")
                        hostExtra = said.optString("soort") == "extra"
                    }
                    Wire.STATE -> {
                        state = JSONObject(String(body)).optString("state", state)
                        // closing makes onAudio drop further audio and lets writeLoop send the end
                        // message.
                        if (state == "afronden") closing = true
                    }
                    Wire.BYE -> {
                        weak = false
                        ended = JSONObject(String(body)).optString("reason", "klaar")
                        state = "klaar"
                        leave() // zet `active` uit, zodat er niet opnieuw verbonden wordt
                        return
                    }
                    // Bevestiging ontslaat alles t/m die positie.
                    Wire.ACK -> if (body.size >= 8) {
                        val atPosition = Wire.position(body)
                        lastAck = System.currentTimeMillis()
                        synchronized(unacked) {
                            while (true) {
                                val head = unacked.peekFirst() ?: break
                                // Acks are cumulative. unacked is in send order, so entries are
                                // released from the head only while their 8-byte position prefix
                                // is at or below the acked position.
                                if (Wire.position(head) <= atPosition) { unackedBytes -= unacked.pollFirst().size } else break
                            }
                        }
                    }
                    Wire.WEAK -> weak = JSONObject(String(body)).optBoolean("on")
                    // Ontvang de inhoud ongewijzigd.
                    Wire.HOST_PROFILES -> if (body.size in 3..300_000) incomingProfiles.add(String(body))
                }
            } catch (e: IOException) {
                // A loop of an earlier join, failing on its closed link, leaves the new link alone.
                if (session == mine) dropConnection()
            }
        }
    }

    /** Tokenbucket voor Bluetooth; false als het pakket nu niet verstuurd kan worden. */
    private fun pace(bytes: Int, output: DataOutputStream): Boolean {
        var lastAsk = System.currentTimeMillis()
        // Stops pacing as soon as this output is replaced or cleared by dropConnection or leave.
        while (active && out === output) {
            val now = System.nanoTime()
            if (tokensAt == 0L) tokensAt = now
            // The bucket refills at 10_000 bytes/s and is capped at 2_000 bytes. Each 10 ms sleep
            // adds about 100 bytes, so a 1_500-byte packet on an empty bucket waits about 150 ms.
            tokens = min(Wire.BLE_BURST_BYTES.toDouble(), tokens + (now - tokensAt) * Wire.BLE_BYTES_PER_SEC / 1e9)
            tokensAt = now
            val pending = synchronized(unacked) { unackedBytes }
            // Both limits must hold together: enough tokens, and no more than 16_000 bytes in
            // flight including this packet.
            if (tokens >= bytes && pending + bytes <= Wire.BLE_WINDOW_BYTES) { tokens -= bytes; return true }
            // Niemand luistert meer of er bevestigt niets: niet eeuwig netjes wachten.
            val nowMs = System.currentTimeMillis()
            // After false, writeLoop puts the chunk back at the front. Its next pass sees lastAck
            // over 6 s old and drops the connection.
            if (nowMs - lastAck > Wire.ACK_TIMEOUT_MS) return false
            // Te veel onbevestigd: hooguit elke seconde om een bevestiging vragen.
            val outAhead = bytes + pending > Wire.BLE_WINDOW_BYTES
            if (outAhead && nowMs - lastAsk >= 1_000) {
                // This is the same empty PING message as the keepalive. If the send fails,
                // pacing stops.
                runCatching { Wire.send(output, Wire.PING, ByteArray(0)) }.onFailure { return false }
                lastAsk = nowMs
            }
            Thread.sleep(10)
        }
        return false
    }

    private fun writeLoop(mine: Int) {
        var quiet = System.currentTimeMillis()
        while (active && session == mine) {
            val output = out
            // Only readLoop reconnects. This loop just waits for a new out.
            if (output == null) { Thread.sleep(200); continue } // bij uitval wachten op een nieuwe verbinding

            // Al zes seconden geen bevestiging: verbinding als verloren beschouwen.
            if (System.currentTimeMillis() - lastAck > Wire.ACK_TIMEOUT_MS) { dropConnection(); continue }
            // Waarschuwingen alleen bij verandering versturen.
            val now = Bewaker.actief
            // Compared by reference. connect sets sentStatus to null, so each new connection gets
            // the current warnings again.
            if (now !== sentStatus) {
                val warnings = JSONArray(now.map { w ->
                    JSONObject().put("soort", w.soort)
                        .put("minuten", w.minuten ?: JSONObject.NULL)
                })
                if (runCatching { Wire.send(output, Wire.STATUS, JSONObject().put("warnings", warnings)) }.isSuccess) {
                    sentStatus = now
                }
            }
            val chunk = queue.pollFirst(500, TimeUnit.MILLISECONDS)
            // Op Bluetooth de verzendsnelheid begrenzen.
            if (chunk != null && Wire.bluetooth(code) && !pace(chunk.size, output)) {
                // Put back at the front so packet order is kept for the next connection.
                queue.offerFirst(chunk) // gaat mee naar een volgende verbinding
                continue
            }
            try {
                if (chunk != null) {
                    Wire.send(output, Wire.AUDIO, chunk)
                    // unacked holds at most hold packets. Beyond that, the oldest is forgotten
                    // without an ack and will not be resent after a drop.
                    synchronized(unacked) { unacked.addLast(chunk); unackedBytes += chunk.size; if (unacked.size > hold) { unackedBytes -= unacked.pollFirst().size } } // verdwijnt pas na bevestiging
                    quiet = System.currentTimeMillis()
                } else if (closing && !doneSent && queue.isEmpty() && synchronized(unacked) { unacked.isEmpty() }) {
                    // Afronden: pas als alles verstuurd en bevestigd is, het einde melden.
                    Wire.send(output, Wire.DONE, ByteArray(0))
                    doneSent = true
                } else if (System.currentTimeMillis() - quiet > 2_000) {
                    // Sent when nothing has gone out for 2 s.
                    Wire.send(output, Wire.PING, ByteArray(0)) // keepalive
                    quiet = System.currentTimeMillis()
                }
            } catch (e: IOException) {
                // A failed send never reaches unacked, so the chunk is put back here instead.
                if (chunk != null) queue.offerFirst(chunk) // geen audio kwijt
                if (session == mine) dropConnection() // readLoop verbindt opnieuw
            }
        }
    }
}
