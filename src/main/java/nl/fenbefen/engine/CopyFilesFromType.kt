/*
 * Singleton zero-argument function whose every call returns typeOf String, non-nullable.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CopyFilesFromType : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
