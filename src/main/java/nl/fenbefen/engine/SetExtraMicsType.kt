/*
 * Module-internal function object returning the reflected KType of non-null Boolean.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object SetExtraMicsType : () -> KType { override operator fun invoke(): KType = typeOf<Boolean>() }
