/*
 * Yields, when invoked, the reflected KType of a non-null String.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object CancelKeyType : () -> KType { override operator fun invoke(): KType = typeOf<String>() }
