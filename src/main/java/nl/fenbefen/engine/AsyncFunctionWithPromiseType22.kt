package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns List<List<Double>>; both nested type arguments are kept by typeOf.
 */
object AsyncFunctionWithPromiseType22 : (() -> KType) {
    override fun invoke(): KType = typeOf<List<List<Double>>>()
}
