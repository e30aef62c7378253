package nl.fenbefen.engine

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.log10
import org.json.JSONObject

/**
 * De gastheerkant van een groepsopname: neemt verbindingen van deelnemers aan, via wifi of
 * Bluetooth. De eigen microfoon is microfoon 0; elke deelnemer-microfoon wordt naar een
 * eigen wav-spoor geschreven, uitgelijnd op de klok van de opname.
 */
object GroupHost {
    @Volatile
    var active = false
        private set
    private var server: ServerSocket? = null

    /** Bluetooth-server; alleen gezet bij een bluetooth-groep. */
    private var bleServer: Ble.Server? = null
    private var bluetooth = false
    private var port = 0
    private var registration: NsdManager.RegistrationListener? = null

    @Volatile private var testMode = false
    private var nsd: NsdManager? = null
    private var code = ""
    private var hostName = ""
    private var title = ""
    private var dir = File(".")
    private var nextId = 1
    private val members = CopyOnWriteArrayList<Member>()
    private var addresses: List<String> = emptyList()
    @Volatile private var state = "wachten"
    private var pausedAt = 0L

    /** Markeringen van deelnemers, in seconden sinds de start van de opname. */
    private val marks = CopyOnWriteArrayList<Double>()

    /** Stemprofielen (JSON) die elke deelnemer bij het aanmelden krijgt; "[]" betekent geen. */
    @Volatile var profilesOut = "[]"

    /** Stemprofielen die deelnemers meesturen. */
    private val incomingProfiles = ConcurrentLinkedQueue<String>()

    /**
     * Drains the queue, so each call returns only the profiles received since the previous call.
     */
    fun takeProfiles(): List<String> = generateSequence { incomingProfiles.poll() }.toList()

    // Bij extra microfoons krijgen deelnemers een vast label in plaats van hun eigen naam.
    @Volatile
    private var extraMics = false
    fun setExtraMics(on: Boolean) {
        extraMics = on
        if (active) broadcast(Wire.WELCOME, welcome())
    }

    /** Welkomstgegevens voor wie (opnieuw) aanmeldt. */
    private fun welcome(): JSONObject = JSONObject()
        .put("host", hostName)
        .put("title", title)
        .put("rejoin", true)
        .put("testmodus", testMode)
        // "prive" of "extra": de deelnemer kent daarmee zijn eigen rol in de vergadering.
        .put("soort", if (extraMics) "extra" else "prive")

    /** Laat iedereen weten dat de testmodus aan of uit is gezet. */
    fun setTestMode(on: Boolean) {
        testMode = on
        if (active) broadcast(Wire.WELCOME, welcome())
    }

    /** Aantal microfoons dat meeneemt: elke deelnemer plus onszelf. */
    fun trackCount(): Int = if (active) members.size + 1 else 1

    // Bijhouden welke microfoon wel spraak hoort, maar die zwak binnenkrijgt.
    private val history = HashMap<Int, ArrayDeque<Float>>()  // per microfoon de laatste 240 metingen
    @Volatile private var weakId = -1                                              // -1: geen
    @Volatile private var qualityGen = 0
    private const val WEAK_DB = -55f   // onder dit niveau geldt de luidste microfoon als zwak
    internal const val SPEECH_SNR = 10f // minimaal verschil in dB boven de ruisvloer

