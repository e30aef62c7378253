/*
 * Splits speech spans from a mix into one or two voices. `run` cuts each span into overlapping
 * windows read from the WAV file, embeds each window with the diarizer and measures its loudness.
 * It then groups the windows into two clusters with a seeded spherical k-means. Each span takes
 * the rounded mean of its windows' labels. The two-voice split is kept only if it passes the
 * duration and similarity checks; otherwise every span falls back to voice 0.
 */
package nl.fenbefen.engine

import java.util.Random
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sqrt

object SharedPhone {
    /**
     * Windows are 3 s long and start every 1.5 s, so neighbouring windows overlap by half; any
     * window shorter than 1 s is skipped.
     */
    private const val WINDOW = 3.0
    private const val HOP = 1.5
    private const val MIN_WINDOW = 1.0
    private const val MIN_SECONDS = 5.0
    private const val DIFFERENT_VOICE = 0.6f
    private const val DIFFERENT_LEVEL_DB = 5.0
    private const val LEVEL_WEIGHT = 0.5f

    class Part(val start: Double, val end: Double, val voice: Int)

    class Voice(
        val voice: Int,
        val seconds: Double,
        val embedding: FloatArray,
        val levelDb: Double,
    )

    class Result(val parts: List<Part>, val voices: List<Voice>)

    private class Window(val span: Int, val embedding: FloatArray, val levelDb: Double)

    private fun runSingle(
        spans: List<Pair<Double, Double>>,
        seconds: Double,
        embedding: FloatArray = FloatArray(0),
    ): Result {
        /**
         * In this fallback every span goes to voice 0, and that voice's level is reported as 0.0.
         */
        val parts = spans.map { (start, end) -> Part(start, end, 0) }
        val voices = listOf(Voice(0, seconds, embedding, 0.0))
        return Result(parts, voices)
    }

    fun run(
        diarizer: Diarizer,
        mix: String,
        spans: List<Pair<Double, Double>>,
        progress: (Float) -> Unit,
    ): Result {
        val totalSeconds = spans.sumOf { (start, end) -> end - start }
        val windows = ArrayList<Window>()
        val reader = WavReader(mix)
        try {
            for ((index, span) in spans.withIndex()) {
                val (a, b) = span
                var start = a
                while (b - start >= MIN_WINDOW) {
                    // The last window is clipped at the span end: a 0–7 s span yields 0–3,
                    // 1.5–4.5, 3–6 and 4.5–7 s, and a span under 1 s yields no window.
                    val end = minOf(b, start + WINDOW)
                    if (end - start >= MIN_WINDOW) {
                        val samples = reader.read(
                            (start * SAMPLE_RATE).toLong(),
                            ((end - start) * SAMPLE_RATE).toInt(),
                        )
                        // A window whose embedding call throws is dropped instead of failing the
                        // whole run.
                        runCatching { diarizer.embed(samples) }.onSuccess { embedding ->
                            windows += Window(index, embedding, levelDb(samples))
                        }
                    }
                    // Stopping once a window reaches the span end keeps a shorter tail window from
                    // repeating audio already covered.
                    if (end >= b) break
                    start += HOP
                }
                // Window extraction reports progress up to 0.9; the remaining 0.1 is reported
                // after clustering.
                progress((index + 1) * 0.9f / spans.size)
            }
        } finally {
            reader.close()
        }
        // With fewer than four windows the spans are not split, and this check also leaves at
        // least two windows for the distinct k-means seeds.
        if (windows.size < 4) {
            return runSingle(spans, totalSeconds, windows.firstOrNull()?.embedding ?: FloatArray(0))
        }

        val mean = windows.sumOf { it.levelDb } / windows.size
        // The added 1e-6 keeps the division finite when all windows have the same level.
        val std = sqrt(windows.sumOf { (it.levelDb - mean) * (it.levelDb - mean) } / windows.size) + 1e-6
        // Append the standardized loudness as an extra feature so distance to the phone helps separate voices
        val vectors = windows.map { window ->
            val level = (LEVEL_WEIGHT * ((window.levelDb - mean) / std)).toFloat()
            Diarizer.normalize(window.embedding + floatArrayOf(level))
        }
        val labels = sphericalKMeans(vectors)

        val labelsBySpan = HashMap<Int, MutableList<Int>>()
        windows.forEachIndexed { index, window ->
            labelsBySpan.getOrPut(window.span) { ArrayList() } += labels[index]
        }
        // Labels are 0 or 1, so the rounded average acts as a majority vote; roundToInt rounds
        // halves up, so a tie such as [0, 1] → 0.5 goes to voice 1.
        val spanLabel = labelsBySpan.mapValues { (_, voices) -> voices.average().roundToInt() }
        // Spans without any usable window take the label of the nearest labelled span
        val spanVoice = IntArray(spans.size) { index ->
            spanLabel[index] ?: spanLabel.minByOrNull { kotlin.math.abs(it.key - index) }!!.value
        }

        val embeddings = Array(2) { voice ->
            val vectors = windows.filterIndexed { index, _ -> labels[index] == voice }.map { it.embedding }
            Diarizer.normalize(mean(vectors))
        }
        val voiceLevels = DoubleArray(2) { voice ->
            windows.filterIndexed { index, _ -> labels[index] == voice }.map { it.levelDb }.average()
        }
        val seconds = DoubleArray(2) { voice ->
            spans.indices.filter { spanVoice[it] == voice }.sumOf { spans[it].second - spans[it].first }
        }

        val similarity = Diarizer.cosine(embeddings[0], embeddings[1])
        val levelGap = kotlin.math.abs(voiceLevels[0] - voiceLevels[1])
        // This flag is true when the two voice embeddings are close (cosine ≥ 0.6) and their mean
        // levels differ by less than 5 dB.
        val differentVoice = similarity >= DIFFERENT_VOICE && levelGap < DIFFERENT_LEVEL_DB
        progress(1f)
        // Keep a single voice when one cluster is too short or both clusters sound alike at a similar level
        if (seconds.min() < MIN_SECONDS || differentVoice) {
            return runSingle(spans, totalSeconds, Diarizer.normalize(mean(windows.map { it.embedding })))
        }

        val parts = spans.mapIndexed { index, (start, end) -> Part(start, end, spanVoice[index]) }
        val voices = (0..1).map { voice ->
            Voice(voice, seconds[voice], embeddings[voice], voiceLevels[voice])
        }
        return Result(parts, voices)
    }

