package nl.fenbefen.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Gives the String type without nullability, unlike String? here.
 */
object FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise54 : Function0<KType> {
	/**
	 * Constant result, because invoke reads no state at all.
	 */
	override fun invoke(): KType = typeOf<String>()
}
