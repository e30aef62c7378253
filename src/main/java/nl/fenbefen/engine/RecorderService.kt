/*
 * Runs a microphone recording as a foreground service. ACTION_START brings the service to the
 * foreground, takes a timed partial wake lock, resets the shared Recorder state and starts two
 * threads. The recording thread reads 16 kHz mono 16-bit PCM in 100 ms blocks and reports the
 * level and elapsed time. It passes every block to Recorder.sink and, when not paused, writes the
 * block to a WAV file. The watcher thread checks with Bewaker, renews the wake lock and stops the
 * recording on an error. Stopping always ends in the recording thread, which releases the
 * microphone, wakes waiters on Recorder.done and stops the service.
 */
package nl.fenbefen.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.File
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Voorgrondtaak voor de opname. Zo blijft de opname ook bij gesloten scherm
 * doorlopen.
 */
class RecorderService : Service() {

    companion object {
        const val ACTION_START = "nl.fenbefen.START"
        const val ACTION_STOP = "nl.fenbefen.STOP"

        const val EXTRA_PATH = "path"
        const val EXTRA_TEXT = "text"

        private const val CHANNEL = "opname"
        private const val NOTIFICATION_ID = 4711

        /** Hoe vaak de bewaker controleert. */
        private const val CHECK_MS = 15_000L

        /** Hoe lang de opname het toestel wakker mag houden. */
        private const val WAKE_MS = 30 * 60 * 1000L
    }

