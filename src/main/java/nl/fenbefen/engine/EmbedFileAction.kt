/*
 * Returns the result of the diarizer's embedFile for one stripped path as a List, computed while
 * holding the diarizerInUse lock.
 */
package nl.fenbefen.engine

class EmbedFileAction(private val engine: FenbefenEngineModule, private val segModel: String, private val embModel: String, private val path: String) : () -> Any? {
    override fun invoke(): Any? = synchronized(engine.diarizerInUse) { engine.diarizer(segModel, embModel).embedFile(engine.strip(path)).toList() }
}
