/*
 * Singleton function producing the reflected KType of non-null String values.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GenerateBackendType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
