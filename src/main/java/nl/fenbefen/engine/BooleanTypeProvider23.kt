package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Non-nullable Boolean type, equal to the other BooleanTypeProvider results.
 */
internal object BooleanTypeProvider23 : () -> KType { override operator fun invoke(): KType = typeOf<Boolean>() }
