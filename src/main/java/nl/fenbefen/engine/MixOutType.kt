/*
 * Zero-argument function object whose result is the non-null String KType.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MixOutType : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
