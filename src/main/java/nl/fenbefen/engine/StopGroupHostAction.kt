/*
 * Calls GroupHost.stop() and returns whatever it returns.
 */
package nl.fenbefen.engine

object StopGroupHostAction : () -> Any? {
    override fun invoke(): Any? = GroupHost.stop()
}
