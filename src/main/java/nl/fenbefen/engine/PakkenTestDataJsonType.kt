/*
 * Singleton function returning the reflected non-null String KType when invoked.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PakkenTestDataJsonType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
