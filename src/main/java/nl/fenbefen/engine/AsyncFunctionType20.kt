/*
 * Supplies the reflected Kotlin type of String each time it is invoked.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionType20 : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
