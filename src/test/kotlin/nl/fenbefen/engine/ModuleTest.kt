/*
 * Checks the module definition as AndroidHost calls it by name. It covers a hash function and
 * statusSnapshot when idle, and the rejection codes for bad arguments, unknown names and failing
 * bodies. It also checks that numbers arrive as Double and are converted to the declared types.
 * Finally, destroy must detach the Recorder and Bewaker listeners that are set when the host is
 * created.
 */
package nl.fenbefen.engine

import nl.fenbefen.example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val host = AndroidHost()

    @Test
    fun functionCalledByNameThroughTheDefinition() {
        // The result must equal a fixed hex digest.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", host.call("sha256", "abc"))
        val idle = host.call("statusSnapshot") as Map<*, *>
        // With nothing recorded, the snapshot must show not running and no warnings.
        assertEquals(false, idle["running"])
        assertEquals(emptyList<Any>(), idle["warnings"])
    }

    @Test
    fun wrongArgumentsAndFailingCallsReject() {
        // A number where a string is declared, and a missing argument, both give
        // ERR_ARGUMENT_CAST.
        assertEquals("ERR_ARGUMENT_CAST", assertThrows(AndroidHost.Rejection::class.java) { host.call("sha256", 1.0) }.code)
        assertEquals("ERR_ARGUMENT_CAST", assertThrows(AndroidHost.Rejection::class.java) { host.call("sha256") }.code)
        val failed = assertThrows(AndroidHost.Rejection::class.java) { host.call("repairWavHeader", "/nonexistent/dir/x.wav") }
        // An exception thrown inside a function's body is reported as ERR_FENBEFEN.
        assertEquals("ERR_FENBEFEN", failed.code)
        // An unknown name gives ERR_FUNCTION_NOT_FOUND.
        assertEquals("ERR_FUNCTION_NOT_FOUND", assertThrows(AndroidHost.Rejection::class.java) { host.call("nothing") }.code)
    }

    @Test
    fun jsNumbersAreConvertedByTheDeclaredTypes() {
        // nearbyScan takes a Double, generate two Ints: JS numbers arrive as Double either way.
        val e = assertThrows(AndroidHost.Rejection::class.java) { host.call("generate", "/none", "cpu", "", "p", 512.0, 20.0) }
        // The message names /none, so the call got past argument conversion and into generate.
        assertTrue(e.message!!.contains("/none"))
    }

    @Test
    fun destroyDetachesTheListeners() {
        // Creating the host sets all three listeners.
        assertTrue(Recorder.listener != null && Recorder.onEnded != null && Bewaker.onChange != null)
        host.destroy()
        assertTrue(Recorder.listener == null && Recorder.onEnded == null && Bewaker.onChange == null)
    }
}
