// Stand-in for sherpa-onnx's speaker embedding and diarization API (com.k2fsa.sherpa.onnx), an
// engine with neural models whose Kotlin API is not served and whose natives are Android-only. Only
// the classes and members that Diarizer calls. It refuses a model path that is not a file, as the
// runtime would, and computes from the samples it gets: the voice vector is the mean log energy of
// frequency bands over the voiced frames, centred; speech is found by level, kept and bridged by
// minDurationOn and minDurationOff, and cut into half-second pieces whose vectors are clustered by
// the threshold (cosine distance) or into numClusters.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

class SpeakerEmbeddingExtractorConfig(val model: String, val numThreads: Int = 1)

class OfflineSpeakerSegmentationPyannoteModelConfig(val model: String)

class OfflineSpeakerSegmentationModelConfig(
    val pyannote: OfflineSpeakerSegmentationPyannoteModelConfig,
    val numThreads: Int = 1,
)

class FastClusteringConfig(val numClusters: Int = -1, val threshold: Float = 0.5f)

class OfflineSpeakerDiarizationConfig(
    val segmentation: OfflineSpeakerSegmentationModelConfig,
    val embedding: SpeakerEmbeddingExtractorConfig,
    val clustering: FastClusteringConfig,
    val minDurationOn: Float = 0.3f,
    val minDurationOff: Float = 0.5f,
)

class OfflineSpeakerDiarizationSegment(val start: Float, val end: Float, val speaker: Int)

private fun requireModel(path: String) = require(File(path).isFile) { "Model file not found: $path" }

class OnlineStream internal constructor() {
    internal val samples = ArrayList<FloatArray>()
    internal var finished = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        require(sampleRate == Voice.RATE) { "Expected ${Voice.RATE} Hz, got $sampleRate" }
        this.samples += samples.copyOf()
    }

    fun inputFinished() { finished = true }

    fun release() = samples.clear()

    internal fun all(): FloatArray {
        val out = FloatArray(samples.sumOf { it.size })
        var p = 0
        for (s in samples) { System.arraycopy(s, 0, out, p, s.size); p += s.size }
        return out
    }
}

class SpeakerEmbeddingExtractor(config: SpeakerEmbeddingExtractorConfig) {
    init { requireModel(config.model) }
    @Volatile private var released = false

    fun createStream() = OnlineStream()

    /** Ready once the input is finished and holds enough voiced sound for a vector. */
    fun isReady(stream: OnlineStream) = stream.finished && Voice.voicedFrames(stream.all()) >= Voice.MIN_FRAMES

    /** A released extractor has let go of its model, as the native one frees it. */
    fun compute(stream: OnlineStream): FloatArray {
        check(!released) { "Extractor released" }
        return Voice.vector(stream.all())
    }

    fun release() { released = true }
}

class OfflineSpeakerDiarization(private val config: OfflineSpeakerDiarizationConfig) {
    init {
        requireModel(config.segmentation.pyannote.model)
        requireModel(config.embedding.model)
    }

    fun processWithCallback(samples: FloatArray, callback: (Int, Int, Long) -> Int): Array<OfflineSpeakerDiarizationSegment> {
        val hop = Voice.HOP
        val voiced = Voice.voicedMask(samples)
        // Runs of voiced frames, bridged over short pauses and kept when long enough.
        val runs = ArrayList<IntArray>()
        var i = 0
        while (i < voiced.size) {
            if (!voiced[i]) { i++; continue }
            var j = i
            while (j < voiced.size && voiced[j]) j++
            val last = runs.lastOrNull()
            if (last != null && (i - last[1]) * hop < config.minDurationOff * Voice.RATE) last[1] = j else runs += intArrayOf(i, j)
            i = j
        }
        runs.removeAll { (it[1] - it[0]) * hop < config.minDurationOn * Voice.RATE }
        // Half-second pieces (the tail joins the piece before it), each with its own vector.
        val pieces = ArrayList<IntArray>()
        for ((a, b) in runs.map { it[0] to it[1] }) {
            var s = a
            while (s < b) {
                val e = if (b - s < 2 * PIECE) b else s + PIECE
                pieces += intArrayOf(s, e); s = e
            }
        }
        val vectors = pieces.mapIndexed { k, (a, b) ->
            callback(k + 1, pieces.size, 0L)
            unit(Voice.vector(samples.copyOfRange(a * hop, minOf(samples.size, b * hop + Voice.FRAME))))
        }
        val labels = cluster(vectors)
        val out = ArrayList<OfflineSpeakerDiarizationSegment>()
        var k = 0
        while (k < pieces.size) {
            var m = k
            while (m + 1 < pieces.size && labels[m + 1] == labels[k] && pieces[m + 1][0] == pieces[m][1]) m++
            out += OfflineSpeakerDiarizationSegment(pieces[k][0] * hop / Voice.RATE.toFloat(), pieces[m][1] * hop / Voice.RATE.toFloat(), labels[k])
            k = m + 1
        }
        return out.toTypedArray()
    }

