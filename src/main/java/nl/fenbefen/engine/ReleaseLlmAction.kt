/*
 * Calls Llm.release() with no arguments. This is the same Llm object that GenerateAction uses.
 */
package nl.fenbefen.engine

object ReleaseLlmAction : () -> Unit {
    override fun invoke() {
        Llm.release()
    }
}
