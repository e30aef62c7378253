/*
 * Mixes several stripped input files into one output through GroupMix and forwards progress as
 * onDiarizeProgress events. The segments and speakers come back in the same map shape that
 * DiarizeAction returns.
 */
package nl.fenbefen.engine

class MixAction(private val paths: List<String>, private val engine: FenbefenEngineModule, private val out: String) : () -> Any? {
    override fun invoke(): Any? {
        val result = GroupMix.run(
            paths.map { engine.strip(it) },
            engine.strip(out),
        ) { engine.sendEvent("onDiarizeProgress", mapOf("progress" to it)) }
        // A speaker's number is its index in result.seconds. Each speaker gets an empty embedding
        // list, since only per-speaker seconds are read from the mix result.
        return mapOf(
            "segments" to result.segments.map { mapOf("start" to it.start, "end" to it.end, "speaker" to it.speaker) },
            "speakers" to result.seconds.mapIndexed { i, s -> mapOf("speaker" to i, "seconds" to s, "embedding" to emptyList<Float>()) },
        )
    }
}
