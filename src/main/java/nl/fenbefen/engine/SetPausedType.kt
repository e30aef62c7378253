/*
 * Returns the reflected KType of a non-null Boolean on every call.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetPausedType : Function0<KType> {
	override fun invoke(): KType = typeOf<Boolean>()
}
