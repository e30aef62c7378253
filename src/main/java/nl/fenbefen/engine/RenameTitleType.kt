/*
 * Module-internal singleton function whose every call yields typeOf String, non-nullable.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object RenameTitleType : () -> KType { override operator fun invoke(): KType = typeOf<String>() }
