/*
 * Calls GroupClient.leave() with no arguments and returns nothing.
 */
package nl.fenbefen.engine

object LeaveGroupAction : () -> Unit {
    override fun invoke() {
        GroupClient.leave()
    }
}
