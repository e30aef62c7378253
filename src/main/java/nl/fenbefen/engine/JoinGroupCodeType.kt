/*
 * Returns the non-nullable String KType on every invocation of it.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object JoinGroupCodeType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