    private var thread: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {

            // Stopping is cooperative: both threads check Recorder.running on their next pass, so
            // the recording thread first finishes its current read of at most about 100 ms.
            ACTION_STOP -> Recorder.running = false

            ACTION_START -> start(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TEXT))

        }
        // The system will not restart the service after killing it, so a start only comes from an
        // explicit intent.
        return START_NOT_STICKY
    }

    /**
     * Start de opname en houd die wakker terwijl het scherm dicht is.
     */
    private fun start(path: String?, text: String?) {
        // A start while the recording thread is alive is ignored, so the running recording keeps
        // its path and state.
        if (Recorder.threadAlive) return

        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(text),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else 0
        )

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fenbefen:opname")
        // Without reference counting, each renewal in bewaak resets the timeout instead of adding
        // a hold, and one release ends it.
        lock.setReferenceCounted(false)
        // Een beperkte tijd, zodat een vastgelopen opname het toestel niet
        // eindeloog wakker houdt. Wordt op de bewaaktijd verlengd.
        lock.acquire(WAKE_MS)
        wakeLock = lock

        // threadAlive is set here rather than inside the thread, so a second start that arrives
        // right after this one is already rejected.
        Recorder.path = path
        Recorder.error = null
        Recorder.paused = false
        Recorder.elapsedMs = 0
        Recorder.samples = 0
        Recorder.running = true
        Recorder.threadAlive = true

        thread = Thread({ loop(path?.let { File(it) }) }, "fenbefen-opname").also { it.start() }

        // Een aparte bewaker, die de opname stopt zodra de controle een fout meldt.
        Thread({ bewaak(path?.let { File(it) }) }, "fenbefen-bewaker").start()
    }

    /**
     * Controleert tijdens de opname regelmatig de toestand, verlengt de
     * wakelock en stopt de opname als de controle een fout oplevert.
     */
    private fun bewaak(file: File?) {
        Bewaker.reset(this)
        // The first check comes after 3 s, and later checks every CHECK_MS, i.e. 15 s.
        var wacht = 3000L

        while (Recorder.running) {
            try {
                Thread.sleep(wacht)
            } catch (e: InterruptedException) {
                return
            }

            // This re-check after the sleep skips the check and the renewal for a recording that
            // stopped during the wait.
            if (!Recorder.running) break

            // The lock is renewed to 30 minutes every 15 s, so it only lapses once this thread
            // stops.
            wakeLock?.let { if (it.isHeld) it.acquire(WAKE_MS) }

            // A non-null result is treated as error text and stops the recording. An exception is
            // only logged, and the recording continues.
            runCatching { Bewaker.controleer(this, file, GroupHost.trackCount()) }
                .onFailure { Log.w("FenbefenBewaker", "meten mislukt: ${it.message}") }
                .getOrNull()
                ?.let {
                    Recorder.error = it
                    Recorder.running = false
                }

            wacht = CHECK_MS
        }
    }

    private fun loop(file: File?) {
        val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)

        var audioRecord: AudioRecord? = null
        var writer: WavWriter? = null

        try {
            // The buffer is at least 12800 bytes. At 16000 samples/s × 2 bytes, that is 32000
            // bytes per second, so 0.4 s.
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minimum, 12800) // ongeveer 400 ms
            )

            // A microphone that cannot be opened leaves the state uninitialized. The throw sends
            // that case to the catch, so the error is set and cleanup still runs.
            if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("Microfoon niet beschikbaar")
            }

            // With no path nothing is written, but the sink and listener still receive the audio.
            writer = file?.let { WavWriter(it) }

            val buffer = ShortArray(1600) // 100 ms
            audioRecord.startRecording()

            // Laat de bewaker de microfoonsessie volgen.
            runCatching { Bewaker.volgMicrofoon(this, audioRecord.audioSessionId) }

            var sinceFlush = 0
            var recorded = 0L // ook tijdens pauze, zodat de sink de tijdlijn houdt

            while (Recorder.running) {
                val read = audioRecord.read(buffer, 0, buffer.size)
                // A read of zero is skipped, and the loop keeps checking running. A negative error
                // code ends the recording with that error.
                if (read < 0) throw IllegalStateException("Microfoon gaf fout $read")
                if (read == 0) continue

                var sum = 0.0
                for (i in 0 until read) {
                    val sample = buffer[i].toDouble()
                    sum += sample * sample
                }
                // The RMS of the block is scaled to 0..1. For example, a constant amplitude of
                // 16384 gives a level of 0.5.
                Recorder.level = (sqrt(sum / read) / 32768.0).toFloat()

                // De direct-verwerker krijgt het geluid altijd, ook tijdens pauze.
                Recorder.sink?.invoke(buffer, read, recorded)
                // The sink gets the position of the block's first sample, counted over all reads
                // including pauses.
                recorded += read

                if (!Recorder.paused) {
                    writer?.write(buffer, read)

                    // The header is flushed every 50 written blocks, which is 5 s of non-paused
                    // audio.
                    if (++sinceFlush >= 50) {
                        sinceFlush = 0
                        writer?.flushHeader()
                    }

                    Recorder.samples += read
                    // For example, 48000 samples gives 3000 ms. The value does not advance during
                    // a pause.
                    Recorder.elapsedMs = Recorder.samples * 1000 / SAMPLE_RATE
                }

                Recorder.listener?.invoke(Recorder.level, Recorder.elapsedMs, Recorder.paused)
            }
        } catch (t: Throwable) {
            // Every failure becomes the error text, and the cleanup below runs either way.
            Recorder.error = t.message ?: t.toString()
        }

        Bewaker.stopMicrofoon(this)
        // Each release step is wrapped separately, so one failure does not skip the rest.
        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        runCatching { writer?.close() }

        // Clearing running here also ends the watcher thread after an error.
        Recorder.running = false
        Recorder.level = 0f
        // threadAlive is cleared before notifying, so a woken waiter sees the thread finished and
        // a new start is accepted.
        Recorder.threadAlive = false

        synchronized(Recorder.done) { Recorder.done.notifyAll() }

        Bewaker.reset(this)
        Recorder.error?.let { fout -> runCatching { Bewaker.meldGestopt(this, fout) } }

        // The lock is only released if still held, because the timed hold may already have
        // expired.
        wakeLock?.let { if (it.isHeld) it.release() }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()

        // This callback runs last, with the error text or null.
        runCatching { Recorder.onEnded?.invoke(Recorder.error) }
    }

    private fun notification(text: String?): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Opname", NotificationManager.IMPORTANCE_LOW)
        )

        // Tapping the notification opens the app's launch activity. Without one, the notification
        // has no content intent.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }

        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Fenbefen neemt op")
            .setContentText(text ?: "De opname wordt alleen op dit toestel opgeslagen.")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    /**
     * Binding is refused, so the service is driven only by intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
