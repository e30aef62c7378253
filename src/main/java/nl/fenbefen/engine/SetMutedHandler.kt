/*
 * Casts the first argument to Boolean, passes it to GroupClient.setMuted, and returns Unit.
 */
package nl.fenbefen.engine

internal object SetMutedHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { GroupClient.setMuted(args[0] as Boolean); return Unit } }
