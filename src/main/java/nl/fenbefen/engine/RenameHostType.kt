/*
 * Invoked as a function, it returns the reflected non-null String KType.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object RenameHostType : () -> KType { override operator fun invoke(): KType = typeOf<String>() }
