package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Non-nullable Boolean type, equal to the other Boolean argument types.
 */
internal object SetTestModeType : () -> KType { override operator fun invoke(): KType = typeOf<Boolean>() }
