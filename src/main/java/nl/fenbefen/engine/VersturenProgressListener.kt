/*
 * Reports sending progress as onTestData events carrying the key and the step versturen.
 */
package nl.fenbefen.engine

class VersturenProgressListener(private val module: FenbefenEngineModule, private val key: String) : ((Double) -> Unit) {
    override fun invoke(p: Double) {
        module.sendEvent("onTestData", mapOf("key" to key, "step" to "versturen", "progress" to p))
    }
}
