package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Non-nullable String type, equal to every other String argument type.
 */
internal object SetStateType : () -> KType { override operator fun invoke(): KType = typeOf<String>() }
