package nl.fenbefen.engine

// Herstelt de WAV-header van het opgegeven (gestripte) pad.
class RepairWavHeaderTask(private val module: FenbefenEngineModule, private val path: String) : (() -> Any?) {
    /**
     * Returns whatever repairWavHeader gives back as the task result, unchanged.
     */
    override fun invoke(): Any? = repairWavHeader(module.strip(path))
}
