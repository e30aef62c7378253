/*
 * Returns the KType of a non-null List of String; typeOf keeps the argument.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MixPathsType : (() -> KType) {
    override fun invoke(): KType = typeOf<List<String>>()
}
