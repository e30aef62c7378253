package nl.fenbefen.engine

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File

/**
 * De bewaker: volgt het toestel tijdens een opname (opslag, maximale lengte,
 * batterij, warmte en het overnemen van de microfoon).
 *
 * De actieve waarschuwingen gaan als lijst naar buiten via `onChange` en worden
 * hier zelf als notificatie gemeld. Er wordt onthouden wat al gemeld is, zodat een
 * waarschuwing pas opnieuw verschijnt als hij ernstiger wordt.
 */
object Bewaker {
    /** Onder deze vrije ruimte stopt de opname. */
    const val NOODSTOP_BYTES = 150L * 1024 * 1024

    /** Maximale hoeveelheid audiodata in bytes. */
    const val MAX_DATA_BYTES = 2_147_483_603L

    /** Bij tien minuten of minder resterend volgt een waarschuwing. */
    const val VOORUIT_MIN = 10

    private const val BATTERIJ_VENSTER_MS = 30L * 60 * 1000
    private const val BYTES_PER_SEC = 32_000L          // per spoor
    /**
     * Kept apart from the ids 4800 to 4805 that id() gives to warning kinds, so the stop notice
     * never replaces a warning.
     */
    private const val GESTOPT_ID = 4810
    private const val KANAAL = "waarschuwing"

    /**
     * Read and written from the microphone callback thread as well as the recording thread.
     */
    @Volatile
    var onChange: ((List<Waarschuwing>) -> Unit)? = null

    @Volatile
    var actief: List<Waarschuwing> = emptyList()
        private set

    /** (tijdstip ms, batterij%) over de laatste batterij-controles. */
    private val batterij = ArrayDeque<Pair<Long, Int>>()
    /** Ernst per soort waarover het laatst gemeld is: 1 = gewaarschuwd, 2 = ernstig. */
    private val gemeld = HashMap<String, Int>()

    /**
     * A null minuten means there is no time estimate. Zero or less is shown as under a minute.
     */
    data class Waarschuwing(val soort: String, val minuten: Int?) {
        fun toMap() = mapOf("soort" to soort, "minuten" to minuten)
    }

    @Synchronized
    fun reset(ctx: Context?) {
        batterij.clear()
        microfoonOvergenomen = false
        // Only kinds that were announced have a notification to cancel. Without a context they are
        // forgotten but stay visible.
        if (ctx != null) gemeld.keys.forEach { cancel(ctx, it) }
        gemeld.clear()
        zet(emptyList())
    }

    /**
     * Controleer opslag, lengte, batterij, warmte en microfoon. Geeft een bericht
     * terug zodra de opname moet stoppen, anders null.
     */
    @Synchronized
    fun controleer(ctx: Context, bestand: File?, sporen: Int): String? {
        val lijst = mutableListOf<Waarschuwing>()
        var stop: String? = null

        // Opslag: vrije ruimte op het volume van het opnamebestand.
        if (bestand != null) {
            // A StatFs failure becomes null. A file with no parent is measured on its own path.
            val vrij = runCatching {
                StatFs(bestand.parentFile?.path ?: bestand.path).availableBytes
            }.getOrNull()
            if (vrij == null) {
                // Onleesbare vrije ruimte geeft geen waarschuwing.
            } else if (vrij < NOODSTOP_BYTES) {
                stop = "Opslag vol. De opname is gestopt; alles tot dit moment is bewaard."
            } else {
                // Example: one track with 150 MiB plus 19_200_000 bytes free gives 600 s, which is
                // 10 min, so a warning is shown.
                val secs = (vrij - NOODSTOP_BYTES) / (sporen * BYTES_PER_SEC)
                val min = (secs / 60).toInt()
                if (min <= VOORUIT_MIN) lijst += Waarschuwing("opslag", min.coerceAtLeast(0))
            }

            // Lengte: resterende ruimte tot de maximale hoeveelheid audiodata.
            val dataPcm = Recorder.samples * 2
            val resterend = MAX_DATA_BYTES - dataPcm
            // 960_000 bytes is 30 s at 32_000 B/s. A storage stop found earlier keeps its own
            // message.
            if (resterend < 960_000L) {
                if (stop == null) stop = "Maximale lengte bereikt. De opname is gestopt; alles is bewaard."
            } else {
                // Uses the single-track rate whatever sporen is. At this rate MAX_DATA_BYTES lasts
                // about 67_108 s, roughly 18.6 h.
                val min = (resterend / BYTES_PER_SEC / 60).toInt()
                if (min <= VOORUIT_MIN) lijst += Waarschuwing("lengte", min)
            }
        }

        // Batterij.
        batterij(ctx)?.let { lijst += it }

        // Warmte.
        warmte(ctx)?.let { lijst += it }

        // Microfoon.
        if (microfoonOvergenomen) lijst += Waarschuwing("microfoon", null)

        // zet runs first so listeners see the new list before any notification is posted.
        zet(lijst)
        meld(ctx, lijst)
        return stop
    }

