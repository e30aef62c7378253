/*
 * Zero-argument function object that yields the KType of non-null String.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object JoinGroupAddressType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
