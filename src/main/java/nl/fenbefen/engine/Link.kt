package nl.fenbefen.engine

import android.bluetooth.BluetoothSocket
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/**
 * Een verbinding als lees- en schrijf-stroom plus een sluiter. TCP en Bluetooth krijgen
 * dezelfde vorm, zodat de berichtenlaag er geen onderscheid in hoeft te zien.
 */
class Link(
    val input: InputStream,
    val output: OutputStream,
    private val closer: () -> Unit,
) {
    /**
     * Errors from the closer are swallowed, so closing twice or closing a broken connection never
     * throws.
     */
    fun close() = runCatching { closer() }.let { }

    companion object {
        fun of(s: Socket): Link = Link(s.getInputStream(), s.getOutputStream(), { s.close() })
        fun of(s: BluetoothSocket): Link = Link(s.inputStream, s.outputStream, { s.close() })
    }
}
