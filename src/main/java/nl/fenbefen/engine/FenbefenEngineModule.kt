package nl.fenbefen.engine

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class FenbefenEngineModule : Module() {

  /** De Android-context van de app. */
  internal val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  @Suppress("UNCHECKED_CAST")
  override fun definition() = ModuleDefinition {
    Name("FenbefenEngine")
    Events("onRecording", "onRecordingStopped", "onWarnings", "onDiarizeProgress", "onLlmText", "onGroup", "onTestData")

    OnCreate {
      Recorder.listener = RecordingLevelListener(this@FenbefenEngineModule)
      Recorder.onEnded = RecordingStoppedListener(this@FenbefenEngineModule)
      Bewaker.onChange = WarningsListener(this@FenbefenEngineModule)
    }
    OnDestroy(OnDestroyHandler)

    AsyncFunction("startRecording", AsyncFunctionType1, AsyncFunctionType2, AsyncFunctionType5) { a ->
      background(a[2] as Promise) {
        val intent = Intent(context, RecorderService::class.java).setAction(RecorderService.ACTION_START)
          .putExtra(RecorderService.EXTRA_PATH, strip(a[0] as String)).putExtra(RecorderService.EXTRA_TEXT, a[1] as String?)
        ContextCompat.startForegroundService(context, intent)
        null
      }
    }
    AsyncFunction("stopRecording", AsyncFunctionType8) { a -> background(a[0] as Promise, StopRecordingTask) }
    AsyncFunction("releaseDiarizer", AsyncFunctionType11) { a -> background(a[0] as Promise, ReleaseDiarizerTask(this@FenbefenEngineModule)) }
    AsyncFunction("stopGroupHost", AsyncFunctionType14) { a -> background(a[0] as Promise, StopGroupHostAction) }
    AsyncFunction("leaveGroup", AsyncFunctionType17) { a -> background(a[0] as Promise, LeaveGroupAction) }
    AsyncFunctionWithPromise("releaseLlm") { _, p -> background(p, ReleaseLlmAction) }
    AsyncFunctionWithPromise("repairWavHeader", AsyncFunctionWithPromiseType1) { a, p ->
      background(p, RepairWavHeaderTask(this@FenbefenEngineModule, a[0] as String))
    }
    AsyncFunctionWithPromise("startGroupHost",
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise3, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise4,
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise5, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise6) { a, p ->
      background(p, StartGroupHostAction(this@FenbefenEngineModule, a[0] as String, a[1] as String, a[2] as String, a[3] as String))
    }
    AsyncFunctionWithPromise("joinGroup",
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise8, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise9,
      AsyncFunctionWithPromiseType10, AsyncFunctionWithPromiseType11) { a, p ->
      background(p, JoinGroupAction(this@FenbefenEngineModule, a[0] as String, a[1] as String, a[2] as String, a[3] as String))
    }
    AsyncFunctionWithPromise("nearbyScan", AsyncFunctionWithPromiseType13) { a, p ->
      background(p, NearbyScanAction(this@FenbefenEngineModule, a[0] as Double))
    }
    AsyncFunctionWithPromise("copyFiles", AsyncFunctionWithPromiseType15, AsyncFunctionWithPromiseType16) { a, p ->
      background(p, CopyFilesAction(this@FenbefenEngineModule, a[0] as String, a[1] as String))
    }
    AsyncFunctionWithPromise("mix", AsyncFunctionWithPromiseType18, AsyncFunctionWithPromiseType19) { a, p ->
      background(p, MixAction(a[0] as List<String>, this@FenbefenEngineModule, a[1] as String))
    }
    AsyncFunctionWithPromise("sharedPhone",
      AsyncFunctionWithPromiseType21, AsyncFunctionWithPromiseType22, AsyncFunctionWithPromiseType23, AsyncFunctionWithPromiseType24) { a, p ->
      background(p, SharedPhoneAction(this@FenbefenEngineModule, a[2] as String, a[3] as String, a[0] as String, a[1] as List<List<Double>>))
    }
    AsyncFunctionWithPromise("diarize",
      AsyncFunctionWithPromiseType26, AsyncFunctionWithPromiseType27, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise28,
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise29, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise30) { a, p ->
      background(p, DiarizeAction(this@FenbefenEngineModule, a[0] as String, a[1] as String, a[2] as String, a[3] as Int, a[4] as Double))
    }
    AsyncFunctionWithPromise("embedFile",
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise32, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise33,
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise34) { a, p ->
      background(p, EmbedFileAction(this@FenbefenEngineModule, a[0] as String, a[1] as String, a[2] as String))
    }
    AsyncFunctionWithPromise("generate",
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise36, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise37,
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise38, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise39,
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise40, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise41) { a, p ->
      background(p, GenerateAction(this@FenbefenEngineModule, a[4] as Int, a[1] as String, a[0] as String, a[2] as String, a[3] as String, a[5] as Int))
    }
    AsyncFunctionWithPromise("pakkenTestData",
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise43, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise44,
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise45, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise46,
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise47) { a, p ->
      background(p, PakkenTestDataTask(a[0] as String, a[1] as List<List<String>>, a[2] as String, this@FenbefenEngineModule, a[3] as String, a[4] as String))
    }
    AsyncFunctionWithPromise("versturenTestData",
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise49, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise50,
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise51, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise52,
      FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise53, FenbefenEngineModuleDefinitionLambda53InlinedAsyncFunctionWithPromise54) { a, p ->
      background(p, VersturenTestDataTask(a[0] as String, this@FenbefenEngineModule, a[1] as String, a[2] as String, a[3] as String, a[4] as String, a[5] as String))
    }

    Function("setPaused", FenbefenEngineModuleDefinitionLambda53InlinedFunction1, body = SetPausedHandler)
    Function("statusSnapshot", body = StatusSnapshotHandler)
    Function("groupHostInfo", body = GroupHostInfoHandler)
    Function("groupClientInfo", body = GroupClientInfoHandler)
    Function("rename", StringTypeProvider5, StringTypeProvider6, body = RenameHandler)
    Function("setState", StringTypeProvider3, body = SetStateHandler)
    Function("setExtraMics", BooleanTypeProvider8, body = SetExtraMicsHandler)
    Function("setTestMode", BooleanTypeProvider23, body = SetTestModeHandler)
    Function("setMuted", BooleanTypeProvider25, body = SetMutedHandler)
    Function("mark", body = MarkHandler)
    Function("takeProfiles", body = TakeProfilesHandler)
    Function("setProfilesOut", FenbefenEngineModuleDefinitionLambda53InlinedFunction10, body = FenbefenEngineModuleDefinitionLambda53InlinedFunction11())
    Function("cancel", StringTypeProvider15, body = CancelHandler)
    Function("sha256", StringTypeProvider16, body = Sha256Handler)
    Function("setWork", NullableStringTypeProvider12) { a -> WorkService.set(context, a[0] as String?) }
    Function("deviceInfo") { TestData.device(context) }
    Function("deviceState") { TestData.state(context) }
    Function("restart") { TestData.restart(context) }
  }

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
  // Held by a job from getting the diarizer until it is done with it, so no other job releases it meanwhile.
  internal val diarizerInUse = Any()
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
