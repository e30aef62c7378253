package nl.fenbefen.engine

import android.content.Context
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module

class FenbefenEngineModule : Module() {

  /** De Android-context van de app. */
  internal fun getContext(): Context =
    appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Start een ticker die de groepstand elke 300 ms naar JS pusht (`onGroup`).
   * Eén ticker, draait zolang een sessie/spiegeling actief is (en stopt zichzelf);
   * starten is idempotent.
   */
  internal fun startGroupTicker() {
    synchronized(this) {
      // A ticker that has already exited is replaced by a new one; holding the lock keeps two
      // callers from starting two tickers.
      if (groupTicker?.isAlive == true) return
      val t = Thread({
        while (GroupHost.active || GroupClient.active) {
          sendEvent("onGroup", mapOf("host" to GroupHost.info(), "client" to GroupClient.info()))
          Thread.sleep(300)
        }
        // Laatste stand zodra de sessie afgelopen is.
        sendEvent("onGroup", mapOf("host" to GroupHost.info(), "client" to GroupClient.info()))
      }, "fenbefen-groepstand")
      t.start()
      groupTicker = t
    }
  }

  @Volatile private var groupTicker: Thread? = null

  // Gecachte diarisator, hergebruikt zolang de modelpaden gelijk blijven.
  internal var diarizer: Diarizer? = null
  internal var diarizerKey: String? = null
  internal fun diarizer(seg: String, emb: String): Diarizer = synchronized(this) {
    val key = "$seg|$emb"
    // The key joins both paths, so a change in either one rebuilds the diarizer, releasing the old
    // instance first.
    if (diarizerKey != key) {
      diarizer?.release()
      diarizer = Diarizer(strip(seg), strip(emb))
      diarizerKey = key
    }
    diarizer!!
  }

  // Tijdstip van het laatste meterevent.
  internal var lastLevelEvent = 0L

  internal fun strip(uri: String): String = if (uri.startsWith("file://")) uri.removePrefix("file://") else uri

  // Draai blokkerend werk op een achtergrondthread en stuur het resultaat (of de fout)
  // terug naar de promise — zo loopt JS niet vast.
  private fun background(promise: Promise, block: () -> Any?) {
    Thread {
      // Catching Throwable settles the promise on any failure, using toString when the error has
      // no message.
      try {
        promise.resolve(block())
      } catch (t: Throwable) {
        Log.e("FenbefenEngine", "mislukt: ${t.message ?: t}", t)
        promise.reject("ERR_FENBEFEN", t.message ?: t.toString(), t)
      }
    }.start()
  }
}
