/*
 * Each invocation yields the reflected KType for a non-null String.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object EmbedFilePathType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
