/*
 * Returns the reflected non-null String KType every time it is invoked.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VersturenTestDataIdType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
