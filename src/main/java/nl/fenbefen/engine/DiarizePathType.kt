/*
 * Invoked like a function, it hands back the non-null String KType.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DiarizePathType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
