/*
 * Ignores its arguments, calls GroupClient.mark(), and returns Unit.
 */
package nl.fenbefen.engine

internal object MarkHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { GroupClient.mark(); return Unit } }
