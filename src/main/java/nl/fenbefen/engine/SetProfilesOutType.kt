/*
 * Zero-argument function object whose result is always typeOf String, non-nullable.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetProfilesOutType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
