/*
 * Returns the non-null String KType each time it is invoked.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CopyFilesToType : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
