/*
 * Each invocation returns typeOf String, the reflected KType without nullability.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SharedPhoneSegModelType : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
