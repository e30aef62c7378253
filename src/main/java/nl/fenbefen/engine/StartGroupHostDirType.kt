/*
 * Returns the reflected KType for a non-nullable String on each call.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartGroupHostDirType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
