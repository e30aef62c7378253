// Stand-in for Expo's Promise (expo-modules-core), the host program: only what the module calls.
package expo.modules.kotlin

/** A JS promise: settled once, with a value or with a code and message. */
interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, cause: Throwable?)
}
