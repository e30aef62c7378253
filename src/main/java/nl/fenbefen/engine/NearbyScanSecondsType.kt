/*
 * Yields the reflected KType of a non-nullable Double on each call.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NearbyScanSecondsType : (() -> KType) {
    override fun invoke(): KType = typeOf<Double>()
}
