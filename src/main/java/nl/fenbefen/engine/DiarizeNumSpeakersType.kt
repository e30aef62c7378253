/*
 * Returns the reflected KType of a non-null Int on every invocation.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DiarizeNumSpeakersType : Function0<KType> {
	override fun invoke(): KType = typeOf<Int>()
}
