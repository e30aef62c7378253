package nl.fenbefen.engine

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the Promise KType, built with typeOf on each invoke.
 */
object AsyncFunctionType5 : (() -> KType) {
    override fun invoke(): KType = typeOf<Promise>()
}
