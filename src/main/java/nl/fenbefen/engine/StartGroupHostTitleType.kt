/*
 * Invoked like a function, it returns typeOf String, non-nullable, each time.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartGroupHostTitleType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
