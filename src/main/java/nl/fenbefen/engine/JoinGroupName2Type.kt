/*
 * Singleton function returning typeOf String, a KType without the nullable mark.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object JoinGroupName2Type : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
