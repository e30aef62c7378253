// Stand-in for Expo's Module and its definition DSL (expo-modules-core), the host program. Only what
// the module calls. The DSL takes the argument types as type objects, as the compiled module hands
// them on; ModuleHost is the host's side.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KType

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>) = appContext.events(name, body)
}

class FunctionDefinition(
    val types: List<() -> KType>,
    /** Whether the body settles the promise itself; otherwise the host resolves it with the result. */
    val settlesPromise: Boolean,
    val body: (Array<Any?>, Promise) -> Any?,
)

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val onCreate: List<() -> Unit>,
    val onDestroy: List<() -> Unit>,
    val functions: Map<String, FunctionDefinition>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    private var name = ""
    private val events = ArrayList<String>()
    private val onCreate = ArrayList<() -> Unit>()
    private val onDestroy = ArrayList<() -> Unit>()
    private val functions = LinkedHashMap<String, FunctionDefinition>()

    fun Name(name: String) { this.name = name }
    fun Events(vararg names: String) { events += names }
    fun OnCreate(body: () -> Unit) { onCreate += body }
    fun OnDestroy(body: () -> Unit) { onDestroy += body }

    /** A synchronous function: its result goes back to JS as it is. */
    fun Function(name: String, vararg types: () -> KType, body: (Array<Any?>) -> Any?) {
        functions[name] = FunctionDefinition(types.toList(), false) { args, _ -> body(args) }
    }

    /** An async function; a Promise type marks the promise's place among the arguments, and then the body settles it. */
    fun AsyncFunction(name: String, vararg types: () -> KType, body: (Array<Any?>) -> Any?) {
        val settles = types.any { it().classifier == Promise::class }
        functions[name] = FunctionDefinition(types.toList(), settles) { args, _ -> body(args) }
    }

    /** An async function whose body gets the converted arguments and then the promise. */
    fun AsyncFunctionWithPromise(name: String, vararg types: () -> KType, body: (Array<Any?>, Promise) -> Unit) {
        functions[name] = FunctionDefinition(types.toList(), true) { args, promise -> body(args, promise) }
    }

    fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
