/*
 * Returns the KType of a list of string lists, type arguments kept.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PakkenTestDataEntriesType : Function0<KType> {
	override fun invoke(): KType = typeOf<List<List<String>>>()
}
