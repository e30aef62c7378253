/*
 * Each invocation yields typeOf Promise from Expo, as a non-null KType.
 */
package nl.fenbefen.engine

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StopRecordingPromiseType : (() -> KType) {
    override fun invoke(): KType = typeOf<Promise>()
}
