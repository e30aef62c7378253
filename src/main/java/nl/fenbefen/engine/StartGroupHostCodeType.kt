/*
 * Zero-argument function object that hands back the non-null String KType.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartGroupHostCodeType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
