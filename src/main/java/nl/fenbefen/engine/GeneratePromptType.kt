/*
 * Singleton function whose every call yields typeOf String, not nullable.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GeneratePromptType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
