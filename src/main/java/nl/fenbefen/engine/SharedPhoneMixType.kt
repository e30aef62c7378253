/*
 * Singleton function yielding the KType of a non-nullable String on call.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SharedPhoneMixType : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
