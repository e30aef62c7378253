package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Non-nullable String type, equal to every other StringTypeProvider result shown.
 */
internal object StringTypeProvider3 : () -> KType { override operator fun invoke(): KType = typeOf<String>() }
