/*
 * Each call of this function object yields typeOf String, non-nullable.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PakkenTestDataKeyType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
