/*
 * Passes the first argument, cast to String, to TestData.cancel and returns Unit.
 */
package nl.fenbefen.engine

internal object CancelHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { TestData.cancel(args[0] as String); return Unit } }
