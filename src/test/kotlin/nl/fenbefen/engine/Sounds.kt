/*
 * Builds test audio: samples() turns the Parts, one after another, into 16-bit sine samples. wav()
 * writes those samples to a file through WavWriter and returns the file's path.
 */
package nl.fenbefen.engine

import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/** Test sound: parts of tones (frequencies at an amplitude) or silence, 16 kHz mono. */
object Sounds {
    val LOW = listOf(220.0, 440.0, 660.0, 880.0)
    val HIGH = listOf(1500.0, 3000.0, 4500.0)

    class Part(val seconds: Double, val freqs: List<Double> = emptyList(), val amp: Double = 0.0)

    fun samples(vararg parts: Part): ShortArray {
        val out = ArrayList<Short>()
        for (p in parts) for (i in 0 until (p.seconds * SAMPLE_RATE).toInt()) {
            val t = i.toDouble() / SAMPLE_RATE
            // Averaging the sines keeps their sum within ±amp, so amp 1.0 still fits a Short after
            // scaling by 32767. An empty freqs list gives silence.
            val v = if (p.freqs.isEmpty()) 0.0 else p.freqs.sumOf { sin(2 * PI * it * t) } / p.freqs.size * p.amp
            out += (v * 32767).toInt().toShort()
        }
        return out.toShortArray()
    }

    fun wav(file: File, vararg parts: Part): String {
        val s = samples(*parts)
        WavWriter(file).apply { write(s, s.size); close() }
        return file.path
    }
}
