/*
 * Casts the first argument to Boolean, passes it to GroupHost.setTestMode, and returns Unit.
 */
package nl.fenbefen.engine

internal object SetTestModeHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { GroupHost.setTestMode(args[0] as Boolean); return Unit } }
