/*
 * Runs speaker diarization on one file and returns its segments and speakers as maps and lists.
 * Progress is forwarded as onDiarizeProgress events while the run lasts.
 */
package nl.fenbefen.engine

class DiarizeAction(private val engine: FenbefenEngineModule, private val segModel: String, private val embModel: String, private val path: String, private val numSpeakers: Int, private val threshold: Double) : () -> Any? {
    override fun invoke(): Any? {
        // The engine's diarizerInUse lock is held for the whole run, so this run never overlaps
        // the other actions that lock it around engine.diarizer. The threshold is narrowed to
        // Float here.
        val result = synchronized(engine.diarizerInUse) { engine.diarizer(segModel, embModel).run(
            engine.strip(path),
            numSpeakers,
            threshold.toFloat(),
        ) { engine.sendEvent("onDiarizeProgress", mapOf("progress" to it)) } }
        // Each embedding is converted with toList(), so the returned value holds only maps, lists
        // and plain values.
        return mapOf(
            "segments" to result.segments.map { mapOf("start" to it.start, "end" to it.end, "speaker" to it.speaker) },
            "speakers" to result.speakers.map { mapOf("speaker" to it.speaker, "seconds" to it.seconds, "embedding" to it.embedding.toList()) },
        )
    }
}
