package nl.fenbefen.engine

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Bemonsteringsfrequentie van de 16-bit-mono-PCM-geluidsbestanden. */
const val SAMPLE_RATE = 16000

/** Lees de grootte van het datagedeelte uit de wav-kop; als die kleiner is dan wat in het bestand
 *  staat, schrijf de RIFF- en data-grootte opnieuw. Is de kop niet te klein, dan doet dit niets.
 *  Geeft terug hoeveel seconden geluid er bij de kop zijn bijgekomen (0.0 als er niets is hersteld). */
fun repairWavHeader(path: String): Double {
    RandomAccessFile(path, "rw").use { f ->
        if (f.length() < 44) return 0.0
        val header = ByteArray(44)
        f.seek(0)
        f.readFully(header)
        if (String(header, 0, 4) != "RIFF" || String(header, 36, 4) != "data") return 0.0
        // The size fields are unsigned 32-bit, and the mask keeps values above 2 GiB positive.
        val declared = ByteBuffer.wrap(header, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
        // This assumes data starts at byte 44. An odd trailing byte is dropped, so 1001 bytes
        // count as 1000.
        val actual = (f.length() - 44) and 0xFFFFFFFEL       // op een hele aantal tellen van 16 bit
        if (actual <= declared) return 0.0
        val size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        f.seek(4)
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        f.write(size.putInt((36 + actual).toInt()).array())  // hele RIFF-grootte
        size.clear()
        f.seek(40)
        f.write(size.putInt(actual.toInt()).array())         // data-grootte
        // At two bytes per sample, 32000 extra bytes are 1.0 s at 16000 Hz.
        val extra = (actual - declared).toDouble() / 2.0 / SAMPLE_RATE
        Log.w("FenbefenSprekers", "kop rechtgezet: ${File(path).name} +${extra.toInt()} s")
        return extra
    }
}
