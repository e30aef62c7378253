/*
 * Sends the whole list of warnings as one onWarnings event, converting each warning with its
 * toMap().
 */
package nl.fenbefen.engine

class WarningsListener(private val engine: FenbefenEngineModule) : (List<Bewaker.Waarschuwing>) -> Unit {
    override fun invoke(list: List<Bewaker.Waarschuwing>) {
        engine.sendEvent("onWarnings", mapOf("warnings" to list.map { it.toMap() }))
    }
}
