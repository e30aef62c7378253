package nl.fenbefen.engine

import nl.fenbefen.example.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @get:Rule val dir = TemporaryFolder()
    private val host = AndroidHost()

    @After
    fun stop() { GroupClient.leave(); GroupHost.stop() }

    @Test
    fun participantJoinsAWifiHostByAddress() {
        val started = host.call("startGroupHost", dir.root.path, "1234", "Jan", "Overleg") as Map<*, *>
        val joined = host.call("joinGroup", "1234", "127.0.0.1:${started["port"]}", "Piet", "Pixel") as Map<*, *>
        assertEquals("Overleg", joined["title"])
        host.runUntil { ((host.call("groupHostInfo") as Map<*, *>)["members"] as List<*>).isNotEmpty() }
        val member = ((host.call("groupHostInfo") as Map<*, *>)["members"] as List<*>)[0] as Map<*, *>
        assertEquals("Piet", member["name"])
        host.call("rename", "Jan", "Nieuw overleg")
        host.runUntil { (host.call("groupClientInfo") as Map<*, *>)["title"] == "Nieuw overleg" }
        host.call("stopGroupHost")
        host.runUntil { (host.call("groupClientInfo") as Map<*, *>)["ended"] == "klaar" }
        assertEquals(true, host.events.any { it.first == "onGroup" })
    }

    @Test
    fun aWrongCodeIsRefusedWithItsOwnMessage() {
        val e = assertThrows(AndroidHost.Rejection::class.java) { host.call("joinGroup", "12", "127.0.0.1", "Piet", "Pixel") }
        assertEquals("Vul de code van vier cijfers in.", e.message)
    }
}