    /**
     * A running session is stopped first. start and stop share the object lock with the member
     * lookup in serve.
     */
    @Synchronized fun start(ctx: Context, directory: String, roomCode: String, host: String, meetingTitle: String) {
        if (active) stop()
        code = roomCode
        hostName = host
        title = meetingTitle
        bluetooth = Wire.bluetooth(roomCode)
        dir = File(directory).apply { mkdirs() }
        state = "wachten"
        nextId = 1
        marks.clear()
        weakId = -1
        synchronized(history) { history.clear() }
        if (bluetooth) {
            // Geen lokaal netwerk nodig: de verbindingen lopen via Bluetooth, en
            // 'register'/'addresses' laten we leeg; die zeggen iets over het wifi-pad.
            val ble = Ble.open(ctx, roomCode, host)
            bleServer = ble
            active = true
            Thread({ acceptLoop { ble.accept() } }, "fenbefen-groep").start()
        } else {
            val s = try {
                // The fixed port 47110 is tried first, and any free port is used if it is taken.
                // The actual port is announced through NSD.
                ServerSocket(Wire.PORT)
            } catch (_: IOException) {
                ServerSocket(0)
            }
            server = s
            port = s.localPort
            addresses = localAddresses()
            active = true
            // A read that blocks for 20 s throws a SocketTimeoutException. serve treats it as an
            // IOException and disconnects the member.
            Thread({ acceptLoop { s.accept().apply { tcpNoDelay = true; soTimeout = 20000 }.let { Link.of(it) } } }, "fenbefen-groep").start()
            Multicast.aan(ctx)
            register(ctx)
        }
        // Meet voortdurend welke microfoon het slechtst te verstaan is.
        qualityGen++
        val gen = qualityGen
        // Each start bumps qualityGen, so a loop from an earlier start sees a different generation
        // and exits.
        Thread({
            runCatching { qualityLoop(gen) }.onFailure { Log.w("FenbefenGroep", "verstaan: " + it.message) }
        }, "fenbefen-groep-verstaan").start()
    }

    private fun qualityLoop(gen: Int) {
        val recent = ArrayDeque<Int>()
        while (active && gen == qualityGen) {
            Thread.sleep(250)
            if (state != "opname" || Recorder.paused || !Recorder.running) {
                recent.clear()
                setWeak(-1); continue
            }
            val now = System.currentTimeMillis()
            val mics = buildList {
                add(0 to Recorder.level)
                // Members count only when connected, not muted, and with a level younger than one
                // second.
                for (m in members) if (m.link != null && !m.muted && now - m.levelAt < 1000) add(m.id to m.level)
            }
            var grid = -1
            var db = -200f
            var snr = 0f
            var graded = false
            for ((id, live) in mics) {
                val windows = synchronized(history) { history.getOrPut(id) { ArrayDeque() } }
                // Levels are clamped at 1e-6 so silence gives -120 dB instead of negative
                // infinity.
                val rms = 20 * log10(live.coerceAtLeast(1e-6f))
                windows.addLast(rms)
                if (windows.size > 240) windows.removeFirst()          // 60 s aan metingen
                // After 40 measurements (10 s), the noise floor is the 10th-percentile level of
                // the window. With 240 measurements that is sorted index 24. Before that the floor
                // equals the current level, so the SNR is 0.
                val floor = if (windows.size >= 40) windows.sorted()[windows.size / 10] else rms
                if (rms > db) {                                        // de luidste microfoon telt
                    snr = rms - floor; graded = windows.size >= 40
                    db = rms; grid = id
                }
            }
            // A microphone only counts as weak when it is the loudest one, has a full floor
            // estimate, sits at least 10 dB above its floor, and is still below -55 dB.
            val bad = grid >= 0 && graded && snr >= SPEECH_SNR && db < WEAK_DB
            recent.addLast(if (bad) grid else -1)
            if (recent.size > 16) recent.removeFirst()
            // Tien van de laatste zestien metingen maken een microfoon zwak; onder de drie is hij het niet meer.
            val votes = HashMap<Int, Int>()
            for (v in recent) if (v >= 0) votes[v] = (votes[v] ?: 0) + 1
            val top = votes.maxByOrNull { it.value }
            when {
                (top?.value ?: 0) >= 10 -> setWeak(top!!.key)
                weakId >= 0 && (votes[weakId] ?: 0) < 3 -> setWeak(-1)
            }
        }
        // Only the loop of the current generation clears weakId. Otherwise a stale loop could undo
        // the state of a newer session.
        if (gen == qualityGen) setWeak(-1)
    }

