/*
 * Returns the reflected KType of a non-null String whenever called.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartRecordingPathType : (() -> KType) {
    override fun invoke(): KType = typeOf<String>()
}
