package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String type; typeOf keeps the question mark, unlike the String argument types.
 */
internal object SetWorkTextType : () -> KType { override operator fun invoke(): KType = typeOf<String?>() }
