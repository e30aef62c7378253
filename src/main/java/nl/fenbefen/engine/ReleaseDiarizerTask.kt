package nl.fenbefen.engine

// Geeft de diarizer vrij en zet de referenties op null, na de taak die hem gebruikt;
// System.gc() geeft daarna een GC-duw.
class ReleaseDiarizerTask(private val module: FenbefenEngineModule) : (() -> Any?) {
    override fun invoke(): Any? {
        // Release and clearing wait for a job that uses the diarizer, so no job sees it released.
        synchronized(module.diarizerInUse) {
            module.diarizer?.release()
            module.diarizer = null
            module.diarizerKey = null
        }
        System.gc()
        return null
    }
}
