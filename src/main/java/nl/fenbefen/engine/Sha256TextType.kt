package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Same type as CancelKeyType; separate objects, but their KTypes are equal.
 */
internal object Sha256TextType : () -> KType { override operator fun invoke(): KType = typeOf<String>() }
