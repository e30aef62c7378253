/*
 * Ignores its arguments and returns whatever GroupClient.info() produces.
 */
package nl.fenbefen.engine

internal object GroupClientInfoHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { return GroupClient.info() } }
