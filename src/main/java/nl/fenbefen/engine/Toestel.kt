package nl.fenbefen.engine

import android.content.Context
import android.os.Build
import java.io.File

/** Toestelherkenning. */
object Toestel {
    fun chromeos(ctx: Context): Boolean =
        ctx.packageManager.hasSystemFeature("org.chromium.arc")

    /** Welk toestel wij zijn, als woord voor in een zin: "Chromebook" als Chrome OS herkend wordt,
      * anders de algemene naam "telefoon". */
    fun naam(ctx: Context): String = if (chromeos(ctx)) "Chromebook" else "telefoon"

    /** Aantal threads voor de tikmotor.
     *  - Toestel kent zijn SNELLE kernen (sysfs cpu_capacity): het grootste van min(processors, 4)
     *    en het aantal snelle kernen (hoogstens 8).
     *  - Andere x86-toestellen (emulators): ~3/4 van de processors, tussen 4 en 8, nooit meer dan
     *    er processors zijn.
     *  - Overige toestellen: hoogstens 4. */
    val draden: Int by lazy {
        val aan = Runtime.getRuntime().availableProcessors()
        val snelle = snelleKernen()
        when {
            // With 8 processors and 2 fast cores this gives max(4, 2) = 4; with 10 processors and
            // 6 fast cores it gives 6.
            snelle != null -> maxOf(minOf(aan, 4), minOf(snelle, 8))
            // With 12 processors, 12·3/4 = 9 is capped at 8. With 2 processors, max(4, 1) = 4 is
            // capped back to 2.
            Build.SUPPORTED_ABIS.firstOrNull()?.startsWith("x86") == true ->
                minOf(aan, maxOf(4, minOf(aan * 3 / 4, 8)))
            else -> minOf(aan, 4)
        }
    }

    /** Aantal "snelle" kernen: kernen met minstens 40% van de grootste cpu-capaciteit op dit toestel.
      * null = onbekend (geen leesbare cpu_capacity). */
    private fun snelleKernen(): Int? = try {
        val cores = (File("/sys/devices/system/cpu").listFiles() ?: emptyArray())
            .filter { it.name.matches(Regex("cpu\\d+")) }
            .mapNotNull { dir -> File(dir, "cpu_capacity").takeIf { f -> f.canRead() }
                ?.readText()?.trim()?.toIntOrNull() }
        val top = cores.maxOrNull()
        // The integer comparison avoids rounding: capacity 410 against a top of 1024 counts, since
        // 41000 ≥ 40960.
        if (top == null) null else cores.count { it * 100 >= top * 40 }   // 40% van de top-capaciteit = dezelfde "klasse"
    } catch (_: Throwable) {
        // Any read failure means unknown, which falls back to the processor-count rules.
        null
    }
}