    private fun setWeak(id: Int) {
        if (id == weakId) return
        val old = weakId
        weakId = id
        if (id >= 0) Log.i("FenbefenGroep", "slecht verstaan: microfoon $id")
        // The streams are taken now, so the on/off messages reach whoever held each id at the time
        // of the change. Sending through outbox keeps them in order with the other messages.
        val oldOut = members.firstOrNull { it.id == old }?.out
        val newOut = members.firstOrNull { it.id == id }?.out
        outbox.execute {
            if (oldOut != null) runCatching { Wire.send(oldOut, Wire.WEAK, JSONObject().put("on", false)) }
            if (newOut != null) runCatching { Wire.send(newOut, Wire.WEAK, JSONObject().put("on", true)) }
        }
    }

    /** Huidige staat voor de deelnemerslijst in de app. */
    fun info(): Map<String, Any?> = mapOf(
        "active" to active,
        "code" to code,
        "transport" to if (bluetooth) "bluetooth" else "wifi",
        "port" to port,
        // via Bluetooth lopen de verbindingen zonder adres
        "addresses" to if (bluetooth) emptyList<String>() else addresses,
        "state" to state,
        "members" to members.map { member -> mapOf(
            "id" to member.id,
            "name" to member.name,
            "name2" to member.name2,
            "connected" to (member.link != null),
            "muted" to member.muted,
            "level" to if (member.muted) 0f else member.level,
            "warnings" to member.warnings,
            "path" to member.path,
        ) },
        "marks" to marks.toList(),
        // Microfoon die nu slecht te verstaan is; -1 als er geen is.
        "weak" to weakId,
    )

    fun rename(host: String, meetingTitle: String) {
        hostName = host
        title = meetingTitle
        bleServer?.rename(host)
        broadcast(Wire.WELCOME, welcome())
    }

    fun setState(next: String) {
        // Na een pauze schuiven de offsets op met de pauzeduur, zodat het geluid van deelnemers
        // op de opnameklok blijft passen.
        val now = System.nanoTime()
        val previous = state
        if (next == "pauze") pausedAt = now
        else if (next == "opname" && previous == "pauze") {
            // Multiply before dividing to keep precision. A 2.5 s pause is 2_500_000_000 ns *
            // 16000 / 1e9 = 40000 samples taken off each offset. A null offset stays null.
            val stilteSamples = (now - pausedAt) * SAMPLE_RATE / 1_000_000_000L
            for (member in members) synchronized(member) {
                member.offset = member.offset?.minus(stilteSamples)
            }
        } else if (next == "opname") {
            // Nieuwe opname: de offsets worden opnieuw bepaald.
            for (member in members) synchronized(member) { member.offset = null }
        }
        state = next
        broadcast(Wire.STATE, JSONObject().put("state", next))
    }

    /** Verstuurt één bericht aan iedereen, via de berichtendraad. */
    private fun broadcast(type: Int, message: JSONObject) {
        // The streams are captured when called. Members who connect afterwards get the current
        // state from welcome() when they join.
        val streams = members.mapNotNull { it.out }
        outbox.execute {
            for (stream in streams) runCatching { Wire.send(stream, type, message) }
        }
    }

