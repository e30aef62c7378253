/*
 * Each invocation hands back the reflected KType of a non-null String.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object JoinGroupNameType : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
