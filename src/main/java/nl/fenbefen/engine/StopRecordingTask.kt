/*
 * Stops the recorder, then returns its path, elapsed duration and error once its thread has ended.
 */
package nl.fenbefen.engine

object StopRecordingTask : (() -> Any?) {
    override fun invoke(): Any? {
        Recorder.running = false
        // Waits in 200 ms slices for at most about five seconds, then returns whatever the
        // recorder holds.
        synchronized(Recorder.done) { val deadline = System.currentTimeMillis() + 5000; while (Recorder.threadAlive && System.currentTimeMillis() < deadline) Recorder.done.wait(200) }
        return mapOf("path" to Recorder.path, "durationMs" to Recorder.elapsedMs, "error" to Recorder.error)
    }
}
