package nl.fenbefen.engine

/** Detach listeners on destroy. **/
internal object OnDestroyHandler : () -> Unit { override operator fun invoke() { Recorder.listener = null; Bewaker.onChange = null; Recorder.onEnded = null } }
