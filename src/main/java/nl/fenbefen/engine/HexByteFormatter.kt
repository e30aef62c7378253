/*
 * Formats a byte as two lowercase hex digits. A negative byte gives its unsigned value, so -1
 * gives "ff".
 */
package nl.fenbefen.engine

object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
