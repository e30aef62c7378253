/*
 * Reports packing progress as onTestData events carrying the key and the step pakken.
 */
package nl.fenbefen.engine

class PakkenProgressListener(private val module: FenbefenEngineModule, private val key: String) : ((Double) -> Unit) {
    override fun invoke(p: Double) {
        module.sendEvent("onTestData", mapOf("key" to key, "step" to "pakken", "progress" to p))
    }
}
