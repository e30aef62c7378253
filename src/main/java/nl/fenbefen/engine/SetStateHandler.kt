/*
 * Casts the first argument to String, passes it to GroupHost.setState, and returns Unit.
 */
package nl.fenbefen.engine

internal object SetStateHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { GroupHost.setState(args[0] as String); return Unit } }
