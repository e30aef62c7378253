/*
 * Casts the first argument to String and returns TestData.sha256's result for it.
 */
package nl.fenbefen.engine

internal object Sha256Handler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { return TestData.sha256(args[0] as String) } }
