/*
 * Invoked as a function, it returns the reflected non-null String KType.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GenerateSystemType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
