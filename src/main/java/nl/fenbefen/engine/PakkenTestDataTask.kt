package nl.fenbefen.engine

// Pakt de testdata in via TestData.pack; de audiopaden van de entries en het uitvoerpad worden eerst gestript.
class PakkenTestDataTask(private val key: String, private val entries: List<List<String>>, private val json: String, private val module: FenbefenEngineModule, private val out: String, private val publicKey: String) : (() -> Any?) {
    /**
     * Every entry needs at least two items: it[0] stays as is, it[1] is stripped, extra items are
     * dropped, and shorter entries throw.
     */
    override fun invoke(): Any? = TestData.pack(key, entries.map { listOf(it[0], module.strip(it[1])) }, json, module.strip(out), publicKey, PakkenProgressListener(module, key))
}
