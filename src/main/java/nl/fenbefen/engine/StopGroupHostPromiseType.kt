/*
 * Zero-argument function returning the reflected KType of Expo's Promise interface.
 */
package nl.fenbefen.engine

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StopGroupHostPromiseType : (() -> KType) {
    override fun invoke(): KType = typeOf<Promise>()
}