    @Synchronized fun stop(): List<Map<String, Any?>> {
        if (!active) return emptyList()
        state = "afronden"
        // done is reset so that only acknowledgements sent during this finishing round count.
        for (member in members) member.done = false
        // Deelnemers laten weten dat we afronden en hooguit 10 s wachten tot ze klaar zijn.
        broadcast(Wire.STATE, JSONObject().put("state", "afronden"))
        val deadline = System.currentTimeMillis() + 10_000
        // Only members that are still connected are awaited, for at most 10 s.
        while (System.currentTimeMillis() < deadline && members.any { it.link != null && !it.done }) Thread.sleep(100)
        state = "klaar"
        // Iedereen tegelijk afscheid sturen, elk op een eigen draad.
        val send = JSONObject().put("reason", "klaar")
        val calls = members.mapNotNull { member -> member.out }.map { out ->
            Thread({ runCatching { Wire.send(out, Wire.BYE, send) } }, "fenbefen-groep-afscheid").apply { start() }
        }
        calls.forEach { it.join(2000) }
        if (members.isNotEmpty()) Thread.sleep(600)
        // active is cleared before the sockets close. acceptLoop then stops on the resulting
        // IOException, and the serve loops end after their next read.
        active = false
        runCatching { server?.close() }
        bleServer?.close()
        server = null
        bleServer = null
        unregister()
        Multicast.uit()
        val length = Recorder.samples
        return members.mapNotNull { member ->
            member.link?.close()
            synchronized(member) {
                member.decoder?.release()
                member.decoder = null
                val written = member.wav.dataBytes / 2
                // Tracks shorter than the recording are padded with silence so all tracks have the
                // same length. An empty track is deleted and left out of the result.
                if (written in 1..<length) member.wav.writeZeros(length - written)
                member.wav.close()
                if (written == 0L) { File(member.path).delete(); null }
                else mapOf("id" to member.id, "name" to member.name, "name2" to member.name2, "path" to member.path)
            }
        }.also { members.clear() }
    }

    private fun acceptLoop(accept: () -> Link) {
        while (active) {
            val client = try {
                accept()
            } catch (_: IOException) {
                return // de server is afgesloten
            }
            Thread({ serve(client) }, "fenbefen-deelnemer").start()
        }
    }

