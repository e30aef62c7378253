/*
 * Singleton function whose every invocation yields the non-null String KType.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartGroupHostNameType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
