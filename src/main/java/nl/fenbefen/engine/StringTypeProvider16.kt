package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Same type as StringTypeProvider15; separate objects, but their KTypes are equal.
 */
internal object StringTypeProvider16 : () -> KType { override operator fun invoke(): KType = typeOf<String>() }
