/*
 * Returns the reflected KType for non-null String on every invocation.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PakkenTestDataOutType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