    private fun sphericalKMeans(x: List<FloatArray>): IntArray {
        // The fixed seed makes the clustering repeatable for the same input.
        val rng = Random(1)
        var best = IntArray(x.size)
        var bestScore = Double.NEGATIVE_INFINITY
        repeat(20) {
            val a = rng.nextInt(x.size)
            // Drawing b from size−1 values and shifting it past a always gives two distinct seed
            // indices.
            var b = rng.nextInt(x.size - 1)
            if (b >= a) b++
            var centers = arrayOf(x[a], x[b])
            var labels = IntArray(x.size)
            for (step in 0 until 30) {
                labels = IntArray(x.size) { index ->
                    val s0 = Diarizer.cosine(x[index], centers[0])
                    val s1 = Diarizer.cosine(x[index], centers[1])
                    // Ties go to cluster 0.
                    if (s0 >= s1) 0 else 1
                }
                val newCenters = Array(2) { label ->
                    val vectors = x.filterIndexed { index, _ -> labels[index] == label }
                    // An empty cluster keeps its previous center.
                    if (vectors.isEmpty()) centers[label] else Diarizer.normalize(mean(vectors))
                }
                // The loop counts as converged when neither center changes direction noticeably;
                // otherwise it stops after 30 steps.
                val moved = (0..1).any {
                    Diarizer.cosine(newCenters[it], centers[it]) < 0.999999f
                }
                centers = newCenters
                if (!moved) break
            }
            // Each of the 20 restarts is scored by the summed cosine of every point to its own
            // center, and the highest-scoring labelling is kept.
            val score = x.indices.sumOf { index ->
                Diarizer.cosine(x[index], centers[labels[index]]).toDouble()
            }
            if (score > bestScore) {
                bestScore = score
                best = labels
            }
        }
        return best
    }

    private fun mean(v: List<FloatArray>): FloatArray {
        // This function sums element-wise, and every caller here normalizes the result, so only
        // its direction matters; an empty list gives an empty array.
        val out = FloatArray(v.firstOrNull()?.size ?: 0)
        for (x in v) {
            for (i in out.indices) out[i] += x[i]
        }
        return out
    }

    private fun levelDb(x: FloatArray): Double {
        var sum = 0.0
        for (s in x) sum += s.toDouble() * s
        // The result is mean power in decibels: the 1e-12 avoids log of zero on silence and maxOf
        // guards an empty buffer. For example, constant 0.1 samples give 10·log10(0.01) = −20 dB.
        return 10 * log10(sum / maxOf(1, x.size) + 1e-12)
    }
}
