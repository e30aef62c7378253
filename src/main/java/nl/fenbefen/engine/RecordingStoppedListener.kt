/*
 * Reports the end of a recording as an onRecordingStopped event whose error may be null.
 */
package nl.fenbefen.engine

class RecordingStoppedListener(private val engine: FenbefenEngineModule) : (String?) -> Unit {
    override fun invoke(error: String?) {
        engine.sendEvent("onRecordingStopped", mapOf("error" to error))
    }
}
