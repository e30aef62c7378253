/*
 * Returns the reflected KType of the Expo Promise interface, non-nullable.
 */
package nl.fenbefen.engine

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object LeaveGroupPromiseType : (() -> KType) {
    override fun invoke(): KType = typeOf<Promise>()
}
