/*
 * Returns the reflected KType for String each time it is invoked.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider21 : () -> KType { override operator fun invoke(): KType = typeOf<String>() }
