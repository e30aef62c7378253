/*
 * Returns the code and host of each group that Ble.nearby finds within the given time.
 */
package nl.fenbefen.engine

class NearbyScanAction(private val engine: FenbefenEngineModule, private val seconds: Double) : () -> Any? {
    override fun invoke(): Any? {
        // Seconds are converted to milliseconds with truncation: 1.5 gives 1500, and 0.0004 gives
        // 0.
        val groups = Ble.nearby(engine.context, (seconds * 1000).toLong())
        return groups.map { mapOf("code" to it.code, "host" to it.host) }
    }
}
