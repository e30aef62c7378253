/*
 * Returns the nullable String KType; typeOf keeps the question mark here.
 */
package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StartRecordingTextType : (() -> KType) {
    override fun invoke(): KType = typeOf<String?>()
}
