/*
 * Runs on-device text generation with a LiteRT-LM engine that stays loaded across calls and is
 * rebuilt only when its configuration changes. generate gets the engine from the synchronized
 * engineFor, opens a fresh conversation for each call and sends the prompt asynchronously. It then
 * blocks on a latch until the callback reports done or error. Partial text is passed to onText as
 * it grows, and the result is a map of timings, token count and text, logged without the text.
 * release drops the shared engine, so the next generate loads it again.
 */
package nl.fenbefen.engine

import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ThinkingConfig
import java.util.concurrent.CountDownLatch

/**
 * Het taalmodel (Gemma), via de litertlm-Kotlin-API van LiteRT-LM.
 */
object Llm {
    /**
     * engine and engineKey are shared state guarded by the object's monitor; engineKey records the
     * configuration the current engine was built from.
     */
    private var engine: Engine? = null
    private var engineKey: String? = null

    /** cpu of gpu. Onbekend -> cpu. */
    private fun backend(name: String) =
        if (name == "gpu") Backend.GPU() else Backend.CPU(Toestel.draden)

    /**
     * Logs every entry except "text" and returns the same map, so it can wrap a return expression.
     */
    private fun logged(result: Map<String, Any?>): Map<String, Any?> {
        val shown = result.filterKeys { it != "text" }
        Log.i("FenbefenLlm", shown.entries.joinToString(" ") { "${it.key}=${it.value}" })
        return result
    }

    /** Het geladen model blijft tussen beurten staan; de conversatie krijgt per beurt een vers geheugen. */
    @Synchronized
    private fun engineFor(model: String, backend: String, maxTokens: Int, cacheDir: String): Engine {
        // For example, "model.bin|gpu|4096". cacheDir is not part of the key, so changing only
        // cacheDir does not reload the engine.
        val key = "$model|$backend|$maxTokens"
        if (engineKey != key || engine?.isInitialized() != true) {
            // The old engine is closed before the new one is built, so at most one is held at a
            // time.
            engine?.close()
            val fresh = Engine(
                EngineConfig(
                    model,
                    backend = backend(backend),
                    maxNumTokens = maxTokens,
                    cacheDir = cacheDir,
                ),
            )
            // The fields are only assigned after initialize returns, so a failed load never
            // records its key.
            fresh.initialize()
            engine = fresh
            engineKey = key
        }
        // Not null here: the branch was either skipped because a matching initialized engine
        // exists, or it just assigned one.
        return engine!!
    }

    /** Laat het model los. */
    @Synchronized
    fun release() {
        // Clearing the key as well makes the next engineFor build a new engine.
        engine?.close()
        engine = null
        engineKey = null
    }

    /**
     * Genereer tekst. Retourneert de tekst plus tijdmetingen.
     *
     * backend: "cpu" of "gpu".
     * [onText] krijgt de groeiende tekst tijdens het schrijven, zodat de UI mee kan schrijven.
     */
    fun generate(
        model: String,
        backend: String,
        system: String,
        prompt: String,
        maxTokens: Int,
        maxOutput: Int,
        cacheDir: String,
        onText: (String) -> Unit = {},
    ): Map<String, Any?> {
        // t0 to t1 measures getting the engine, which is close to zero when the cached one is
        // reused.
        val t0 = System.currentTimeMillis()
        val eng = engineFor(model, backend, maxTokens, cacheDir)
        val t1 = System.currentTimeMillis()
        Geheugen.log(null, "gemma geladen")
        eng.createConversation(
            ConversationConfig(
                systemInstruction = Contents.of(system.ifBlank { " " }),
                samplerConfig = SamplerConfig(topK = 40, topP = 0.95, temperature = 0.2),
                maxOutputTokens = maxOutput,
                // Denken staat uit.
                thinkingConfig = ThinkingConfig(false),
            ),
        ).use { conv ->
            val buf = StringBuilder()
            var tFirst = 0L
            var failure: Throwable? = null
            // The latch makes generate block its calling thread until onDone or onError counts it
            // down.
            val latch = CountDownLatch(1)

            conv.sendMessageAsync(prompt, object : MessageCallback {
                override fun onMessage(message: Message) {
                    // The time of the first message splits the wait into read time (before output)
                    // and write time (during output).
                    if (tFirst == 0L) tFirst = System.currentTimeMillis()
                    for (c in message.contents.contents) {
                        // Only text contents are kept, and onText always receives everything
                        // appended so far.
                        if (c is Content.Text) buf.append(c.text)
                    }
                    onText(buf.toString())
                }

                override fun onDone() = latch.countDown()
                override fun onError(throwable: Throwable) {
                    // The error is stored here and rethrown on the calling thread once the latch
                    // is released.
                    failure = throwable
                    latch.countDown()
                }
            })

            latch.await()
            failure?.let { throw it }
            val t2 = System.currentTimeMillis()
            // With no message, writeSeconds becomes 0 and readSeconds covers the whole wait.
            if (tFirst == 0L) tFirst = t2   // lege uitvoer, geen tokens

            // Example: t0=0, t1=2000, tFirst=2500, t2=6500 gives load 2.0, read 0.5, write 4.0,
            // wall 6.5. totalTokens is null if tokenCount throws.
            return logged(
                mapOf(
                    "backend" to backend,
                    "loadSeconds" to (t1 - t0) / 1000.0,
                    "readSeconds" to (tFirst - t1) / 1000.0,
                    "writeSeconds" to (t2 - tFirst) / 1000.0,
                    "totalTokens" to runCatching { conv.tokenCount }.getOrNull(),
                    "wallSeconds" to (t2 - t0) / 1000.0,
                    "text" to buf.toString(),
                ),
            )
        }
    }

}
