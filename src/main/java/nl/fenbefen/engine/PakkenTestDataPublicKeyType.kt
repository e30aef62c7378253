/*
 * Zero-argument function whose result is the non-nullable String KType each time.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PakkenTestDataPublicKeyType : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
