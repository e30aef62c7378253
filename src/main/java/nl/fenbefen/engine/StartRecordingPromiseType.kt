/*
 * Yields the non-nullable KType of the Expo Promise interface per call.
 */
package nl.fenbefen.engine

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartRecordingPromiseType : (() -> KType) {
    override fun invoke(): KType = typeOf<Promise>()
}