    /** Behandelt één deelnemerverbinding: aanmelden, daarna geluid en berichten. */
    private fun serve(client: Link) {
        var current: Member? = null
        try {
            val input = DataInputStream(client.input.buffered())
            val out = DataOutputStream(client.output.buffered())
            // The first message must be type 20, the encryption handshake. A client that opens
            // with type 1 gets the reason "versie" before the connection is closed.
            val (type, body) = Wire.read(input)
            if (type != GroupCrypto.KEY) {
                if (type == Wire.HELLO) Wire.send(out, Wire.BYE, JSONObject().put("reason", "versie"))
                client.close()
                return
            }
            // Versleutelde verbinding opzetten met de groepscode.
            GroupCrypto.host(out, input, body, code)
            val (helloType, hello) = Wire.read(input)
            if (helloType != Wire.HELLO) { client.close(); return }
            val info = JSONObject(String(hello))
            // The room code is checked inside the encrypted channel. A mismatch gets the reason
            // "code".
            if (info.optString("code") != code) {
                Wire.send(out, Wire.BYE, JSONObject().put("reason", "code"))
                client.close()
                return
            }
            val key = info.optString("key")
            // Names are trimmed and cut to 40 characters, and an empty name becomes "Deelnemer".
            val who = info.optString("name").trim().take(40).ifEmpty { "Deelnemer" }
            // Een bekende sleutel krijgt zijn eigen spoor terug; anders komt er een nieuwe deelnemer bij.
            current = synchronized(this) {
                members.firstOrNull { it.key == key } ?: run {
                    val id = nextId++
                    val label = if (extraMics) "Extra microfoon $id" else who
                    // The timestamp keeps a new session's file from overwriting an older file with
                    // the same id.
                    val path = File(dir, "deelnemer-$id-${System.currentTimeMillis()}.wav").path
                    Member(id, key, label, path).also { members.add(it) }
                }
            }
            val member = current
            member.name2 = if (extraMics) "" else info.optString("name2").trim().take(40)
            synchronized(member) {
                // Bij een verse start opnieuw uitlijnen en de decoder vervangen.
                if (info.optBoolean("fresh")) { member.offset = null
                    member.decoder?.release(); member.decoder = null }
                if (info.optString("codec") == "opus" && member.decoder == null) member.decoder = Opus.Decoder()
            }
            // Een oudere verbinding van dezelfde deelnemer sluiten.
            member.link?.takeIf { it != client }?.close()
            member.link = client
            member.out = out
            member.muted = info.optBoolean("muted")
            Wire.send(out, Wire.WELCOME, welcome())
            Wire.send(out, Wire.STATE, JSONObject().put("state", state))
            // Stemprofielen van de gastheer meesturen, als die er zijn.
            profilesOut.takeIf { it != "[]" }?.let { Wire.send(out, Wire.HOST_PROFILES, it.toByteArray()) }
            var acknowledged = -1L
            var lastAck = 0L
            while (active) {
                val (kind, payload) = Wire.read(input)
                when (kind) {
                    // acknowledged is the highest position seen, including chunks that audio drops
                    // as too short.
                    Wire.AUDIO -> if (payload.size >= 8) {
                        audio(member, payload)
                        acknowledged = maxOf(acknowledged, Wire.position(payload))
                    }
                    Wire.MUTE -> member.muted = payload.isNotEmpty() && payload[0].toInt() != 0
                    Wire.MARK -> if (state == "opname" && Recorder.running && !Recorder.paused)
                        // Marks are recorded only during active recording, converted from 16 kHz
                        // samples to seconds.
                        marks.add(Recorder.samples.toDouble() / SAMPLE_RATE)
                    // Profiles of 3 to 300000 bytes are queued; anything else is ignored.
                    Wire.PROFILES -> if (payload.size in 3..<300_001) {
                        incomingProfiles.add(String(payload))
                    }
                    Wire.STATUS -> {
                        // At most 8 warnings are kept, each "soort" cut to 20 characters. A
                        // malformed message keeps the previous list.
                        member.warnings = runCatching {
                            val arr = JSONObject(String(payload)).getJSONArray("warnings")
                            (0..<arr.length().coerceAtMost(8)).map { i ->
                                val o = arr.getJSONObject(i)
                                mapOf(
                                    "soort" to o.optString("soort").take(20),
                                    "minuten" to if (o.isNull("minuten")) null else o.optInt("minuten"),
                                )
                            }
                        }.getOrDefault(member.warnings)
                    }
                    Wire.DONE -> member.done = true
                }
                // Hooguit eens per seconde bevestigen tot welke positie het geluid binnen is.
                val now = System.currentTimeMillis()
                // Acknowledgements only go out after a message arrives, so a silent connection
                // gets none.
                if (now - lastAck >= 1000) {
                    Wire.send(out, Wire.ACK, ByteBuffer.allocate(8).putLong(acknowledged).array())
                    lastAck = now
                }
            }
            // Alleen loskoppelen als deze verbinding niet al door een nieuwere is vervangen.
            if (member.link == client) { member.link = null; member.out = null; member.level = 0f }
            client.close()
        } catch (_: IOException) {
            val member = current
            if (member != null && member.link == client) { member.link = null; member.out = null; member.level = 0f }
            client.close()
        } catch (e: Throwable) {
            Log.w("FenbefenGroep", "deelnemer: ${e.message}")
            val member = current
            if (member != null && member.link == client) { member.link = null; member.out = null; member.level = 0f }
            client.close()
        }
    }

    /** Decodeert zo nodig en plaatst het geluid op de klok van de opname. */
    private fun audio(m: Member, body: ByteArray) {
        if (body.size < 9) return // positie (8 bytes) plus minstens één byte geluid
        val position = Wire.position(body)
        synchronized(m) {
            val decoder = m.decoder
            if (decoder == null) place(m, position, body, 8, body.size - 8)
            else decoder.decode(position, body.copyOfRange(8, body.size)) { pos, pcm -> place(m, pos, pcm, 0, pcm.size) }
        }
    }

