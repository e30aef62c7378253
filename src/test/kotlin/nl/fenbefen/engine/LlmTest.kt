/*
 * Exercises the Llm object through the host's "generate" and "releaseLlm" calls, using a
 * one-character model file. engine() reads Llm's private field "engine" by reflection, so the
 * tests can see when an engine is created, reused or released; renaming that field breaks them.
 * The engine must be kept while the settings stay the same and replaced when one of them changes.
 * Errors must reject the call, whether they are thrown or reported through a callback.
 */
package nl.fenbefen.engine

import nl.fenbefen.example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LlmTest {
    @get:Rule val dir = TemporaryFolder()
    private val host = AndroidHost()
    private val model by lazy { dir.newFile("gemma.litertlm").apply { writeText("m") }.path }
    /**
     * The prompt mentions "begroting" several times, and the first test looks for that word in the
     * generated text.
     */
    private val prompt = "Jan opent het overleg. De begroting wordt besproken. Piet vraagt naar de begroting van volgend jaar. " +
        "Iedereen gaat akkoord met de begroting. Het weer is mooi."

    private fun engine() = Llm::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(Llm)

    @Test
    fun generateStreamsTextAndReleaseLetsGo() {
        // The last two numbers go as Double, the way JS numbers arrive.
        val result = host.call("generate", model, "cpu", "Maak notulen.", prompt, 512.0, 30.0) as Map<*, *>
        assertEquals("cpu", result["backend"])
        assertTrue((result["text"] as String).contains("begroting"))
        assertTrue((result["totalTokens"] as Int) > 30)
        val texts = host.events.filter { it.first == "onLlmText" }.map { it.second["text"] as String }
        // onLlmText events stream the text as it grows, and the final text must begin with the
        // last piece streamed.
        assertTrue(texts.isNotEmpty() && (result["text"] as String).startsWith(texts.last()))
        host.call("releaseLlm")
        // After releaseLlm the private engine field must be null.
        assertEquals(null, engine())
    }

    @Test
    fun engineIsReusedUntilTheSettingsChange() {
        host.call("generate", model, "cpu", "", prompt, 512.0, 5.0)
        val first = engine()
        host.call("generate", model, "cpu", "", prompt, 512.0, 5.0)
        // Identical settings must return the same engine instance.
        assertSame(first, engine())
        host.call("generate", model, "cpu", "", prompt, 1024.0, 5.0)
        // Only 512 changed to 1024, and that alone must give a new engine.
        assertNotSame(first, engine())
    }

    @Test
    fun errorsFromTheEngineReject() {
        // A model path that does not exist must reject.
        assertThrows(AndroidHost.Rejection::class.java) { host.call("generate", dir.root.path + "/none", "cpu", "", prompt, 512.0, 5.0) }
        // An error reported through the callback (a prompt longer than maxTokens) rejects too.
        val e = assertThrows(AndroidHost.Rejection::class.java) { host.call("generate", model, "gpu", "", prompt, 4.0, 5.0) }
        // The engine's own message, naming maxNumTokens, must come through in the rejection.
        assertTrue(e.message!!.contains("maxNumTokens"))
    }
}
