/*
 * Returns the reflected KType for Int each time it is invoked.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntTypeProvider14 : () -> KType { override operator fun invoke(): KType = typeOf<Int>() }
