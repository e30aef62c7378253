package nl.fenbefen.engine

/** Detach listeners on destroy. **/
internal object OnDestroyHandler : () -> Unit { override operator fun invoke() { Recorder.setListener(null); Bewaker.setOnChange(null); Recorder.setOnEnded(null) } }
