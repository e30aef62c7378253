/*
 * Exposes native recording, diarization, group-session, model and test-data work to JavaScript as
 * an Expo module. Each async function builds a task from its positional arguments and hands it to
 * background, which runs the task on a new thread and settles the promise with its result or
 * error. Synchronous Functions delegate to handler objects. OnCreate gives Recorder and Bewaker
 * listeners that hold this module. The module also holds state that jobs reach through it: a
 * cached Diarizer keyed by its model paths, a lock object for its use, the group ticker thread and
 * the last level-event time.
 */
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

  /**
   * Needed for the List<String> and List<List<Double>> argument casts, which Kotlin cannot check
   * element by element at runtime, so wrong element types only fail later where the elements are
   * read.
   */
  @Suppress("UNCHECKED_CAST")
  override fun definition() = ModuleDefinition {
    Name("FenbefenEngine")
    // sendEvent in startGroupTicker emits onGroup, so that name must stay in this list.
    Events("onRecording", "onRecordingStopped", "onWarnings", "onDiarizeProgress", "onLlmText", "onGroup", "onTestData")

    // These assignments go to fields on Recorder and Bewaker, so a module created later replaces
    // the listeners of an earlier one.
    OnCreate {
      Recorder.listener = RecordingLevelListener(this@FenbefenEngineModule)
      Recorder.onEnded = RecordingStoppedListener(this@FenbefenEngineModule)
      Bewaker.onChange = WarningsListener(this@FenbefenEngineModule)
    }
    OnDestroy(OnDestroyHandler)

    AsyncFunction("startRecording", StartRecordingPathType, StartRecordingTextType, StartRecordingPromiseType) { a ->
      background(a[2] as Promise) {
        val intent = Intent(context, RecorderService::class.java).setAction(RecorderService.ACTION_START)
          .putExtra(RecorderService.EXTRA_PATH, strip(a[0] as String)).putExtra(RecorderService.EXTRA_TEXT, a[1] as String?)
        ContextCompat.startForegroundService(context, intent)
        null
      }
    }
    // In this form the promise is the last typed argument, so its index equals the number of other
    // parameters.
    AsyncFunction("stopRecording", StopRecordingPromiseType) { a -> background(a[0] as Promise, StopRecordingTask) }
    AsyncFunction("releaseDiarizer", ReleaseDiarizerPromiseType) { a -> background(a[0] as Promise, ReleaseDiarizerTask(this@FenbefenEngineModule)) }
    AsyncFunction("stopGroupHost", StopGroupHostPromiseType) { a -> background(a[0] as Promise, StopGroupHostAction) }
    AsyncFunction("leaveGroup", LeaveGroupPromiseType) { a -> background(a[0] as Promise, LeaveGroupAction) }
    AsyncFunctionWithPromise("releaseLlm") { _, p -> background(p, ReleaseLlmAction) }
    AsyncFunctionWithPromise("repairWavHeader", RepairWavHeaderPathType) { a, p ->
      background(p, RepairWavHeaderTask(this@FenbefenEngineModule, a[0] as String))
    }
    AsyncFunctionWithPromise("startGroupHost",
      StartGroupHostDirType, StartGroupHostCodeType,
      StartGroupHostNameType, StartGroupHostTitleType) { a, p ->
      background(p, StartGroupHostAction(this@FenbefenEngineModule, a[0] as String, a[1] as String, a[2] as String, a[3] as String))
    }
    AsyncFunctionWithPromise("joinGroup",
      JoinGroupCodeType, JoinGroupAddressType,
      JoinGroupNameType, JoinGroupName2Type) { a, p ->
      background(p, JoinGroupAction(this@FenbefenEngineModule, a[0] as String, a[1] as String, a[2] as String, a[3] as String))
    }
    AsyncFunctionWithPromise("nearbyScan", NearbyScanSecondsType) { a, p ->
      background(p, NearbyScanAction(this@FenbefenEngineModule, a[0] as Double))
    }
    AsyncFunctionWithPromise("copyFiles", CopyFilesFromType, CopyFilesToType) { a, p ->
      background(p, CopyFilesAction(this@FenbefenEngineModule, a[0] as String, a[1] as String))
    }
    AsyncFunctionWithPromise("mix", MixPathsType, MixOutType) { a, p ->
      background(p, MixAction(a[0] as List<String>, this@FenbefenEngineModule, a[1] as String))
    }
    // Arguments are reordered for the constructor: the model paths a[2] and a[3] come first, then
    // the mix path a[0] and the spans a[1].
    AsyncFunctionWithPromise("sharedPhone",
      SharedPhoneMixType, SharedPhoneSpansType, SharedPhoneSegModelType, SharedPhoneEmbModelType) { a, p ->
      background(p, SharedPhoneAction(this@FenbefenEngineModule, a[2] as String, a[3] as String, a[0] as String, a[1] as List<List<Double>>))
    }
    AsyncFunctionWithPromise("diarize",
      DiarizeSegModelType, DiarizeEmbModelType, DiarizePathType,
      DiarizeNumSpeakersType, DiarizeThresholdType) { a, p ->
      background(p, DiarizeAction(this@FenbefenEngineModule, a[0] as String, a[1] as String, a[2] as String, a[3] as Int, a[4] as Double))
    }
    AsyncFunctionWithPromise("embedFile",
      EmbedFileSegModelType, EmbedFileEmbModelType,
      EmbedFilePathType) { a, p ->
      background(p, EmbedFileAction(this@FenbefenEngineModule, a[0] as String, a[1] as String, a[2] as String))
    }
    // The constructor takes maxTokens a[4] first, then backend a[1], model a[0], system a[2],
    // prompt a[3] and maxOutput a[5], which is not the JS order.
    AsyncFunctionWithPromise("generate",
      GenerateModelType, GenerateBackendType,
      GenerateSystemType, GeneratePromptType,
      GenerateMaxTokensType, GenerateMaxOutputType) { a, p ->
      background(p, GenerateAction(this@FenbefenEngineModule, a[4] as Int, a[1] as String, a[0] as String, a[2] as String, a[3] as String, a[5] as Int))
    }
    AsyncFunctionWithPromise("pakkenTestData",
      PakkenTestDataKeyType, PakkenTestDataEntriesType,
      PakkenTestDataJsonType, PakkenTestDataOutType,
      PakkenTestDataPublicKeyType) { a, p ->
      background(p, PakkenTestDataTask(a[0] as String, a[1] as List<List<String>>, a[2] as String, this@FenbefenEngineModule, a[3] as String, a[4] as String))
    }
    AsyncFunctionWithPromise("versturenTestData",
      VersturenTestDataKeyType, VersturenTestDataPathType,
      VersturenTestDataUrlType, VersturenTestDataSecretType,
      VersturenTestDataIdType, VersturenTestDataSha256Type) { a, p ->
      background(p, VersturenTestDataTask(a[0] as String, this@FenbefenEngineModule, a[1] as String, a[2] as String, a[3] as String, a[4] as String, a[5] as String))
    }

    // These run synchronously and return their handler's result directly, without going through
    // background.
    Function("setPaused", SetPausedType, body = SetPausedHandler)
    Function("statusSnapshot", body = StatusSnapshotHandler)
    Function("groupHostInfo", body = GroupHostInfoHandler)
    Function("groupClientInfo", body = GroupClientInfoHandler)
    Function("rename", RenameHostType, RenameTitleType, body = RenameHandler)
    Function("setState", SetStateType, body = SetStateHandler)
    Function("setExtraMics", SetExtraMicsType, body = SetExtraMicsHandler)
    Function("setTestMode", SetTestModeType, body = SetTestModeHandler)
    Function("setMuted", SetMutedType, body = SetMutedHandler)
    Function("mark", body = MarkHandler)
    Function("takeProfiles", body = TakeProfilesHandler)
    Function("setProfilesOut", SetProfilesOutType, body = SetProfilesOutHandler())
    Function("cancel", CancelKeyType, body = CancelHandler)
    Function("sha256", Sha256TextType, body = Sha256Handler)
    // The work text may be null.
    Function("setWork", SetWorkTextType) { a -> WorkService.set(context, a[0] as String?) }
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
    // Locking makes the alive-check and start one step, so concurrent calls cannot start two
    // tickers.
    synchronized(this) {
      // A ticker whose loop has ended is no longer alive, so a later call starts a fresh one.
      if (groupTicker?.isAlive == true) return
      val t = Thread({
        // Both flags are re-read on each pass; the loop ends only once both are false, and one
        // final event follows.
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

  /**
   * Written under the module lock but read in the alive-check, hence volatile.
   */
  @Volatile private var groupTicker: Thread? = null

  // Gecachte diarisator, hergebruikt zolang de modelpaden gelijk blijven.
  internal var diarizer: Diarizer? = null
  internal var diarizerKey: String? = null
  // Held by a job from getting the diarizer until it is done with it, so no other job releases it meanwhile.
  internal val diarizerInUse = Any()
  internal fun diarizer(seg: String, emb: String): Diarizer = synchronized(this) {
    val key = "$seg|$emb"
    if (diarizerKey != key) {
      diarizer?.release()
      diarizer = Diarizer(strip(seg), strip(emb))
      diarizerKey = key
    }
    // Non-null here: it was either just built or built by an earlier call with the same key.
    diarizer!!
  }

  // Tijdstip van het laatste meterevent.
  internal var lastLevelEvent = 0L

  internal fun strip(uri: String): String = if (uri.startsWith("file://")) uri.removePrefix("file://") else uri

  // Draai blokkerend werk op een achtergrondthread en stuur het resultaat (of de fout)
  // terug naar de promise — zo loopt JS niet vast.
  private fun background(promise: Promise, block: () -> Any?) {
    // Each call starts its own thread, so jobs run in parallel with no queue or limit.
    Thread {
      try {
        // The promise resolves with whatever the block returns, null included.
        promise.resolve(block())
      } catch (t: Throwable) {
        Log.e("FenbefenEngine", "mislukt: ${t.message ?: t}", t)
        // Any Throwable, errors included, rejects with code ERR_FENBEFEN and the message, or the
        // throwable's string form if it has none.
        promise.reject("ERR_FENBEFEN", t.message ?: t.toString(), t)
      }
    }.start()
  }
}
