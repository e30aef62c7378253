/*
 * Copies a WAV recording, scaling it by a single gain and adding low Gaussian noise to every
 * sample. copy first runs gain over the whole file, then reads the file again in chunks, scales,
 * adds noise, clips and writes 16-bit samples. All calls share one seeded generator, so the noise
 * sequence continues from one copy to the next.
 */
package nl.fenbefen.engine

import java.io.File
import java.util.Random
import kotlin.math.log10
import kotlin.math.pow

/**
 * Brengt een opname op niveau en legt er een lage, witte ruisvloer onder.
 */
object NoiseFloor {
    private const val TARGET_DB = -20.0
    private const val DBFS = -65.0
    private const val MAX_GAIN = 30f

    /**
     * In 16-bit units; add divides by 32768, giving a noise standard deviation of about 5.6e-4 of
     * full scale.
     */
    private val sigma = (32768 * 10.0.pow(-3.25)).toFloat()    // ≈ -65 dBFS
    private val rng = Random(4711)                                 // vaste seed: herhaalbare ruis

    fun add(s: Float): Float = s + rng.nextGaussian().toFloat() * sigma / 32768f

    /** Versterking die het 95e percentiel van de blokniveaus op TARGET_DB brengt, begrensd op 1..MAX_GAIN. */
    private fun gain(r: WavReader): Float {
        val db = ArrayList<Float>()
        var pos = 0L
        while (pos < r.numSamples) {
            val chunk = r.read(pos, 60 * SAMPLE_RATE)
            if (chunk.isEmpty()) break
            var i = 0
            // Leftover samples shorter than one block are skipped.
            while (i + 1_600 <= chunk.size) {       // 100 ms blokken
                var e = 0.0
                for (k in i until i + 1_600) e += chunk[k] * chunk[k].toDouble()
                // 1e-10 keeps the log finite: pure silence gives -100 dB, which the next check
                // drops.
                val b = (10 * log10(e / 1_600 + 1e-10)).toFloat()
                if (b > -90f) db.add(b)             // volledige stilte telt niet mee
                i += 1_600
            }
            pos += chunk.size
        }
        if (db.isEmpty()) return 1f
        db.sort()
        // With 101 blocks, the index is (100 × 0.95).toInt() = 95.
        val p95 = db[((db.size - 1) * 0.95f).toInt()]
        // p95 = -40 gives 10^(20/20) = 10; p95 = -10 gives about 0.32, which is raised to 1, so
        // louder recordings are never turned down.
        return 10.0.pow((TARGET_DB - p95) / 20).toFloat().coerceIn(1f, MAX_GAIN)
    }

    fun copy(from: String, to: String) {
        val r = WavReader(from)
        // If the writer cannot be opened, the reader is closed before the error is rethrown.
        val w = runCatching { WavWriter(File(to)) }.getOrElse { r.close(); throw it }
        try {
            val g = gain(r)
            val out = ShortArray(60 * SAMPLE_RATE)
            var pos = 0L
            while (pos < r.numSamples) {
                val chunk = r.read(pos, out.size)
                for (i in chunk.indices)
                    out[i] = (add(chunk[i] * g).coerceIn(-1f, 1f) * 32767).toInt().toShort()
                w.write(out, chunk.size)
                pos += chunk.size
                // The break comes after the write, so an empty read ends the loop; writing zero
                // samples does nothing.
                if (chunk.isEmpty()) break
            }
        } finally {
            w.close(); r.close()
        }
    }
}
