/*
 * Zero-argument function yielding the non-null String KType on every invocation.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VersturenTestDataSecretType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
