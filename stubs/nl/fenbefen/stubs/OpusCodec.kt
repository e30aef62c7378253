// Stand-in for the phone's built-in Opus codec (a device's MediaCodec "audio/opus"), for
// Robolectric, whose MediaCodec hands every queued buffer to a registered codec. The work is done
// by Concentus, a Java Opus codec: a block of 16 kHz mono PCM becomes one Opus packet of 20 ms
// SILK frames, and a packet becomes PCM again at the rate the decoder was configured with. Each
// MediaCodec that is configured starts the one encoder or decoder state afresh, which is enough for
// one participant at a time.
package nl.fenbefen.stubs

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusBandwidth
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusMode
import io.github.jaredmdobson.concentus.OpusRepacketizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig

object OpusCodec {
    private const val FRAME = 320 // 20 ms at 16 kHz
    private const val PACKET_BYTES = 3840 // 120 ms of PCM, the most one Opus packet holds

    /** From now on MediaCodec encodes and decodes "audio/opus". */
    fun install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, CodecConfig(PACKET_BYTES, PACKET_BYTES, Encode()))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, CodecConfig(PACKET_BYTES, PACKET_BYTES, Decode()))
    }

    private class Encode : CodecConfig.Codec {
        private lateinit var encoder: OpusEncoder

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            encoder = OpusEncoder(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                OpusApplication.OPUS_APPLICATION_VOIP).apply {
                bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE)
                // One mode and bandwidth for every frame, so the frames of a block make one packet.
                forceMode = OpusMode.MODE_SILK_ONLY
                bandwidth = OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND
            }
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val pcm = ShortArray(input.remaining() / 2)
            input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
            val frames = OpusRepacketizer()
            // The last frame of a block that is no whole number of frames is filled up with silence.
            for (start in pcm.indices step FRAME) {
                val frame = pcm.copyOfRange(start, minOf(pcm.size, start + FRAME)).copyOf(FRAME)
                val packet = ByteArray(1275)
                frames.addPacket(packet, 0, encoder.encode(frame, 0, FRAME, packet, 0, packet.size))
            }
            val joined = ByteArray(output.remaining())
            output.put(joined, 0, frames.createPacket(joined, 0, joined.size))
        }
    }

    private class Decode : CodecConfig.Codec {
        private lateinit var decoder: OpusDecoder

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            decoder = OpusDecoder(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val packet = ByteArray(input.remaining()).also { input.get(it) }
            val pcm = ShortArray(output.remaining() / 2)
            val count = decoder.decode(packet, 0, packet.size, pcm, 0, pcm.size, false)
            output.order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until count) output.putShort(pcm[i])
        }
    }
}
