/*
 * Singleton function object whose result is typeOf String, without nullability.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VersturenTestDataKeyType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
