/*
 * Returns the reflected non-null String KType whenever this function is invoked.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SharedPhoneEmbModelType : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
