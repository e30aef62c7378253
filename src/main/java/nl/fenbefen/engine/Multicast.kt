package nl.fenbefen.engine

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

/**
 * Houdt een multicast-slot van de wifi vast, zodat multicast-pakketten binnenkomen.
 * Alleen op ChromeOS; op andere toestellen doet dit niets.
 */
object Multicast {
    private var slot: WifiManager.MulticastLock? = null

    @Synchronized
    fun aan(ctx: Context) {
        // At most one lock is held. A failed attempt leaves slot null, so a later call tries
        // again.
        if (slot != null || !Toestel.chromeos(ctx)) return
        try {
            val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            slot = wifi.createMulticastLock("fenbefen-groep").apply {
                // Not reference-counted, so one release frees it.
                setReferenceCounted(false)
                acquire()
            }
        } catch (t: Throwable) {
            Log.w("FenbefenGroep", "multicast-slot mislukt: ${t.message}")
        }
    }

    @Synchronized
    fun uit() {
        slot?.let { runCatching { it.release() } }
        slot = null
    }
}
