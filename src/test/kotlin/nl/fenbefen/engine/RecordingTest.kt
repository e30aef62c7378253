/*
 * Tests recording and its helpers through AndroidHost, with a WAV file fed in as the microphone.
 * It covers starting, pausing and stopping with RecorderService, Bewaker warnings for battery,
 * heat and maximum length, and repairWavHeader. It also covers levelling in copyFiles and
 * NoiseFloor, WorkService's notification and wake lock, and the update FileProvider. Recorder is a
 * shared object, so @After asks it to stop and waits for its thread, and the Bewaker test resets
 * Recorder.samples itself.
 */
package nl.fenbefen.engine

import android.app.NotificationManager
import android.net.Uri
import android.os.PowerManager
import androidx.core.content.FileProvider
import nl.fenbefen.engine.Sounds.LOW
import nl.fenbefen.engine.Sounds.Part
import nl.fenbefen.example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule val dir = TemporaryFolder()

    @After
    fun stopRecording() {
        // Clearing running asks the recording thread to end; the loop waits until it has.
        Recorder.running = false
        while (Recorder.threadAlive) Thread.sleep(10)
    }

    @Test
    fun recordPauseAndStop() {
        val mic = Sounds.wav(dir.newFile("mic.wav"), Part(10.0, LOW, 0.5))
        val host = AndroidHost(mic)
        val path = dir.root.path + "/rec.wav"
        host.call("startRecording", path, null)
        host.runUntil { Recorder.elapsedMs >= 1000 }
        assertEquals(true, (host.call("statusSnapshot") as Map<*, *>)["running"])
        // A running recording keeps RecorderService running.
        assertTrue(host.running(RecorderService::class.java))
        host.call("setPaused", true)
        val paused = Recorder.elapsedMs
        // Waits for five paused onRecording events so that time passes while paused; elapsed time
        // may grow by at most 100 ms.
        host.runUntil { host.events.count { it.first == "onRecording" && it.second["paused"] == true } >= 5 }
        assertTrue(Recorder.elapsedMs - paused <= 100)
        host.call("setPaused", false)
        // After resuming, elapsed time must grow by another 500 ms.
        host.runUntil { Recorder.elapsedMs >= paused + 500 }
        val stopped = host.call("stopRecording") as Map<*, *>
        // Stopping must send onRecordingStopped and end RecorderService.
        host.runUntil { host.events.any { it.first == "onRecordingStopped" } && !host.running(RecorderService::class.java) }
        assertEquals(null, stopped["error"])
        val reader = WavReader(path)
        // 16 samples per millisecond, so 1500 ms means 24000 samples.
        assertEquals(stopped["durationMs"] as Long * 16, reader.numSamples)
        // The header's count must equal the data's count, so the header was finished on stop.
        assertEquals(reader.numSamples, reader.headerSamples)
        // The 0.5-amplitude tone must show a level above 0.1 in some event.
        assertTrue(host.events.any { it.first == "onRecording" && (it.second["level"] as Float) > 0.1f })
    }

    @Test
    fun lowBatteryWarnsWithANotification() {
        val host = AndroidHost(Sounds.wav(dir.newFile("mic.wav"), Part(6.0, LOW, 0.5)))
        // Sets the battery to 3 percent.
        host.battery(3)
        host.call("startRecording", dir.root.path + "/rec.wav", "Overleg")
        host.runUntil { host.events.any { it.first == "onWarnings" && (it.second["warnings"] as List<*>).isNotEmpty() } }
        val warning = host.events.last { it.first == "onWarnings" }.second["warnings"] as List<*>
        // A battery warning with minuten set to null.
        assertEquals(listOf(mapOf("soort" to "batterij", "minuten" to null)), warning)
        // The list goes out before the notification is posted, on the watcher's thread.
        val manager = host.app.getSystemService(NotificationManager::class.java)!!
        // Waits up to 5 s for notification 4801.
        host.runUntil(5_000) { manager.activeNotifications.any { it.id == 4801 } }
        host.call("stopRecording")
    }

    @Test
    fun bewakerWarnsOnlyWhenItGetsWorse() {
        val host = AndroidHost()
        val changes = ArrayList<List<Bewaker.Waarschuwing>>()
        Bewaker.onChange = { changes += it }
        // reset clears what Bewaker remembers, so the first check below counts as a change.
        Bewaker.reset(host.app)
        val pm = host.app.getSystemService(PowerManager::class.java)!!
        org.robolectric.Shadows.shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        host.battery(50)
        // controleer returns null while the recording may go on, and a severe thermal status
        // yields the warmte warning.
        assertEquals(null, Bewaker.controleer(host.app, null, 1))
        assertEquals(listOf(Bewaker.Waarschuwing("warmte", null)), changes.last())
        val count = changes.size
        Bewaker.controleer(host.app, null, 1)
        // The same state again must not report a change.
        assertEquals(count, changes.size)
        org.robolectric.Shadows.shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE)
        Bewaker.controleer(host.app, null, 1)
        // Back to normal, an empty list is reported.
        assertEquals(emptyList<Any>(), changes.last())
        // Near the maximum length the recording must stop.
        Recorder.samples = (Bewaker.MAX_DATA_BYTES - 100_000) / 2
        assertTrue(Bewaker.controleer(host.app, dir.root, 1)!!.startsWith("Maximale lengte"))
        // Reset so later tests do not start near the limit.
        Recorder.samples = 0
    }

    @Test
    fun repairWavHeaderAddsWhatACutOffRecordingHolds() {
        val host = AndroidHost()
        val file = dir.newFile("cut.wav")
        // 16000 samples go into the header, then 32000 more are written after it, 48000 in all.
        WavWriter(file).apply { write(ShortArray(16000), 16000); flushHeader(); write(ShortArray(32000) { 1000 }, 32000) }
        assertEquals(16000L, WavReader(file.path).headerSamples)
        // The 32000 samples beyond the header are 2.0 s at 16000 a second.
        assertEquals(2.0, host.call("repairWavHeader", file.path) as Double, 1e-9)
        assertEquals(48000L, WavReader(file.path).headerSamples)
        // A second repair finds nothing to add.
        assertEquals(0.0, host.call("repairWavHeader", file.path) as Double, 0.0)
        // An odd trailing byte does not count, and a file that is no WAV is left alone.
        RandomAccessFile(file, "rw").use { it.seek(it.length()); it.write(7) }
        // A single trailing byte is half a sample, so nothing is added.
        assertEquals(0.0, repairWavHeader(file.path), 0.0)
        // A 100-byte text file must give 0.
        assertEquals(0.0, repairWavHeader(dir.newFile("text.wav").apply { writeText("x".repeat(100)) }.path), 0.0)
    }

    @Test
    fun copyFilesLevelsTheRecording() {
        val host = AndroidHost()
        val quiet = Sounds.wav(dir.newFile("quiet.wav"), Part(3.0, LOW, 0.01))
        val copy = dir.root.path + "/copy.wav"
        host.call("copyFiles", quiet, copy)
        // Peaks over the first 3 s, or 48000 samples.
        val before = WavReader(quiet).read(0, 48000).maxOf { it }
        val after = WavReader(copy).read(0, 48000).maxOf { it }
        // A peak near 0.01 is raised to about 0.3.
        assertEquals(30.0, (after / before).toDouble(), 2.0)       // raised at most 30 times
        // Loud input is never turned down; silence gets only the noise floor.
        val loud = Sounds.wav(dir.newFile("loud.wav"), Part(1.0, LOW, 0.9))
        NoiseFloor.copy(loud, copy)
        // The loud file's peak must be the same within 0.01.
        assertEquals(WavReader(loud).read(0, 16000).maxOf { it }, WavReader(copy).read(0, 16000).maxOf { it }, 0.01f)
        val silent = Sounds.wav(dir.newFile("silent.wav"), Part(1.0))
        NoiseFloor.copy(silent, copy)
        // An all-silent input must come out with a peak between 0.0001 and 0.01.
        assertTrue(WavReader(copy).read(0, 16000).maxOf { it } in 0.0001f..0.01f)
    }

    @Test
    fun setWorkHoldsAForegroundNotificationAndAWakeLock() {
        val host = AndroidHost()
        // Text starts WorkService, and null stops it.
        assertEquals(true, host.call("setWork", "Notulen maken"))
        // pump runs the queued main-thread work, so the service start takes effect before the
        // checks.
        host.pump()
        assertTrue(host.running(WorkService::class.java))
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        val manager = host.app.getSystemService(NotificationManager::class.java)!!
        // The foreground notification has id 4712.
        assertTrue(manager.activeNotifications.any { it.id == 4712 })
        assertEquals(true, host.call("setWork", null))
        host.pump()
        assertFalse(host.running(WorkService::class.java))
        // Stopping the work must release the wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
    }

    @Test
    fun updateFileProviderServesOnlyTheUpdateFolder() {
        val host = AndroidHost()
        val update = File(host.app.filesDir, "updates/app.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        // Authority of the updates FileProvider; a file under filesDir/updates gets a content URI
        // that can be read back.
        val uri: Uri = FileProvider.getUriForFile(host.app, "nl.fenbefen.app.updates", update)
        assertEquals("content", uri.scheme)
        assertEquals("apk", host.app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        val outside = File(host.app.filesDir, "other.txt").apply { writeText("x") }
        // A file outside the updates folder must be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { FileProvider.getUriForFile(host.app, "nl.fenbefen.app.updates", outside) }
    }
}
