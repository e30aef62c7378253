package nl.fenbefen.engine

/** Momentopname voor het status-overzicht: recorder, deelnemer en waarschuwingen. **/
internal object StatusSnapshotHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { return mapOf("running" to Recorder.running, "paused" to Recorder.paused, "elapsedMs" to Recorder.elapsedMs, "path" to Recorder.path, "error" to Recorder.error, "participant" to GroupClient.active, "warnings" to Bewaker.actief.map { it.toMap() }) } }
