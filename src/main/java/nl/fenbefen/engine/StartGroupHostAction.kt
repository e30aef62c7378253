/*
 * Starts a group host through GroupHost using the stripped directory, then starts the engine's
 * group ticker and returns GroupHost.info().
 */
package nl.fenbefen.engine

class StartGroupHostAction(private val engine: FenbefenEngineModule, private val dir: String, private val code: String, private val hostName: String, private val title: String) : () -> Any? {
    override fun invoke(): Any? {
        GroupHost.start(engine.context, engine.strip(dir), code, hostName, title)
        engine.startGroupTicker()
        return GroupHost.info()
    }
}
