/*
 * Forwards the recording level, elapsed time and pause state as onRecording events. The events are
 * throttled through a timestamp stored on the engine.
 */
package nl.fenbefen.engine

class RecordingLevelListener(private val engine: FenbefenEngineModule) :
    (Float, Long, Boolean) -> Unit {
    override fun invoke(level: Float, elapsedMs: Long, paused: Boolean) {
        val now = System.currentTimeMillis()
        // Send at most one level event per 100 ms
        if (now - engine.lastLevelEvent < 100) return
        // The timestamp is a field of the engine, so every listener built on the same engine
        // shares one throttle.
        engine.lastLevelEvent = now
        engine.sendEvent("onRecording", mapOf("level" to level, "elapsedMs" to elapsedMs, "paused" to paused))
    }
}
