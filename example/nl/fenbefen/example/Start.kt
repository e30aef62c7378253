package nl.fenbefen.example

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The start: the module as its Expo host runs it, with Robolectric as Android. Reads the JS side's
 * calls from standard input, one a line: `name [JSON arguments]`, and prints each promise's result
 * or error and each event. Host lines: `sleep SECONDS` (JS waiting), `await` (until every promise
 * has settled) and `battery PERCENT` (the device's battery). The first argument, if any, is the WAV
 * file (16 kHz mono) that the microphone hears.
 */
fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("fenbefen.microphone", it) }
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        val out = Any()
        val say = { line: String -> synchronized(out) { println(line) } }
        val host = AndroidHost(System.getProperty("fenbefen.microphone"), say)
        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { line: String -> lines.put(line) }
            lines.put(END)
        }.apply { isDaemon = true }.start()
        var until = 0L
        while (true) {
            host.pump()
            if (System.currentTimeMillis() < until) { Thread.sleep(10); continue }
            val line = lines.poll(10, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == END) break
            if (line.isEmpty() || line.startsWith("#")) continue
            val name = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (name) {
                    "sleep" -> until = System.currentTimeMillis() + (rest.toDouble() * 1000).toLong()
                    "await" -> host.runUntil(600_000) { host.pending.get() == 0 }
                    "battery" -> host.battery(rest.toInt())
                    else -> {
                        val args = if (rest.isEmpty()) emptyList<Any?>() else AndroidHost.fromJson(JSONArray(rest)) as List<*>
                        host.callAsync(name, args) { value, error ->
                            say(if (error == null) "$name -> ${AndroidHost.json(value)}" else "$name !! ${error.code}: ${error.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                say("$name !! ${e.message ?: e}")
            }
        }
        host.runUntil(600_000) { host.pending.get() == 0 }
        host.destroy()
    }

    private companion object { const val END = "\u0000end" }
}
