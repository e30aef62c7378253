/*
 * Wraps the platform MediaCodec Opus encoder and decoder behind calls that push one block of PCM
 * or one packet in, wait at most 50 ms for an input buffer, and then hand every ready output to a
 * callback. Positions are counted in samples at SAMPLE_RATE and pass through the codec as
 * microsecond timestamps, which are converted back on output. The decoder is configured from a
 * built OpusHead plus pre-skip and seek pre-roll durations, and it resamples its output back to
 * SAMPLE_RATE mono. Each instance owns one codec and must be released after use.
 */
package nl.fenbefen.engine

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Opus via the device's built-in encoder/decoder, at 16 kHz mono. */
object Opus {
    const val BITRATE = 24_000

    /** Pre-skip in 48 kHz samples, as written to the OpusHead. */
    private const val PRE_SKIP = 312
    /**
     * Seek pre-roll of 80 ms, passed to the decoder in nanoseconds as csd-2.
     */
    private const val SEEK_PREROLL_NS = 80_000_000L

    /** Encodes 16 kHz mono 16-bit PCM into Opus packets. */
    class Encoder @Throws(IOException::class) constructor() {
        private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
        /**
         * Reused for every dequeued output buffer to receive its offset, size, timestamp and
         * flags.
         */
        private val info = MediaCodec.BufferInfo()

        init {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, 1)
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        }

        /**
         * If no input buffer frees up within 50 ms, this block is not queued, but pending output
         * is still drained. At most capacity/2 samples are written, little-endian. For example, at
         * 16 kHz a position of 16000 samples becomes 1_000_000 µs.
         */
        fun encode(samples: ShortArray, count: Int, position: Long, out: (Long, ByteArray) -> Unit) {
            val inIndex = codec.dequeueInputBuffer(50_000)
            if (inIndex >= 0) {
                val buffer = codec.getInputBuffer(inIndex)!!
                buffer.clear()
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                val n = minOf(count, buffer.capacity() / 2)
                for (i in 0 until n) buffer.putShort(samples[i])
                codec.queueInputBuffer(inIndex, 0, n * 2,
                        position * 1_000_000L / SAMPLE_RATE, 0)
            }
            drain(out)
        }

        /**
         * Polls without waiting until the codec reports no ready buffer. Format-change notices are
         * skipped. Codec-config buffers and empty buffers are released without reaching out. Each
         * packet's timestamp becomes a sample position again, e.g. 1_000_000 µs gives 16000.
         */
        private fun drain(out: (Long, ByteArray) -> Unit) {
            while (true) {
                val outIndex = codec.dequeueOutputBuffer(info, 0)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                if (outIndex < 0) return
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                    val buffer = codec.getOutputBuffer(outIndex)!!
                    val bytes = ByteArray(info.size)
                    buffer.position(info.offset)
                    buffer.get(bytes)
                    out(info.presentationTimeUs * SAMPLE_RATE / 1_000_000L, bytes)
                }
                // Every dequeued buffer has to be returned, or the codec runs out of output
                // buffers.
                codec.releaseOutputBuffer(outIndex, false)
            }
        }

        fun release() {
            // A failing stop is ignored so that release still runs.
            runCatching { codec.stop() }
            codec.release()
        }
    }

    class Decoder @Throws(IOException::class) constructor() {
        private val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
        private val info = MediaCodec.BufferInfo()

        /** The decoder's real *output* format. Opus outputs 48 kHz regardless
         *  of the rate we configure, so we must read this, not assume. */
        private var outRate = 48_000
        private var outChannels = 1

        init {
            codec.configure(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, 1).apply {
                    setByteBuffer("csd-0", opusHead())
                    // Pre-skip converted to nanoseconds: 312 × 1_000_000_000 / 48_000 = 6_500_000
                    // ns.
                    setByteBuffer("csd-1", nanos(PRE_SKIP * 1_000_000_000L / 48_000))
                    setByteBuffer("csd-2", nanos(SEEK_PREROLL_NS))
                },
                null, null, 0,
            )
            codec.start()
        }

        /**
         * Uses the same queue-then-drain pattern and timestamp conversion as Encoder.encode, but
         * records any output-format change.
         */
        fun decode(position: Long, packet: ByteArray, out: (Long, ByteArray) -> Unit) {
            val inIndex = codec.dequeueInputBuffer(50_000)
            if (inIndex >= 0) {
                val buffer = codec.getInputBuffer(inIndex)!!
                buffer.clear()
                buffer.put(packet)
                codec.queueInputBuffer(inIndex, 0, packet.size,
                        position * 1_000_000L / SAMPLE_RATE, 0)
            }
            while (true) {
                val outIndex = codec.dequeueOutputBuffer(info, 0)
                when {
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        codec.outputFormat.let {
                            outRate = it.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            // Floored at 1 so that toSixteenKhz never divides by zero.
                            outChannels = maxOf(1, it.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
                        }
                        continue
                    }
                    outIndex < 0 -> return
                    info.size > 0 -> {
                        val buffer = codec.getOutputBuffer(outIndex)!!
                            .order(ByteOrder.LITTLE_ENDIAN)
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        val start = info.presentationTimeUs * SAMPLE_RATE / 1_000_000L
                        // slice makes index 0 the chunk's offset and resets the byte order to
                        // big-endian, so the order is set again.
                        out(start, toSixteenKhz(buffer.slice().order(ByteOrder.LITTLE_ENDIAN)))
                    }
                }
                codec.releaseOutputBuffer(outIndex, false)
            }
        }

        /** Downmix to mono, then average-pool down to 16 kHz. */
        private fun toSixteenKhz(buf: ByteBuffer): ByteArray {
            val shorts = buf.asShortBuffer()
            // A trailing partial frame is dropped.
            val frames = shorts.remaining() / outChannels
            val mono = FloatArray(frames)
            for (i in 0 until frames) {
                var sum = 0f
                for (c in 0 until outChannels) sum += shorts.get(i * outChannels + c)
                mono[i] = sum / outChannels
            }
            // For example, 48 kHz output gives a ratio of 3, so 960 frames become 320 samples,
            // each the mean of 3 mono frames.
            val ratio = outRate.toDouble() / SAMPLE_RATE
            val n = (frames / ratio).toInt()
            val resampled = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (o in 0 until n) {
                val lo = (o * ratio).toInt()
                // The window holds at least one frame and is capped at frames, so a fractional
                // ratio never reads past the end.
                val hi = maxOf(lo + 1, minOf(frames, ((o + 1) * ratio).toInt()))
                var sum = 0f
                for (i in lo until hi) sum += mono[i]
                // Clamped so that rounding cannot wrap past the 16-bit range.
                resampled.putShort((sum / (hi - lo)).toInt().coerceIn(-32768, 32767).toShort())
            }
            return resampled.array()
        }

        fun release() {
            runCatching { codec.stop() }
            codec.release()
        }

        /**
         * 19 bytes: 8 magic, version, channel count, 2-byte pre-skip, 4-byte rate, 2-byte gain,
         * mapping family; flip readies it for reading.
         */
        private fun opusHead(): ByteBuffer = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("OpusHead".toByteArray(Charsets.US_ASCII))
            put(1)                     // version
            put(1)                     // channels
            putShort(PRE_SKIP.toShort())
            putInt(SAMPLE_RATE)             // input sample rate
            putShort(0)                // gain
            put(0)                     // mapping family
            flip()
        }

        /**
         * The codec reads csd-1 and csd-2 as 8-byte native-order longs.
         */
        private fun nanos(value: Long): ByteBuffer =
                ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).apply { flip() }
    }
}
