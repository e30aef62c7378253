/*
 * Zero-argument function object producing the reflected KType for non-nullable String.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DiarizeEmbModelType : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
