/*
 * Pairs a list of segments with a list of speakers in one immutable value.
 */
package nl.fenbefen.engine

data class DiarizeResult(
    val segments: List<Segment>,
    val speakers: List<Speaker>,
)
