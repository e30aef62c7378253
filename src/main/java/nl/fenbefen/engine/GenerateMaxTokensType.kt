/*
 * Zero-argument function object yielding the non-null Int KType on invocation.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GenerateMaxTokensType : Function0<KType> {
	override fun invoke(): KType = typeOf<Int>()
}
