package nl.fenbefen.engine

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Schrijver van een pcm-wav-bestand met 16-bit-mono-pcm-data, met
 * een reserveer-kop (44 nullen) die via [flushHeader] en bij [close] met
 * de juiste geluidslengte wordt geschreven.
 */
class WavWriter(file: File) {
    /**
     * This truncates any existing file and reserves 44 zero bytes, so data always starts at byte
     * 44.
     */
    private val raf = RandomAccessFile(file, "rw").apply { setLength(0); write(ByteArray(44)) }
    var dataBytes = 0L
        private set

    /** Schrijf [count] 16-bit samples (uit een buffer). */
    fun write(samples: ShortArray, count: Int) {
        // count must not exceed samples.size.
        val bytes = ByteArray(count * 2)
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) bb.putShort(samples[i])
        raf.write(bytes)
        dataBytes += bytes.size
    }

    /** Schrijft geluidsbytes ongewijzigd door (al in het juiste formaat 16-bit-mono-little-endian). */
    fun writeBytes(bytes: ByteArray, offset: Int, length: Int) {
        raf.write(bytes, offset, length)
        dataBytes += length
    }

    /** Schrijf [samples] stille samples (nullen), in blokken van hoogstens 32768 bytes. */
    fun writeZeros(samples: Long) {
        val zeros = ByteArray(32768)
        var remaining = samples * 2
        while (remaining > 0) { val n = minOf(remaining, zeros.size.toLong()).toInt(); raf.write(zeros, 0, n); remaining -= n }
        dataBytes += samples * 2
    }

    /** Schrijf alvast de huidige kop / geluidslengte. */
    fun flushHeader() {
        val end = raf.filePointer
        // Seeking back to end lets writing continue after the update, so a file cut off later
        // still declares the data written so far.
        raf.seek(0); raf.write(header(dataBytes)); raf.seek(end)
    }

    fun close() {
        flushHeader()
        raf.close()
    }

    private fun header(data: Long): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt((36 + data).toInt()); put("WAVE".toByteArray())
            // The fmt chunk is 16 bytes long, with format 1 (PCM) and one channel.
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            // The byte rate is 16000·2 = 32000 per second, with a block align of 2 and 16 bits per
            // sample.
            putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data.toInt())
        }.array()
}
