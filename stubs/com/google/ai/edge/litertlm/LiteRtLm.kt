// Stand-in for LiteRT-LM's Kotlin API (com.google.ai.edge.litertlm), an on-device language model
// engine that runs only on Android's native libraries and needs a model file that can't be had here.
// Only the classes and members that Llm calls. It refuses a model path that is not a file; its
// answer is computed from the system instruction and the prompt (the prompt's sentences that share
// the most words with the rest, in their own order), sent from its own thread in several messages
// and cut at maxOutputTokens. A token is a word here.
package com.google.ai.edge.litertlm

import java.io.File

sealed class Backend {
    class CPU(val numThreads: Int = 4) : Backend()
    class GPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend = Backend.CPU(),
    val maxNumTokens: Int? = null,
    val cacheDir: String? = null,
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

class ThinkingConfig(val enabled: Boolean)

sealed class Content {
    class Text(val text: String) : Content()
}

class Contents(val contents: List<Content>) {
    companion object {
        fun of(text: String) = Contents(listOf(Content.Text(text)))
    }
}

class Message(val contents: Contents)

interface MessageCallback {
    fun onMessage(message: Message)
    fun onDone()
    fun onError(throwable: Throwable)
}

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val samplerConfig: SamplerConfig? = null,
    val maxOutputTokens: Int? = null,
    val thinkingConfig: ThinkingConfig? = null,
)

class Engine(private val config: EngineConfig) : AutoCloseable {
    @Volatile private var initialized = false

    fun initialize() {
        require(File(config.modelPath).isFile) { "Model file not found: ${config.modelPath}" }
        initialized = true
    }

    fun isInitialized() = initialized

    fun createConversation(conversationConfig: ConversationConfig): Conversation {
        check(initialized) { "Engine is not initialized" }
        return Conversation(conversationConfig, config.maxNumTokens ?: Int.MAX_VALUE)
    }

    override fun close() { initialized = false }
}

class Conversation internal constructor(private val config: ConversationConfig, private val maxNumTokens: Int) : AutoCloseable {
    private val held = ArrayList<String>()
    @Volatile private var closed = false

    init {
        config.systemInstruction?.let { held += words(text(it)) }
    }

    /** Tokens the conversation holds: the system instruction, the prompts and the answers. */
    val tokenCount: Int get() = synchronized(held) { held.size }

    fun sendMessageAsync(prompt: String, callback: MessageCallback) {
        Thread({
            try {
                check(!closed) { "Conversation is closed" }
                synchronized(held) { held += words(prompt) }
                if (tokenCount > maxNumTokens) throw IllegalStateException("Input of $tokenCount tokens exceeds maxNumTokens $maxNumTokens")
                val limit = minOf(config.maxOutputTokens ?: Int.MAX_VALUE, maxNumTokens - tokenCount)
                val answer = answer(config.systemInstruction?.let(::text).orEmpty(), prompt).take(maxOf(0, limit))
                for (piece in answer.chunked(4)) {
                    synchronized(held) { held += piece }
                    callback.onMessage(Message(Contents.of(piece.joinToString(" ", postfix = " "))))
                    Thread.sleep(120)
                }
                callback.onDone()
            } catch (t: Throwable) {
                callback.onError(t)
            }
        }, "litertlm-stand-in").start()
    }

    override fun close() { closed = true }

    private fun text(c: Contents) = c.contents.filterIsInstance<Content.Text>().joinToString(" ") { it.text }

    private fun words(s: String) = s.split(Regex("\\s+")).filter { it.isNotEmpty() }

    /** The prompt's sentences ranked by the words they share with the prompt and the instruction, kept in order. */
    private fun answer(system: String, prompt: String): List<String> {
        val sentences = prompt.split(Regex("(?<=[.!?])\\s+|\\n+")).map { it.trim() }.filter { it.isNotEmpty() }
        val key = { w: String -> w.lowercase().trim { !it.isLetterOrDigit() } }
        val counts = (words(prompt) + words(system)).map(key).filter { it.length > 3 }.groupingBy { it }.eachCount()
        val score = sentences.map { s -> words(s).map(key).sumOf { counts[it] ?: 0 }.toDouble() / (words(s).size + 1) }
        val keep = sentences.indices.sortedByDescending { score[it] }.take(maxOf(1, (sentences.size + 1) / 2)).toSet()
        return sentences.filterIndexed { i, _ -> i in keep }.flatMap { listOf("-") + words(it) }
    }
}
