package nl.fenbefen.engine

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Lees de data uit de 16-bit-mono-pcm-wav als float-data op random access per sample. */
class WavReader(path: String) {
    private val raf = RandomAccessFile(path, "r")
    private val dataStart: Long
    val numSamples: Long
    /** Aantal samples volgens de grootte in het data-blok van de kop; -1 als er geen data-blok is gevonden. */
    var headerSamples: Long = -1L
        private set
    init {
        // Loop door de wav-blokken tot het data-blok i.p.v. uit te gaan van een kop van 44 bytes;
        // zonder data-blok geldt de klassieke kop van 44 bytes.
        var off = 12L              // na de RIFF-kop
        var start = 44L
        // Without a data chunk, everything after byte 44 counts as data.
        var dataLen = raf.length() - 44
        while (off + 8 <= raf.length()) {
            raf.seek(off); val h = ByteArray(8); raf.readFully(h)
            val cid = String(h, 0, 4)
            // The chunk size is unsigned 32-bit.
            val sz = ByteBuffer.wrap(h, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
            // headerSamples follows the declared size, while numSamples follows the file length,
            // so audio beyond a stale header is still read.
            if (cid == "data") { start = off + 8; dataLen = raf.length() - start; headerSamples = sz / 2; break }
            // A 17-byte chunk takes 8 + 17 + 1 = 26 bytes.
            off += 8 + sz + (sz and 1L)   // blokken zijn op 2 uitgelijnd
        }
        dataStart = start
        // Het aantal samples volgt uit de werkelijke bestandslengte, niet uit de kop.
        numSamples = dataLen / 2
    }

    /** Geef [count] samples vanaf [fromSample] als float in [-1, 1] terug. */
    fun read(fromSample: Long, count: Int): FloatArray {
        // The count is clamped to the samples available; a fromSample at or past the end gives an
        // empty array.
        val n = maxOf(0, minOf(count.toLong(), numSamples - fromSample).toInt())
        val out = FloatArray(n)
        raf.seek(dataStart + fromSample * 2)
        // 65536 bytes is an even size, so no sample is split across reads.
        val buf = ByteArray(65536)
        var done = 0
        while (done < n) {
            val bytes = minOf(buf.size, (n - done) * 2)
            raf.readFully(buf, 0, bytes)
            val bb = ByteBuffer.wrap(buf, 0, bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Dividing by 32768 maps -32768 to exactly -1 and 32767 to just below 1.
            for (i in 0 until bytes / 2) out[done + i] = bb.short / 32768f
            done += bytes / 2
        }
        return out
    }

    fun close() = raf.close()
}
