package nl.fenbefen.engine

// Geeft de diarizer vrij en zet de referenties op null, gesynchroniseerd op de module;
// System.gc() geeft daarna een GC-duw.
class ReleaseDiarizerTask(private val module: FenbefenEngineModule) : (() -> Any?) {
    override fun invoke(): Any? {
        // Release and clearing share one lock, so code locking on module never sees a released
        // diarizer.
        synchronized(module) {
            module.diarizer?.release()
            module.diarizer = null
            module.diarizerKey = null
        }
        System.gc()
        return null
    }
}
