/*
 * Each call returns the reflected KType of a non-nullable Int.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GenerateMaxOutputType : Function0<KType> {
	override fun invoke(): KType = typeOf<Int>()
}
