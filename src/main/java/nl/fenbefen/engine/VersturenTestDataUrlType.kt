/*
 * Invoked as a function, it yields the reflected KType of non-null String.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VersturenTestDataUrlType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
