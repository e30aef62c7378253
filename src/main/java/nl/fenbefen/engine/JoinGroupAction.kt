/*
 * Joins a group through GroupClient, then starts the engine's group ticker and returns
 * GroupClient.info(). If join throws, the ticker is not started.
 */
package nl.fenbefen.engine

class JoinGroupAction(private val engine: FenbefenEngineModule, private val code: String, private val address: String, private val name: String, private val name2: String) : () -> Any? {
    override fun invoke(): Any? {
        GroupClient.join(engine.context, code, address, name, name2)
        engine.startGroupTicker()
        return GroupClient.info()
    }
}
