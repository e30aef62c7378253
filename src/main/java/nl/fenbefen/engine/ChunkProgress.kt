package nl.fenbefen.engine

/** Adapter die een voortgangs-lambda (done, total) aanbiedt als (done, total, arg) -> Int. */
class ChunkProgress(private val onProgress: (done: Int, total: Int) -> Unit) :
    (Int, Int, Long) -> Int {
    /**
     * arg is ignored. The return value is always 0.
     */
    override fun invoke(done: Int, total: Int, arg: Long): Int {
        onProgress(done, total)
        return 0
    }
}
