package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String type; typeOf keeps the question mark, unlike StringTypeProvider objects.
 */
internal object NullableStringTypeProvider12 : () -> KType { override operator fun invoke(): KType = typeOf<String?>() }