    fun release() {}

    /** Leader clustering by cosine distance, then merging the closest clusters down to numClusters. */
    private fun cluster(v: List<FloatArray>): IntArray {
        val sums = ArrayList<FloatArray>()
        val labels = IntArray(v.size)
        val threshold = config.clustering.threshold
        for ((n, x) in v.withIndex()) {
            val best = sums.indices.minByOrNull { 1 - dot(unit(sums[it]), x) }
            if (best != null && (config.clustering.numClusters > 0 || 1 - dot(unit(sums[best]), x) < threshold)) {
                labels[n] = best; for (d in x.indices) sums[best][d] += x[d]
            } else { labels[n] = sums.size; sums += x.copyOf() }
            if (config.clustering.numClusters > 0 && sums.size > config.clustering.numClusters) merge(sums, labels, n + 1)
        }
        // Each piece goes to its nearest final centroid; the labels are renumbered by first use.
        val cents = sums.map(::unit)
        for (n in v.indices) labels[n] = cents.indices.maxByOrNull { dot(cents[it], v[n]) }!!
        val order = labels.distinct()
        return IntArray(v.size) { order.indexOf(labels[it]) }
    }

    private fun merge(sums: ArrayList<FloatArray>, labels: IntArray, count: Int) {
        var bi = 0; var bj = 1; var best = -2f
        for (i in sums.indices) for (j in i + 1 until sums.size) {
            val s = dot(unit(sums[i]), unit(sums[j])); if (s > best) { best = s; bi = i; bj = j }
        }
        for (d in sums[bi].indices) sums[bi][d] += sums[bj][d]
        sums.removeAt(bj)
        for (n in 0 until count) if (labels[n] == bj) labels[n] = bi else if (labels[n] > bj) labels[n]--
    }

    private companion object { const val PIECE = 50 } // 50 hops of 10 ms
}

private fun dot(a: FloatArray, b: FloatArray): Float { var s = 0f; for (i in a.indices) s += a[i] * b[i]; return s }

private fun unit(v: FloatArray): FloatArray {
    val n = sqrt(dot(v, v)); return if (n > 0f) FloatArray(v.size) { v[it] / n } else v
}

/** The sound measures behind the stand-in's voice vectors. */
internal object Voice {
    const val RATE = 16000
    const val FRAME = 512
    const val HOP = 160
    const val MIN_FRAMES = 30
    private const val BANDS = 20

    private fun frameDb(x: FloatArray, at: Int): Double {
        var e = 0.0
        for (k in at until minOf(x.size, at + FRAME)) e += x[k].toDouble() * x[k]
        return 10 * log10(e / FRAME + 1e-12)
    }

    /** A frame is voiced when it is loud in absolute terms and within 30 dB of the loudest frame. */
    fun voicedMask(x: FloatArray): BooleanArray {
        val n = maxOf(0, (x.size - FRAME) / HOP + 1)
        val db = DoubleArray(n) { frameDb(x, it * HOP) }
        val top = db.maxOrNull() ?: return BooleanArray(0)
        return BooleanArray(n) { db[it] > maxOf(-55.0, top - 30) }
    }

    fun voicedFrames(x: FloatArray) = voicedMask(x).count { it }

    fun vector(x: FloatArray): FloatArray {
        val mask = voicedMask(x)
        val acc = DoubleArray(BANDS)
        var used = 0
        val re = DoubleArray(FRAME); val im = DoubleArray(FRAME)
        for (f in mask.indices) {
            if (!mask[f]) continue
            for (k in 0 until FRAME) { re[k] = x[f * HOP + k] * (0.5 - 0.5 * cos(2 * PI * k / FRAME)); im[k] = 0.0 }
            fft(re, im)
            for (b in 0 until BANDS) {
                var e = 0.0
                for (bin in edge(b) until maxOf(edge(b) + 1, edge(b + 1))) e += re[bin] * re[bin] + im[bin] * im[bin]
                acc[b] += log10(e + 1e-9)
            }
            used++
        }
        if (used == 0) return FloatArray(BANDS)
        val mean = acc.sum() / BANDS / used
        return FloatArray(BANDS) { (acc[it] / used - mean).toFloat() }
    }

    /** FFT bin where band [b] starts: log-spaced from 100 Hz to 7600 Hz. */
    private fun edge(b: Int): Int {
        val hz = 100.0 * Math.pow(76.0, b.toDouble() / BANDS)
        return (hz * FRAME / RATE).toInt()
    }

    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var len = 2
        while (len <= n) {
            val ang = -2 * PI / len
            for (i in 0 until n step len) for (k in 0 until len / 2) {
                val wr = cos(ang * k); val wi = sin(ang * k)
                val ur = re[i + k]; val ui = im[i + k]
                val vr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi
                val vi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr
                re[i + k] = ur + vr; im[i + k] = ui + vi
                re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi
            }
            len = len shl 1
        }
    }
}
