/*
 * Sends the file at the stripped path with url, secret, id and sha256, and reports progress under
 * the same key.
 */
package nl.fenbefen.engine

class VersturenTestDataTask(private val key: String, private val module: FenbefenEngineModule, private val path: String, private val url: String, private val secret: String, private val id: String, private val sha256: String) : (() -> Unit) {
    override fun invoke(): Unit { TestData.send(key, module.strip(path), url, secret, id, sha256, VersturenProgressListener(module, key)) }
}
