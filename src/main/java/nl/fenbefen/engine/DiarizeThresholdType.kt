/*
 * Returns the reflected KType of a non-null Double on each call.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DiarizeThresholdType : Function0<KType> {
	override fun invoke(): KType = typeOf<Double>()
}
