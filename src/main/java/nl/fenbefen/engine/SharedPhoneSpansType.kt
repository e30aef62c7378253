/*
 * Returns the KType of a list of Double lists, arguments kept.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SharedPhoneSpansType : (() -> KType) {
    override fun invoke(): KType = typeOf<List<List<Double>>>()
}
