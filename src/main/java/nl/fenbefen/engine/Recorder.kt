/*
 * Holds recording state in process-wide singleton fields. Most are @Volatile so values written by
 * one thread are visible on others. listener and onEnded are plain callbacks.
 */
package nl.fenbefen.engine

object Recorder {
    @Volatile var path: String? = null
    @Volatile var elapsedMs = 0L
    @Volatile var samples = 0L
    @Volatile var level = 0f
    @Volatile var paused = false
    @Volatile var running = false
    @Volatile var error: String? = null
    var listener: ((level: Float, elapsedMs: Long, paused: Boolean) -> Unit)? = null
    /** Optional second consumer of every audio block. */
    @Volatile var sink: ((block: ShortArray, read: Int, position: Long) -> Unit)? = null
    var onEnded: ((error: String?) -> Unit)? = null
    internal val done = Object()
    @Volatile var threadAlive = false
}
