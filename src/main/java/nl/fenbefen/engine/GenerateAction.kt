/*
 * Runs one text generation through Llm.generate and returns its result unchanged. The call gets
 * the stripped model path, the backend, the prompts, the token limits and the cache directory.
 * Start and end are logged through Geheugen, and partial text is streamed as throttled onLlmText
 * events.
 */
package nl.fenbefen.engine

class GenerateAction(private val engine: FenbefenEngineModule, private val maxTokens: Int, private val backend: String, private val model: String, private val system: String, private val prompt: String, private val maxOutput: Int) : () -> Any? {
    override fun invoke(): Any? {
        val ctx = engine.context
        Geheugen.log(ctx, "gemma start tokens=$maxTokens backend=$backend")
        // Holds the time of the last forwarded partial. Because it starts at 0, the first callback
        // always passes the 400 ms check.
        var laatst = 0L
        val resultaat = Llm.generate(
            engine.strip(model),
            backend,
            system,
            prompt,
            maxTokens,
            maxOutput,
            engine.context.cacheDir.path,
        ) { partial ->
            val nu = System.currentTimeMillis()
            // Forward partial output at most once per 400 ms
            if (nu - laatst >= 400) {
                // Example: partials arrive at 0, 250 and 450 ms after a send. Only the one at 450
                // ms is forwarded, and the one at 250 ms is dropped rather than queued.
                laatst = nu
                engine.sendEvent("onLlmText", mapOf("chars" to partial.length, "text" to partial))
            }
        }
        Geheugen.log(ctx, "gemma klaar")
        return resultaat
    }
}