    private fun place(m: Member, position: Long, pcm: ByteArray, start: Int, byteCount: Int) {
        val length = byteCount / 2
        if (length == 0) return
        // The level is updated in every state, so the participant list shows levels even when
        // nothing is written.
        m.level = Wire.rms(pcm, start, byteCount)
        m.levelAt = System.currentTimeMillis()
        val stopping = state == "afronden"
        if (!(stopping || (state == "opname" && !Recorder.paused && Recorder.running))) return
        val end = Recorder.samples
        // The first chunk after a reset sets the offset so that its last sample lands exactly at
        // the current end of the recording. For example, end 160000, position 48000 and length 320
        // give offset 111680, so target is 159680.
        val offset = m.offset ?: if (stopping) return else (end - position - length).also { m.offset = it }
        var target = position + offset
        // A participant more than 4000 samples (0.25 s at 16 kHz) ahead of the recording is pulled
        // back to the end, and the offset is lowered by the same amount so later chunks follow.
        if (target > end + 4000) {
            if (stopping) return
            m.offset = offset - (target - end) // loopt de deelnemer voor, dan de offset bijstellen
            target = end
        }
        // bij afronden niet voorbij het einde van de opname schrijven
        val count = if (stopping) minOf(length.toLong(), end - target).toInt() else length
        if (count <= 0) return
        val written = m.wav.dataBytes / 2
        // A gap between the track's end and the target is filled with silence, so positions stay
        // on the recording clock.
        if (target > written) m.wav.writeZeros(target - written)
        // Alleen wat nog niet geschreven is; al geschreven samples worden niet overschreven
        val skip = (written - target).coerceIn(0, count.toLong()).toInt()
        if (skip < count) m.wav.writeBytes(pcm, start + skip * 2, (count - skip) * 2)
        // The WAV header is rewritten every 50 chunks.
        m.chunks++
        if (m.chunks % 50 == 0) m.wav.flushHeader()
    }

    private fun register(ctx: Context) {
        val manager = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
        val info = NsdServiceInfo().apply {
            serviceName = "${Wire.SERVICE_PREFIX}$code"
            serviceType = Wire.SERVICE_TYPE
            port = this@GroupHost.port
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) {
                Log.w("FenbefenGroep", "aanmelden op het netwerk mislukt: $error")
            }

            override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) {}
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
        }
        // Manager and listener are kept only when registration did not throw. Otherwise unregister
        // has nothing to undo.
        runCatching { manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }.onSuccess {
            nsd = manager
            registration = listener
        }
    }

    private fun unregister() {
        registration?.let { runCatching { nsd?.unregisterService(it) } }
        registration = null
        nsd = null
    }

    /**
     * Returns the site-local IPv4 addresses of interfaces that are up and not loopback, or an
     * empty list on any failure.
     */
    private fun localAddresses(): List<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces()).filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
            .mapNotNull { it.hostAddress }
    }.getOrDefault(emptyList())

    /** Eén draad voor uitgaande berichten, zodat ze op volgorde blijven. */
    private val outbox = Executors.newSingleThreadExecutor { Thread(it, "fenbefen-groep-berichten") }

    class Member(val id: Int, val key: String, val name: String, val path: String) {
        @Volatile
        var link: Link? = null

        /** Uitgaande stroom naar de deelnemer; null als die niet verbonden is. */
        @Volatile
        var out: DataOutputStream? = null

        @Volatile
        var muted = false

        @Volatile
        var level = 0f

        /** Wanneer het laatste geluid binnenkwam; ouder dan een seconde telt niet mee bij het verstaan. */
        @Volatile var levelAt = 0L

        /** De deelnemer meldde dat hij klaar is met afronden. */
        @Volatile
        var done = false

        @Volatile var warnings: List<Map<String, Any?>> = emptyList()
        @Volatile var name2 = ""   // tweede naam; leeg bij extra microfoons
        /**
         * Read and written only while holding the member's lock.
         */
        var offset: Long? = null  // samples; verschil tussen de opnameklok en de klok van de deelnemer

        /** Opus-decoder; null bij onbewerkt PCM. */
        var decoder: Opus.Decoder? = null

        var chunks = 0
        val wav = WavWriter(File(path))
    }
}
