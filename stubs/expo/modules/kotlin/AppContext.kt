// Stand-in for Expo's AppContext (expo-modules-core), the host program: the app's Context and the
// way events go back to JS.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?, internal val events: (String, Map<String, Any?>) -> Unit)