    // Microfoonbewaking: volgt of Android onze microfoonstroom dempt.
    @Volatile
    internal var microfoonOvergenomen = false
    private var micCallback: AudioManager.AudioRecordingCallback? = null

    /**
     * Begin met het volgen van dempingen van de microfoonstroom van de gegeven
     * audiosessie (alleen Android 10+).
     */
    fun volgMicrofoon(ctx: Context, sessie: Int) {
        if (Build.VERSION.SDK_INT < 29) return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val cb = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                    // Changes to other sessions are ignored. If our session is missing, the last
                    // state stays.
                    val mijn = configs.firstOrNull { it.clientAudioSessionId == sessie } ?: return
                    // Only a real change starts a check, so repeated callbacks with the same state
                    // cost nothing.
                    if (mijn.isClientSilenced != microfoonOvergenomen) {
                        microfoonOvergenomen = mijn.isClientSilenced
                        // Buiten de main thread controleren.
                        Thread { controleerAlleenMicrofoon(ctx) }.start()
                    }
                }
            }
        // Callbacks arrive on the main thread. That is why the synchronized check runs on a
        // separate thread.
        am.registerAudioRecordingCallback(cb, Handler(Looper.getMainLooper()))
        micCallback = cb
    }

    /** Stop het volgen van de microfoonstroom. */
    fun stopMicrofoon(ctx: Context) {
        val cb = micCallback ?: return
        // Cleared before unregistering, so a second call returns at once even if unregistering
        // throws.
        micCallback = null
        runCatching {
            (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .unregisterAudioRecordingCallback(cb)
        }
    }

    /**
     * Werkt alleen de microfoonwaarschuwing bij; de overige actieve
     * waarschuwingen blijven staan.
     */
    @Synchronized
    internal fun controleerAlleenMicrofoon(ctx: Context) {
        // Drops only the old microphone entry and keeps the warnings from the last full check.
        val lijst = actief
            .filterNot { it.soort == "microfoon" }
            .toMutableList()
        if (microfoonOvergenomen) lijst += Waarschuwing("microfoon", null)
        zet(lijst)
        meld(ctx, lijst)
    }

    private fun zet(lijst: List<Waarschuwing>) {
        // Data class equality means an unchanged list does not call onChange.
        if (lijst == actief) return
        actief = lijst
        onChange?.invoke(lijst)
    }

    /**
     * Schat de resterende batterijduur uit een rollend venster van metingen.
     * Tijdens het laden wordt het venster gewist en volgt geen waarschuwing.
     */
    private fun batterij(ctx: Context): Waarschuwing? {
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        // At least 1, so a reported scale of 0 cannot divide by zero.
        val schaal = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        val niveau = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        if (niveau < 0) return null
        // Example: level 50 on scale 200 gives 25 percent.
        val nu = niveau * 100 / schaal
        // While charging the history is dropped, so after unplugging the estimate starts over.
        if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) {
            batterij.clear()
            return null
        }

        val nuMs = System.currentTimeMillis()
        batterij += nuMs to nu
        // Never drops below two entries, so the oldest one kept can be older than the window.
        while (batterij.size > 2 && nuMs - batterij.first().first > BATTERIJ_VENSTER_MS) {
            batterij.removeFirst()
        }

        // Resterende minuten, omgerekend uit het gemiddelde verloop in het venster.
        // Zonder voldoende daling valt er geen schatting te maken.
        val (t0, p0) = batterij.first()
        val verlies = p0 - nu
        // Example: 40 to 30 percent over 20 min gives (29 * 20) / 10 = 58 min. The minus one
        // treats 1 percent as empty.
        val minuten = if (verlies >= 2 && nuMs > t0) {
            (((nu - 1) * ((nuMs - t0) / 60_000.0)) / verlies).toInt()
        } else null

        return when {
            minuten != null && minuten <= VOORUIT_MIN ->
                Waarschuwing("batterij", minuten.coerceAtLeast(0))
            // No usable trend but 5 percent or less still warns, without minutes.
            minuten == null && nu <= 5 -> Waarschuwing("batterij", null)
            else -> null
        }
    }

    /**
     * Waarschuwt als het toestel te warm is (Android 10+) of, op Android 11+,
     * binnen een minuut te warm dreigt te worden.
     */
    private fun warmte(ctx: Context): Waarschuwing? {
        if (Build.VERSION.SDK_INT < 29) return null
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) {
            return Waarschuwing("warmte", null)
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // Forecast 60 s ahead, the furthest Android forecasts. A value of 1.0 or more means
            // SEVERE throttling is expected. NaN means no forecast is available.
            val hoofdruimte = pm.getThermalHeadroom(60)
            if (!hoofdruimte.isNaN() && hoofdruimte >= 1.0f) {
                return Waarschuwing("warmte", 1)
            }
        }
        return null
    }

    /**
     * Kondigt de waarschuwingen die nieuw zijn of in ernst toenemen aan als
     * notificatie, en trekt de notificaties in van waarschuwingen die verdwenen zijn.
     */
    private fun meld(ctx: Context, lijst: List<Waarschuwing>) {
        val nu = lijst.associateBy { it.soort }
        // A kind that disappears is forgotten, so if it returns it is announced again.
        gemeld.keys.toList().forEach { soort ->
            if (soort !in nu) { gemeld.remove(soort); cancel(ctx, soort) }
        }
        for (w in lijst) {
            // Ernst 2 bij drie minuten of minder, anders 1.
            val ernst = if (w.minuten != null && w.minuten <= 3) 2 else 1
            // Only a rise in severity is announced. Going from 2 back to 1 stays silent.
            if (ernst > (gemeld[w.soort] ?: 0)) { gemeld[w.soort] = ernst; notify(ctx, w) }
        }
    }

    /** Meldt dat de opname gestopt is. */
    fun meldGestopt(ctx: Context, reden: String) {
        post(ctx, GESTOPT_ID, "De opname is gestopt", reden)
    }

    private fun notify(ctx: Context, w: Waarschuwing) {
        val (titel, tekst) = tekst(ctx, w)
        post(ctx, id(w.soort), titel, tekst)
    }

    private fun post(ctx: Context, id: Int, titel: String, tekst: String) {
        // Without permission on Android 13+ nothing is shown, yet meld still records the kind as
        // announced.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Eén kanaal met hoge prioriteit, zodat een melding opvalt.
        nm.createNotificationChannel(NotificationChannel(
            KANAAL, "Waarschuwingen tijdens een opname", NotificationManager.IMPORTANCE_HIGH))
        val tik = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.let { PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val melding = NotificationCompat.Builder(ctx, KANAAL)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(titel)
            .setContentText(tekst)
            .setStyle(NotificationCompat.BigTextStyle().bigText(tekst))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(tik)
            .build()
        // A fixed id per kind means a new notice replaces the earlier one of that kind.
        nm.notify(id, melding)
    }

    private fun cancel(ctx: Context, soort: String) {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(id(soort))
    }

    // Onbekende soorten krijgen positie 5.
    private fun id(soort: String) =
        4800 + listOf("opslag", "batterij", "warmte", "lengte", "microfoon").indexOf(soort).let { if (it >= 0) it else 5 }

    /** Volledige tekst per waarschuwing, afhankelijk van het type toestel. */
    private fun tekst(ctx: Context, w: Waarschuwing): Pair<String, String> {
        val m = w.minuten
        val timing = when {
            m == null -> null
            m <= 0 -> "Nog minder dan een minuut"
            else -> "Nog ±$m min"
        }
        val naam = Toestel.naam(ctx)
        return when (w.soort) {
            "opslag" -> Pair("${timing ?: "Bijna"} opnemen",
                "De opname stopt automatisch als de opslag vol is; alles tot dan blijft bewaard.")
            "batterij" -> Pair(if (timing == null) "Batterij bijna leeg" else "$timing batterij",
                if (Toestel.chromeos(ctx)) "Sluit de Chromebook aan op de lader."
                else "Sluit de telefoon aan op de lader.")
            "lengte" -> Pair("${timing ?: "Bijna"} opnemen",
                "De opname bereikt de maximale lengte (± 18 uur). Start daarna een nieuwe opname.")
            "warmte" -> Pair(if (w.minuten == null) "De $naam is te warm" else "De $naam wordt te warm",
                "Android kan de opname stoppen. Haal het toestel uit de zon of uit de hoes.")
            else -> Pair("De microfoon is overgenomen",
                if (Toestel.chromeos(ctx))
                    "Meestal door een andere app die de microfoon gebruikt. De opname loopt door zodra de microfoon weer vrij is."
                else
                    "Meestal door een telefoongesprek. De opname loopt door zodra de microfoon weer vrij is.")
        }
    }
}
