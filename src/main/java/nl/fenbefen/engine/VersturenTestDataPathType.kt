/*
 * Each call returns the reflected KType of a non-nullable String value.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VersturenTestDataPathType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
