/*
 * Copies one file to another through NoiseFloor.copy, passing both paths through engine.strip
 * first.
 */
package nl.fenbefen.engine

class CopyFilesAction(private val engine: FenbefenEngineModule, private val from: String, private val to: String) : () -> Unit {
    override fun invoke() {
        NoiseFloor.copy(engine.strip(from), engine.strip(to))
    }
}
