// Stand-in for Expo's exceptions (expo-modules-core), the host program: only what the module calls.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable? = null) : Exception(message, cause)

object Exceptions {
    class ReactContextLost : CodedException("ERR_CONTEXT_LOST", "The React context has been lost")
}
