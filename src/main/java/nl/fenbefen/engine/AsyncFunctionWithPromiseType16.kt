package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the String KType; typeOf builds it from the reified type.
 */
object AsyncFunctionWithPromiseType16 : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
