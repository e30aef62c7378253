package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-nullable Double KType, so the classifier is Double.
 */
object AsyncFunctionWithPromiseType13 : (() -> KType) {
    override fun invoke(): KType = typeOf<Double>()
}
