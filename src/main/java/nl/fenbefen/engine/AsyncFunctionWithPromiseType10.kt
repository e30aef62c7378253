package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-nullable String KType; nullability is part of the type.
 */
object AsyncFunctionWithPromiseType10 : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
