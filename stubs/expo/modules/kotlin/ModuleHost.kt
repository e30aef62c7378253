// Stand-in for the host side of Expo (expo-modules-core), the host program: it creates a module
// with an app context, runs OnCreate and OnDestroy, calls a function by name with JS values
// (numbers arrive as Double) converted by the declared types, settles promises and hands on events.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlin.reflect.KClass
import kotlin.reflect.KType

class ModuleHost(val module: Module, context: Context, onEvent: (String, Map<String, Any?>) -> Unit) {
    val definition: ModuleDefinitionData

    init {
        module.appContext = AppContext(context, onEvent)
        definition = module.definition()
        definition.onCreate.forEach { it() }
    }

    fun destroy() = definition.onDestroy.forEach { it() }

    /** Calls [name] with JS arguments; a sync function settles [promise] at once with its result or error. */
    fun call(name: String, jsArgs: List<Any?>, promise: Promise) {
        val function = definition.functions[name]
            ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "${definition.name} has no function '$name'", null)
        val args = try {
            convertAll(function.types.map { it() }, jsArgs, promise)
        } catch (e: IllegalArgumentException) {
            return promise.reject("ERR_ARGUMENT_CAST", "$name: ${e.message}", e)
        }
        try {
            val result = function.body(args, promise)
            if (!function.settlesPromise) promise.resolve(result.unitToNull())
        } catch (t: Throwable) {
            promise.reject("ERR_FUNCTION_CALL", "$name: ${t.message ?: t}", t)
        }
    }

    private fun convertAll(types: List<KType>, jsArgs: List<Any?>, promise: Promise): Array<Any?> {
        val inJs = types.count { it.classifier != Promise::class }
        require(jsArgs.size == inJs) { "takes $inJs arguments, got ${jsArgs.size}" }
        val values = jsArgs.iterator()
        return types.mapIndexed { i, type ->
            if (type.classifier == Promise::class) promise else convert(values.next(), type, "argument ${i + 1}")
        }.toTypedArray()
    }

    private fun convert(value: Any?, type: KType, where: String): Any? {
        if (value == null) {
            require(type.isMarkedNullable) { "$where may not be null" }
            return null
        }
        fun fail(): Nothing = throw IllegalArgumentException("$where: ${value.javaClass.simpleName} is not ${type.classifier.name()}")
        return when (type.classifier) {
            String::class -> value as? String ?: fail()
            Boolean::class -> value as? Boolean ?: fail()
            Double::class -> (value as? Number ?: fail()).toDouble()
            Int::class -> (value as? Number ?: fail()).toInt()
            List::class -> (value as? List<*> ?: fail()).map { convert(it, type.arguments[0].type!!, where) }
            else -> value
        }
    }

    private fun Any?.unitToNull(): Any? = if (this == Unit) null else this
    private fun Any?.name() = (this as? KClass<*>)?.simpleName ?: toString()
}
