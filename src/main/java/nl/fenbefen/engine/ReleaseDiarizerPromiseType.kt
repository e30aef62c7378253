/*
 * Yields the KType of Expo's Promise interface, without nullability, when invoked.
 */
package nl.fenbefen.engine

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ReleaseDiarizerPromiseType : (() -> KType) {
    override fun invoke(): KType = typeOf<Promise>()
}
