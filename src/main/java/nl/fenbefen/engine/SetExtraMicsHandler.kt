/*
 * Casts the first argument to Boolean, passes it to GroupHost.setExtraMics, and returns Unit.
 */
package nl.fenbefen.engine

internal object SetExtraMicsHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { GroupHost.setExtraMics(args[0] as Boolean); return Unit } }
