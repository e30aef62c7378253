/*
 * Splits a 16 kHz WAV recording into equal blocks, runs sherpa-onnx segmentation and clustering on
 * each block, and takes one voice print per local speaker from that speaker's longest speech.
 * Speaker numbers from different blocks are unrelated, so SpeakerGroups regroups all local
 * speakers by voice print. Each group then becomes one speaker with a duration-weighted mean voice
 * print. The extractor is shared by embed() and run().
 */
package nl.fenbefen.engine

import android.util.Log
import com.k2fsa.sherpa.onnx.FastClusteringConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Sprekerherkenning op het toestel: pyannote-segmentatie en clustering met sherpa-onnx,
 * in blokken van hoogstens 20 minuten. De lokale sprekers van alle blokken worden daarna
 * op hun stemafdruk samengevoegd.
 */
class Diarizer(
  private val segModel: String,
  embModel: String,
  private val threads: Int = Toestel.draden,
) {
  /** Eén spreker binnen één blok, met segmenten in volledige-opname-tijd. */
  private class LocalSpeaker(val chunk: Int, val segments: List<Segment>, val embedding: FloatArray?) {
    /**
     * Total speech time of this local speaker, used as its weight when grouping and averaging.
     */
    val seconds: Double = segments.sumOf { it.end - it.start }
  }

  /** Het embedding-model wordt gedeeld door embed() en run(). */
  private val embConfig = SpeakerEmbeddingExtractorConfig(model = embModel, numThreads = threads)
  private val extractor = SpeakerEmbeddingExtractor(config = embConfig)

  /**
   * Afterwards embed, embedFile and run, which calls embed, cannot use the extractor.
   */
  fun release() = extractor.release()

  /** Genormaliseerde stemafdruk van een spraakfragment (16 kHz). */
  fun embed(samples: FloatArray): FloatArray {
    val stream = extractor.createStream()
    try {
      stream.acceptWaveform(samples, SAMPLE_RATE)
      stream.inputFinished()
      // Throws when there is too little speech; run catches this and keeps the speaker without a
      // voice print.
      check(extractor.isReady(stream)) { "Te weinig spraak voor een stemafdruk" }
      return normalize(extractor.compute(stream))
    } finally {
      stream.release()
    }
  }

  /** Stemafdruk van het begin (hoogstens 90 s) van een WAV-opname. */
  fun embedFile(path: String): FloatArray {
    val reader = WavReader(path)
    try {
      // At most 90 s, i.e. 1,440,000 samples.
      val n = minOf(reader.numSamples, (SAMPLE_RATE * 90).toLong()).toInt()
      return embed(reader.read(0, n))
    } finally {
      reader.close()
    }
  }

  fun run(
    path: String,
    numSpeakers: Int,
    threshold: Float,
    progress: (Float) -> Unit,
  ): DiarizeResult {
    val reader = WavReader(path)
    try {
      // E.g. 50 minutes is 48,000,000 samples: 48e6 / 19.2e6 = 2.5, so 3 equal blocks of
      // 16,000,000 samples rather than two full blocks and a short tail; an empty file still gets
      // one block.
      val chunkCount =
        maxOf(1, ceil(reader.numSamples.toDouble() / MAX_CHUNK).toInt())
      val chunkLen = ceil(reader.numSamples.toDouble() / chunkCount).toLong()

      val config =
        OfflineSpeakerDiarizationConfig(
          segmentation =
            OfflineSpeakerSegmentationModelConfig(
              pyannote = OfflineSpeakerSegmentationPyannoteModelConfig(model = segModel),
              numThreads = threads,
            ),
          embedding = embConfig,
          clustering =
            FastClusteringConfig(
              numClusters = -1,
              threshold = threshold,
            ),
          minDurationOn = 0.3f,
          minDurationOff = 0.5f,
        )
      val diar = OfflineSpeakerDiarization(config = config)
      val fragments = mutableListOf<LocalSpeaker>()
      try {
        for (c in 0 until chunkCount) {
          val start = c * chunkLen
          val n = chunkLen.toInt()
          val samples = reader.read(start, n)
          val res =
            diar.processWithCallback(
              samples,
              ChunkProgress { done, total ->
                // 0-0,9 van het blok voor segmentatie, de rest voor de stemafdrukken
                progress((c + 0.9f * done / max(1, total)) / chunkCount)
              },
            )
          Log.i(
            TAG,
            "blok ${c + 1}/$chunkCount: ${samples.size / SAMPLE_RATE} s gelezen, " +
              "${res.size} stukken spraak",
          )
          // Diarizer times are block-relative; adding the block start, e.g. 16,000,000 / 16,000 =
          // 1000 s for block 2, gives whole-recording time.
          val offset = start.toDouble() / SAMPLE_RATE
          for ((speaker, parts) in res.groupBy { it.speaker }) {
            val segs =
              parts.map {
                Segment(offset + it.start, offset + it.end, speaker = speaker)
              }
            // Stemafdruk uit de langste stukken spraak van deze spreker in dit blok.
            val spans =
              parts.map { it.start to it.end }
            // clip needs block-relative times, so it gets the raw spans, not the offset segments;
            // a failed voice print becomes null instead of aborting the run.
            val emb = runCatching { embed(clip(samples, spans)) }.getOrNull()
            fragments.add(LocalSpeaker(chunk = c, segments = segs, embedding = emb))
          }
          progress((c + 1f) / chunkCount)
        }
      } finally {
        diar.release()
      }

      // Groepeer de lokale sprekers over alle blokken op basis van de stemafdruk.
      val groupOf =
        SpeakerGroups.assign(
          fragments.map { it.embedding },
          DoubleArray(fragments.size) { fragments[it].seconds },
          numSpeakers,
        )
      // Sorting by earliest segment start numbers the final speakers in order of first appearance.
      val groups =
        fragments.indices.groupBy { groupOf[it] }.values.map { idx -> idx.map { fragments[it] } }
          .sortedBy { g -> g.minOf { it.segments.minOf { s -> s.start } } }

      val segments = mutableListOf<Segment>()
      val speakers = mutableListOf<Speaker>()
      for ((gi, g) in groups.withIndex()) {
        // Replaces each block-local speaker number with the group index.
        g.forEach { f -> f.segments.forEach { segments.add(it.copy(speaker = gi)) } }
        speakers.add(Speaker(speaker = gi, embedding = weightedMean(g), seconds = g.sumOf { it.seconds }))
      }
      return DiarizeResult(segments.sortedBy { it.start }, speakers)
    } finally {
      reader.close()
    }
  }

  /** Plakt de stukken spraak aaneen, langste eerst, tot hoogstens 30 s. Stukken korter
   * dan 0,5 s tellen alleen mee als er geen langere zijn. */
  private fun clip(samples: FloatArray, spans: List<Pair<Float, Float>>): FloatArray {
    // E.g. spans of 12 s, 25 s and 0.3 s: the 0.3 s span is dropped, the 25 s span is copied
    // whole, then 5 s of the 12 s span fills the 30 s.
    val rank = spans.filter { it.second - it.first >= 0.5f }.ifEmpty { spans }
    val chosen = rank.sortedByDescending { it.second - it.first }
    val out = FloatArray(MAX_EMB_SAMPLES)
    var p = 0
    for ((s, e) in chosen) {
      // Clamping means a span past the block end copies nothing.
      val a = (s * SAMPLE_RATE).toInt().coerceIn(0, samples.size)
      val b = (e * SAMPLE_RATE).toInt().coerceIn(a, samples.size)
      val n = minOf(b - a, MAX_EMB_SAMPLES - p)
      System.arraycopy(samples, a, out, p, n)
      p += n
      if (p >= MAX_EMB_SAMPLES) break
    }
    return out.copyOf(p)
  }

  private fun weightedMean(g: List<LocalSpeaker>): FloatArray {
    val used = g.filter { it.embedding != null }
    // A group without any voice print gets an empty array.
    if (used.isEmpty()) return FloatArray(0)
    val dim = used[0].embedding!!.size
    val acc = FloatArray(dim)
    // Weighting by seconds lets long local speakers dominate; normalising afterwards makes
    // dividing by the total weight unnecessary.
    for (f in used) for (i in 0 until dim) acc[i] += f.embedding!![i] * f.seconds.toFloat()
    return normalize(acc)
  }

  companion object {
    private const val TAG = "FenbefenSprekers"
    private const val MAX_CHUNK = 19_200_000L // 20 min bij 16 kHz
    private const val MAX_EMB_SAMPLES = SAMPLE_RATE * 30
    fun normalize(v: FloatArray): FloatArray {
      var s = 0.0
      for (x in v) s += x.toDouble() * x
      val n = sqrt(s).toFloat()
      // A zero or NaN norm returns the input array itself, unscaled.
      if (!(n > 0f)) return v
      return FloatArray(v.size) { v[it] / n }
    }

    /**
     * A plain dot product, equal to the cosine only for unit vectors such as those from normalize;
     * b must be at least as long as a.
     */
    fun cosine(a: FloatArray, b: FloatArray): Float {
      var d = 0f
      for (i in a.indices) d += a[i] * b[i]
      return d
    }
  }
}
