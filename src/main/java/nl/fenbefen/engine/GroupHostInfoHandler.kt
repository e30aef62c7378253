/*
 * Ignores its arguments and returns whatever GroupHost.info() produces.
 */
package nl.fenbefen.engine

internal object GroupHostInfoHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { return GroupHost.info() } }
