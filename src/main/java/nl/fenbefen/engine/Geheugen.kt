/*
 * Reads system and native-heap memory figures in megabytes and logs them as one line under a fixed
 * tag. log reads info's map by key, so the keys in both must match.
 */
package nl.fenbefen.engine

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.util.Log

/** Geheugendiagnose voor de logcat. */
object Geheugen {
  private const val MB = 1024.0 * 1024.0

  fun info(ctx: Context): Map<String, Any> {
    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo()
    am.getMemoryInfo(mi)
    return mapOf(
      "availMb" to (mi.availMem / MB),
      "totalMb" to (mi.totalMem / MB),
      "thresholdMb" to (mi.threshold / MB),
      "low" to mi.lowMemory,
      "nativeMb" to (Debug.getNativeHeapAllocatedSize() / MB),
    )
  }

  /** Eén regel in de logcat, steeds met het moment vooraf:
   * `adb logcat -s FenbefenGeheugen`. */
  fun log(ctx: Context?, moment: String) {
    // Without a Context only the native heap is reported, since the system figures come from
    // ActivityManager.
    if (ctx == null) {
      Log.i(TAG, "$moment native=${"%.0f".format(Debug.getNativeHeapAllocatedSize() / MB)}MB")
      return
    }
    val i = info(ctx)
    // The map is typed Any, but these entries hold Doubles, as "%.0f" requires.
    val vrij = "%.0f".format(i["availMb"])
    val totaal = "%.0f".format(i["totalMb"])
    val native = "%.0f".format(i["nativeMb"])
    Log.i(TAG, "$moment vrij=${vrij}MB totaal=${totaal}MB native=${native}MB laag=${i["low"]}")
  }

  private const val TAG = "FenbefenGeheugen"
}
