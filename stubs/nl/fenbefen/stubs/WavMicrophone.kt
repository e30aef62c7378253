// Stand-in for the phone's microphone (a device), as a Robolectric AudioRecord source: it gives the
// samples of a 16 kHz mono 16-bit WAV file in real time, and silence once the file has run out.
package nl.fenbefen.stubs

import android.media.AudioRecord
import java.util.WeakHashMap
import nl.fenbefen.engine.SAMPLE_RATE
import nl.fenbefen.engine.WavReader
import org.robolectric.shadows.ShadowAudioRecord

class WavMicrophone(path: String) : ShadowAudioRecord.AudioRecordSource {
    private val samples = WavReader(path).let { r -> r.read(0, r.numSamples.toInt()).also { r.close() } }
    private var given = 0L
    private val started = System.nanoTime()

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        for (i in 0 until sizeInShorts) {
            val k = given + i
            audioData[offsetInShorts + i] = if (k < samples.size) (samples[k.toInt()] * 32768f).toInt().coerceIn(-32768, 32767).toShort() else 0
        }
        given += sizeInShorts
        val due = started + given * 1_000_000_000L / SAMPLE_RATE
        val wait = due - System.nanoTime()
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        return sizeInShorts
    }

    companion object {
        /** Every AudioRecord that the app opens from now on hears [path] from its start. */
        fun use(path: String) {
            // Robolectric asks for the source at every read, so each AudioRecord keeps its own.
            val sources = WeakHashMap<AudioRecord, WavMicrophone>()
            ShadowAudioRecord.setSourceProvider { record -> synchronized(sources) { sources.getOrPut(record) { WavMicrophone(path) } } }
        }
    }
}
