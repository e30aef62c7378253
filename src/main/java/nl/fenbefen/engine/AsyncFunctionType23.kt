/*
 * Returns the reflected Kotlin type of String on every invocation.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionType23 : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
