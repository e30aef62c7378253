package nl.fenbefen.engine

import java.io.File
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * De mix van een groepsopname: spoor 0 is de eigen opname, de andere sporen zijn de deelnemers,
 * allemaal 16 kHz mono op één klok (een korter spoor is stil na zijn einde). Schrijft alle sporen
 * opgeteld (en afgekapt) naar één wav en wijst elk blok van 100 ms toe aan het luidste spoor dat er
 * spreekt: minstens [GroupHost.SPEECH_SNR] dB boven zijn eigen ruisvloer, het 10e percentiel van zijn
 * blokniveaus, zoals de verstaanbaarheidsmeting van GroupHost die neemt.
 */
object GroupMix {
    private const val BLOCK = 1_600                 // 100 ms
    private const val CHUNK = 600 * BLOCK           // 60 s per leesbeurt

    /** [seconds]: spreekseconden per spoor, op volgorde van de sporen. */
    class Result(val segments: List<Segment>, val seconds: DoubleArray)

    fun run(paths: List<String>, out: String, progress: (Float) -> Unit): Result {
        val readers = ArrayList<WavReader>()
        try {
            paths.forEach { readers += WavReader(it) }
            val total = readers.maxOfOrNull { it.numSamples } ?: 0L
            val blocks = ((total + BLOCK - 1) / BLOCK).toInt()
            val levels = Array(readers.size) { FloatArray(blocks) }
            val writer = WavWriter(File(out))
            try {
                val mixed = ShortArray(CHUNK)
                var pos = 0L
                while (pos < total) {
                    val n = minOf(CHUNK.toLong(), total - pos).toInt()
                    val sum = FloatArray(n)
                    for ((t, r) in readers.withIndex()) {
                        val chunk = r.read(pos, n)        // leeg of korter na het einde van het spoor
                        for (i in chunk.indices) sum[i] += chunk[i]
                        var b = 0
                        while (b * BLOCK < n) {
                            var e = 0.0
                            for (i in b * BLOCK until minOf(chunk.size, (b + 1) * BLOCK)) e += chunk[i] * chunk[i].toDouble()
                            val rms = sqrt(e / minOf(BLOCK, n - b * BLOCK)).toFloat()
                            levels[t][(pos / BLOCK).toInt() + b] = 20 * log10(rms.coerceAtLeast(1e-6f))
                            b++
                        }
                    }
                    for (i in 0 until n) mixed[i] = (sum[i].coerceIn(-1f, 1f) * 32767).toInt().toShort()
                    writer.write(mixed, n)
                    pos += n
                    progress(pos.toFloat() / total)
                }
            } finally {
                writer.close()
            }
            val floors = levels.map { l -> if (l.isEmpty()) 0f else l.sorted()[l.size / 10] }
            val seconds = DoubleArray(readers.size)
            val segments = ArrayList<Segment>()
            for (b in 0 until blocks) {
                val speaker = levels.indices.filter { levels[it][b] >= floors[it] + GroupHost.SPEECH_SNR }
                    .maxByOrNull { levels[it][b] } ?: continue
                seconds[speaker] += 0.1
                val last = segments.lastOrNull()
                if (last != null && last.speaker == speaker && last.end >= b * 0.1 - 1e-9) segments[segments.size - 1] = last.copy(end = (b + 1) * 0.1)
                else segments += Segment(b * 0.1, (b + 1) * 0.1, speaker)
            }
            progress(1f)
            return Result(segments, seconds)
        } finally {
            readers.forEach { it.close() }
        }
    }
}
