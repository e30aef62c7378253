/*
 * Returns typeOf String, a non-nullable reflected KType, whenever it is called.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VersturenTestDataSha256Type : Function0<KType> {
	override fun invoke(): KType = typeOf<String>()
}
