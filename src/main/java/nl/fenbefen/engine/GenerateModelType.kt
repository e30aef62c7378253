/*
 * Returns the reflected non-null String KType each time it is invoked.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GenerateModelType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
