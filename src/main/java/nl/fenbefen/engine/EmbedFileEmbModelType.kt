/*
 * Zero-argument function object that returns the non-nullable String KType.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object EmbedFileEmbModelType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
