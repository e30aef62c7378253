/*
 * Splits a mixed recording into voices with SharedPhone.run, using the given time spans and a
 * diarizer taken from the engine. It returns the parts and voices as maps and lists, and forwards
 * progress as onDiarizeProgress events.
 */
package nl.fenbefen.engine

class SharedPhoneAction(private val engine: FenbefenEngineModule, private val segModel: String, private val embModel: String, private val mix: String, private val spans: List<List<Double>>) : () -> Any? {
    override fun invoke(): Any? {
        // Only the first two numbers of each span are used, as a start-to-end pair. A span with
        // fewer than two numbers throws IndexOutOfBoundsException. The diarizerInUse lock is held
        // for the entire run.
        val result = synchronized(engine.diarizerInUse) { SharedPhone.run(
            engine.diarizer(segModel, embModel),
            engine.strip(mix),
            spans.map { it[0] to it[1] },
        ) { engine.sendEvent("onDiarizeProgress", mapOf("progress" to it)) } }
        return mapOf(
            "parts" to result.parts.map { mapOf("start" to it.start, "end" to it.end, "voice" to it.voice) },
            "voices" to result.voices.map {
                // Besides the fields that DiarizeAction reports, each voice also carries its
                // levelDb.
                mapOf("voice" to it.voice, "seconds" to it.seconds, "embedding" to it.embedding.toList(), "levelDb" to it.levelDb)
            },
        )
    }
}
