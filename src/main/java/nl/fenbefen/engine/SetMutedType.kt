/*
 * Each invocation yields the non-nullable Boolean KType from typeOf, nothing else.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object SetMutedType : () -> KType { override operator fun invoke(): KType = typeOf<Boolean>() }
