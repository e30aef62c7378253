/*
 * Returns typeOf String, a non-nullable KType, whenever it is called.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object EmbedFileSegModelType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
